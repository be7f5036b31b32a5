package io.github.meltevan.flecs;

/**
 * Receives the fourteen component values of one row, in type-parameter order.
 */
@FunctionalInterface
public interface Component14Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> {
    void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n);
}
