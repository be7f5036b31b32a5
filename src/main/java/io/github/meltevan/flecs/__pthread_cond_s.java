/*
 * Maps a C struct onto the foreign memory API: two nested __atomic_wide_counter structs followed
 * by three two-entry int arrays and two single ints. The full layout is built once at class
 * initialization, and each member's layout, byte offset and, for arrays, element VarHandle is
 * resolved from it into static fields. Nested members come back as slices to pass to
 * __atomic_wide_counter's own accessors. Int members are read and written directly, and arrays
 * offer a slice, a bulk copy and indexed access. The trailing helpers size, allocate, index and
 * reinterpret memory in whole-struct units.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.SequenceLayout;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;
import java.util.function.Consumer;

public class __pthread_cond_s {

    __pthread_cond_s() {
        // Should not be called directly
    }


    /**
     * Members follow one another in this order without added padding; the two counters take their
     * size from __atomic_wide_counter's layout, so every later offset moves if that layout
     * changes, while with 4-byte ints the members after them take 2×4 + 2×4 + 4 + 4 + 2×4 = 32
     * bytes.
     */
    @SuppressWarnings("unused")
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        __atomic_wide_counter.layout().withName("__wseq"),
        __atomic_wide_counter.layout().withName("__g1_start"),
        MemoryLayout.sequenceLayout(2, flecs_h.C_INT).withName("__g_refs"),
        MemoryLayout.sequenceLayout(2, flecs_h.C_INT).withName("__g_size"),
        flecs_h.C_INT.withName("__g1_orig_size"),
        flecs_h.C_INT.withName("__wrefs"),
        MemoryLayout.sequenceLayout(2, flecs_h.C_INT).withName("__g_signals")
    ).withName("__pthread_cond_s");


    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The member is itself a struct, so its accessors below return or copy a slice rather than a
     * single value.
     */
    private static final GroupLayout __wseq$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__wseq"));

    public static final GroupLayout __wseq$layout() {
        return __wseq$LAYOUT;
    }

    /**
     * First member, so this offset is 0.
     */
    private static final long __wseq$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__wseq"));

    public static final long __wseq$offset() {
        return __wseq$OFFSET;
    }

    /**
     * Returns a view of the nested counter inside struct, so changes made on it through
     * __atomic_wide_counter's accessors land in this struct.
     */
    public static MemorySegment __wseq(MemorySegment struct) {
        return struct.asSlice(__wseq$OFFSET, __wseq$LAYOUT.byteSize());
    }

    /**
     * Copies the counter's full byte size from the start of fieldValue, which must be at least
     * that long.
     */
    public static void __wseq(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __wseq$OFFSET, __wseq$LAYOUT.byteSize());
    }

    private static final GroupLayout __g1_start$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__g1_start"));

    public static final GroupLayout __g1_start$layout() {
        return __g1_start$LAYOUT;
    }

    /**
     * Equals one counter's size, since only __wseq comes before this member.
     */
    private static final long __g1_start$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__g1_start"));

    public static final long __g1_start$offset() {
        return __g1_start$OFFSET;
    }

    public static MemorySegment __g1_start(MemorySegment struct) {
        return struct.asSlice(__g1_start$OFFSET, __g1_start$LAYOUT.byteSize());
    }

    public static void __g1_start(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __g1_start$OFFSET, __g1_start$LAYOUT.byteSize());
    }

    private static final SequenceLayout __g_refs$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__g_refs"));

    public static final SequenceLayout __g_refs$layout() {
        return __g_refs$LAYOUT;
    }

    /**
     * Equals twice the counter size, directly after the two nested counters.
     */
    private static final long __g_refs$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__g_refs"));

    public static final long __g_refs$offset() {
        return __g_refs$OFFSET;
    }

    /**
     * A view of both ints, 8 bytes long with 4-byte ints.
     */
    public static MemorySegment __g_refs(MemorySegment struct) {
        return struct.asSlice(__g_refs$OFFSET, __g_refs$LAYOUT.byteSize());
    }

    public static void __g_refs(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __g_refs$OFFSET, __g_refs$LAYOUT.byteSize());
    }

    private static long[] __g_refs$DIMS = { 2 };

    public static long[] __g_refs$dimensions() {
        return __g_refs$DIMS;
    }
    /**
     * Takes segment, base offset and index; using the field offset as base targets this array, so
     * index 1 reads 4 bytes past __g_refs$OFFSET with 4-byte ints, and any index other than 0 or 1
     * makes the handle throw.
     */
    private static final VarHandle __g_refs$ELEM_HANDLE = __g_refs$LAYOUT.varHandle(MemoryLayout.PathElement.sequenceElement());

    /**
     * The int cast makes the call use the int type carried by this handle's element layout.
     */
    public static int __g_refs(MemorySegment struct, long index0) {
        return (int)__g_refs$ELEM_HANDLE.get(struct, __g_refs$OFFSET, index0);
    }

    public static void __g_refs(MemorySegment struct, long index0, int fieldValue) {
        __g_refs$ELEM_HANDLE.set(struct, __g_refs$OFFSET, index0, fieldValue);
    }

    private static final SequenceLayout __g_size$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__g_size"));

    public static final SequenceLayout __g_size$layout() {
        return __g_size$LAYOUT;
    }

    /**
     * Follows the two __g_refs ints, 8 bytes past __g_refs$OFFSET with 4-byte ints.
     */
    private static final long __g_size$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__g_size"));

    public static final long __g_size$offset() {
        return __g_size$OFFSET;
    }

    public static MemorySegment __g_size(MemorySegment struct) {
        return struct.asSlice(__g_size$OFFSET, __g_size$LAYOUT.byteSize());
    }

    public static void __g_size(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __g_size$OFFSET, __g_size$LAYOUT.byteSize());
    }

    private static long[] __g_size$DIMS = { 2 };

    public static long[] __g_size$dimensions() {
        return __g_size$DIMS;
    }
    private static final VarHandle __g_size$ELEM_HANDLE = __g_size$LAYOUT.varHandle(MemoryLayout.PathElement.sequenceElement());

    public static int __g_size(MemorySegment struct, long index0) {
        return (int)__g_size$ELEM_HANDLE.get(struct, __g_size$OFFSET, index0);
    }

    /**
     * Same indexed access as __g_refs, limited to indexes 0 and 1.
     */
    public static void __g_size(MemorySegment struct, long index0, int fieldValue) {
        __g_size$ELEM_HANDLE.set(struct, __g_size$OFFSET, index0, fieldValue);
    }

    /**
     * The cast holds because the member was declared with flecs_h.C_INT, an int value layout.
     */
    private static final ValueLayout.OfInt __g1_orig_size$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__g1_orig_size"));

    public static final ValueLayout.OfInt __g1_orig_size$layout() {
        return __g1_orig_size$LAYOUT;
    }

    /**
     * 8 bytes past __g_size$OFFSET with 4-byte ints.
     */
    private static final long __g1_orig_size$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__g1_orig_size"));

    public static final long __g1_orig_size$offset() {
        return __g1_orig_size$OFFSET;
    }

    /**
     * A single int needs no VarHandle; the value is read straight from its fixed offset.
     */
    public static int __g1_orig_size(MemorySegment struct) {
        return struct.get(__g1_orig_size$LAYOUT, __g1_orig_size$OFFSET);
    }

    public static void __g1_orig_size(MemorySegment struct, int fieldValue) {
        struct.set(__g1_orig_size$LAYOUT, __g1_orig_size$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt __wrefs$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__wrefs"));

    public static final ValueLayout.OfInt __wrefs$layout() {
        return __wrefs$LAYOUT;
    }

    /**
     * 4 bytes past __g1_orig_size$OFFSET with 4-byte ints.
     */
    private static final long __wrefs$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__wrefs"));

    public static final long __wrefs$offset() {
        return __wrefs$OFFSET;
    }

    public static int __wrefs(MemorySegment struct) {
        return struct.get(__wrefs$LAYOUT, __wrefs$OFFSET);
    }

    public static void __wrefs(MemorySegment struct, int fieldValue) {
        struct.set(__wrefs$LAYOUT, __wrefs$OFFSET, fieldValue);
    }

    private static final SequenceLayout __g_signals$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("__g_signals"));

    public static final SequenceLayout __g_signals$layout() {
        return __g_signals$LAYOUT;
    }

    /**
     * Last member, 4 bytes past __wrefs$OFFSET, so this array ends where the struct ends.
     */
    private static final long __g_signals$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("__g_signals"));

    public static final long __g_signals$offset() {
        return __g_signals$OFFSET;
    }

    public static MemorySegment __g_signals(MemorySegment struct) {
        return struct.asSlice(__g_signals$OFFSET, __g_signals$LAYOUT.byteSize());
    }

    public static void __g_signals(MemorySegment struct, MemorySegment fieldValue) {
        MemorySegment.copy(fieldValue, 0L, struct, __g_signals$OFFSET, __g_signals$LAYOUT.byteSize());
    }

    private static long[] __g_signals$DIMS = { 2 };

    public static long[] __g_signals$dimensions() {
        return __g_signals$DIMS;
    }
    private static final VarHandle __g_signals$ELEM_HANDLE = __g_signals$LAYOUT.varHandle(MemoryLayout.PathElement.sequenceElement());

    /**
     * Reads one of the two __g_signals ints; index 0 sits at the array's own offset.
     */
    public static int __g_signals(MemorySegment struct, long index0) {
        return (int)__g_signals$ELEM_HANDLE.get(struct, __g_signals$OFFSET, index0);
    }

    public static void __g_signals(MemorySegment struct, long index0, int fieldValue) {
        __g_signals$ELEM_HANDLE.set(struct, __g_signals$OFFSET, index0, fieldValue);
    }

    /**
     * The offset is index times sizeof(), and the slice runs to the end of array, so it covers
     * that struct and any after it.
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        return array.asSlice(layout().byteSize() * index);
    }

    public static long sizeof() { return layout().byteSize(); }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Allocates len structs end to end in a block of len times sizeof() bytes.
     */
    public static MemorySegment allocateArray(long len, SegmentAllocator allocator) {
        return allocator.allocate(MemoryLayout.sequenceLayout(len, layout()));
    }

    /**
     * Shorthand for reinterpreting the address as exactly one struct.
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        return reinterpret(addr, 1, arena, cleanup);
    }

    /**
     * Sizes a raw address to count structs and binds it to arena's lifetime, with cleanup run when
     * the arena closes; as a restricted method it needs native access enabled.
     */
    public static MemorySegment reinterpret(MemorySegment addr, long count, Arena arena, Consumer<MemorySegment> cleanup) {
        return addr.reinterpret(layout().byteSize() * count, arena, cleanup);
    }
}
