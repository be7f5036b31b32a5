/*
 * Callback that receives a long entity id and eight component values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component8WithEntityCallback<A, B, C, D, E, F, G, H> {
    void accept(long entity, A a, B b, C c, D d, E e, F f, G g, H h);
}
