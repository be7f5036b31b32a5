/*
 * Declares a callback taking an Iter, an int, then three ComponentView-bounded values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView3WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView>{

    void accept(Iter it, int i, VA va, VB vb, VC vc);
}
