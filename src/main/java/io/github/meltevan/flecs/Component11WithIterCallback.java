/*
 * Callback that receives an Iter, an int index and eleven component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component11WithIterCallback<A, B, C, D, E, F, G, H, I, J, K> {
    void accept(Iter iter, int index, A a, B b, C c, D d, E e, F f, G g, H h, I i, J j, K k);
}
