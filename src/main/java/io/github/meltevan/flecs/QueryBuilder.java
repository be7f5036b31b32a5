package io.github.meltevan.flecs;

import java.lang.foreign.Arena;

/**
 * Builds a Query from the terms added through with, made by World.query().
 */
public final class QueryBuilder extends QueryTermBuilder<QueryBuilder> {

    QueryBuilder(World world, Arena arena) {
        super(world, arena, ecs_query_desc_t.allocate(arena));
    }

    /**
     * Creates the native query; the descriptor's terms are copied, so the builder can be dropped.
     */
    public Query build() {
        return new Query(this.world, flecs_h.ecs_query_init(this.world.worldSeg(), this.queryDesc));
    }
}
