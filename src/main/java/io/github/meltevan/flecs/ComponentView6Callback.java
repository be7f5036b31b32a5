package io.github.meltevan.flecs;

/**
 * Receives the six views of one row, in type-parameter order.
 */
@FunctionalInterface
public interface ComponentView6Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView> {
    void accept(VA va, VB vb, VC vc, VD vd, VE ve, VF vf);
}
