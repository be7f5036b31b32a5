/*
 * Callback that receives an Iter, an int index and twelve component values, A through L.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component12WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L> {
    void accept(Iter iter, int index, A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k, L l);
}
