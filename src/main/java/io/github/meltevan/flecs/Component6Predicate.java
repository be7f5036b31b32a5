/*
 * Predicate over six component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component6Predicate<A, B, C, D, E, F> {
    boolean test(A a, B b, C c, D d, E e, F f);
}
