package io.github.meltevan.flecs.callback;

/**
 * A functional interface representing a callback to be executed for an entity.
 */
@FunctionalInterface
public interface EntityCallback {
    /**
     * Called once per entity, given the entity id as a long.
     */
    void accept(long entityId);
}
