package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * A native query and the typed iteration of QueryBase over it. After destroy, every call throws.
 */
public final class Query extends QueryBase {
    private boolean destroyed;

    Query(World world, MemorySegment querySeg) {
        super(world, querySeg);
    }

    /**
     * Frees the native query.
     */
    public void destroy() {
        this.checkDestroyed();
        flecs_h.ecs_query_fini(this.querySeg);
        this.destroyed = true;
    }

    @Override
    protected void checkDestroyed() {
        if (this.destroyed) {
            throw new IllegalStateException("the query is destroyed");
        }
    }
}
