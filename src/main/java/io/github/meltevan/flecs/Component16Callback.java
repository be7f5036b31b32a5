package io.github.meltevan.flecs;

/**
 * Receives the sixteen component values of one row, in type-parameter order.
 */
@FunctionalInterface
public interface Component16Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> {
    void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, O o, P p);
}
