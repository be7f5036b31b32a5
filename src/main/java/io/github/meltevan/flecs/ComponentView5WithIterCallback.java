/*
 * Declares a callback taking an Iter and an int, then five values, each bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView5WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView>{

    void accept(Iter it, int i, VA va, VB vb, VC vc, VD vd, VE ve);
}
