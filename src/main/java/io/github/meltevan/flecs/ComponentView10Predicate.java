package io.github.meltevan.flecs;

/**
 * Boolean test over the ten views of one row; usable as a lambda.
 */
@FunctionalInterface
public interface ComponentView10Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView> {
    boolean test(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj);
}
