package io.github.meltevan.flecs;

/**
 * Boolean test over the 23 component values of one row; usable as a lambda.
 */
@FunctionalInterface
public interface Component23Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> {
    boolean test(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, O o, P p, Q q, R r, S s, T t, U u, V v, W w);
}
