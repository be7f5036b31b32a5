package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders; desc is the native system descriptor that the build methods fill
 * before the system is created.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native ecs_system_desc_t; eachView writes its run action here, so it must stay valid until
     * build() has run.
     */
    protected final MemorySegment desc;

    /**
     * Build the system, passing 31 typed component views per matched entity (mutable access).
     *
     * @param <A> first component type
     * @param <B> second component type
     * @param <C> third component type
     * @param <D> fourth component type
     * @param <E> fifth component type
     * @param <F> sixth component type
     * @param <G> seventh component type
     * @param <H> eighth component type
     * @param <I> ninth component type
     * @param <J> tenth component type
     * @param <K> eleventh component type
     * @param <L> twelfth component type
     * @param <M> thirteenth component type
     * @param <N> fourteenth component type
     * @param <O> fifteenth component type
     * @param <P> sixteenth component type
     * @param <Q> seventeenth component type
     * @param <R> eighteenth component type
     * @param <S> nineteenth component type
     * @param <T> twentieth component type
     * @param <U> twenty-first component type
     * @param <V> twenty-second component type
     * @param <W> twenty-third component type
     * @param <X> twenty-fourth component type
     * @param <Y> twenty-fifth component type
     * @param <Z> twenty-sixth component type
     * @param <AA> twenty-seventh component type
     * @param <AB> twenty-eighth component type
     * @param <AC> twenty-ninth component type
     * @param <AD> thirtieth component type
     * @param <AE> thirty-first component type
     * @param <VA> first view type
     * @param <VB> second view type
     * @param <VC> third view type
     * @param <VD> fourth view type
     * @param <VE> fifth view type
     * @param <VF> sixth view type
     * @param <VG> seventh view type
     * @param <VH> eighth view type
     * @param <VI> ninth view type
     * @param <VJ> tenth view type
     * @param <VK> eleventh view type
     * @param <VL> twelfth view type
     * @param <VM> thirteenth view type
     * @param <VN> fourteenth view type
     * @param <VO> fifteenth view type
     * @param <VP> sixteenth view type
     * @param <VQ> seventeenth view type
     * @param <VR> eighteenth view type
     * @param <VS> nineteenth view type
     * @param <VT> twentieth view type
     * @param <VU> twenty-first view type
     * @param <VV> twenty-second view type
     * @param <VW> twenty-third view type
     * @param <VX> twenty-fourth view type
     * @param <VY> twenty-fifth view type
     * @param <VZ> twenty-sixth view type
     * @param <VAA> twenty-seventh view type
     * @param <VAB> twenty-eighth view type
     * @param <VAC> twenty-ninth view type
     * @param <VAD> thirtieth view type
     * @param <VAE> thirty-first view type
     * @param callback invoked once per matched entity with the component views
     * @return the built system
     */
   @SuppressWarnings("unchecked")
