/*
 * Callback that receives an Iter, an int index and two component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component2WithIterCallback<A, B> {
    void accept(Iter iter, int index, A a, B b);
}
