package io.github.meltevan.flecs;

/**
 * Receives the nine component values of one row, in type-parameter order.
 */
@FunctionalInterface
public interface Component9Callback<A, B, C, D, E, F, G, H, I> {
    void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i);
}
