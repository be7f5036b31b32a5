/*
 * Callback that receives a long entity id and six component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component6WithEntityCallback<A, B, C, D, E, F> {
    void accept(long entity, A a, B b, C c, D d, E e, F f);
}
