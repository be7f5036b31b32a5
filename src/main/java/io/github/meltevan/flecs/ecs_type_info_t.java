/*
 * Describes a native type-info record as a fixed layout of two ints, an entity id and a name
 * pointer, and writes its size, alignment and name members straight into a caller's segment. Each
 * setter uses an offset computed once from the layout, so a segment of layout() bytes, from an
 * allocator or from native code, is all the state there is.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * {@snippet lang=c :
 * typedef struct ecs_type_info_t {
 *     ecs_size_t size;
 *     ecs_size_t alignment;
 *     ecs_entity_t component;
 *     const char *name;
 * } ecs_type_info_t;
 * }
 */
public class ecs_type_info_t {

    ecs_type_info_t() {
        // Should not be called directly
    }

    /**
     * With 4-byte ints and 8-byte C_LONG and C_POINTER, the members sit at 0, 4, 8 and 16 with no
     * padding, for 24 bytes in all.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_INT.withName("size"),
        flecs_h.C_INT.withName("alignment"),
        flecs_h.C_LONG.withName("component"),
        flecs_h.C_POINTER.withName("name")
    ).withName("ecs_type_info_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final ValueLayout.OfInt size$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("size"));

    private static final long size$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("size"));

    /**
     * Any int, zero or negative included, is stored as given, and the segment must begin at the
     * struct's first byte.
     */
    public static void size(MemorySegment struct, int fieldValue) {
        struct.set(size$LAYOUT, size$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt alignment$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("alignment"));

    private static final long alignment$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("alignment"));

    public static void alignment(MemorySegment struct, int fieldValue) {
        struct.set(alignment$LAYOUT, alignment$OFFSET, fieldValue);
    }

    private static final AddressLayout name$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("name"));

    private static final long name$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("name"));

    /**
     * Only the address is stored, so the memory behind fieldValue must stay alive for as long as
     * native code reads the name.
     */
    public static void name(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(name$LAYOUT, name$OFFSET, fieldValue);
    }
}
