/*
 * Callback that receives a long entity id and four component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component4WithEntityCallback<A, B, C, D> {
    void accept(long entity, A a, B b, C c, D d);
}
