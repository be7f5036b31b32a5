package io.github.meltevan.flecs.callback;

/**
 * Functional interface for comparing two ECS IDs (components or entities).
 *
 * <p>The comparison result follows the standard {@link java.util.Comparator} contract:
 * negative if id1 &lt; id2, zero if equal, positive if id1 &gt; id2.</p>
 */
@FunctionalInterface
public interface ComparatorId {
    /**
     * Compares its two IDs for order.
     *
     * @param id1 the first ID
     * @param id2 the second ID
     * @return a negative integer, zero, or a positive integer
     */
    int compare(long id1, long id2);
}
