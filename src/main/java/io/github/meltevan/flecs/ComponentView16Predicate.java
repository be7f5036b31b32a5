/*
 * Declares a boolean test over sixteen component views, shaped so that a lambda returning a
 * boolean expression can implement it directly.
 */
package io.github.meltevan.flecs;

/**
 * Boolean test over the sixteen views of one row; usable as a lambda.
 */
@FunctionalInterface
public interface ComponentView16Predicate<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView> {
    /**
     * The boolean result is the only output, and the arguments follow VA to VP in order.
     */
    boolean test(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj, VK vk, VL vl, VM vm, VN vn, VO vo, VP vp);
}
