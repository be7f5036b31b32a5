/*
 * Declares a boolean test over three values bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView3Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView>{
    boolean test(VA va, VB vb, VC vc);
}
