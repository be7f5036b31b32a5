/*
 * Callback that takes seven component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component7Callback<A, B, C, D, E, F, G> {
    void accept(A a, B b, C c, D d, E e, F f, G g);
}
