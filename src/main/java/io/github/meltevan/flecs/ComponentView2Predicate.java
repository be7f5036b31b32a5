/*
 * Declares a true or false test over two component views, typed VA and VB.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView2Predicate<VA extends ComponentView, VB extends ComponentView> {
    boolean test(VA a, VB b);
}
