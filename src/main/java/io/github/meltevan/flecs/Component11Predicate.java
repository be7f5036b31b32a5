package io.github.meltevan.flecs;

/**
 * Boolean test over the eleven component values of one row; usable as a lambda.
 */
@FunctionalInterface
public interface Component11Predicate<A, B, C, D, E, F, G, H, I, J, K> {
    boolean test(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k);
}
