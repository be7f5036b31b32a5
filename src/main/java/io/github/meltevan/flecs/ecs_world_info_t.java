/*
 * Reads a native block of world statistics: frame timing as floats and doubles, running totals as
 * 64-bit longs, id and table counts as ints, a nested group of command counters and a name-prefix
 * pointer. Every getter reads one member at an offset computed once from $LAYOUT, from a segment
 * that must begin at the block's first byte. The nested counters are reached in two steps:
 * cmd(info) slices them out, and that slice, not the outer segment, goes to the getters of the
 * nested cmd class, whose offsets start at zero.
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
 * The padding follows C's alignment: 4 bytes before world_time_total and before cmd.
 * {@snippet lang=c :
 * typedef struct ecs_world_info_t {
 *     ecs_entity_t last_component_id;
 *     ecs_ftime_t delta_time_raw;   // ecs_ftime_t is float
 *     ...                           // WorldInfo's components in order, snake_case
 *     int32_t creation_time;
 *     struct { int64_t add_count; ... int64_t batched_command_count; } cmd;
 *     const char *name_prefix;
 * } ecs_world_info_t;
 * }
 */
public class ecs_world_info_t {

    /**
     * Package-private and empty: every member is static, and a struct is only ever a MemorySegment
     * passed in.
     */
    ecs_world_info_t() {
        // Should not be called directly
    }

