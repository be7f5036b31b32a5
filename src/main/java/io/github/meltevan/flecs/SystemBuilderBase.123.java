package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders that register a native run action on `desc` and then build the system
 * from it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor. `eachView` stores its run action here before calling `build()`.
     */
    protected final MemorySegment desc;

    /**
     * Registers a run action that calls `callback` once per matched entity. Each of the 32 views
     * is positioned on that entity's component data. The component classes map to query fields 0
     * to 31 in parameter order, so the query's first 32 terms must be these components in this
     * same order. The casts to `VA`..`VAF` are unchecked, so each view type must match what the
     * view cache returns for the paired class.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF,
        VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView>
    FlecsSystem eachView(
        Class<A> componentClassA,
        Class<B> componentClassB,
        Class<C> componentClassC,
        Class<D> componentClassD,
        Class<E> componentClassE,
        Class<F> componentClassF,
        Class<G> componentClassG,
        Class<H> componentClassH,
        Class<I> componentClassI,
        Class<J> componentClassJ,
        Class<K> componentClassK,
        Class<L> componentClassL,
        Class<M> componentClassM,
        Class<N> componentClassN,
        Class<O> componentClassO,
        Class<P> componentClassP,
        Class<Q> componentClassQ,
        Class<R> componentClassR,
        Class<S> componentClassS,
        Class<T> componentClassT,
        Class<U> componentClassU,
        Class<V> componentClassV,
        Class<W> componentClassW,
        Class<X> componentClassX,
        Class<Y> componentClassY,
        Class<Z> componentClassZ,
        Class<AA> componentClassAA,
        Class<AB> componentClassAB,
        Class<AC> componentClassAC,
        Class<AD> componentClassAD,
        Class<AE> componentClassAE,
        Class<AF> componentClassAF,
        ComponentView32Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback
    ) {
        // Component lookups happen once, when the system is built, not on every run. Only the
        // classes and the sizes taken below are captured by the run action.
        Component<?> cA = world.componentRegistry().getComponent(componentClassA);
        Component<?> cB = world.componentRegistry().getComponent(componentClassB);
        Component<?> cC = world.componentRegistry().getComponent(componentClassC);
        Component<?> cD = world.componentRegistry().getComponent(componentClassD);
        Component<?> cE = world.componentRegistry().getComponent(componentClassE);
        Component<?> cF = world.componentRegistry().getComponent(componentClassF);
        Component<?> cG = world.componentRegistry().getComponent(componentClassG);
        Component<?> cH = world.componentRegistry().getComponent(componentClassH);
        Component<?> cI = world.componentRegistry().getComponent(componentClassI);
        Component<?> cJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> cK = world.componentRegistry().getComponent(componentClassK);
        Component<?> cL = world.componentRegistry().getComponent(componentClassL);
        Component<?> cM = world.componentRegistry().getComponent(componentClassM);
        Component<?> cN = world.componentRegistry().getComponent(componentClassN);
        Component<?> cO = world.componentRegistry().getComponent(componentClassO);
        Component<?> cP = world.componentRegistry().getComponent(componentClassP);
        Component<?> cQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> cR = world.componentRegistry().getComponent(componentClassR);
        Component<?> cS = world.componentRegistry().getComponent(componentClassS);
        Component<?> cT = world.componentRegistry().getComponent(componentClassT);
        Component<?> cU = world.componentRegistry().getComponent(componentClassU);
        Component<?> cV = world.componentRegistry().getComponent(componentClassV);
        Component<?> cW = world.componentRegistry().getComponent(componentClassW);
        Component<?> cX = world.componentRegistry().getComponent(componentClassX);
        Component<?> cY = world.componentRegistry().getComponent(componentClassY);
        Component<?> cZ = world.componentRegistry().getComponent(componentClassZ);
        Component<?> cAA = world.componentRegistry().getComponent(componentClassAA);
        Component<?> cAB = world.componentRegistry().getComponent(componentClassAB);
        Component<?> cAC = world.componentRegistry().getComponent(componentClassAC);
        Component<?> cAD = world.componentRegistry().getComponent(componentClassAD);
        Component<?> cAE = world.componentRegistry().getComponent(componentClassAE);
        Component<?> cAF = world.componentRegistry().getComponent(componentClassAF);

        // Each size has two uses. It is the expected field size passed to `ecs_field_w_size`, and
        // it is the byte stride between consecutive entities of a self field. For example, with an
        // 8-byte component at 0x1000, entities 0, 1 and 2 sit at 0x1000, 0x1008 and 0x1010.
        final long tA = cA.size(), tB = cB.size(), tC = cC.size(), tD = cD.size(), tE = cE.size(), tF = cF.size(),
            tG = cG.size(), tH = cH.size(), tI = cI.size(), tJ = cJ.size(), tK = cK.size(), tL = cL.size(),
            tM = cM.size(), tN = cN.size(), tO = cO.size(), tP = cP.size(), tQ = cQ.size(), tR = cR.size(),
            tS = cS.size(), tT = cT.size(), tU = cU.size(), tV = cV.size(), tW = cW.size(), tX = cX.size(),
            tY = cY.size(), tZ = cZ.size(), tAA = cAA.size(), tAB = cAB.size(), tAC = cAC.size(), tAD = cAD.size(),
            tAE = cAE.size(), tAF = cAF.size();

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as that
        // arena does.
        MemorySegment runStub = ecs_run_action_t.allocate((iterSeg) -> {
            // The world is taken from the iterator on each run, and `exitIteration` in the
            // `finally` block runs on this same world.
            World world = iterFor(iterSeg).world();
            // Iteration is entered before any view is acquired, and the `finally` block always
            // pairs it with an exit, even if the callback throws.
            world.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every batch and every entity. The
                // callback gets the same view objects, rebased between calls, so a view kept past
                // its call will point at later data.
                VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH vH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI vI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ vJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK vK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL vL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM vM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN vN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO vO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP vP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ vQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR vR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS vS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT vT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU vU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV vV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW vW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX vX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY vY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ vZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA vAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB vAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC vAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                VAD vAD = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                VAE vAE = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);
                VAF vAF = (VAF) world.viewCache().acquireComponentMutView(componentClassAF);

                // Each `ecs_iter_next` yields one batch of entities that share storage. Field
                // pointers and self flags are therefore read again for every batch.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The byte argument is the zero-based field index. It must stay in step with
                    // the component order of the parameters.
                    long pA = flecs_h.ecs_field_w_size(iterSeg, tA, (byte) 0).address();
                    long pB = flecs_h.ecs_field_w_size(iterSeg, tB, (byte) 1).address();
                    long pC = flecs_h.ecs_field_w_size(iterSeg, tC, (byte) 2).address();
                    long pD = flecs_h.ecs_field_w_size(iterSeg, tD, (byte) 3).address();
                    long pE = flecs_h.ecs_field_w_size(iterSeg, tE, (byte) 4).address();
                    long pF = flecs_h.ecs_field_w_size(iterSeg, tF, (byte) 5).address();
                    long pG = flecs_h.ecs_field_w_size(iterSeg, tG, (byte) 6).address();
                    long pH = flecs_h.ecs_field_w_size(iterSeg, tH, (byte) 7).address();
                    long pI = flecs_h.ecs_field_w_size(iterSeg, tI, (byte) 8).address();
                    long pJ = flecs_h.ecs_field_w_size(iterSeg, tJ, (byte) 9).address();
                    long pK = flecs_h.ecs_field_w_size(iterSeg, tK, (byte) 10).address();
                    long pL = flecs_h.ecs_field_w_size(iterSeg, tL, (byte) 11).address();
                    long pM = flecs_h.ecs_field_w_size(iterSeg, tM, (byte) 12).address();
                    long pN = flecs_h.ecs_field_w_size(iterSeg, tN, (byte) 13).address();
                    long pO = flecs_h.ecs_field_w_size(iterSeg, tO, (byte) 14).address();
                    long pP = flecs_h.ecs_field_w_size(iterSeg, tP, (byte) 15).address();
                    long pQ = flecs_h.ecs_field_w_size(iterSeg, tQ, (byte) 16).address();
                    long pR = flecs_h.ecs_field_w_size(iterSeg, tR, (byte) 17).address();
                    long pS = flecs_h.ecs_field_w_size(iterSeg, tS, (byte) 18).address();
                    long pT = flecs_h.ecs_field_w_size(iterSeg, tT, (byte) 19).address();
                    long pU = flecs_h.ecs_field_w_size(iterSeg, tU, (byte) 20).address();
                    long pV = flecs_h.ecs_field_w_size(iterSeg, tV, (byte) 21).address();
                    long pW = flecs_h.ecs_field_w_size(iterSeg, tW, (byte) 22).address();
                    long pX = flecs_h.ecs_field_w_size(iterSeg, tX, (byte) 23).address();
                    long pY = flecs_h.ecs_field_w_size(iterSeg, tY, (byte) 24).address();
                    long pZ = flecs_h.ecs_field_w_size(iterSeg, tZ, (byte) 25).address();
                    long pAA = flecs_h.ecs_field_w_size(iterSeg, tAA, (byte) 26).address();
                    long pAB = flecs_h.ecs_field_w_size(iterSeg, tAB, (byte) 27).address();
                    long pAC = flecs_h.ecs_field_w_size(iterSeg, tAC, (byte) 28).address();
                    long pAD = flecs_h.ecs_field_w_size(iterSeg, tAD, (byte) 29).address();
                    long pAE = flecs_h.ecs_field_w_size(iterSeg, tAE, (byte) 30).address();
                    long pAF = flecs_h.ecs_field_w_size(iterSeg, tAF, (byte) 31).address();
                    // This is the number of entities in the current batch and the number of
                    // callback calls for it. The one exception is the no-table case handled below,
                    // where it becomes 1.
                    int count = ecs_iter_t.count(iterSeg);
                    // No table and no entities: run the callback once
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) count = 1;
                    // A self field holds one value per entity in this batch. A field that is not
                    // self comes from a single source, so all entities in the batch see the same
                    // value.
                    boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean self18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean self19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean self20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean self21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean self22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean self23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean self24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean self25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean self26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean self27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean self28 = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                    boolean self29 = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                    boolean self30 = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);
                    boolean self31 = flecs_h.ecs_field_is_self(iterSeg, (byte) 31);

                    // Self fields advance per entity; shared fields stay on one address
                    long cASelf = self0 ? tA : 0;
                    // The running address starts at the first entity of the batch.
                    long cASet = pA;
                    // A field that is not self points at one value for the whole batch. It is
                    // rebased here once and never moved inside the loop below.
                    if (!self0) vA.setBaseAddress(pA);

                    // Same pattern as field 0, for field 1 and each field after it.
                    long cBSelf = self1 ? tB : 0;
                    long cBSet = pB;
                    if (!self1) vB.setBaseAddress(pB);

                    long cCSelf = self2 ? tC : 0;
                    long cCSet = pC;
                    if (!self2) vC.setBaseAddress(pC);

                    long cDSelf = self3 ? tD : 0;
                    long cDSet = pD;
                    if (!self3) vD.setBaseAddress(pD);

                    long cESelf = self4 ? tE : 0;
                    long cESet = pE;
                    if (!self4) vE.setBaseAddress(pE);

                    long cFSelf = self5 ? tF : 0;
                    long cFSet = pF;
                    if (!self5) vF.setBaseAddress(pF);

                    long cGSelf = self6 ? tG : 0;
                    long cGSet = pG;
                    if (!self6) vG.setBaseAddress(pG);

                    long cHSelf = self7 ? tH : 0;
                    long cHSet = pH;
                    if (!self7) vH.setBaseAddress(pH);

                    long cISelf = self8 ? tI : 0;
                    long cISet = pI;
                    if (!self8) vI.setBaseAddress(pI);

                    long cJSelf = self9 ? tJ : 0;
                    long cJSet = pJ;
                    if (!self9) vJ.setBaseAddress(pJ);

                    long cKSelf = self10 ? tK : 0;
                    long cKSet = pK;
                    if (!self10) vK.setBaseAddress(pK);

                    long cLSelf = self11 ? tL : 0;
                    long cLSet = pL;
                    if (!self11) vL.setBaseAddress(pL);

                    long cMSelf = self12 ? tM : 0;
                    long cMSet = pM;
                    if (!self12) vM.setBaseAddress(pM);

                    long cNSelf = self13 ? tN : 0;
                    long cNSet = pN;
                    if (!self13) vN.setBaseAddress(pN);

                    long cOSelf = self14 ? tO : 0;
                    long cOSet = pO;
                    if (!self14) vO.setBaseAddress(pO);

                    long cPSelf = self15 ? tP : 0;
                    long cPSet = pP;
                    if (!self15) vP.setBaseAddress(pP);

                    long cQSelf = self16 ? tQ : 0;
                    long cQSet = pQ;
                    if (!self16) vQ.setBaseAddress(pQ);

                    long cRSelf = self17 ? tR : 0;
                    long cRSet = pR;
                    if (!self17) vR.setBaseAddress(pR);

                    long cSSelf = self18 ? tS : 0;
                    long cSSet = pS;
                    if (!self18) vS.setBaseAddress(pS);

                    long cTSelf = self19 ? tT : 0;
                    long cTSet = pT;
                    if (!self19) vT.setBaseAddress(pT);

                    long cUSelf = self20 ? tU : 0;
                    long cUSet = pU;
                    if (!self20) vU.setBaseAddress(pU);

                    long cVSelf = self21 ? tV : 0;
                    long cVSet = pV;
                    if (!self21) vV.setBaseAddress(pV);

                    long cWSelf = self22 ? tW : 0;
                    long cWSet = pW;
                    if (!self22) vW.setBaseAddress(pW);

                    long cXSelf = self23 ? tX : 0;
                    long cXSet = pX;
                    if (!self23) vX.setBaseAddress(pX);

                    long cYSelf = self24 ? tY : 0;
                    long cYSet = pY;
                    if (!self24) vY.setBaseAddress(pY);

                    long cZSelf = self25 ? tZ : 0;
                    long cZSet = pZ;
                    if (!self25) vZ.setBaseAddress(pZ);

                    long cAASelf = self26 ? tAA : 0;
                    long cAASet = pAA;
                    if (!self26) vAA.setBaseAddress(pAA);

                    long cABSelf = self27 ? tAB : 0;
                    long cABSet = pAB;
                    if (!self27) vAB.setBaseAddress(pAB);

                    long cACSelf = self28 ? tAC : 0;
                    long cACSet = pAC;
                    if (!self28) vAC.setBaseAddress(pAC);

                    long cADSelf = self29 ? tAD : 0;
                    long cADSet = pAD;
                    if (!self29) vAD.setBaseAddress(pAD);

                    long cAESelf = self30 ? tAE : 0;
                    long cAESet = pAE;
                    if (!self30) vAE.setBaseAddress(pAE);

                    long cAFSelf = self31 ? tAF : 0;
                    long cAFSet = pAF;
                    if (!self31) vAF.setBaseAddress(pAF);

                    // This runs `count` times. When the batch has no table and no entities, the
                    // adjusted count of 1 still gives one callback.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are rebased per entity. Shared views keep the address
                        // set before the loop.
                        if (self0) vA.setBaseAddress(cASet);
                        if (self1) vB.setBaseAddress(cBSet);
                        if (self2) vC.setBaseAddress(cCSet);
                        if (self3) vD.setBaseAddress(cDSet);
                        if (self4) vE.setBaseAddress(cESet);
                        if (self5) vF.setBaseAddress(cFSet);
                        if (self6) vG.setBaseAddress(cGSet);
                        if (self7) vH.setBaseAddress(cHSet);
                        if (self8) vI.setBaseAddress(cISet);
                        if (self9) vJ.setBaseAddress(cJSet);
                        if (self10) vK.setBaseAddress(cKSet);
                        if (self11) vL.setBaseAddress(cLSet);
                        if (self12) vM.setBaseAddress(cMSet);
                        if (self13) vN.setBaseAddress(cNSet);
                        if (self14) vO.setBaseAddress(cOSet);
                        if (self15) vP.setBaseAddress(cPSet);
                        if (self16) vQ.setBaseAddress(cQSet);
                        if (self17) vR.setBaseAddress(cRSet);
                        if (self18) vS.setBaseAddress(cSSet);
                        if (self19) vT.setBaseAddress(cTSet);
                        if (self20) vU.setBaseAddress(cUSet);
                        if (self21) vV.setBaseAddress(cVSet);
                        if (self22) vW.setBaseAddress(cWSet);
                        if (self23) vX.setBaseAddress(cXSet);
                        if (self24) vY.setBaseAddress(cYSet);
                        if (self25) vZ.setBaseAddress(cZSet);
                        if (self26) vAA.setBaseAddress(cAASet);
                        if (self27) vAB.setBaseAddress(cABSet);
                        if (self28) vAC.setBaseAddress(cACSet);
                        if (self29) vAD.setBaseAddress(cADSet);
                        if (self30) vAE.setBaseAddress(cAESet);
                        if (self31) vAF.setBaseAddress(cAFSet);

                        // Every view now points at the current entity's data, or at the shared
                        // value for fields that are not self.
                        callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV, vW, vX, vY, vZ, vAA, vAB, vAC, vAD, vAE, vAF);

                        // Each running address moves by the stride for its field. For a field that
                        // is not self the stride is 0, so the address never moves.
                        cASet += cASelf;
                        cBSet += cBSelf;
                        cCSet += cCSelf;
                        cDSet += cDSelf;
                        cESet += cESelf;
                        cFSet += cFSelf;
                        cGSet += cGSelf;
                        cHSet += cHSelf;
                        cISet += cISelf;
                        cJSet += cJSelf;
                        cKSet += cKSelf;
                        cLSet += cLSelf;
                        cMSet += cMSelf;
                        cNSet += cNSelf;
                        cOSet += cOSelf;
                        cPSet += cPSelf;
                        cQSet += cQSelf;
                        cRSet += cRSelf;
                        cSSet += cSSelf;
                        cTSet += cTSelf;
                        cUSet += cUSelf;
                        cVSet += cVSelf;
                        cWSet += cWSelf;
                        cXSet += cXSelf;
                        cYSet += cYSelf;
                        cZSet += cZSelf;
                        cAASet += cAASelf;
                        cABSet += cABSelf;
                        cACSet += cACSelf;
                        cADSet += cADSelf;
                        cAESet += cAESelf;
                        cAFSet += cAFSelf;
                    }
                }
            } finally {
                // This always runs after `enterIteration`, whether the batches finish normally or
                // the callback throws.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action is written into `desc` before `build()` is called.
        ecs_system_desc_t.run(desc, runStub);
        return build();
    }

}
