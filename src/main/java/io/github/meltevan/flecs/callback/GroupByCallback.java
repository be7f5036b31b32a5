package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.Table;
import io.github.meltevan.flecs.World;

/**
 * Callback function to define a group by function.
 */
@FunctionalInterface
public interface GroupByCallback {
    /**
     * Returns the group id for the table, like GroupByContextCallback but without context.
     */
    long accept(World world, Table table, long groupId);
}
