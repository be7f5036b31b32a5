package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * The members after count are the stand-in's own iteration state.
 * {@snippet lang=c :
 * typedef struct ecs_iter_t {
 *     ecs_world_t *world;
 *     ecs_entity_t *entities;
 *     ecs_table_t *table;
 *     int32_t count;
 *     int32_t offset;             // the stand-in's own state from here on
 *     const ecs_query_t *query;
 *     int32_t next_table;
 * } ecs_iter_t;
 * }
 */
public class ecs_iter_t {

    ecs_iter_t() {
        // Should not be called directly
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_POINTER.withName("world"),
        flecs_h.C_POINTER.withName("entities"),
        flecs_h.C_POINTER.withName("table"),
        flecs_h.C_INT.withName("count"),
        flecs_h.C_INT.withName("offset"),
        flecs_h.C_POINTER.withName("query"),
        flecs_h.C_INT.withName("next_table"),
        MemoryLayout.paddingLayout(4)
    ).withName("ecs_iter_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final AddressLayout entities$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("entities"));

    private static final long entities$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("entities"));

    public static MemorySegment entities(MemorySegment struct) {
        return struct.get(entities$LAYOUT, entities$OFFSET);
    }

    private static final AddressLayout table$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("table"));

    private static final long table$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("table"));

    public static MemorySegment table(MemorySegment struct) {
        return struct.get(table$LAYOUT, table$OFFSET);
    }

    private static final ValueLayout.OfInt count$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("count"));

    private static final long count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("count"));

    public static int count(MemorySegment struct) {
        return struct.get(count$LAYOUT, count$OFFSET);
    }
}