public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE,
        VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
        VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
        VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
        VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
        VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
        VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
        VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
        VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
        VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
        VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView,
        VAE extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            Class<AE> componentClassAE,
            ComponentView31Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback) {
        // Look up components and their sizes once, outside the callback
        var compA  = world.componentRegistry().getComponent(componentClassA);
        // Lookups happen once per eachView call, not per iteration, so an unregistered class shows
        // up when the system is built rather than on the first frame.
        var compB  = world.componentRegistry().getComponent(componentClassB);
        var compC  = world.componentRegistry().getComponent(componentClassC);
        var compD  = world.componentRegistry().getComponent(componentClassD);
        var compE  = world.componentRegistry().getComponent(componentClassE);
        var compF  = world.componentRegistry().getComponent(componentClassF);
        var compG  = world.componentRegistry().getComponent(componentClassG);
        var compH  = world.componentRegistry().getComponent(componentClassH);
        var compI  = world.componentRegistry().getComponent(componentClassI);
        var compJ  = world.componentRegistry().getComponent(componentClassJ);
        var compK  = world.componentRegistry().getComponent(componentClassK);
        var compL  = world.componentRegistry().getComponent(componentClassL);
        var compM  = world.componentRegistry().getComponent(componentClassM);
        var compN  = world.componentRegistry().getComponent(componentClassN);
        var compO  = world.componentRegistry().getComponent(componentClassO);
        var compP  = world.componentRegistry().getComponent(componentClassP);
        var compQ  = world.componentRegistry().getComponent(componentClassQ);
        var compR  = world.componentRegistry().getComponent(componentClassR);
        var compS  = world.componentRegistry().getComponent(componentClassS);
        var compT  = world.componentRegistry().getComponent(componentClassT);
        var compU  = world.componentRegistry().getComponent(componentClassU);
        var compV  = world.componentRegistry().getComponent(componentClassV);
        var compW  = world.componentRegistry().getComponent(componentClassW);
        var compX  = world.componentRegistry().getComponent(componentClassX);
        var compY  = world.componentRegistry().getComponent(componentClassY);
        var compZ  = world.componentRegistry().getComponent(componentClassZ);
        var compAA = world.componentRegistry().getComponent(componentClassAA);
        var compAB = world.componentRegistry().getComponent(componentClassAB);
        var compAC = world.componentRegistry().getComponent(componentClassAC);
        var compAD = world.componentRegistry().getComponent(componentClassAD);
        var compAE = world.componentRegistry().getComponent(componentClassAE);
        // Element sizes are captured once and passed to ecs_field_w_size as each field's expected
        // size; they are also the per-row stride for fields stored in the matched table.
        long sA  = compA.size();
        long sB  = compB.size();
        long sC  = compC.size();
        long sD  = compD.size();
        long sE  = compE.size();
        long sF  = compF.size();
        long sG  = compG.size();
        long sH  = compH.size();
        long sIv = compI.size();
        long sJ  = compJ.size();
        long sK  = compK.size();
        long sL  = compL.size();
        long sM  = compM.size();
        long sN  = compN.size();
        long sO  = compO.size();
        long sP  = compP.size();
        long sQ  = compQ.size();
        long sR  = compR.size();
        long sS  = compS.size();
        long sT  = compT.size();
        long sU  = compU.size();
        long sV  = compV.size();
        long sW  = compW.size();
        long sX  = compX.size();
        long sY  = compY.size();
        long sZ  = compZ.size();
        long sAA = compAA.size();
        long sAB = compAB.size();
        long sAC = compAC.size();
        long sAD = compAD.size();
        long sAE = compAE.size();
        // This upcall stub is allocated in the world arena, so it lives as long as that arena.
        // Every eachView call allocates a new one.
        var actionStub = ecs_run_action_t.allocate(iterP -> {
            // Views come from the world reported for this iterator rather than the builder's
            // world, so each run uses the view cache of the world that is actually iterating.
            World stageWorld = this.iterFor(iterP).world();
            // enterIteration is always paired with exitIteration in the finally block, so an
            // exception thrown by the callback still leaves the cache balanced.
            stageWorld.viewCache().enterIteration();
            try {
                // The casts to the view type variables are unchecked. If the cache returns a
                // different view class, the ClassCastException surfaces in the caller's lambda,
                // not here. Views are acquired once per run and reused for every result and row.
                var viewA  = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                var viewB  = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                var viewC  = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                var viewD  = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                var viewE  = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                var viewF  = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                var viewG  = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                var viewH  = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                var viewI  = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                var viewJ  = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                var viewK  = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                var viewL  = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                var viewM  = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                var viewN  = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                var viewO  = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                var viewP  = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                var viewQ  = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                var viewR  = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                var viewS  = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                var viewT  = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                var viewU  = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                var viewV  = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                var viewW  = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                var viewX  = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                var viewY  = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                var viewZ  = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                var viewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                var viewAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                var viewAC = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);
                var viewAD = (VAD) stageWorld.viewCache().acquireComponentMutView(componentClassAD);
                var viewAE = (VAE) stageWorld.viewCache().acquireComponentMutView(componentClassAE);
                // As a run action, this callback drives the iteration itself. It loops until
                // ecs_iter_next returns false, which ends the iterator.
                while (flecs_h.ecs_iter_next(iterP)) {
                    // Field indices 0 to 30 must follow the order in which the terms were added to
                    // the builder. Size sA and index 0 belong to componentClassA, and so on.
                    // Reordering the parameters without reordering the terms would pair a view
                    // with the wrong column.
                    long rawA  = flecs_h.ecs_field_w_size(iterP, sA, (byte)0).address();
                    long rawB  = flecs_h.ecs_field_w_size(iterP, sB, (byte)1).address();
                    long rawC  = flecs_h.ecs_field_w_size(iterP, sC, (byte)2).address();
                    long rawD  = flecs_h.ecs_field_w_size(iterP, sD, (byte)3).address();
                    long rawE  = flecs_h.ecs_field_w_size(iterP, sE, (byte)4).address();
                    long rawF  = flecs_h.ecs_field_w_size(iterP, sF, (byte)5).address();
                    long rawG  = flecs_h.ecs_field_w_size(iterP, sG, (byte)6).address();
                    long rawH  = flecs_h.ecs_field_w_size(iterP, sH, (byte)7).address();
                    long rawI  = flecs_h.ecs_field_w_size(iterP, sIv, (byte)8).address();
                    long rawJ  = flecs_h.ecs_field_w_size(iterP, sJ, (byte)9).address();
                    long rawK  = flecs_h.ecs_field_w_size(iterP, sK, (byte)10).address();
                    long rawL  = flecs_h.ecs_field_w_size(iterP, sL, (byte)11).address();
                    long rawM  = flecs_h.ecs_field_w_size(iterP, sM, (byte)12).address();
                    long rawN  = flecs_h.ecs_field_w_size(iterP, sN, (byte)13).address();
                    long rawO  = flecs_h.ecs_field_w_size(iterP, sO, (byte)14).address();
                    long rawP  = flecs_h.ecs_field_w_size(iterP, sP, (byte)15).address();
                    long rawQ  = flecs_h.ecs_field_w_size(iterP, sQ, (byte)16).address();
                    long rawR  = flecs_h.ecs_field_w_size(iterP, sR, (byte)17).address();
                    long rawS  = flecs_h.ecs_field_w_size(iterP, sS, (byte)18).address();
                    long rawT  = flecs_h.ecs_field_w_size(iterP, sT, (byte)19).address();
                    long rawU  = flecs_h.ecs_field_w_size(iterP, sU, (byte)20).address();
                    long rawV  = flecs_h.ecs_field_w_size(iterP, sV, (byte)21).address();
                    long rawW  = flecs_h.ecs_field_w_size(iterP, sW, (byte)22).address();
                    long rawX  = flecs_h.ecs_field_w_size(iterP, sX, (byte)23).address();
                    long rawY  = flecs_h.ecs_field_w_size(iterP, sY, (byte)24).address();
                    long rawZ  = flecs_h.ecs_field_w_size(iterP, sZ, (byte)25).address();
                    long rawAA = flecs_h.ecs_field_w_size(iterP, sAA, (byte)26).address();
                    long rawAB = flecs_h.ecs_field_w_size(iterP, sAB, (byte)27).address();
                    long rawAC = flecs_h.ecs_field_w_size(iterP, sAC, (byte)28).address();
                    long rawAD = flecs_h.ecs_field_w_size(iterP, sAD, (byte)29).address();
                    long rawAE = flecs_h.ecs_field_w_size(iterP, sAE, (byte)30).address();
                    // Rows in this result. Each self field has count consecutive elements at its
                    // raw address.
                    int count = ecs_iter_t.count(iterP);
                    // A result with no table and count 0 still carries one set of field values,
                    // for example a query whose terms are not bound to matched entities. It is
                    // treated as one row so the callback still runs once. A real table with 0 rows
                    // keeps count 0 and skips the loop.
                    if (count == 0 && ecs_iter_t.table(iterP).address() == 0) {
                        count = 1;
                    }
                    // True when the field's data lives in the matched table with one element per
                    // row. False when it comes from another source, which gives one value shared
                    // by every row of this result.
                    boolean selfA  = flecs_h.ecs_field_is_self(iterP, (byte)0);
                    boolean selfB  = flecs_h.ecs_field_is_self(iterP, (byte)1);
                    boolean selfC  = flecs_h.ecs_field_is_self(iterP, (byte)2);
                    boolean selfD  = flecs_h.ecs_field_is_self(iterP, (byte)3);
                    boolean selfE  = flecs_h.ecs_field_is_self(iterP, (byte)4);
                    boolean selfF  = flecs_h.ecs_field_is_self(iterP, (byte)5);
                    boolean selfG  = flecs_h.ecs_field_is_self(iterP, (byte)6);
                    boolean selfH  = flecs_h.ecs_field_is_self(iterP, (byte)7);
                    boolean selfI  = flecs_h.ecs_field_is_self(iterP, (byte)8);
                    boolean selfJ  = flecs_h.ecs_field_is_self(iterP, (byte)9);
                    boolean selfK  = flecs_h.ecs_field_is_self(iterP, (byte)10);
                    boolean selfL  = flecs_h.ecs_field_is_self(iterP, (byte)11);
                    boolean selfM  = flecs_h.ecs_field_is_self(iterP, (byte)12);
                    boolean selfN  = flecs_h.ecs_field_is_self(iterP, (byte)13);
                    boolean selfO  = flecs_h.ecs_field_is_self(iterP, (byte)14);
                    boolean selfP  = flecs_h.ecs_field_is_self(iterP, (byte)15);
                    boolean selfQ  = flecs_h.ecs_field_is_self(iterP, (byte)16);
                    boolean selfR  = flecs_h.ecs_field_is_self(iterP, (byte)17);
                    boolean selfS  = flecs_h.ecs_field_is_self(iterP, (byte)18);
                    boolean selfT  = flecs_h.ecs_field_is_self(iterP, (byte)19);
                    boolean selfU  = flecs_h.ecs_field_is_self(iterP, (byte)20);
                    boolean selfV  = flecs_h.ecs_field_is_self(iterP, (byte)21);
                    boolean selfW  = flecs_h.ecs_field_is_self(iterP, (byte)22);
                    boolean selfX  = flecs_h.ecs_field_is_self(iterP, (byte)23);
                    boolean selfY  = flecs_h.ecs_field_is_self(iterP, (byte)24);
                    boolean selfZ  = flecs_h.ecs_field_is_self(iterP, (byte)25);
                    boolean selfAA = flecs_h.ecs_field_is_self(iterP, (byte)26);
                    boolean selfAB = flecs_h.ecs_field_is_self(iterP, (byte)27);
                    boolean selfAC = flecs_h.ecs_field_is_self(iterP, (byte)28);
                    boolean selfAD = flecs_h.ecs_field_is_self(iterP, (byte)29);
                    boolean selfAE = flecs_h.ecs_field_is_self(iterP, (byte)30);
                    // Shared fields use a stride of 0, so every row sees the same element.
                    // Example: sA = 12, raw = 1000, count = 3. A self field visits 1000, 1012 and
                    // 1024; a shared field stays at 1000 for all three rows.
                    long sAStep  = (selfA)  ? sA  : 0;
                    // The cursor starts at the first row's element and is advanced after each
                    // callback.
                    long cxA  = rawA;
                    // A shared field's base address is set once per result, not per row, because
                    // it never changes within the result.
                    if (!selfA)  viewA.setBaseAddress(rawA);
                    long sBStep  = (selfB)  ? sB  : 0;
                    long cxB  = rawB;
                    if (!selfB)  viewB.setBaseAddress(rawB);
                    long sCStep  = (selfC)  ? sC  : 0;
                    long cxC  = rawC;
                    if (!selfC)  viewC.setBaseAddress(rawC);
                    long sDStep  = (selfD)  ? sD  : 0;
                    long cxD  = rawD;
                    if (!selfD)  viewD.setBaseAddress(rawD);
                    long sEStep  = (selfE)  ? sE  : 0;
                    long cxE  = rawE;
                    if (!selfE)  viewE.setBaseAddress(rawE);
                    long sFStep  = (selfF)  ? sF  : 0;
                    long cxF  = rawF;
                    if (!selfF)  viewF.setBaseAddress(rawF);
                    long sGStep  = (selfG)  ? sG  : 0;
                    long cxG  = rawG;
                    if (!selfG)  viewG.setBaseAddress(rawG);
                    long sHStep  = (selfH)  ? sH  : 0;
                    long cxH  = rawH;
                    if (!selfH)  viewH.setBaseAddress(rawH);
                    long sIStep  = (selfI)  ? sIv : 0;
                    long cxI  = rawI;
                    if (!selfI)  viewI.setBaseAddress(rawI);
                    long sJStep  = (selfJ)  ? sJ  : 0;
                    long cxJ  = rawJ;
                    if (!selfJ)  viewJ.setBaseAddress(rawJ);
                    long sKStep  = (selfK)  ? sK  : 0;
                    long cxK  = rawK;
                    if (!selfK)  viewK.setBaseAddress(rawK);
                    long sLStep  = (selfL)  ? sL  : 0;
                    long cxL  = rawL;
                    if (!selfL)  viewL.setBaseAddress(rawL);
                    long sMStep  = (selfM)  ? sM  : 0;
                    long cxM  = rawM;
                    if (!selfM)  viewM.setBaseAddress(rawM);
                    long sNStep  = (selfN)  ? sN  : 0;
                    long cxN  = rawN;
                    if (!selfN)  viewN.setBaseAddress(rawN);
                    long sOStep  = (selfO)  ? sO  : 0;
                    long cxO  = rawO;
                    if (!selfO)  viewO.setBaseAddress(rawO);
                    long sPStep  = (selfP)  ? sP  : 0;
                    long cxP  = rawP;
                    if (!selfP)  viewP.setBaseAddress(rawP);
                    long sQStep  = (selfQ)  ? sQ  : 0;
                    long cxQ  = rawQ;
                    if (!selfQ)  viewQ.setBaseAddress(rawQ);
                    long sRStep  = (selfR)  ? sR  : 0;
                    long cxR  = rawR;
                    if (!selfR)  viewR.setBaseAddress(rawR);
                    long sSStep  = (selfS)  ? sS  : 0;
                    long cxS  = rawS;
                    if (!selfS)  viewS.setBaseAddress(rawS);
                    long sTStep  = (selfT)  ? sT  : 0;
                    long cxT  = rawT;
                    if (!selfT)  viewT.setBaseAddress(rawT);
                    long sUStep  = (selfU)  ? sU  : 0;
                    long cxU  = rawU;
                    if (!selfU)  viewU.setBaseAddress(rawU);
                    long sVStep  = (selfV)  ? sV  : 0;
                    long cxV  = rawV;
                    if (!selfV)  viewV.setBaseAddress(rawV);
                    long sWStep  = (selfW)  ? sW  : 0;
                    long cxW  = rawW;
                    if (!selfW)  viewW.setBaseAddress(rawW);
                    long sXStep  = (selfX)  ? sX  : 0;
                    long cxX  = rawX;
                    if (!selfX)  viewX.setBaseAddress(rawX);
                    long sYStep  = (selfY)  ? sY  : 0;
                    long cxY  = rawY;
                    if (!selfY)  viewY.setBaseAddress(rawY);
                    long sZStep  = (selfZ)  ? sZ  : 0;
                    long cxZ  = rawZ;
                    if (!selfZ)  viewZ.setBaseAddress(rawZ);
                    long sAAStep = (selfAA) ? sAA : 0;
                    long cxAA = rawAA;
                    if (!selfAA) viewAA.setBaseAddress(rawAA);
                    long sABStep = (selfAB) ? sAB : 0;
                    long cxAB = rawAB;
                    if (!selfAB) viewAB.setBaseAddress(rawAB);
                    long sACStep = (selfAC) ? sAC : 0;
                    long cxAC = rawAC;
                    if (!selfAC) viewAC.setBaseAddress(rawAC);
                    long sADStep = (selfAD) ? sAD : 0;
                    long cxAD = rawAD;
                    if (!selfAD) viewAD.setBaseAddress(rawAD);
                    long sAEStep = (selfAE) ? sAE : 0;
                    long cxAE = rawAE;
                    if (!selfAE) viewAE.setBaseAddress(rawAE);
                    // Per-row loop. The same view objects are re-pointed for every row, so a view
                    // or a value read through it must not be kept past one callback call. On the
                    // next row it refers to a different element.
                    for (int ii = 0; ii < count; ++ii) {
                        // Only self fields are re-pointed here. Shared fields already point at
                        // their single element.
                        if (selfA)  viewA.setBaseAddress(cxA);
                        if (selfB)  viewB.setBaseAddress(cxB);
                        if (selfC)  viewC.setBaseAddress(cxC);
                        if (selfD)  viewD.setBaseAddress(cxD);
                        if (selfE)  viewE.setBaseAddress(cxE);
                        if (selfF)  viewF.setBaseAddress(cxF);
                        if (selfG)  viewG.setBaseAddress(cxG);
                        if (selfH)  viewH.setBaseAddress(cxH);
                        if (selfI)  viewI.setBaseAddress(cxI);
                        if (selfJ)  viewJ.setBaseAddress(cxJ);
                        if (selfK)  viewK.setBaseAddress(cxK);
                        if (selfL)  viewL.setBaseAddress(cxL);
                        if (selfM)  viewM.setBaseAddress(cxM);
                        if (selfN)  viewN.setBaseAddress(cxN);
                        if (selfO)  viewO.setBaseAddress(cxO);
                        if (selfP)  viewP.setBaseAddress(cxP);
                        if (selfQ)  viewQ.setBaseAddress(cxQ);
                        if (selfR)  viewR.setBaseAddress(cxR);
                        if (selfS)  viewS.setBaseAddress(cxS);
                        if (selfT)  viewT.setBaseAddress(cxT);
                        if (selfU)  viewU.setBaseAddress(cxU);
                        if (selfV)  viewV.setBaseAddress(cxV);
                        if (selfW)  viewW.setBaseAddress(cxW);
                        if (selfX)  viewX.setBaseAddress(cxX);
                        if (selfY)  viewY.setBaseAddress(cxY);
                        if (selfZ)  viewZ.setBaseAddress(cxZ);
                        if (selfAA) viewAA.setBaseAddress(cxAA);
                        if (selfAB) viewAB.setBaseAddress(cxAB);
                        if (selfAC) viewAC.setBaseAddress(cxAC);
                        if (selfAD) viewAD.setBaseAddress(cxAD);
                        if (selfAE) viewAE.setBaseAddress(cxAE);
                        // The argument order must match the ComponentView31Callback type
                        // parameters VA to VAE, which in turn follow the component class order.
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                                viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT,
                                viewU, viewV, viewW, viewX, viewY, viewZ,
                                viewAA, viewAB, viewAC, viewAD, viewAE);
                        // Advancing after the callback keeps the row index and addresses in step.
                        // Row ii is at raw + ii * size, and shared fields add 0.
                        cxA += sAStep;
                        cxB += sBStep;
                        cxC += sCStep;
                        cxD += sDStep;
                        cxE += sEStep;
                        cxF += sFStep;
                        cxG += sGStep;
                        cxH += sHStep;
                        cxI += sIStep;
                        cxJ += sJStep;
                        cxK += sKStep;
                        cxL += sLStep;
                        cxM += sMStep;
                        cxN += sNStep;
                        cxO += sOStep;
                        cxP += sPStep;
                        cxQ += sQStep;
                        cxR += sRStep;
                        cxS += sSStep;
                        cxT += sTStep;
                        cxU += sUStep;
                        cxV += sVStep;
                        cxW += sWStep;
                        cxX += sXStep;
                        cxY += sYStep;
                        cxZ += sZStep;
                        cxAA += sAAStep;
                        cxAB += sABStep;
                        cxAC += sACStep;
                        cxAD += sADStep;
                        cxAE += sAEStep;
                    }
                }
            } finally {
                // Runs even when the callback or a native call throws, so the iteration depth kept
                // by the view cache stays balanced.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // The run action is stored in the descriptor before build(), so the system is created with
        // it.
        ecs_system_desc_t.run(desc, actionStub);
        return build();
    }
}
