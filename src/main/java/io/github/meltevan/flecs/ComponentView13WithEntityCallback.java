package io.github.meltevan.flecs;

/**
 * Receives the row's entity, as a long, ahead of the thirteen views.
 */
@FunctionalInterface
public interface ComponentView13WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView> {
    void accept(long entity, VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj, VK vk, VL vl, VM vm);
}
