/*
 * Callback that takes three component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component3Callback<A, B, C> {
    void accept(A a, B b, C c);
}
