/*
 * Callback that receives an Iter, an int index and three component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component3WithIterCallback<A, B, C> {
    void accept(Iter iter, int index, A a, B b, C c);
}
