/*
 * Declares a callback that takes an Iter, an int index and two views.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView2WithIterCallback<VA extends ComponentView, VB extends ComponentView> {
    void accept(Iter iter, int i, VA a, VB b);
}
