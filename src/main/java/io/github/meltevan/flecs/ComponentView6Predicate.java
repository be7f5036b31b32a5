/*
 * Declares a boolean test over six values, each of its own type bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView6Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>{
    boolean test(VA va, VB vb, VC vc, VD vd, VE ve, VF vf);
}
