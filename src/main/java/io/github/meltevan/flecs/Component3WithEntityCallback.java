/*
 * Callback that receives a long entity id and three component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component3WithEntityCallback<A, B, C> {
    void accept(long entity, A a, B b, C c);
}
