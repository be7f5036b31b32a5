/*
 * Static accessors for a table-diff struct holding two ecs_type_t values, added then removed,
 * followed by two 32-bit flag words. The two type members are returned as slices sharing struct's
 * memory, so reads through ecs_type_t's accessors see the native values in place. Only added_flags
 * has a getter; removed_flags is part of the layout, which fixes the struct's size, but nothing
 * here reads or writes it.
 */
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
 * typedef struct ecs_table_diff_t {
 *     ecs_type_t added;
 *     ecs_type_t removed;
 *     ecs_flags32_t added_flags;
 *     ecs_flags32_t removed_flags;
 * } ecs_table_diff_t;
 * }
 */
public class ecs_table_diff_t {

    ecs_table_diff_t() {
        // Should not be called directly
    }

    /**
     * Both flag words follow the two ecs_type_t members, so their offsets depend on that layout's
     * size and alignment.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        ecs_type_t.layout().withName("added"),
        ecs_type_t.layout().withName("removed"),
        flecs_h.C_INT.withName("added_flags"),
        flecs_h.C_INT.withName("removed_flags")
    ).withName("ecs_table_diff_t");

    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    private static final GroupLayout added$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("added"));

    private static final long added$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("added"));

    /**
     * Returns a view, not a copy; a write through it changes struct.
     */
    public static MemorySegment added(MemorySegment struct) {
        return struct.asSlice(added$OFFSET, added$LAYOUT.byteSize());
    }

    private static final GroupLayout removed$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("removed"));

    private static final long removed$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("removed"));

    public static MemorySegment removed(MemorySegment struct) {
        return struct.asSlice(removed$OFFSET, removed$LAYOUT.byteSize());
    }

    private static final ValueLayout.OfInt added_flags$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("added_flags"));

    private static final long added_flags$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("added_flags"));

    /**
     * Reads the flag word at its fixed offset, after both type members.
     */
    public static int added_flags(MemorySegment struct) {
        return struct.get(added_flags$LAYOUT, added_flags$OFFSET);
    }

    /**
     * Sized by the whole layout, so removed_flags has room even though no accessor reaches it.
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }
}
