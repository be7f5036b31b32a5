package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Builds an observer from the terms added through with, the events added through event and the
 * callback of the each or eachView overload that finishes it, made by World.observer().
 */
public final class ObserverBuilder extends ObserverBuilderBase {
    /**
     * Number of events written so far, and so the index of the next one.
     */
    private int eventCount;

    /**
     * The observer descriptor lives in the builder's arena; the world's arena holds the callback.
     */
    ObserverBuilder(World world, Arena arena) {
        super(world, arena, ecs_observer_desc_t.allocate(arena));
    }

    /**
     * Adds an event the observer listens to, e.g. flecs_h.EcsOnSet().
     */
    public ObserverBuilder event(long event) {
        ecs_observer_desc_t.events(this.desc, this.eventCount, event);
        this.eventCount++;
        return this;
    }

    /**
     * Registers the observer; the descriptor is copied, so the builder can be dropped.
     */
    @Override
    protected Observer build() {
        return new Observer(this.world, flecs_h.ecs_observer_init(this.world.worldSeg(), this.desc));
    }

    @Override
    protected Iter iterFor(MemorySegment iter) {
        return new Iter(iter, this.world);
    }
}
