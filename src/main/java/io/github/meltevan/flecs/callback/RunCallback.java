package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.Iter;

/**
 * A functional interface representing a callback to be executed once before and after a system or observer runs.
 */
@FunctionalInterface
public interface RunCallback {
    /**
     * Executes the callback with the provided iterator.
     *
     * @param iter The iterator for the system/observer.
     */
    void accept(Iter iter);
}
