/*
 * Declares a callback taking a long entity value, then three ComponentView-bounded values.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView3WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView>{

    void accept(long entity, VA va, VB vb, VC vc);
}
