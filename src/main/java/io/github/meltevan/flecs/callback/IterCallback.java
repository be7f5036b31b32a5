package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.Iter;

/**
 * Functional interface representing a callback to be executed on an iteration.
 */
@FunctionalInterface
@SuppressWarnings("unused")
public interface IterCallback {
    /**
     * Executes the callback with the provided iterator.
     *
     * @param iter The iterator for the query.
     */
    void accept(Iter iter);
}
