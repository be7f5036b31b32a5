package io.github.meltevan.flecs.callback;

/**
 * Functional interface for handling ECS entities during copy/move operations.
 * Used to customize data propagation during these events.
 *
 * @param <T> the type of the component being copied/moved
 */
@FunctionalInterface
public interface CopyMoveCallback<T> {
    /**
     * Invokes the copy/move implementation.
     *
     * @param srcComponents the source component instances
     * @return the destination component instances that will be used
     */
    T[] invoke(T[] srcComponents);
}
