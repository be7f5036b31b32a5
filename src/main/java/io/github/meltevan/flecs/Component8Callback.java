/*
 * Callback that takes eight component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component8Callback<A, B, C, D, E, F, G, H> {
    void accept(A a, B b, C c, D d, E e, F f, G g, H h);
}
