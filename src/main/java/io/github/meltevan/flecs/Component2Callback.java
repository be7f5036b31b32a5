/*
 * Callback that takes two component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component2Callback<A, B> {
    void accept(A a, B b);
}
