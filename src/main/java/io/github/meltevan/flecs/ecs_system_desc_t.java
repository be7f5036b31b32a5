package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * {@snippet lang=c :
 * typedef struct ecs_system_desc_t {
 *     ecs_entity_t entity;
 *     ecs_query_desc_t query;
 *     ecs_run_action_t run;
 * } ecs_system_desc_t;
 * }
 */
public class ecs_system_desc_t {

    ecs_system_desc_t() {
        // Should not be called directly
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_LONG.withName("entity"),
        ecs_query_desc_t.layout().withName("query"),
        flecs_h.C_POINTER.withName("run")
    ).withName("ecs_system_desc_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final GroupLayout query$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("query"));

    private static final long query$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("query"));

    /**
     * Returns a view, not a copy, so writes through it change the struct.
     */
    public static MemorySegment query(MemorySegment struct) {
        return struct.asSlice(query$OFFSET, query$LAYOUT.byteSize());
    }

    private static final AddressLayout run$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("run"));

    private static final long run$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("run"));

    public static void run(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(run$LAYOUT, run$OFFSET, fieldValue);
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
