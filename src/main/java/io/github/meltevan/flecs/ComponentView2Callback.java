/*
 * Declares a callback that takes two component views, typed VA and VB, and returns nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView2Callback<VA extends ComponentView, VB extends ComponentView> {
    void accept(VA a, VB b);
}
