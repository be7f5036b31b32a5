/*
 * Callback that receives a long entity id and seven component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component7WithEntityCallback<A, B, C, D, E, F, G> {
    void accept(long entity, A a, B b, C c, D d, E e, F f, G g);
}
