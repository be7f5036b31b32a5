/*
 * Predicate over two component values, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component2Predicate<A, B> {
    boolean test(A a, B b);
}
