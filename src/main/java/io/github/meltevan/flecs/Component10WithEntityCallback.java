package io.github.meltevan.flecs;

/**
 * Receives the row's entity, as a long, ahead of the ten component values.
 */
@FunctionalInterface
public interface Component10WithEntityCallback<A, B, C, D, E, F, G, H, I, J> {
    void accept(long entity, A a, B b, C c, D d, E e, F f, G g, H h, I i, J j);
}
