/*
 * Callback taking an Iter, an int index and one ComponentView-bounded view.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView1WithIterCallback<VA extends ComponentView> {
    void accept(Iter iter, int index, VA viewA);
}
