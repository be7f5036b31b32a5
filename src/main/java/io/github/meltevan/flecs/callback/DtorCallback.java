package io.github.meltevan.flecs.callback;

/**
 * Functional interface for destructing ECS components.
 *
 * <p>This callback is used for garbage collection and removal of internal references.</p>
 */
@FunctionalInterface
public interface DtorCallback<T> {
    /**
     * Invokes the destructor to handle components.
     *
     * @param components the component instances
     */
    void invoke(T[] components);
}
