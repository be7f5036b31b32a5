/*
 * Declares a single-method callback that receives a long entity value followed by thirty values,
 * each typed by its own parameter bounded by ComponentView. As a functional interface it can be
 * supplied as a lambda or method reference, whose parameter list must match this order and count
 * exactly.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView30WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>{

    /**
     * Returns nothing, so any effect happens through the passed views or through state the
     * implementation captures.
     */
    void accept(long entity, VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj, VK vk, VL vl, VM vm, VN vn, VO vo, VP vp, VQ vq, VR vr, VS vs, VT vt, VU vu, VV vv, VW vw, VX vx, VY vy, VZ vz, VAA vaa, VAB vab, VAC vac, VAD vad);
}
