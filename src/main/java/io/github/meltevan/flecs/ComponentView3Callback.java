/*
 * Declares a callback over three values, each of a type bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView3Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView>{

    void accept(VA va, VB vb, VC vc);
}
