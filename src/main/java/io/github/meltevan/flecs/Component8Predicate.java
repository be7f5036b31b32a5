/*
 * Predicate over eight component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component8Predicate<A, B, C, D, E, F, G, H> {
    boolean test(A a, B b, C c, D d, E e, F f, G g, H h);
}
