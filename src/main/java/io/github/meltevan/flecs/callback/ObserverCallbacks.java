package io.github.meltevan.flecs.callback;

/**
 * A container for all callbacks associated with an Observer.
 *
 * @param iterCallback   The main iteration callback.
 * @param runCallback    The callback executed once before and after the iteration.
 * @param entityCallback The entity callback.
 */
public record ObserverCallbacks(IterCallback iterCallback, RunCallback runCallback, EntityCallback entityCallback) {
}
