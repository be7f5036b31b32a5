package io.github.meltevan.flecs.callback;

import io.github.meltevan.flecs.ComponentView;

/**
 * Functional interface for comparing two component views of the same ECS component type.
 *
 * <p>The comparison result follows the standard {@link java.util.Comparator} contract:
 * negative if first &lt; second, zero if equal, positive if first &gt; second.</p>
 *
 * @param <V> the type of the component views being compared
 */
@FunctionalInterface
@SuppressWarnings("unused")
public interface ComparatorComponentView<V extends ComponentView> {

    /**
     * Compares its two component views for order.
     *
     * @param view1 the first component view
     * @param view2 the second component view
     * @return a negative integer, zero, or a positive integer
     */
    int compare(V view1, V view2);
}
