/*
 * Callback that takes four component values and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component4Callback<A, B, C, D> {
    void accept(A a, B b, C c, D d);
}
