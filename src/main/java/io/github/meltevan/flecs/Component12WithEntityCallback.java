/*
 * Callback that receives a long entity id followed by twelve component values, A through L.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component12WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L> {
    void accept(long entity, A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l);
}
