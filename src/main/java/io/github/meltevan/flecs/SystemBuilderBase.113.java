package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action passes each matched entity to the callback, together with
     * mutable views over 30 components. Field 0 is bound to componentClassA, field 1 to
     * componentClassB, and so on up to field 29 for componentClassAD.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            ComponentView30WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {

        // Components are looked up once, while the system is being built, not on every run.
        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);
        Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
        Component<?> componentAC = world.componentRegistry().getComponent(componentClassAC);
        Component<?> componentAD = world.componentRegistry().getComponent(componentClassAD);

        // Sizes are read here and captured by the lambda. They serve both as the element size
        // passed to ecs_field_w_size and as the per-entity stride.
        final long sizeA = componentA.size(); final long sizeB = componentB.size();
        final long sizeC = componentC.size(); final long sizeD = componentD.size();
        final long sizeE = componentE.size(); final long sizeF = componentF.size();
        final long sizeG = componentG.size(); final long sizeH = componentH.size();
        final long sizeI = componentI.size(); final long sizeJ = componentJ.size();
        final long sizeK = componentK.size(); final long sizeL = componentL.size();
        final long sizeM = componentM.size(); final long sizeN = componentN.size();
        final long sizeO = componentO.size(); final long sizeP = componentP.size();
        final long sizeQ = componentQ.size(); final long sizeR = componentR.size();
        final long sizeS = componentS.size(); final long sizeT = componentT.size();
        final long sizeU = componentU.size(); final long sizeV = componentV.size();
        final long sizeW = componentW.size(); final long sizeX = componentX.size();
        final long sizeY = componentY.size(); final long sizeZ = componentZ.size();
        final long sizeAA = componentAA.size(); final long sizeAB = componentAB.size();
        final long sizeAC = componentAC.size(); final long sizeAD = componentAD.size();

        // The stub is allocated in the world's arena, so it stays callable only as long as that
        // arena lives. Because this is a run action, the callback drives ecs_iter_next itself
        // instead of being called once per table.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // The world is taken from the iterator, not from the builder. When a stage runs the
            // system, the views therefore come from that stage's cache.
            World stageW = iterFor(iterSegment).world();
            // This call is always matched by exitIteration in the finally block. An exception
            // thrown by the callback or by iteration still leaves the cache's iteration state
            // balanced.
            stageW.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and then reused for every table and every
                // entity. A view the callback keeps after accept returns will point at whichever
                // row was bound last. The cast only checks against ComponentView, because VA
                // erases to that bound. If the V type does not match the class, the error shows up
                // only where the callback uses the view.
                VA cvA = (VA) stageW.viewCache().acquireComponentMutView(componentClassA);
                VB cvB = (VB) stageW.viewCache().acquireComponentMutView(componentClassB);
                VC cvC = (VC) stageW.viewCache().acquireComponentMutView(componentClassC);
                VD cvD = (VD) stageW.viewCache().acquireComponentMutView(componentClassD);
                VE cvE = (VE) stageW.viewCache().acquireComponentMutView(componentClassE);
                VF cvF = (VF) stageW.viewCache().acquireComponentMutView(componentClassF);
                VG cvG = (VG) stageW.viewCache().acquireComponentMutView(componentClassG);
                VH cvH = (VH) stageW.viewCache().acquireComponentMutView(componentClassH);
                VI cvI = (VI) stageW.viewCache().acquireComponentMutView(componentClassI);
                VJ cvJ = (VJ) stageW.viewCache().acquireComponentMutView(componentClassJ);
                VK cvK = (VK) stageW.viewCache().acquireComponentMutView(componentClassK);
                VL cvL = (VL) stageW.viewCache().acquireComponentMutView(componentClassL);
                VM cvM = (VM) stageW.viewCache().acquireComponentMutView(componentClassM);
                VN cvN = (VN) stageW.viewCache().acquireComponentMutView(componentClassN);
                VO cvO = (VO) stageW.viewCache().acquireComponentMutView(componentClassO);
                VP cvP = (VP) stageW.viewCache().acquireComponentMutView(componentClassP);
                VQ cvQ = (VQ) stageW.viewCache().acquireComponentMutView(componentClassQ);
                VR cvR = (VR) stageW.viewCache().acquireComponentMutView(componentClassR);
                VS cvS = (VS) stageW.viewCache().acquireComponentMutView(componentClassS);
                VT cvT = (VT) stageW.viewCache().acquireComponentMutView(componentClassT);
                VU cvU = (VU) stageW.viewCache().acquireComponentMutView(componentClassU);
                VV cvV = (VV) stageW.viewCache().acquireComponentMutView(componentClassV);
                VW cvW = (VW) stageW.viewCache().acquireComponentMutView(componentClassW);
                VX cvX = (VX) stageW.viewCache().acquireComponentMutView(componentClassX);
                VY cvY = (VY) stageW.viewCache().acquireComponentMutView(componentClassY);
                VZ cvZ = (VZ) stageW.viewCache().acquireComponentMutView(componentClassZ);
                VAA cvAA = (VAA) stageW.viewCache().acquireComponentMutView(componentClassAA);
                VAB cvAB = (VAB) stageW.viewCache().acquireComponentMutView(componentClassAB);
                VAC cvAC = (VAC) stageW.viewCache().acquireComponentMutView(componentClassAC);
                VAD cvAD = (VAD) stageW.viewCache().acquireComponentMutView(componentClassAD);

                // Each successful call advances the iterator to the next table it matched. The
                // loop ends when no tables remain.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The Iter wrapper is fetched again for every table, so the one passed to the
                    // callback describes the current table.
                    Iter iter = iterFor(iterSegment);
                    // Field index i is read with the size of the i-th class argument, so the
                    // query's terms must be in the same order as componentClassA through
                    // componentClassAD. Addresses are fetched again for each table because every
                    // table stores its columns at its own location.
                    long baseA  = flecs_h.ecs_field_w_size(iterSegment, sizeA,  (byte)0).address();
                    long baseB  = flecs_h.ecs_field_w_size(iterSegment, sizeB,  (byte)1).address();
                    long baseC  = flecs_h.ecs_field_w_size(iterSegment, sizeC,  (byte)2).address();
                    long baseD  = flecs_h.ecs_field_w_size(iterSegment, sizeD,  (byte)3).address();
                    long baseE  = flecs_h.ecs_field_w_size(iterSegment, sizeE,  (byte)4).address();
                    long baseF  = flecs_h.ecs_field_w_size(iterSegment, sizeF,  (byte)5).address();
                    long baseG  = flecs_h.ecs_field_w_size(iterSegment, sizeG,  (byte)6).address();
                    long baseH  = flecs_h.ecs_field_w_size(iterSegment, sizeH,  (byte)7).address();
                    long baseI  = flecs_h.ecs_field_w_size(iterSegment, sizeI,  (byte)8).address();
                    long baseJ  = flecs_h.ecs_field_w_size(iterSegment, sizeJ,  (byte)9).address();
                    long baseK  = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte)10).address();
                    long baseL  = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte)11).address();
                    long baseM  = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte)12).address();
                    long baseN  = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte)13).address();
                    long baseO  = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte)14).address();
                    long baseP  = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte)15).address();
                    long baseQ  = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte)16).address();
                    long baseR  = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte)17).address();
                    long baseS  = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte)18).address();
                    long baseT  = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte)19).address();
                    long baseU  = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte)20).address();
                    long baseV  = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte)21).address();
                    long baseW  = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte)22).address();
                    long baseX  = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte)23).address();
                    long baseY  = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte)24).address();
                    long baseZ  = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte)25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte)26).address();
                    long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte)27).address();
                    long baseAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte)28).address();
                    long baseAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte)29).address();
                    // The number of entities in the current table. When it is zero, the inner loop
                    // does not run, but field addresses and self flags are still read.
                    int count = ecs_iter_t.count(iterSegment);
                    // A field that is not self is matched on some other entity, so one value is
                    // shared by every row of the table.
                    boolean selfA  = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
                    boolean selfB  = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
                    boolean selfC  = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
                    boolean selfD  = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
                    boolean selfE  = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
                    boolean selfF  = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
                    boolean selfG  = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
                    boolean selfH  = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
                    boolean selfI  = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
                    boolean selfJ  = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
                    boolean selfK  = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
                    boolean selfL  = flecs_h.ecs_field_is_self(iterSegment, (byte)11);
                    boolean selfM  = flecs_h.ecs_field_is_self(iterSegment, (byte)12);
                    boolean selfN  = flecs_h.ecs_field_is_self(iterSegment, (byte)13);
                    boolean selfO  = flecs_h.ecs_field_is_self(iterSegment, (byte)14);
                    boolean selfP  = flecs_h.ecs_field_is_self(iterSegment, (byte)15);
                    boolean selfQ  = flecs_h.ecs_field_is_self(iterSegment, (byte)16);
                    boolean selfR  = flecs_h.ecs_field_is_self(iterSegment, (byte)17);
                    boolean selfS  = flecs_h.ecs_field_is_self(iterSegment, (byte)18);
                    boolean selfT  = flecs_h.ecs_field_is_self(iterSegment, (byte)19);
                    boolean selfU  = flecs_h.ecs_field_is_self(iterSegment, (byte)20);
                    boolean selfV  = flecs_h.ecs_field_is_self(iterSegment, (byte)21);
                    boolean selfW  = flecs_h.ecs_field_is_self(iterSegment, (byte)22);
                    boolean selfX  = flecs_h.ecs_field_is_self(iterSegment, (byte)23);
                    boolean selfY  = flecs_h.ecs_field_is_self(iterSegment, (byte)24);
                    boolean selfZ  = flecs_h.ecs_field_is_self(iterSegment, (byte)25);
                    boolean selfAA = flecs_h.ecs_field_is_self(iterSegment, (byte)26);
                    boolean selfAB = flecs_h.ecs_field_is_self(iterSegment, (byte)27);
                    boolean selfAC = flecs_h.ecs_field_is_self(iterSegment, (byte)28);
                    boolean selfAD = flecs_h.ecs_field_is_self(iterSegment, (byte)29);

                    // Shared (non-self) fields keep one address for every entity; owned fields advance per entity.
                    long strideA  = selfA  ? sizeA  : 0L;  long cursorA  = baseA;
                    // Shared fields are bound once, here. Inside the loop only self fields are
                    // rebound.
                    if (!selfA)  cvA.setBaseAddress(baseA);
                    long strideB  = selfB  ? sizeB  : 0L;  long cursorB  = baseB;
                    if (!selfB)  cvB.setBaseAddress(baseB);
                    long strideC  = selfC  ? sizeC  : 0L;  long cursorC  = baseC;
                    if (!selfC)  cvC.setBaseAddress(baseC);
                    long strideD  = selfD  ? sizeD  : 0L;  long cursorD  = baseD;
                    if (!selfD)  cvD.setBaseAddress(baseD);
                    long strideE  = selfE  ? sizeE  : 0L;  long cursorE  = baseE;
                    if (!selfE)  cvE.setBaseAddress(baseE);
                    long strideF  = selfF  ? sizeF  : 0L;  long cursorF  = baseF;
                    if (!selfF)  cvF.setBaseAddress(baseF);
                    long strideG  = selfG  ? sizeG  : 0L;  long cursorG  = baseG;
                    if (!selfG)  cvG.setBaseAddress(baseG);
                    long strideH  = selfH  ? sizeH  : 0L;  long cursorH  = baseH;
                    if (!selfH)  cvH.setBaseAddress(baseH);
                    long strideI  = selfI  ? sizeI  : 0L;  long cursorI  = baseI;
                    if (!selfI)  cvI.setBaseAddress(baseI);
                    long strideJ  = selfJ  ? sizeJ  : 0L;  long cursorJ  = baseJ;
                    if (!selfJ)  cvJ.setBaseAddress(baseJ);
                    long strideK  = selfK  ? sizeK  : 0L;  long cursorK  = baseK;
                    if (!selfK)  cvK.setBaseAddress(baseK);
                    long strideL  = selfL  ? sizeL  : 0L;  long cursorL  = baseL;
                    if (!selfL)  cvL.setBaseAddress(baseL);
                    long strideM  = selfM  ? sizeM  : 0L;  long cursorM  = baseM;
                    if (!selfM)  cvM.setBaseAddress(baseM);
                    long strideN  = selfN  ? sizeN  : 0L;  long cursorN  = baseN;
                    if (!selfN)  cvN.setBaseAddress(baseN);
                    long strideO  = selfO  ? sizeO  : 0L;  long cursorO  = baseO;
                    if (!selfO)  cvO.setBaseAddress(baseO);
                    long strideP  = selfP  ? sizeP  : 0L;  long cursorP  = baseP;
                    if (!selfP)  cvP.setBaseAddress(baseP);
                    long strideQ  = selfQ  ? sizeQ  : 0L;  long cursorQ  = baseQ;
                    if (!selfQ)  cvQ.setBaseAddress(baseQ);
                    long strideR  = selfR  ? sizeR  : 0L;  long cursorR  = baseR;
                    if (!selfR)  cvR.setBaseAddress(baseR);
                    long strideS  = selfS  ? sizeS  : 0L;  long cursorS  = baseS;
                    if (!selfS)  cvS.setBaseAddress(baseS);
                    long strideT  = selfT  ? sizeT  : 0L;  long cursorT  = baseT;
                    if (!selfT)  cvT.setBaseAddress(baseT);
                    long strideU  = selfU  ? sizeU  : 0L;  long cursorU  = baseU;
                    if (!selfU)  cvU.setBaseAddress(baseU);
                    long strideV  = selfV  ? sizeV  : 0L;  long cursorV  = baseV;
                    if (!selfV)  cvV.setBaseAddress(baseV);
                    long strideW  = selfW  ? sizeW  : 0L;  long cursorW  = baseW;
                    if (!selfW)  cvW.setBaseAddress(baseW);
                    long strideX  = selfX  ? sizeX  : 0L;  long cursorX  = baseX;
                    if (!selfX)  cvX.setBaseAddress(baseX);
                    long strideY  = selfY  ? sizeY  : 0L;  long cursorY  = baseY;
                    if (!selfY)  cvY.setBaseAddress(baseY);
                    long strideZ  = selfZ  ? sizeZ  : 0L;  long cursorZ  = baseZ;
                    if (!selfZ)  cvZ.setBaseAddress(baseZ);
                    long strideAA = selfAA ? sizeAA : 0L;  long cursorAA = baseAA;
                    if (!selfAA) cvAA.setBaseAddress(baseAA);
                    long strideAB = selfAB ? sizeAB : 0L;  long cursorAB = baseAB;
                    if (!selfAB) cvAB.setBaseAddress(baseAB);
                    long strideAC = selfAC ? sizeAC : 0L;  long cursorAC = baseAC;
                    if (!selfAC) cvAC.setBaseAddress(baseAC);
                    long strideAD = selfAD ? sizeAD : 0L;  long cursorAD = baseAD;
                    if (!selfAD) cvAD.setBaseAddress(baseAD);

                    // i is the row index within the current table, and it is passed to the
                    // callback along with the Iter.
                    for (int i = 0; i < count; i++) {
                        // All 30 views must point at row i before the callback runs.
                        if (selfA)  cvA.setBaseAddress(cursorA);
                        if (selfB)  cvB.setBaseAddress(cursorB);
                        if (selfC)  cvC.setBaseAddress(cursorC);
                        if (selfD)  cvD.setBaseAddress(cursorD);
                        if (selfE)  cvE.setBaseAddress(cursorE);
                        if (selfF)  cvF.setBaseAddress(cursorF);
                        if (selfG)  cvG.setBaseAddress(cursorG);
                        if (selfH)  cvH.setBaseAddress(cursorH);
                        if (selfI)  cvI.setBaseAddress(cursorI);
                        if (selfJ)  cvJ.setBaseAddress(cursorJ);
                        if (selfK)  cvK.setBaseAddress(cursorK);
                        if (selfL)  cvL.setBaseAddress(cursorL);
                        if (selfM)  cvM.setBaseAddress(cursorM);
                        if (selfN)  cvN.setBaseAddress(cursorN);
                        if (selfO)  cvO.setBaseAddress(cursorO);
                        if (selfP)  cvP.setBaseAddress(cursorP);
                        if (selfQ)  cvQ.setBaseAddress(cursorQ);
                        if (selfR)  cvR.setBaseAddress(cursorR);
                        if (selfS)  cvS.setBaseAddress(cursorS);
                        if (selfT)  cvT.setBaseAddress(cursorT);
                        if (selfU)  cvU.setBaseAddress(cursorU);
                        if (selfV)  cvV.setBaseAddress(cursorV);
                        if (selfW)  cvW.setBaseAddress(cursorW);
                        if (selfX)  cvX.setBaseAddress(cursorX);
                        if (selfY)  cvY.setBaseAddress(cursorY);
                        if (selfZ)  cvZ.setBaseAddress(cursorZ);
                        if (selfAA) cvAA.setBaseAddress(cursorAA);
                        if (selfAB) cvAB.setBaseAddress(cursorAB);
                        if (selfAC) cvAC.setBaseAddress(cursorAC);
                        if (selfAD) cvAD.setBaseAddress(cursorAD);
                        // The same 30 view instances are passed on every call. Only their base
                        // addresses change between rows.
                        callback.accept(iter, i, cvA, cvB, cvC, cvD, cvE, cvF, cvG, cvH, cvI, cvJ, cvK, cvL, cvM, cvN, cvO, cvP, cvQ, cvR, cvS, cvT, cvU, cvV, cvW, cvX, cvY, cvZ, cvAA, cvAB, cvAC, cvAD);
                        // Cursors advance only after the callback returns, so row i always reads
                        // its own slot. For shared fields the stride is 0, so the cursor stays at
                        // the base address.
                        cursorA  += strideA;  cursorB  += strideB;  cursorC  += strideC;  cursorD  += strideD;
                        cursorE  += strideE;  cursorF  += strideF;  cursorG  += strideG;  cursorH  += strideH;
                        cursorI  += strideI;  cursorJ  += strideJ;  cursorK  += strideK;  cursorL  += strideL;
                        cursorM  += strideM;  cursorN  += strideN;  cursorO  += strideO;  cursorP  += strideP;
                        cursorQ  += strideQ;  cursorR  += strideR;  cursorS  += strideS;  cursorT  += strideT;
                        cursorU  += strideU;  cursorV  += strideV;  cursorW  += strideW;  cursorX  += strideX;
                        cursorY  += strideY;  cursorZ  += strideZ;  cursorAA += strideAA; cursorAB += strideAB;
                        cursorAC += strideAC; cursorAD += strideAD;
                    }
                }
            } finally {
                // Runs even when the callback throws, matching the enterIteration call above.
                stageW.viewCache().exitIteration();
            }
        }, world.arena());
        // The run action is stored in the descriptor before build() reads it. Setting it after
        // build() would not affect the system that is returned.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
