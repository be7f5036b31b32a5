package io.github.meltevan.flecs;

/**
 * Receives the seven views of one row, in type-parameter order.
 */
@FunctionalInterface
public interface ComponentView7Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView> {
    void accept(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg);
}
