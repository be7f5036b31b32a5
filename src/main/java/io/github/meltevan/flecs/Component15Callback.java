package io.github.meltevan.flecs;

/**
 * Receives the fifteen component values of one row, in type-parameter order.
 */
@FunctionalInterface
public interface Component15Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> {
    void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, O o);
}
