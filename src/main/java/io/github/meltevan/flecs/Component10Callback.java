package io.github.meltevan.flecs;

/**
 * Receives the ten component values of one row, in type-parameter order.
 */
@FunctionalInterface
public interface Component10Callback<A, B, C, D, E, F, G, H, I, J> {
    void accept(A a, B b, C c, D d, E e, F f, G g, H h, I i, J j);
}
