/*
 * Maps a C struct onto the foreign memory API so Java code can read and write it inside a
 * MemorySegment: two 13-entry pointer arrays with three single pointers between them. One struct
 * layout is built at class initialization, and each member's layout, byte offset and element
 * VarHandle is resolved from it once and kept in static fields. Single pointer fields use direct
 * get and set, while array fields offer a whole-array slice, a bulk copy and indexed element
 * access. The remaining helpers size, allocate, index and reinterpret memory in units of the whole
 * struct.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.SequenceLayout;
import java.lang.invoke.VarHandle;
import java.util.function.Consumer;

public class __locale_struct {

    __locale_struct() {
        // Should not be called directly
    }


    /**
     * Members sit back to back in this order with no added padding, so with 8-byte pointers
     * __locales spans bytes 0 to 103, the three single pointers sit at 104, 112 and 120, and
     * __names starts at 128, for 232 bytes in all.
     */
    @SuppressWarnings("unused")
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        MemoryLayout.sequenceLayout(13, flecs_h.C_POINTER).withName("__locales"),
        flecs_h.C_POINTER.withName("__ctype_b"),
        flecs_h.C_POINTER.withName("__ctype_tolower"),
        flecs_h.C_POINTER.withName("__ctype_toupper"),
        MemoryLayout.sequenceLayout(13, flecs_h.C_POINTER).withName("__names")
    ).withName("__locale_struct");


    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * Resolved by name at class initialization; a name not in the layout makes select throw and
     * the class fails to load, and the cast holds because the member is a sequence.
     */
    private static final SequenceLayout __locales$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__locales"));

    public static final SequenceLayout __locales$layout() {
        return __locales$LAYOUT;
    }

    private static final long __locales$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__locales"));

    public static final long __locales$offset() {
        return __locales$OFFSET;
    }

    /**
     * Returns a view of the array's bytes inside struct, not a copy, so writes to it change the
     * struct; a struct shorter than offset plus array size makes asSlice throw.
     */
    public static MemorySegment __locales(MemorySegment struct) {
        return struct.asSlice(__locales$OFFSET, __locales$LAYOUT.byteSize());
    }

    /**
     * Copies exactly the array's byte size from the start of fieldValue, which must be at least
     * that long; any extra bytes are ignored.
     */
    public static void __locales(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __locales$OFFSET, __locales$LAYOUT.byteSize());
    }

    private static long[] __locales$DIMS = { 13 };

    public static long[] __locales$dimensions() {
        return __locales$DIMS;
    }
    /**
     * The handle takes the segment, a base offset and an index; passing the field offset as base
     * aims it at this array, so with 8-byte pointers index 2 reads bytes 16 to 23.
     */
    private static final VarHandle __locales$ELEM_HANDLE = __locales$LAYOUT.varHandle(MemoryLayout.PathElement.sequenceElement());

    public static MemorySegment __locales(MemorySegment struct, long index0) {
        return (MemorySegment)__locales$ELEM_HANDLE.get(struct, __locales$OFFSET, index0);
    }

    /**
     * An index outside 0 to 12 makes the handle throw instead of writing past the array.
     */
    public static void __locales(MemorySegment struct, long index0, MemorySegment fieldValue) {
        __locales$ELEM_HANDLE.set(struct, __locales$OFFSET, index0, fieldValue);
    }

    private static final AddressLayout __ctype_b$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__ctype_b"));

    public static final AddressLayout __ctype_b$layout() {
        return __ctype_b$LAYOUT;
    }

    private static final long __ctype_b$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__ctype_b"));

    public static final long __ctype_b$offset() {
        return __ctype_b$OFFSET;
    }

    /**
     * Reads the address stored at the field offset and returns it as a MemorySegment.
     */
    public static MemorySegment __ctype_b(MemorySegment struct) {
        return struct.get(__ctype_b$LAYOUT, __ctype_b$OFFSET);
    }

    public static void __ctype_b(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(__ctype_b$LAYOUT, __ctype_b$OFFSET, fieldValue);
    }

    private static final AddressLayout __ctype_tolower$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__ctype_tolower"));

    public static final AddressLayout __ctype_tolower$layout() {
        return __ctype_tolower$LAYOUT;
    }

    private static final long __ctype_tolower$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__ctype_tolower"));

    public static final long __ctype_tolower$offset() {
        return __ctype_tolower$OFFSET;
    }

    public static MemorySegment __ctype_tolower(MemorySegment struct) {
        return struct.get(__ctype_tolower$LAYOUT, __ctype_tolower$OFFSET);
    }

    public static void __ctype_tolower(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(__ctype_tolower$LAYOUT, __ctype_tolower$OFFSET, fieldValue);
    }

    private static final AddressLayout __ctype_toupper$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__ctype_toupper"));

    public static final AddressLayout __ctype_toupper$layout() {
        return __ctype_toupper$LAYOUT;
    }

    private static final long __ctype_toupper$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__ctype_toupper"));

    public static final long __ctype_toupper$offset() {
        return __ctype_toupper$OFFSET;
    }

    public static MemorySegment __ctype_toupper(MemorySegment struct) {
        return struct.get(__ctype_toupper$LAYOUT, __ctype_toupper$OFFSET);
    }

    public static void __ctype_toupper(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(__ctype_toupper$LAYOUT, __ctype_toupper$OFFSET, fieldValue);
    }

    private static final SequenceLayout __names$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__names"));

    public static final SequenceLayout __names$layout() {
        return __names$LAYOUT;
    }

    /**
     * Comes after the thirteen __locales pointers and the three single pointers, at byte 128 with
     * 8-byte pointers.
     */
    private static final long __names$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__names"));

    public static final long __names$offset() {
        return __names$OFFSET;
    }

    public static MemorySegment __names(MemorySegment struct) {
        return struct.asSlice(__names$OFFSET, __names$LAYOUT.byteSize());
    }

    public static void __names(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __names$OFFSET, __names$LAYOUT.byteSize());
    }

    private static long[] __names$DIMS = { 13 };

    public static long[] __names$dimensions() {
        return __names$DIMS;
    }
    private static final VarHandle __names$ELEM_HANDLE = __names$LAYOUT.varHandle(MemoryLayout.PathElement.sequenceElement());

    /**
     * Same indexed access as __locales but based at the __names offset, so index 1 reads from byte
     * 136 with 8-byte pointers.
     */
    public static MemorySegment __names(MemorySegment struct, long index0) {
        return (MemorySegment)__names$ELEM_HANDLE.get(struct, __names$OFFSET, index0);
    }

    public static void __names(MemorySegment struct, long index0, MemorySegment fieldValue) {
        __names$ELEM_HANDLE.set(struct, __names$OFFSET, index0, fieldValue);
    }

    /**
     * Starts at index times the struct size, for example 3 × 232 = 696 with 8-byte pointers; the
     * slice runs to the end of array, so it covers that element and all after it.
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        return array.asSlice(layout().byteSize() * index);
    }

    public static long sizeof() { return layout().byteSize(); }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Requests len structs laid end to end in one block of len times sizeof() bytes, which asSlice
     * can then index.
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(len, layout()));
    }

    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        return reinterpret(addr, 1, arena, cleanup);
    }

    /**
     * Gives a raw address a size of count structs and ties it to arena's lifetime, with cleanup
     * run when the arena closes; reinterpret is restricted, so native access must be enabled.
     */
    public static MemorySegment reinterpret(MemorySegment addr, long count, Arena arena, Consumer<MemorySegment> cleanup) {
        return addr.reinterpret(layout().byteSize() * count, arena, cleanup);
    }
}
