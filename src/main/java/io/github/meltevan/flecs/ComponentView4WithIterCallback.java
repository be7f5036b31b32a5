/*
 * Declares a callback taking an Iter and an int, then four ComponentView-bounded values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView4WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView>{

    void accept(Iter it, int i, VA va, VB vb, VC vc, VD vd);
}
