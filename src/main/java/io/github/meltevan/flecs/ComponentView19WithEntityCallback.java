/*
 * Callback taking a long entity id and then nineteen views, each bounded by ComponentView.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView19WithEntityCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView> {
    /**
     * The entity id comes first, then viewA through viewS in the same order as the type parameters
     * VA through VS.
     */
    void accept(long entity, VA viewA, VB viewB, VC viewC, VD viewD, VE viewE, VF viewF, VG viewG, VH viewH, VI viewI, VJ viewJ, VK viewK, VL viewL, VM viewM, VN viewN, VO viewO, VP viewP, VQ viewQ, VR viewR, VS viewS);
}
