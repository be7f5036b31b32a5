package io.github.meltevan.flecs;

/**
 * Receives the row's entity, as a long, ahead of the eight views.
 */
@FunctionalInterface
public interface ComponentView8WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> {
    void accept(long entity, VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh);
}
