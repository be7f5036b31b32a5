/*
 * Predicate over one component value, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface Component1Predicate<A> {
    boolean test(A a);
}
