/*
 * Callback that receives a long entity id and one component value.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component1WithEntityCallback<A> {
    void accept(long entity, A a);
}
