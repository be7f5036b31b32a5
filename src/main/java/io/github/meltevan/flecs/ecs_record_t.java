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
 * typedef struct ecs_record_t {
 *     ecs_table_t *table;
 *     uint32_t row;
 * } ecs_record_t;
 * }
 */
public class ecs_record_t {

    ecs_record_t() {
        // Should not be called directly
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_POINTER.withName("table"),
        flecs_h.C_INT.withName("row"),
        MemoryLayout.paddingLayout(4)
    ).withName("ecs_record_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final AddressLayout table$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("table"));

    private static final long table$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("table"));

    public static MemorySegment table(MemorySegment struct) {
        return struct.get(table$LAYOUT, table$OFFSET);
    }

    private static final ValueLayout.OfInt row$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("row"));

    private static final long row$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("row"));

    public static int row(MemorySegment struct) {
        return struct.get(row$LAYOUT, row$OFFSET);
    }
}
