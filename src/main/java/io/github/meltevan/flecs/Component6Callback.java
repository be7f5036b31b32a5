/*
 * Callback that takes six component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component6Callback<A, B, C, D, E, F> {
    void accept(A a, B b, C c, D d, E e, F f);
}
