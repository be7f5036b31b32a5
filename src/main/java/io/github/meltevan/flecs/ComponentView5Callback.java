package io.github.meltevan.flecs;

/**
 * Receives the five views of one row, in type-parameter order.
 */
@FunctionalInterface
public interface ComponentView5Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> {
    void accept(VA va, VB vb, VC vc, VD vd, VE ve);
}
