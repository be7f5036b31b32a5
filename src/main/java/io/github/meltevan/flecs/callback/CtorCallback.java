package io.github.meltevan.flecs.callback;

/**
 * Functional interface for constructing ECS components.
 *
 * <p>The constructor callback is invoked during memory allocation and must return
 * an array of initialized components. The callback may maintain its own references
 * to the components for later use (e.g., in copy, move, or destructor callbacks).</p>
 *
 * <p><strong>Best practice:</strong> Allocate all components in a single buffer
 * (as a field of the implementing class) and perform garbage collection in the destructor callback.</p>
 *
 * @param <T> the type of the component
 */
@FunctionalInterface
public interface CtorCallback<T> {
    /**
     * Invokes the constructor to initialize an array of components.
     *
     * @param capacity the number of components to allocate
     * @return an array of initialized component instances
     */
    T[] invoke(int capacity);
}
