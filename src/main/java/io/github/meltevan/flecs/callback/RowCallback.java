package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.ComponentView;

/**
 * Functional interface representing a callback invoked for each row of component data.
 *
 * @param <V> the type of the component view
 */
@FunctionalInterface
public interface RowCallback<V extends ComponentView> {
    /**
     * Processes a row of component data for a specific entity.
     *
     * @param view the component view for the current entity
     * @param row the row index
     */
    void accept(V view, int row);
}
