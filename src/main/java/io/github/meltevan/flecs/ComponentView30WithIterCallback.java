/*
 * Declares a callback taking an Iter, an int, then thirty values whose types are each bounded by
 * ComponentView. It accepts a lambda or method reference whose parameters line up by position: the
 * Iter and int come first, and the thirtieth view binds to type parameter VAD.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView30WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>{

    /**
     * Void, so results are observable only as side effects of the implementation.
     */
    void accept(Iter it, int i, VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj, VK vk, VL vl, VM vm, VN vn, VO vo, VP vp, VQ vq, VR vr, VS vs, VT vt, VU vu, VV vv, VW vw, VX vx, VY vy, VZ vz, VAA vaa, VAB vab, VAC vac, VAD vad);
}
