package io.github.meltevan.flecs.callback;

/**
 * A container for all callbacks associated with a System.
 *
 * @param iterCallback   The main iteration callback.
 * @param runCallback    The initialization/teardown callback (run).
 * @param entityCallback The entity callback.
 */
public record SystemCallbacks(IterCallback iterCallback, RunCallback runCallback, EntityCallback entityCallback) {
}
