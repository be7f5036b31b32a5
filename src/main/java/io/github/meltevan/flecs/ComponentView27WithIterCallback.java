/*
 * Declares a callback taking an Iter, an int index and twenty-seven component views, typed VA
 * through VZ and then VAA, and returning nothing.
 */
package io.github.meltevan.flecs;

/**
 * Exactly one abstract method is required so that a lambda can implement this type.
 */
@FunctionalInterface
public interface ComponentView27WithIterCallback<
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
        VAA extends ComponentView> {
    /**
     * The ninth view is named itemI because i already names the index; the view parameters still
     * run in type order and end with aa.
     */
    void accept(Iter iter, int i, VA a, VB b, VC c, VD d, VE e, VF f, VG g, VH h, VI itemI, VJ j, VK k, VL l, VM m,
                VN n, VO o, VP p, VQ q, VR r, VS s, VT t, VU u, VV v, VW w, VX x, VY y, VZ z, VAA aa);
}
