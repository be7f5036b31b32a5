/*
 * Predicate over three component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component3Predicate<A, B, C> {
    boolean test(A a, B b, C c);
}
