/*
 * Declares a callback that takes an entity long and then two views.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView2WithEntityCallback<VA extends ComponentView, VB extends ComponentView> {
    void accept(long entity, VA a, VB b);
}
