package io.github.meltevan.flecs;

/**
 * Boolean test over the fifteen component values of one row; usable as a lambda.
 */
@FunctionalInterface
public interface Component15Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> {
    boolean test(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l, M m, N n, O o);
}
