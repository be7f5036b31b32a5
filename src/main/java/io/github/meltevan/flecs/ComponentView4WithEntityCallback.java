/*
 * Declares a callback taking a long entity value, then four ComponentView-bounded values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView4WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView>{

    void accept(long entity, VA va, VB vb, VC vc, VD vd);
}
