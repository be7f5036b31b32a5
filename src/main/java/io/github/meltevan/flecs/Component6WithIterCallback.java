/*
 * Callback that receives an Iter, an int index and six component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component6WithIterCallback<A, B, C, D, E, F> {
    void accept(Iter iter, int index, A a, B b, C c, D d, E e, F f);
}
