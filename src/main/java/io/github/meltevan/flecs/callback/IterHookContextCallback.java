package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.Iter;

/**
 * Functional interface for component lifecycle hooks (on_add, on_set, on_remove) within iterators.
 *
 * <p>This callback is invoked when components are added, modified, or removed from entities
 * in the context of iterator operations.</p>
 */
@FunctionalInterface
@SuppressWarnings("unused")
public interface IterHookContextCallback<T> {
    /**
     * Invokes the iterator hook implementation.
     *
     * @param iter the iterator providing access to the current table and entities
     * @param components the affected component instances
     */
    void invoke(Iter iter, T[] components);
}
