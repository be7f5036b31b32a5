package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.World;

/**
 * Callback invoked when a new group is created in a table.
 *
 * <p>This callback is triggered when the first entity matching a new group ID is added to a table,
 * allowing the application to create per-group storage or metadata.</p>
 */
@FunctionalInterface
public interface GroupCreateCallback {
    /**
     * Invoked when a new group is created.
     *
     * @param world the world containing the group
     * @param groupId the ID of the newly created group
     * @param groupByContext the user-provided context for the group_by callback
     * @return a user-defined object representing the group context, which is passed to the GroupDelete callback
     */
    Object accept(World world, long groupId, Object groupByContext);
}
