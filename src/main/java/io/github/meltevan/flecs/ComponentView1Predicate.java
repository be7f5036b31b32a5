/*
 * Predicate over one view bounded by ComponentView, returning true or false.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView1Predicate<VA extends ComponentView> {
    boolean test(VA viewA);
}
