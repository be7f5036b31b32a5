package io.github.meltevan.flecs;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * {@snippet lang=c :
 * typedef struct ecs_component_desc_t {
 *     ecs_entity_t entity;
 *     ecs_type_info_t type;
 * } ecs_component_desc_t;
 * }
 */
public class ecs_component_desc_t {

    ecs_component_desc_t() {
        // Should not be called directly
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_LONG.withName("entity"),
        ecs_type_info_t.layout().withName("type")
    ).withName("ecs_component_desc_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final ValueLayout.OfLong entity$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("entity"));

    private static final long entity$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("entity"));

    public static void entity(MemorySegment struct, long fieldValue) {
        struct.set(entity$LAYOUT, entity$OFFSET, fieldValue);
    }

    private static final GroupLayout type$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("type"));

    private static final long type$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("type"));

    /**
     * Returns a view, not a copy, so writes through it change the struct.
     */
    public static MemorySegment type(MemorySegment struct) {
        return struct.asSlice(type$OFFSET, type$LAYOUT.byteSize());
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
