/*
 * Declares a boolean test over four values, each bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView4Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView>{
    boolean test(VA va, VB vb, VC vc, VD vd);
}
