/*
 * Callback that receives a long entity id and nine component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component9WithEntityCallback<A, B, C, D, E, F, G, H, I> {
    void accept(long entity, A a, B b, C c, D d, E e, F f, G g, H h, I i);
}
