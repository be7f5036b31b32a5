/*
 * Predicate over nine component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component9Predicate<A, B, C, D, E, F, G, H, I> {
    boolean test(A a, B b, C c, D d, E e, F f, G g, H h, I i);
}
