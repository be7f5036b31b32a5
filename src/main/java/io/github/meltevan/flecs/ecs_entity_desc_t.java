/*
 * Gives Java code typed access to the native ecs_entity_desc_t struct through static methods over
 * a caller's MemorySegment. The struct layout is built once, and each field's layout and byte
 * offset are looked up by name from it when the class loads. The setters then write a value at
 * that offset, and allocate makes a segment the size of the whole struct. Only setters exist, so
 * Java writes the descriptor and never reads it back.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * {@snippet lang=c :
 * typedef struct ecs_entity_desc_t {
 *     ecs_entity_t id;
 *     ecs_entity_t parent;
 *     const char *name;
 *     const char *sep;
 *     const char *root_sep;
 *     const char *symbol;
 * } ecs_entity_desc_t;
 * }
 */
public class ecs_entity_desc_t {

    /**
     * Package-private and never called, since every member is static.
     */
    ecs_entity_desc_t() {
        // Should not be called directly
    }

    /**
     * Two 64-bit ids come before four pointers. With 8-byte pointers the fields sit at offsets 0,
     * 8, 16, 24, 32 and 40, and the struct is 48 bytes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_LONG.withName("id"),
        flecs_h.C_LONG.withName("parent"),
        flecs_h.C_POINTER.withName("name"),
        flecs_h.C_POINTER.withName("sep"),
        flecs_h.C_POINTER.withName("root_sep"),
        flecs_h.C_POINTER.withName("symbol")
    ).withName("ecs_entity_desc_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The field is found by name here. A name that is not in $LAYOUT makes select throw while the
     * class loads, so no accessor can be used after that.
     */
    private static final ValueLayout.OfLong id$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("id"));

    private static final long id$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("id"));

    /**
     * The write is bounds-checked against the segment, so the segment must be at least
     * layout().byteSize() bytes long.
     */
    public static void id(MemorySegment struct, long fieldValue) {
        struct.set(id$LAYOUT, id$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfLong parent$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("parent"));

    private static final long parent$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("parent"));

    public static void parent(MemorySegment struct, long fieldValue) {
        struct.set(parent$LAYOUT, parent$OFFSET, fieldValue);
    }

    private static final AddressLayout name$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("name"));

    private static final long name$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("name"));

    /**
     * Only the address is stored, not the characters. The string's memory must stay alive for as
     * long as native code reads this descriptor.
     */
    public static void name(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(name$LAYOUT, name$OFFSET, fieldValue);
    }

    private static final AddressLayout sep$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("sep"));

    private static final long sep$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("sep"));

    public static void sep(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(sep$LAYOUT, sep$OFFSET, fieldValue);
    }

    private static final AddressLayout root_sep$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("root_sep"));

    private static final long root_sep$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("root_sep"));

    public static void root_sep(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(root_sep$LAYOUT, root_sep$OFFSET, fieldValue);
    }

    private static final AddressLayout symbol$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("symbol"));

    private static final long symbol$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("symbol"));

    public static void symbol(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(symbol$LAYOUT, symbol$OFFSET, fieldValue);
    }

    /**
     * The segment gets the struct's size and alignment, and it lives as long as the allocator
     * keeps it.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
