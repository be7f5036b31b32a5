package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.Table;
import io.github.meltevan.flecs.World;

/**
 * Functional interface to define a group by function.
 */
@FunctionalInterface
public interface GroupByContextCallback {

    /**
     * Groups the table.
     *
     * @param world The world.
     * @param table The table.
     * @param groupId The group id.
     * @param context The context.
     * @return The id of the group.
     */
    long accept(World world, Table table, long groupId, Object context);
}
