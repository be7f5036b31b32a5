/*
 * Callback taking twenty views, each bounded by ComponentView, and returning nothing.
 */
package io.github.meltevan.flecs;

@FunctionalInterface
public interface ComponentView20Callback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView> {
    /**
     * The views arrive in type-parameter order, viewA through viewT, so the nth argument has the
     * nth type argument's view type.
     */
    void accept(VA viewA, VB viewB, VC viewC, VD viewD, VE viewE, VF viewF, VG viewG, VH viewH, VI viewI, VJ viewJ, VK viewK, VL viewL, VM viewM, VN viewN, VO viewO, VP viewP, VQ viewQ, VR viewR, VS viewS, VT viewT);
}
