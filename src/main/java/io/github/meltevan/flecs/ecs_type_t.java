/*
 * Maps a native pair of an id-array pointer and a count, with getters and setters that read and
 * write a caller's segment at offsets fixed by the layout. The two members are written separately,
 * so keeping count equal to the number of ids behind array is up to the caller. allocate gives a
 * fresh segment of layout() size from any SegmentAllocator.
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
 * typedef struct ecs_type_t {
 *     ecs_id_t *array;
 *     int32_t count;
 * } ecs_type_t;
 * }
 */
public class ecs_type_t {

    ecs_type_t() {
        // Should not be called directly
    }

    /**
     * The trailing 4 bytes round the size to 16, a multiple of the pointer's 8-byte alignment, so
     * two of these back to back, as in ecs_table_diff_t, land at 0 and 16 with both pointers
     * aligned.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_POINTER.withName("array"),
        flecs_h.C_INT.withName("count"),
        MemoryLayout.paddingLayout(4)
    ).withName("ecs_type_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final AddressLayout array$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("array"));

    private static final long array$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("array"));

    public static MemorySegment array(MemorySegment struct) {
        return struct.get(array$LAYOUT, array$OFFSET);
    }

    /**
     * Stores the address only; the ids' memory must outlive any use of this struct.
     */
    public static void array(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(array$LAYOUT, array$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt count$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("count"));

    private static final long count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("count"));

    public static int count(MemorySegment struct) {
        return struct.get(count$LAYOUT, count$OFFSET);
    }

    public static void count(MemorySegment struct, int fieldValue) {
        struct.set(count$LAYOUT, count$OFFSET, fieldValue);
    }

    /**
     * The segment comes back sized and aligned by layout(), so every accessor above stays in
     * bounds on it.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
