package io.github.meltevan.flecs;

import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.SequenceLayout;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * {@snippet lang=c :
 * typedef struct ecs_query_desc_t {
 *     ecs_term_t terms[32];       // end at the first id 0
 * } ecs_query_desc_t;
 * }
 */
public class ecs_query_desc_t {

    ecs_query_desc_t() {
        // Should not be called directly
    }

    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        MemoryLayout.sequenceLayout(32, ecs_term_t.layout()).withName("terms")
    ).withName("ecs_query_desc_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final SequenceLayout terms$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("terms"));

    private static final long terms$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("terms"));

    /**
     * Returns a view of the whole array, not a copy.
     */
    public static MemorySegment terms(MemorySegment struct) {
        return struct.asSlice(terms$OFFSET, terms$LAYOUT.byteSize());
    }

    /**
     * Returns a view of element index0 (0..31), one ecs_term_t.
     */
    public static MemorySegment terms(MemorySegment struct, long index0) {
        return struct.asSlice(terms$OFFSET + index0 * ecs_term_t.layout().byteSize(), ecs_term_t.layout().byteSize());
    }

    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
