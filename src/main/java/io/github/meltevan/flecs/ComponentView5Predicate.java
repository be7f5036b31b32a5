/*
 * Declares a boolean test over five values, each of a type bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView5Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView>{
    boolean test(VA va, VB vb, VC vc, VD vd, VE ve);
}
