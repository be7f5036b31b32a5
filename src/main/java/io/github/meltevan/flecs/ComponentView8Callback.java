package io.github.meltevan.flecs;

/**
 * Receives the eight views of one row, in type-parameter order.
 */
@FunctionalInterface
public interface ComponentView8Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> {
    void accept(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh);
}
