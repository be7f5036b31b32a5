/*
 * Predicate over four component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component4Predicate<A, B, C, D> {
    boolean test(A a, B b, C c, D d);
}
