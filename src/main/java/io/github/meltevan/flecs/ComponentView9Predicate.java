package io.github.meltevan.flecs;

/**
 * Boolean test over the nine views of one row; usable as a lambda.
 */
@FunctionalInterface
public interface ComponentView9Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView> {
    boolean test(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi);
}
