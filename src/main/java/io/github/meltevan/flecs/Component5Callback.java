/*
 * Callback that takes five component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component5Callback<A, B, C, D, E> {
    void accept(A a, B b, C c, D d, E e);
}
