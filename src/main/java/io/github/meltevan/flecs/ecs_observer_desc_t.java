/*
 * Static accessors for an observer descriptor, laid out as an entity id, an embedded query
 * descriptor, an eight-slot events array and a callback pointer. Each member's layout and offset
 * is looked up once from $LAYOUT, so every accessor is a single read, write or slice at a fixed
 * offset. A caller gets the memory from allocate, fills the terms through the slice that query
 * returns, writes events one slot at a time, and stores the callback.
 */
package io.github.meltevan.flecs;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.SequenceLayout;
import java.lang.invoke.VarHandle;

/**
 * Static accessors for a native struct held in a MemorySegment. There are no Java fields and no
 * instances.
 * {@snippet lang=c :
 * typedef struct ecs_observer_desc_t {
 *     ecs_entity_t entity;
 *     ecs_query_desc_t query;
 *     ecs_entity_t events[8];     // end at the first 0
 *     ecs_iter_action_t callback;
 * } ecs_observer_desc_t;
 * }
 */
public class ecs_observer_desc_t {

    ecs_observer_desc_t() {
        // Should not be called directly
    }

    /**
     * Member order fixes every offset: query embeds the whole ecs_query_desc_t layout of 32 terms,
     * so events and callback start only after it.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_LONG.withName("entity"),
        ecs_query_desc_t.layout().withName("query"),
        MemoryLayout.sequenceLayout(8, flecs_h.C_LONG).withName("events"),
        flecs_h.C_POINTER.withName("callback")
    ).withName("ecs_observer_desc_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final GroupLayout query$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("query"));

    private static final long query$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("query"));

    /**
     * The slice shares memory with struct, so term writes made through ecs_query_desc_t's
     * accessors land inside this descriptor.
     */
    public static MemorySegment query(MemorySegment struct) {
        return struct.asSlice(query$OFFSET, query$LAYOUT.byteSize());
    }

    private static final SequenceLayout events$LAYOUT = (SequenceLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("events"));

    private static final long events$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("events"));

    /**
     * The sequence element leaves a free index coordinate, so a write takes the segment, the base
     * offset of events and the slot number.
     */
    private static final VarHandle events$ELEM_HANDLE = events$LAYOUT.varHandle(MemoryLayout.PathElement.sequenceElement());

    /**
     * Sets element index0 (0..7).
     */
    public static void events(MemorySegment struct, long index0, long fieldValue) {
        // The slot lands at events$OFFSET plus index0 times the element size; C_LONG is read as a
        // long here, so slot 2 sits 16 bytes past the array's start.
        events$ELEM_HANDLE.set(struct, events$OFFSET, index0, fieldValue);
    }

    private static final AddressLayout callback$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("callback"));

    private static final long callback$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("callback"));

    /**
     * A stub from ecs_iter_action_t.allocate is freed with its arena, so the stored address can
     * only be called while that arena is open.
     */
    public static void callback(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(callback$LAYOUT, callback$OFFSET, fieldValue);
    }

    /**
     * Sized and aligned by the full layout, so the embedded query and events array fit in the same
     * block.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
