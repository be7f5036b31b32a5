package io.github.meltevan.flecs.callback;

/**
 * Functional interface for component lifecycle hooks (on_add, on_set, on_remove).
 *
 * <p>This callback is invoked when components are added, modified, or removed from entities.</p>
 */
@FunctionalInterface
@SuppressWarnings("unused")
public interface IterHookCallback<T> {
    /**
     * Invokes the hook implementation.
     *
     * @param components the affected component instances
     */
    void invoke(T[] components);
}
