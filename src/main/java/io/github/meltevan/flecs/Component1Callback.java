/*
 * Callback that takes one component value and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component1Callback<A> {
    void accept(A a);
}
