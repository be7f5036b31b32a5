/*
 * Declares a callback that takes twenty-nine component views and returns nothing; after VA through
 * VZ come VAA, VAB and VAC.
 */
package io.github.meltevan.flecs;

/**
 * The annotation makes a second abstract method a compile error, so the interface stays
 * implementable by a lambda.
 */
@FunctionalInterface
public interface ComponentView29Callback<
        VA extends ComponentView,
        VB extends ComponentView,
        VC extends ComponentView,
        VD extends ComponentView,
        VE extends ComponentView,
        VF extends ComponentView,
        VG extends ComponentView,
        VH extends ComponentView,
        VI extends ComponentView,
        VJ extends ComponentView,
        VK extends ComponentView,
        VL extends ComponentView,
        VM extends ComponentView,
        VN extends ComponentView,
        VO extends ComponentView,
        VP extends ComponentView,
        VQ extends ComponentView,
        VR extends ComponentView,
        VS extends ComponentView,
        VT extends ComponentView,
        VU extends ComponentView,
        VV extends ComponentView,
        VW extends ComponentView,
        VX extends ComponentView,
        VY extends ComponentView,
        VZ extends ComponentView,
        VAA extends ComponentView,
        VAB extends ComponentView,
        VAC extends ComponentView> {
    /**
     * Arguments keep strict type order across the three lines, so a lambda's last parameter, ac,
     * is typed VAC.
     */
    void accept(VA a, VB b, VC c, VD d, VE e, VF f, VG g, VH h, VI i, VJ j,
                VK k, VL l, VM m, VN n, VO o, VP p, VQ q, VR r, VS s, VT t,
                VU u, VV v, VW w, VX x, VY y, VZ z, VAA aa, VAB ab, VAC ac);
}
