package io.github.meltevan.flecs;

/**
 * Higher-order callback that operates on an {@link Iter}, a row index, and a 20-component view tuple on the stack.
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
 */
@FunctionalInterface
@SuppressWarnings("rawtypes")
public interface ComponentView20WithIterCallback<VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
        VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView,
        VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
        VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
        VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView,
        VT extends ComponentView> {
    /**
     * @param it    the current iterator
     * @param index the row index within the current batch to operate on
     * @param viewA view over the first component of the list
     * @param viewB view over the second component of the list
     * @param viewC view over the third component of the list
     * @param viewD view over the fourth component of the list
     * @param viewE view over the fifth component of the list
     * @param viewF view over the sixth component of the list
     * @param viewG view over the seventh component of the list
     * @param viewH view over the eighth component of the list
     * @param viewI view over the ninth component of the list
     * @param viewJ view over the tenth component of the list
     * @param viewK view over the eleventh component of the list
     * @param viewL view over the twelfth component of the list
     * @param viewM view over the thirteenth component of the list
     * @param viewN view over the fourteenth component of the list
     * @param viewO view over the fifteenth component of the list
     * @param viewP view over the sixteenth component of the list
     * @param viewQ view over the seventeenth component of the list
     * @param viewR view over the eighteenth component of the list
     * @param viewS view over the nineteenth component of the list
     * @param viewT view over the twentieth component of the list
     */
    void accept(Iter it, int index, VA viewA, VB viewB, VC viewC, VD viewD, VE viewE, VF viewF, VG viewG, VH viewH, VI viewI,
                VJ viewJ, VK viewK, VL viewL, VM viewM, VN viewN, VO viewO, VP viewP, VQ viewQ, VR viewR, VS viewS, VT viewT);
}
