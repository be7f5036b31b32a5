/*
 * Callback that receives an Iter, an int index and four component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component4WithIterCallback<A, B, C, D> {
    void accept(Iter iter, int index, A a, B b, C c, D d);
}
