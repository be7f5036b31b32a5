package io.github.meltevan.flecs;

/**
 * Higher-order callback that operates on an entity ID and a 24-component view tuple on the stack.
 *
 * @param <VA> first component view type
 * @param <VB> second component view type
 * @param <VC> third component view type
 * @param <VD> fourth component view type
 * @param <VE> fifth component view type
 * @param <VF> sixth component view type
 * @param <VG> seventh component view type
 * @param <VH> eighth component view type
 * @param <VI> ninth component view type
 * @param <VJ> tenth component view type
 * @param <VK> eleventh component view type
 * @param <VL> twelfth component view type
 * @param <VM> thirteenth component view type
 * @param <VN> fourteenth component view type
 * @param <VO> fifteenth component view type
 * @param <VP> sixteenth component view type
 * @param <VQ> seventeenth component view type
 * @param <VR> eighteenth component view type
 * @param <VS> nineteenth component view type
 * @param <VT> twentieth component view type
 * @param <VU> twenty-first component view type
 * @param <VV> twenty-second component view type
 * @param <VW> twenty-third component view type
 * @param <VX> twenty-fourth component view type
 */
@FunctionalInterface
public interface ComponentView24WithEntityCallback<VA extends ComponentView, VB extends ComponentView,
        VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
        VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
        VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
        VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
        VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView,
        VW extends ComponentView, VX extends ComponentView> {
    /**
     * The primitive long entity ID comes first, so it is never null and needs no boxing. The
     * twenty-four views follow in type-parameter order, viewA for VA through viewX for VX, making
     * twenty-five parameters that a lambda must declare. As this is the single abstract method,
     * any change in count breaks every implementation. A swap between two views of the same type
     * compiles silently.
     */
    void accept(long entity, VA viewA, VB viewB, VC viewC, VD viewD, VE viewE, VF viewF, VG viewG, VH viewH, VI viewI,
                VJ viewJ, VK viewK, VL viewL, VM viewM, VN viewN, VO viewO, VP viewP, VQ viewQ, VR viewR, VS viewS,
                VT viewT, VU viewU, VV viewV, VW viewW, VX viewX);
}
