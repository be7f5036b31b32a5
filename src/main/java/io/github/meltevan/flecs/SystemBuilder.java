package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Builds a system from the terms added through with and the run action of the each or eachView
 * overload that finishes it, made by World.system().
 */
public final class SystemBuilder extends SystemBuilderBase {

    /**
     * The system descriptor lives in the builder's arena; the world's arena holds the run action.
     */
    SystemBuilder(World world, Arena arena) {
        super(world, arena, ecs_system_desc_t.allocate(arena));
    }

    /**
     * Registers the system; the descriptor is copied, so the builder can be dropped.
     */
    @Override
    protected FlecsSystem build() {
        return new FlecsSystem(this.world, flecs_h.ecs_system_init(this.world.worldSeg(), this.desc));
    }

    @Override
    protected Iter iterFor(MemorySegment iter) {
        return new Iter(iter, this.world);
    }
}
