package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * A native ecs_iter_t of one world, as the WithIter callbacks receive it.
 */
public final class Iter {
    private final World world;
    private MemorySegment iter;

    public Iter(MemorySegment iter, World world) {
        this.iter = iter;
        this.world = world;
    }

    /**
     * Points this wrapper at another iterator, so one instance serves a whole iteration.
     */
    public void setIterSeg(MemorySegment iter) {
        this.iter = iter;
    }

    public World world() {
        return this.world;
    }
}
