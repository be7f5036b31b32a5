/*
 * Predicate over seven component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component7Predicate<A, B, C, D, E, F, G> {
    boolean test(A a, B b, C c, D d, E e, F f, G g);
}
