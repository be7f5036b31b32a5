/*
 * Declares a callback taking an Iter and an int, then six values, each bounded by ComponentView,
 * in that order.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView6WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>{

    void accept(Iter it, int i, VA va, VB vb, VC vc, VD vd, VE ve, VF vf);
}
