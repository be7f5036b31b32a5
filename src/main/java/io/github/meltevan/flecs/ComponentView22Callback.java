package io.github.meltevan.flecs;

/**
 * Higher-order callback that operates on a 22-component view tuple on the stack.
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
 */
@FunctionalInterface
public interface ComponentView22Callback<VA extends ComponentView, VB extends ComponentView,
        VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
        VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
        VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
        VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
        VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView> {
    /**
     * Twenty-two views, viewA for VA through viewV for VV, are passed in type-parameter order and
     * nothing is returned. The last parameter is named viewV and typed VV. The letter tracks the
     * position, not the type name. Since this is the only abstract method, a lambda must declare
     * exactly twenty-two parameters in this order.
     */
    void accept(VA viewA, VB viewB, VC viewC, VD viewD, VE viewE, VF viewF, VG viewG, VH viewH, VI viewI,
                VJ viewJ, VK viewK, VL viewL, VM viewM, VN viewN, VO viewO, VP viewP, VQ viewQ, VR viewR, VS viewS, VT viewT, VU viewU, VV viewV);
}
