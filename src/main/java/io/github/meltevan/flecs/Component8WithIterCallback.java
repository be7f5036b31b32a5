/*
 * Callback that receives an Iter, an int index and eight component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component8WithIterCallback<A, B, C, D, E, F, G, H> {
    void accept(Iter iter, int index, A a, B b, C c, D d, E e, F f, G g, H h);
}
