/*
 * Declares a callback that takes an entity id as a long followed by twenty-six component views,
 * and returns nothing.
 */
package io.github.meltevan.flecs;

/**
 * Only one abstract method is allowed here, so that a lambda can implement the type.
 */
@FunctionalInterface
public interface ComponentView26WithEntityCallback<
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
        VZ extends ComponentView> {
    /**
     * The entity comes first as a primitive long, so it is never null, and the views follow in the
     * order VA through VZ.
     */
    void accept(long entity, VA a, VB b, VC c, VD d, VE e, VF f, VG g, VH h, VI i, VJ j, VK k, VL l, VM m,
                VN n, VO o, VP p, VQ q, VR r, VS s, VT t, VU u, VV v, VW w, VX x, VY y, VZ z);
}
