/*
 * Callback that receives a long entity id and five component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component5WithEntityCallback<A, B, C, D, E> {
    void accept(long entity, A a, B b, C c, D d, E e);
}
