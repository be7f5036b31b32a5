/*
 * Declares a callback over four values, each typed by a ComponentView-bounded parameter.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView4Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView>{

    void accept(VA va, VB vb, VC vc, VD vd);
}
