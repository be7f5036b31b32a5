/*
 * Predicate over five component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component5Predicate<A, B, C, D, E> {
    boolean test(A a, B b, C c, D d, E e);
}
