package io.github.meltevan.flecs;

import io.github.meltevan.flecs.internal.buffer.FlecsBuffers;
import io.github.meltevan.flecs.internal.buffer.StringRing;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * A flecs world: its native handle, component registry, view cache and the arena its upcall
 * stubs live in. Closing it finishes the native world and frees what it owns.
 */
public final class World implements AutoCloseable {
    /**
     * Spans all memory, so generated views read and write raw addresses through it.
     */
    public static final MemorySegment WHOLE_MEMORY = MemorySegment.NULL.reinterpret(Long.MAX_VALUE);

    private final MemorySegment worldSeg;
    private final Arena arena;
    private final FlecsBuffers buffers;
    private final ComponentRegistry componentRegistry;
    private final ViewCache viewCache;

    public World() {
        this.worldSeg = flecs_h.ecs_init();
        this.arena = Arena.ofShared();
        this.buffers = new FlecsBuffers();
        this.componentRegistry = new ComponentRegistry(this);
        this.viewCache = new ViewCache();
    }

    public MemorySegment worldSeg() {
        return this.worldSeg;
    }

    public ComponentRegistry componentRegistry() {
        return this.componentRegistry;
    }

    public ViewCache viewCache() {
        return this.viewCache;
    }

    /**
     * Lives as long as the world, e.g. for the upcall stubs of its systems and observers.
     */
    public Arena arena() {
        return this.arena;
    }

    FlecsBuffers buffers() {
        return this.buffers;
    }

    public Entity entity() {
        return new Entity(this, flecs_h.ecs_new(this.worldSeg));
    }

    /**
     * A builder of a query over the components given to its with, in that order.
     */
    public QueryBuilder query() {
        return new QueryBuilder(this, Arena.ofAuto());
    }

    /**
     * A builder of a system over the components given to its with, in that order.
     */
    public SystemBuilder system() {
        return new SystemBuilder(this, Arena.ofAuto());
    }

    /**
     * A builder of an observer over the components given to its with, for the events given to its
     * event.
     */
    public ObserverBuilder observer() {
        return new ObserverBuilder(this, Arena.ofAuto());
    }

    /**
     * Runs every system once, in creation order.
     */
    public void progress(float deltaTime) {
        flecs_h.ecs_progress(this.worldSeg, deltaTime);
    }

    /**
     * The entity of that name, made if there is none; a name with "::" is a path whose earlier
     * parts name its parents.
     */
    public Entity entity(String name) {
        StringRing strings = this.buffers.stringRing();
        MemorySegment desc = this.buffers.entityDescBuffer().named(strings.set(name), strings.separator());
        return new Entity(this, flecs_h.ecs_entity_init(this.worldSeg, desc));
    }

    /**
     * The id of the entity at that "::" path, 0 when there is none.
     */
    public long lookup(String path) {
        StringRing strings = this.buffers.stringRing();
        return flecs_h.ecs_lookup_path_w_sep(this.worldSeg, 0L, strings.set(path), strings.separator(), MemorySegment.NULL, true);
    }

    /**
     * A snapshot of the native world's statistics.
     */
    public WorldInfo info() {
        MemorySegment info = flecs_h.ecs_get_world_info(this.worldSeg).reinterpret(ecs_world_info_t.layout().byteSize());
        MemorySegment cmd = ecs_world_info_t.cmd(info);
        MemorySegment namePrefix = ecs_world_info_t.name_prefix(info);
        return new WorldInfo(
                ecs_world_info_t.last_component_id(info),
                ecs_world_info_t.delta_time_raw(info),
                ecs_world_info_t.delta_time(info),
                ecs_world_info_t.time_scale(info),
                ecs_world_info_t.target_fps(info),
                ecs_world_info_t.frame_time_total(info),
                ecs_world_info_t.system_time_total(info),
                ecs_world_info_t.emit_time_total(info),
                ecs_world_info_t.merge_time_total(info),
                ecs_world_info_t.rematch_time_total(info),
                ecs_world_info_t.world_time_total(info),
                ecs_world_info_t.world_time_total_raw(info),
                ecs_world_info_t.frame_count_total(info),
                ecs_world_info_t.merge_count_total(info),
                ecs_world_info_t.eval_comp_monitors_total(info),
                ecs_world_info_t.rematch_count_total(info),
                ecs_world_info_t.id_create_total(info),
                ecs_world_info_t.id_delete_total(info),
                ecs_world_info_t.table_create_total(info),
                ecs_world_info_t.table_delete_total(info),
                ecs_world_info_t.pipeline_build_count_total(info),
                ecs_world_info_t.systems_ran_total(info),
                ecs_world_info_t.observers_ran_total(info),
                ecs_world_info_t.queries_ran_total(info),
                ecs_world_info_t.tag_id_count(info),
                ecs_world_info_t.component_id_count(info),
                ecs_world_info_t.pair_id_count(info),
                ecs_world_info_t.table_count(info),
                ecs_world_info_t.creation_time(info),
                new WorldInfo.CommandStats(
                        ecs_world_info_t.cmd.add_count(cmd),
                        ecs_world_info_t.cmd.remove_count(cmd),
                        ecs_world_info_t.cmd.delete_count(cmd),
                        ecs_world_info_t.cmd.clear_count(cmd),
                        ecs_world_info_t.cmd.set_count(cmd),
                        ecs_world_info_t.cmd.ensure_count(cmd),
                        ecs_world_info_t.cmd.modified_count(cmd),
                        ecs_world_info_t.cmd.discard_count(cmd),
                        ecs_world_info_t.cmd.event_count(cmd),
                        ecs_world_info_t.cmd.other_count(cmd),
                        ecs_world_info_t.cmd.batched_entity_count(cmd),
                        ecs_world_info_t.cmd.batched_command_count(cmd)),
                (namePrefix.address() == 0L) ? null : namePrefix.reinterpret(Long.MAX_VALUE).getString(0L));
    }

    /**
     * Finishes the native world, then frees its buffers and its arena.
     */
    @Override
    public void close() {
        flecs_h.ecs_fini(this.worldSeg);
        this.buffers.close();
        this.arena.close();
    }
}
