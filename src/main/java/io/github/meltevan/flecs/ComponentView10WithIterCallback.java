package io.github.meltevan.flecs;

/**
 * Receives the iterator and the row's index in its batch ahead of the ten views.
 */
@FunctionalInterface
public interface ComponentView10WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView> {
    void accept(Iter iter, int index, VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj);
}
