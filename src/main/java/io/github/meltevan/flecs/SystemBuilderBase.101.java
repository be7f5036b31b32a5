package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders. Term methods come from QueryTermBuilder, and the run action is
 * written into the native descriptor held here.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * The native system descriptor filled in by this builder. eachView stores its run callback
     * here before calling build().
     */
    protected final MemorySegment desc;

    /**
     * Filters the system to match entities with 28 specific components.
     * The callback receives an {@link Iter}, the row index and reused {@link ComponentView} instances.
     *
     * <p><strong>Warning:</strong> Do not store references to the passed {@link ComponentView}
     * or {@link Iter} outside the scope of the callback. The component views are reused and
     * their base addresses are moved from row to row and between iterator results.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView>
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
            ComponentView28WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {
        // Retrieve components from registry
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        // Component lookups happen once, when the system is built. Each lookup is keyed by the
        // class given for that position.
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
        Component<?> componentAB = this.world.componentRegistry().getComponent(componentClassAB);

        // The sizes are the per-row stride for self-owned fields and the element size passed to
        // ecs_field_w_size. Capturing them here keeps the per-row loop free of registry calls.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();
        long sizeX = componentX.size();
        long sizeY = componentY.size();
        long sizeZ = componentZ.size();
        long sizeAA = componentAA.size();
        long sizeAB = componentAB.size();

        // The stub is allocated in the world's arena, so it stays valid as long as that arena. As
        // a run action it gets the iterator before iteration starts and must drive ecs_iter_next
        // itself. The component sizes are captured from build time, so no registry lookup happens
        // per run.
        MemorySegment callbackStub = ecs_run_action_t.allocate((itStruct) -> {
            // Views come from the cache of the world attached to the running iterator, not from
            // this.world, so each run uses that world's cache.
            World stageWorld = this.iterFor(itStruct).world();
            // Every enterIteration is paired with the exitIteration in the finally block. That
            // pairing holds even when ecs_iter_next or the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every result and row; only their
                // base address changes. The casts are unchecked because of erasure. If a V type
                // does not match the view class the cache returns for that component class, the
                // mismatch shows up as a ClassCastException inside the callback, not here.
                VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                VAA componentViewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                VAB componentViewAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                // Each step yields one batch of matching rows with its own field addresses and
                // count. Every base, flag and cursor below must therefore be recomputed per batch
                // and never carried over from the previous one.
                while (flecs_h.ecs_iter_next(itStruct)) {
                    // The Iter wrapper is fetched again for each batch, so the callback always
                    // gets one that matches the current result.
                    Iter iter = this.iterFor(itStruct);
                    // The field index is the argument position: A is field 0 through AB is field
                    // 27. The query terms must be in this same order, or each view is pointed at
                    // another component's data with that component's size. The indices fit in a
                    // byte.
                    long baseA = flecs_h.ecs_field_w_size(itStruct, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(itStruct, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(itStruct, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(itStruct, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(itStruct, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(itStruct, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(itStruct, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(itStruct, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(itStruct, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(itStruct, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(itStruct, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(itStruct, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(itStruct, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(itStruct, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(itStruct, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(itStruct, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(itStruct, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(itStruct, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(itStruct, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(itStruct, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(itStruct, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(itStruct, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(itStruct, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(itStruct, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(itStruct, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(itStruct, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(itStruct, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(itStruct, sizeAB, (byte) 27).address();
                    // The number of rows in this batch. When it is 0 the row loop is skipped and
                    // the callback is not called, although the non-self views below are still
                    // repositioned.
                    int count = ecs_iter_t.count(itStruct);
                    // Self-owned means the data sits in the matched entity's own table, one
                    // element per row. Otherwise the field comes from elsewhere and only one
                    // element is provided, so striding it by the size would read past that single
                    // value.
                    boolean isSelfA = flecs_h.ecs_field_is_self(itStruct, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itStruct, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itStruct, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itStruct, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itStruct, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itStruct, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itStruct, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itStruct, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(itStruct, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(itStruct, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(itStruct, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(itStruct, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(itStruct, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(itStruct, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(itStruct, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(itStruct, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(itStruct, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(itStruct, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(itStruct, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(itStruct, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(itStruct, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(itStruct, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(itStruct, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(itStruct, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(itStruct, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(itStruct, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(itStruct, (byte) 26);
                    boolean isSelfAB = flecs_h.ecs_field_is_self(itStruct, (byte) 27);

                    // A field that is not self-owned holds one value shared by every row, so its
                    // step is 0 and its view is pointed at that value once, here, rather than per
                    // row. A self-owned field is a dense array, so its step is the component size.
                    // For example, with a size of 12 and 3 rows the view sees base, base + 12 and
                    // base + 24.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) {
                        // Set once per batch because a shared value's address does not change
                        // between rows.
                        componentViewA.setBaseAddress(baseA);
                    }
                    long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }
                    long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }
                    long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }
                    long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }
                    long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }
                    long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }
                    long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }
                    long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }
                    long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }
                    long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) {
                        componentViewK.setBaseAddress(baseK);
                    }
                    long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) {
                        componentViewL.setBaseAddress(baseL);
                    }
                    long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) {
                        componentViewM.setBaseAddress(baseM);
                    }
                    long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) {
                        componentViewN.setBaseAddress(baseN);
                    }
                    long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) {
                        componentViewO.setBaseAddress(baseO);
                    }
                    long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) {
                        componentViewP.setBaseAddress(baseP);
                    }
                    long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) {
                        componentViewQ.setBaseAddress(baseQ);
                    }
                    long stepR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) {
                        componentViewR.setBaseAddress(baseR);
                    }
                    long stepS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) {
                        componentViewS.setBaseAddress(baseS);
                    }
                    long stepT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) {
                        componentViewT.setBaseAddress(baseT);
                    }
                    long stepU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) {
                        componentViewU.setBaseAddress(baseU);
                    }
                    long stepV = isSelfV ? sizeV : 0L;
                    long cursorV = baseV;
                    if (!isSelfV) {
                        componentViewV.setBaseAddress(baseV);
                    }
                    long stepW = isSelfW ? sizeW : 0L;
                    long cursorW = baseW;
                    if (!isSelfW) {
                        componentViewW.setBaseAddress(baseW);
                    }
                    long stepX = isSelfX ? sizeX : 0L;
                    long cursorX = baseX;
                    if (!isSelfX) {
                        componentViewX.setBaseAddress(baseX);
                    }
                    long stepY = isSelfY ? sizeY : 0L;
                    long cursorY = baseY;
                    if (!isSelfY) {
                        componentViewY.setBaseAddress(baseY);
                    }
                    long stepZ = isSelfZ ? sizeZ : 0L;
                    long cursorZ = baseZ;
                    if (!isSelfZ) {
                        componentViewZ.setBaseAddress(baseZ);
                    }
                    long stepAA = isSelfAA ? sizeAA : 0L;
                    long cursorAA = baseAA;
                    if (!isSelfAA) {
                        componentViewAA.setBaseAddress(baseAA);
                    }
                    long stepAB = isSelfAB ? sizeAB : 0L;
                    long cursorAB = baseAB;
                    if (!isSelfAB) {
                        componentViewAB.setBaseAddress(baseAB);
                    }

                    // Only self-owned views move per row. Shared views keep the address set before
                    // the loop.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);
                        if (isSelfM) componentViewM.setBaseAddress(cursorM);
                        if (isSelfN) componentViewN.setBaseAddress(cursorN);
                        if (isSelfO) componentViewO.setBaseAddress(cursorO);
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);
                        if (isSelfZ) componentViewZ.setBaseAddress(cursorZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(cursorAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(cursorAB);

                        // The same view instances are passed on every row and batch, so anything
                        // the callback keeps from them becomes stale once it returns.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD,
                                componentViewE, componentViewF, componentViewG, componentViewH, componentViewI,
                                componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN,
                                componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS,
                                componentViewT, componentViewU, componentViewV, componentViewW, componentViewX,
                                componentViewY, componentViewZ, componentViewAA, componentViewAB);

                        // Cursors advance after the callback so that row i sees base + i * step.
                        // After the last row a cursor points one element past the array, but it is
                        // never read before the next batch resets it.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                        cursorK += stepK;
                        cursorL += stepL;
                        cursorM += stepM;
                        cursorN += stepN;
                        cursorO += stepO;
                        cursorP += stepP;
                        cursorQ += stepQ;
                        cursorR += stepR;
                        cursorS += stepS;
                        cursorT += stepT;
                        cursorU += stepU;
                        cursorV += stepV;
                        cursorW += stepW;
                        cursorX += stepX;
                        cursorY += stepY;
                        cursorZ += stepZ;
                        cursorAA += stepAA;
                        cursorAB += stepAB;
                    }
                }
            } finally {
                // This runs on normal exit and on any exception, so the cache is never left inside
                // an iteration.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The stub must be stored as the run action in the descriptor before build(), because
        // build() creates the system from this descriptor.
        ecs_system_desc_t.run(this.desc, callbackStub);

        // Returns the system created from the descriptor, which now carries the run action set
        // above.
        return build();
    }
}
