package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.World;

/**
 * Callback invoked when a group is deleted from a table.
 *
 * <p>This callback is triggered when the last entity of a given group is removed from the table
 * or when the table is destroyed, allowing the application to clean up per-group storage.</p>
 */
@FunctionalInterface
public interface GroupDeleteCallback {
    /**
     * Invoked when a group is deleted.
     *
     * @param world the world containing the group
     * @param groupId the ID of the group being deleted
     * @param groupContext the user-defined object returned by the GroupCreate callback, or null if none was created
     * @param groupByContext the user-provided context for the group_by callback
     */
    void accept(World world, long groupId, Object groupContext, Object groupByContext);
}
