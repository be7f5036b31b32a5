/*
 * Callback that receives an Iter, an int index and five component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component5WithIterCallback<A, B, C, D, E> {
    void accept(Iter iter, int index, A a, B b, C c, D d, E e);
}
