package io.github.meltevan.flecs.callback;

/**
 * Functional interface for comparing two components of the same type.
 * Used to sort ECS data.
 *
 * <p>The comparison result follows the standard {@link java.util.Comparator} contract:
 * negative if first &lt; second, zero if equal, positive if first &gt; second.</p>
 *
 * @param <T> the type of the components being compared
 */
@FunctionalInterface
public interface ComparatorComponent<T> {
    /**
     * Compares its two components for order.
     *
     * @param o1 the first component
     * @param o2 the second component
     * @return a negative integer, zero, or a positive integer
     */
    int compare(T o1, T o2);
}
