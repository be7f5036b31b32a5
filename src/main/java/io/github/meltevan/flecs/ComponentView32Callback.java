/*
 * Declares a callback over thirty-two values, VA through VAF, each of a type bounded by
 * ComponentView. It has one abstract method, so it can be written as a lambda or method reference
 * with exactly thirty-two parameters. Each argument's static type is the view type chosen for its
 * position when the interface is parameterized.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView32Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView>{

    void accept(VA va, VB vb, VC vc, VD vd, VE ve, VF vf, VG vg, VH vh, VI vi, VJ vj, VK vk, VL vl, VM vm, VN vn, VO vo, VP vp, VQ vq, VR vr, VS vs, VT vt, VU vu, VV vv, VW vw, VX vx, VY vy, VZ vz, VAA vaa, VAB vab, VAC vac, VAD vad, VAE vae, VAF vaf);
}
