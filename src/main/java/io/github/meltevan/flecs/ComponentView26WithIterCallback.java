/*
 * Declares a callback that takes an Iter, an int index and twenty-six component views, and returns
 * nothing.
 */
package io.github.meltevan.flecs;

/**
 * The single abstract method requirement keeps lambdas and method references assignable to this
 * type.
 */
@FunctionalInterface
public interface ComponentView26WithIterCallback<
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
     * Because the name i is taken by the index, the ninth view, typed VI, is named itemI, while
     * the others keep their single-letter names.
     */
    void accept(Iter iter, int i, VA a, VB b, VC c, VD d, VE e, VF f, VG g, VH h, VI itemI, VJ j, VK k, VL l, VM m,
                VN n, VO o, VP p, VQ q, VR r, VS s, VT t, VU u, VV v, VW w, VX x, VY y, VZ z);
}
