/*
 * Declares a callback taking a long entity value, then six values, each bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView6WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>{

    void accept(long entity, VA va, VB vb, VC vc, VD vd, VE ve, VF vf);
}
