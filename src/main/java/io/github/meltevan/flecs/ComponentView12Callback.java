/*
 * Declares a lambda-ready callback type for twelve component views, each type parameter bounded by
 * ComponentView.
 */
package io.github.meltevan.flecs;

/**
 * Receives the twelve views of one row, in type-parameter order.
 */
@FunctionalInterface
public interface ComponentView12Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView> {
    /**
     * Returns void, so any outcome comes only from side effects on the views or on captured state.
     */
    void accept(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj, VK vk, VL vl);
}
