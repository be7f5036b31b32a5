package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base of the query, system and observer builders. Each with adds the next term to the query
 * descriptor, so term n is the query's field n.
 */
public abstract class QueryTermBuilder<T> {
    protected final World world;
    protected final Arena arena;
    protected final MemorySegment queryDesc;

    /**
     * Number of terms written so far, and so the index of the next one.
     */
    private int termCount;

    protected QueryTermBuilder(World world, Arena arena, MemorySegment queryDesc) {
        this.world = world;
        this.arena = arena;
        this.queryDesc = queryDesc;
    }

    /**
     * Adds a term for the component, registering it with the world on first use.
     */
    @SuppressWarnings("unchecked")
    public T with(Class<?> component) {
        long id = this.world.componentRegistry().getComponentId(ComponentMap.getIndex(component), component);
        ecs_term_t.id(ecs_query_desc_t.terms(this.queryDesc, this.termCount), id);
        this.termCount++;
        return (T) this;
    }
}