    /**
     * Traced with 8-byte C_LONG: last_component_id at 0, the nine floats at 8 through 40, padding
     * to 48, the doubles at 48 and 56, the twelve longs at 64 through 152, the five ints at 160
     * through 176, padding to 184, cmd at 184 for 96 bytes and name_prefix at 280, 288 bytes in
     * all. structLayout rejects a member placed at an offset its alignment does not divide, so
     * dropping either padding makes class initialization fail.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        flecs_h.C_LONG.withName("last_component_id"),
        flecs_h.C_FLOAT.withName("delta_time_raw"),
        flecs_h.C_FLOAT.withName("delta_time"),
        flecs_h.C_FLOAT.withName("time_scale"),
        flecs_h.C_FLOAT.withName("target_fps"),
        flecs_h.C_FLOAT.withName("frame_time_total"),
        flecs_h.C_FLOAT.withName("system_time_total"),
        flecs_h.C_FLOAT.withName("emit_time_total"),
        flecs_h.C_FLOAT.withName("merge_time_total"),
        flecs_h.C_FLOAT.withName("rematch_time_total"),
        MemoryLayout.paddingLayout(4),
        flecs_h.C_DOUBLE.withName("world_time_total"),
        flecs_h.C_DOUBLE.withName("world_time_total_raw"),
        flecs_h.C_LONG.withName("frame_count_total"),
        flecs_h.C_LONG.withName("merge_count_total"),
        flecs_h.C_LONG.withName("eval_comp_monitors_total"),
        flecs_h.C_LONG.withName("rematch_count_total"),
        flecs_h.C_LONG.withName("id_create_total"),
        flecs_h.C_LONG.withName("id_delete_total"),
        flecs_h.C_LONG.withName("table_create_total"),
        flecs_h.C_LONG.withName("table_delete_total"),
        flecs_h.C_LONG.withName("pipeline_build_count_total"),
        flecs_h.C_LONG.withName("systems_ran_total"),
        flecs_h.C_LONG.withName("observers_ran_total"),
        flecs_h.C_LONG.withName("queries_ran_total"),
        flecs_h.C_INT.withName("tag_id_count"),
        flecs_h.C_INT.withName("component_id_count"),
        flecs_h.C_INT.withName("pair_id_count"),
        flecs_h.C_INT.withName("table_count"),
        flecs_h.C_INT.withName("creation_time"),
        MemoryLayout.paddingLayout(4),
        cmd.layout().withName("cmd"),
        flecs_h.C_POINTER.withName("name_prefix")
    ).withName("ecs_world_info_t");

    /**
     * Returns the one shared layout; its byteSize() is the least a segment must span for every
     * getter here to stay in bounds.
     */
    public static final GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * The cast fails with ClassCastException during class initialization if flecs_h.C_LONG is ever
     * not a ValueLayout.OfLong, before any getter can run.
     */
    private static final ValueLayout.OfLong last_component_id$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("last_component_id"));

    private static final long last_component_id$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("last_component_id"));

    /**
     * Reads in native byte order; a segment shorter than offset plus 8 bytes throws
     * IndexOutOfBoundsException, and an address not aligned for the long throws
     * IllegalArgumentException.
     */
    public static long last_component_id(MemorySegment struct) {
        return struct.get(last_component_id$LAYOUT, last_component_id$OFFSET);
    }

    private static final ValueLayout.OfFloat delta_time_raw$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("delta_time_raw"));

    /**
     * 8, right after the 8-byte id; the following floats step by 4 up to rematch_time_total at 40.
     */
    private static final long delta_time_raw$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("delta_time_raw"));

    /**
     * Each float getter, like this one, reads 4 bytes and needs the segment to span at least its
     * offset plus 4.
     */
    public static float delta_time_raw(MemorySegment struct) {
        return struct.get(delta_time_raw$LAYOUT, delta_time_raw$OFFSET);
    }

    private static final ValueLayout.OfFloat delta_time$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("delta_time"));

    /**
     * 12, four bytes after delta_time_raw.
     */
    private static final long delta_time$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("delta_time"));

    public static float delta_time(MemorySegment struct) {
        return struct.get(delta_time$LAYOUT, delta_time$OFFSET);
    }

    private static final ValueLayout.OfFloat time_scale$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("time_scale"));

    /**
     * 16.
     */
    private static final long time_scale$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("time_scale"));

    public static float time_scale(MemorySegment struct) {
        return struct.get(time_scale$LAYOUT, time_scale$OFFSET);
    }

    private static final ValueLayout.OfFloat target_fps$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("target_fps"));

    /**
     * 20, the last float before the four time totals.
     */
    private static final long target_fps$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("target_fps"));

    public static float target_fps(MemorySegment struct) {
        return struct.get(target_fps$LAYOUT, target_fps$OFFSET);
    }

    private static final ValueLayout.OfFloat frame_time_total$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("frame_time_total"));

    /**
     * 24; the four time-total floats fill bytes 24 through 39.
     */
    private static final long frame_time_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("frame_time_total"));

    public static float frame_time_total(MemorySegment struct) {
        return struct.get(frame_time_total$LAYOUT, frame_time_total$OFFSET);
    }

    private static final ValueLayout.OfFloat system_time_total$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("system_time_total"));

    private static final long system_time_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("system_time_total"));

    public static float system_time_total(MemorySegment struct) {
        return struct.get(system_time_total$LAYOUT, system_time_total$OFFSET);
    }

    private static final ValueLayout.OfFloat emit_time_total$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("emit_time_total"));

    /**
     * 32.
     */
    private static final long emit_time_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("emit_time_total"));

    public static float emit_time_total(MemorySegment struct) {
        return struct.get(emit_time_total$LAYOUT, emit_time_total$OFFSET);
    }

    private static final ValueLayout.OfFloat merge_time_total$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("merge_time_total"));

    /**
     * 36.
     */
    private static final long merge_time_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("merge_time_total"));

    public static float merge_time_total(MemorySegment struct) {
        return struct.get(merge_time_total$LAYOUT, merge_time_total$OFFSET);
    }

    private static final ValueLayout.OfFloat rematch_time_total$LAYOUT = (ValueLayout.OfFloat)$LAYOUT.select(MemoryLayout.PathElement.groupElement("rematch_time_total"));

    /**
     * 40, so this float ends at 44, where an 8-byte double cannot start; that is why padding
     * follows it in $LAYOUT.
     */
    private static final long rematch_time_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("rematch_time_total"));

    public static float rematch_time_total(MemorySegment struct) {
        return struct.get(rematch_time_total$LAYOUT, rematch_time_total$OFFSET);
    }

    private static final ValueLayout.OfDouble world_time_total$LAYOUT = (ValueLayout.OfDouble)$LAYOUT.select(MemoryLayout.PathElement.groupElement("world_time_total"));

    /**
     * 48, which is 44 rounded up to the double's 8-byte alignment.
     */
    private static final long world_time_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("world_time_total"));

    /**
     * Reads 8 bytes; the access is aligned whenever the struct's base address is 8-aligned, as a
     * segment from allocator.allocate(layout()) is.
     */
    public static double world_time_total(MemorySegment struct) {
        return struct.get(world_time_total$LAYOUT, world_time_total$OFFSET);
    }

    private static final ValueLayout.OfDouble world_time_total_raw$LAYOUT = (ValueLayout.OfDouble)$LAYOUT.select(MemoryLayout.PathElement.groupElement("world_time_total_raw"));

    /**
     * 56, directly after world_time_total, so the two doubles end at 64 with no gap.
     */
    private static final long world_time_total_raw$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("world_time_total_raw"));

    public static double world_time_total_raw(MemorySegment struct) {
        return struct.get(world_time_total_raw$LAYOUT, world_time_total_raw$OFFSET);
    }

    private static final ValueLayout.OfLong frame_count_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("frame_count_total"));

    /**
     * 64; the twelve long totals run at 8-byte steps up to queries_ran_total at 152.
     */
    private static final long frame_count_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("frame_count_total"));

    /**
     * Like every long getter here, returns the raw 64-bit value with no range check or conversion.
     */
    public static long frame_count_total(MemorySegment struct) {
        return struct.get(frame_count_total$LAYOUT, frame_count_total$OFFSET);
    }

    private static final ValueLayout.OfLong merge_count_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("merge_count_total"));

    /**
     * 72.
     */
    private static final long merge_count_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("merge_count_total"));

    public static long merge_count_total(MemorySegment struct) {
        return struct.get(merge_count_total$LAYOUT, merge_count_total$OFFSET);
    }

    private static final ValueLayout.OfLong eval_comp_monitors_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("eval_comp_monitors_total"));

    /**
     * 80.
     */
    private static final long eval_comp_monitors_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("eval_comp_monitors_total"));

    public static long eval_comp_monitors_total(MemorySegment struct) {
        return struct.get(eval_comp_monitors_total$LAYOUT, eval_comp_monitors_total$OFFSET);
    }

    private static final ValueLayout.OfLong rematch_count_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("rematch_count_total"));

    /**
     * 88.
     */
    private static final long rematch_count_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("rematch_count_total"));

    public static long rematch_count_total(MemorySegment struct) {
        return struct.get(rematch_count_total$LAYOUT, rematch_count_total$OFFSET);
    }

    private static final ValueLayout.OfLong id_create_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("id_create_total"));

    /**
     * 96.
     */
    private static final long id_create_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("id_create_total"));

    public static long id_create_total(MemorySegment struct) {
        return struct.get(id_create_total$LAYOUT, id_create_total$OFFSET);
    }

    private static final ValueLayout.OfLong id_delete_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("id_delete_total"));

    /**
     * 104.
     */
    private static final long id_delete_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("id_delete_total"));

    public static long id_delete_total(MemorySegment struct) {
        return struct.get(id_delete_total$LAYOUT, id_delete_total$OFFSET);
    }

    private static final ValueLayout.OfLong table_create_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("table_create_total"));

    /**
     * 112.
     */
    private static final long table_create_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("table_create_total"));

    public static long table_create_total(MemorySegment struct) {
        return struct.get(table_create_total$LAYOUT, table_create_total$OFFSET);
    }

    private static final ValueLayout.OfLong table_delete_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("table_delete_total"));

    /**
     * 120.
     */
    private static final long table_delete_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("table_delete_total"));

    public static long table_delete_total(MemorySegment struct) {
        return struct.get(table_delete_total$LAYOUT, table_delete_total$OFFSET);
    }

    private static final ValueLayout.OfLong pipeline_build_count_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pipeline_build_count_total"));

    /**
     * 128.
     */
    private static final long pipeline_build_count_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pipeline_build_count_total"));

    public static long pipeline_build_count_total(MemorySegment struct) {
        return struct.get(pipeline_build_count_total$LAYOUT, pipeline_build_count_total$OFFSET);
    }

    private static final ValueLayout.OfLong systems_ran_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("systems_ran_total"));

    /**
     * 136.
     */
    private static final long systems_ran_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("systems_ran_total"));

    public static long systems_ran_total(MemorySegment struct) {
        return struct.get(systems_ran_total$LAYOUT, systems_ran_total$OFFSET);
    }

    private static final ValueLayout.OfLong observers_ran_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("observers_ran_total"));

    /**
     * 144.
     */
    private static final long observers_ran_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("observers_ran_total"));

    public static long observers_ran_total(MemorySegment struct) {
        return struct.get(observers_ran_total$LAYOUT, observers_ran_total$OFFSET);
    }

    private static final ValueLayout.OfLong queries_ran_total$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("queries_ran_total"));

    /**
     * 152, the last long, ending at 160.
     */
    private static final long queries_ran_total$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("queries_ran_total"));

    public static long queries_ran_total(MemorySegment struct) {
        return struct.get(queries_ran_total$LAYOUT, queries_ran_total$OFFSET);
    }

    private static final ValueLayout.OfInt tag_id_count$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("tag_id_count"));

    /**
     * 160, the first of five 4-byte ints that need no padding between them.
     */
    private static final long tag_id_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("tag_id_count"));

    public static int tag_id_count(MemorySegment struct) {
        return struct.get(tag_id_count$LAYOUT, tag_id_count$OFFSET);
    }

    private static final ValueLayout.OfInt component_id_count$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("component_id_count"));

    /**
     * 164.
     */
    private static final long component_id_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("component_id_count"));

    public static int component_id_count(MemorySegment struct) {
        return struct.get(component_id_count$LAYOUT, component_id_count$OFFSET);
    }

    private static final ValueLayout.OfInt pair_id_count$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("pair_id_count"));

    /**
     * 168.
     */
    private static final long pair_id_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("pair_id_count"));

    public static int pair_id_count(MemorySegment struct) {
        return struct.get(pair_id_count$LAYOUT, pair_id_count$OFFSET);
    }

    private static final ValueLayout.OfInt table_count$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("table_count"));

    /**
     * 172.
     */
    private static final long table_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("table_count"));

    /**
     * Unlike the long totals above, this count is a 32-bit member and comes back as a Java int.
     */
    public static int table_count(MemorySegment struct) {
        return struct.get(table_count$LAYOUT, table_count$OFFSET);
    }

    private static final ValueLayout.OfInt creation_time$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("creation_time"));

    /**
     * 176; creation_time ends at 180, so 4 bytes of padding put cmd at 184, a multiple of its
     * longs' 8-byte alignment.
     */
    private static final long creation_time$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("creation_time"));

    public static int creation_time(MemorySegment struct) {
        return struct.get(creation_time$LAYOUT, creation_time$OFFSET);
    }

    /**
     * Selecting by name gives back cmd.layout() under the name cmd; its byteSize() is 96, twelve
     * 8-byte longs.
     */
    private static final GroupLayout cmd$LAYOUT = (GroupLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("cmd"));

    /**
     * 184, after creation_time and its padding.
     */
    private static final long cmd$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("cmd"));

    /**
     * Returns a view, not a copy, so writes through it change the struct.
     */
    public static MemorySegment cmd(MemorySegment struct) {
        // The slice is 96 bytes starting at 184; pass it, not the outer segment, to the nested
        // getters, whose offsets count from the slice's start. For example
        // cmd.set_count(cmd(info)) reads byte 184 + 32 = 216 of info.
        return struct.asSlice(cmd$OFFSET, cmd$LAYOUT.byteSize());
    }

    private static final AddressLayout name_prefix$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("name_prefix"));

    /**
     * 280, where the 96 bytes of cmd end.
     */
    private static final long name_prefix$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("name_prefix"));

    /**
     * Returns the stored pointer wrapped as a segment; a NULL pointer yields a segment whose
     * address() is 0, so check that before reading a name through it.
     */
    public static MemorySegment name_prefix(MemorySegment struct) {
        return struct.get(name_prefix$LAYOUT, name_prefix$OFFSET);
    }

    /**
     * The command counters nested in ecs_world_info_t.
     */
    public static class cmd {

        /**
         * Empty, like the outer constructor: the nested class too holds only static offsets and
         * getters.
         */
        cmd() {
            // Should not be called directly
        }

        /**
         * Twelve 8-byte longs with no padding, 96 bytes, at offsets 0 through 88 counted from the
         * start of the cmd slice rather than from the outer struct.
         */
        private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
            flecs_h.C_LONG.withName("add_count"),
            flecs_h.C_LONG.withName("remove_count"),
            flecs_h.C_LONG.withName("delete_count"),
            flecs_h.C_LONG.withName("clear_count"),
            flecs_h.C_LONG.withName("set_count"),
            flecs_h.C_LONG.withName("ensure_count"),
            flecs_h.C_LONG.withName("modified_count"),
            flecs_h.C_LONG.withName("discard_count"),
            flecs_h.C_LONG.withName("event_count"),
            flecs_h.C_LONG.withName("other_count"),
            flecs_h.C_LONG.withName("batched_entity_count"),
            flecs_h.C_LONG.withName("batched_command_count")
        ).withName("$anon$cmd");

        /**
         * The outer $LAYOUT calls this while it is being built, so that call loads and initializes
         * this nested class first.
         */
        public static final GroupLayout layout() {
            return $LAYOUT;
        }

        private static final ValueLayout.OfLong add_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("add_count"));

        /**
         * 0 within the slice, which is byte 184 within ecs_world_info_t.
         */
        private static final long add_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("add_count"));

        /**
         * Expects the slice from cmd(info); handed the outer segment it would read the bytes of
         * last_component_id instead.
         */
        public static long add_count(MemorySegment struct) {
            return struct.get(add_count$LAYOUT, add_count$OFFSET);
        }

        private static final ValueLayout.OfLong remove_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("remove_count"));

        /**
         * 8 within the slice.
         */
        private static final long remove_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("remove_count"));

        public static long remove_count(MemorySegment struct) {
            return struct.get(remove_count$LAYOUT, remove_count$OFFSET);
        }

        private static final ValueLayout.OfLong delete_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("delete_count"));

        /**
         * 16.
         */
        private static final long delete_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("delete_count"));

        public static long delete_count(MemorySegment struct) {
            return struct.get(delete_count$LAYOUT, delete_count$OFFSET);
        }

        private static final ValueLayout.OfLong clear_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("clear_count"));

        /**
         * 24.
         */
        private static final long clear_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("clear_count"));

        public static long clear_count(MemorySegment struct) {
            return struct.get(clear_count$LAYOUT, clear_count$OFFSET);
        }

        private static final ValueLayout.OfLong set_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("set_count"));

        /**
         * 32, so set_count sits at 216 of the outer struct.
         */
        private static final long set_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("set_count"));

        public static long set_count(MemorySegment struct) {
            return struct.get(set_count$LAYOUT, set_count$OFFSET);
        }

        private static final ValueLayout.OfLong ensure_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("ensure_count"));

        /**
         * 40.
         */
        private static final long ensure_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("ensure_count"));

        public static long ensure_count(MemorySegment struct) {
            return struct.get(ensure_count$LAYOUT, ensure_count$OFFSET);
        }

        private static final ValueLayout.OfLong modified_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("modified_count"));

        /**
         * 48.
         */
        private static final long modified_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("modified_count"));

        public static long modified_count(MemorySegment struct) {
            return struct.get(modified_count$LAYOUT, modified_count$OFFSET);
        }

        private static final ValueLayout.OfLong discard_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("discard_count"));

        /**
         * 56.
         */
        private static final long discard_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("discard_count"));

        public static long discard_count(MemorySegment struct) {
            return struct.get(discard_count$LAYOUT, discard_count$OFFSET);
        }

        private static final ValueLayout.OfLong event_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("event_count"));

        /**
         * 64.
         */
        private static final long event_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("event_count"));

        public static long event_count(MemorySegment struct) {
            return struct.get(event_count$LAYOUT, event_count$OFFSET);
        }

        private static final ValueLayout.OfLong other_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("other_count"));

        /**
         * 72.
         */
        private static final long other_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("other_count"));

        public static long other_count(MemorySegment struct) {
            return struct.get(other_count$LAYOUT, other_count$OFFSET);
        }

        private static final ValueLayout.OfLong batched_entity_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("batched_entity_count"));

        /**
         * 80.
         */
        private static final long batched_entity_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("batched_entity_count"));

        public static long batched_entity_count(MemorySegment struct) {
            return struct.get(batched_entity_count$LAYOUT, batched_entity_count$OFFSET);
        }

        private static final ValueLayout.OfLong batched_command_count$LAYOUT = (ValueLayout.OfLong)$LAYOUT.select(MemoryLayout.PathElement.groupElement("batched_command_count"));

        /**
         * 88, the last 8 bytes of the 96-byte slice, byte 272 within the outer struct.
         */
        private static final long batched_command_count$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("batched_command_count"));

        public static long batched_command_count(MemorySegment struct) {
            // On the 96-byte slice from cmd(info) this is the furthest read that stays in bounds;
            // any offset past 88 would throw IndexOutOfBoundsException.
            return struct.get(batched_command_count$LAYOUT, batched_command_count$OFFSET);
        }
    }
}
