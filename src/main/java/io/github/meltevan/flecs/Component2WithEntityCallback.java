/*
 * Callback that receives a long entity id and two component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component2WithEntityCallback<A, B> {
    void accept(long entity, A a, B b);
}
