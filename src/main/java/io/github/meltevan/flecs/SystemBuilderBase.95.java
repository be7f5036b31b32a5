package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders: holds the native system descriptor that the each-style helpers
 * fill in before the system is built.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor; the run callback is written into it, so it must be set before
     * build() is called.
     */
    protected final MemorySegment desc;

    /**
     * Registers a run action that walks every batch the system matches and calls the callback once
     * per entity with 27 mutable views. Class N is read from field index N (A is 0, AA is 26), so
     * the classes must be given in the same order as the query's terms, or views will point at
     * another component's data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView>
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
            ComponentView27WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback
    ) {
        // Components are resolved once, when the system is built, not on every run. The lambda
        // below captures the resulting sizes rather than the registry.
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

        // Each size serves two purposes: it is the element size passed to ecs_field_w_size, and it
        // is the per-row stride for owned fields. A component of size 0 gets stride 0, so every
        // row sees the same address.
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

        // The upcall stub is allocated in the world's arena. It stays valid as long as that arena
        // does, and it keeps the captured classes, sizes and callback reachable.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the world that owns this iterator, not from the world held by the
            // builder, so each run uses that world's view cache.
            World stageWorld = this.iterFor(iterSegment).world();
            // enterIteration is paired with exitIteration in the finally block below, so the cache
            // is left balanced even if the callback or a native call throws.
            stageWorld.viewCache().enterIteration();

            try {
                // Views are acquired once per run and reused for every entity of every batch. Only
                // their base address changes, so a callback must not keep a view beyond its own
                // call.
                @SuppressWarnings("unchecked")
                VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked")
                VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked")
                VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked")
                VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                @SuppressWarnings("unchecked")
                VZ viewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                @SuppressWarnings("unchecked")
                VAA viewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);

                // The run action drives iteration itself. Each pass of this loop covers one batch
                // of rows that share a table, and the pass ends when ecs_iter_next returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Entity ids for this batch, one 64-bit value per row, indexed the same way as
                    // the owned component columns.
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    // Base address of each field's data for the current batch. These addresses are
                    // re-read on every pass because each batch has its own storage.
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();

                    // Number of rows in this batch. A count of 0 skips the inner loop, so the
                    // callback is not called.
                    int count = ecs_iter_t.count(iterSegment);

                    // A field that is not self is supplied by an entity other than the matched
                    // one. It then has a single value shared by every row in the batch, not one
                    // value per row.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);

                    // Owned fields step by their component size for each row. Shared fields get
                    // stride 0 and are pointed once, here, so all rows see the same value.
                    // Example: with sizeA = 12 and A owned, row 3 reads baseA + 36; with A shared,
                    // row 3 reads baseA.
                    long strideA = isSelfA ? sizeA : 0;
                    long currentAddressA = baseA;
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    long strideB = isSelfB ? sizeB : 0;
                    long currentAddressB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    long strideC = isSelfC ? sizeC : 0;
                    long currentAddressC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    long strideD = isSelfD ? sizeD : 0;
                    long currentAddressD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    long strideE = isSelfE ? sizeE : 0;
                    long currentAddressE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    long strideF = isSelfF ? sizeF : 0;
                    long currentAddressF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    long strideG = isSelfG ? sizeG : 0;
                    long currentAddressG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    long strideH = isSelfH ? sizeH : 0;
                    long currentAddressH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    long strideI = isSelfI ? sizeI : 0;
                    long currentAddressI = baseI;
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    long strideJ = isSelfJ ? sizeJ : 0;
                    long currentAddressJ = baseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                    long strideK = isSelfK ? sizeK : 0;
                    long currentAddressK = baseK;
                    if (!isSelfK) viewK.setBaseAddress(baseK);

                    long strideL = isSelfL ? sizeL : 0;
                    long currentAddressL = baseL;
                    if (!isSelfL) viewL.setBaseAddress(baseL);

                    long strideM = isSelfM ? sizeM : 0;
                    long currentAddressM = baseM;
                    if (!isSelfM) viewM.setBaseAddress(baseM);

                    long strideN = isSelfN ? sizeN : 0;
                    long currentAddressN = baseN;
                    if (!isSelfN) viewN.setBaseAddress(baseN);

                    long strideO = isSelfO ? sizeO : 0;
                    long currentAddressO = baseO;
                    if (!isSelfO) viewO.setBaseAddress(baseO);

                    long strideP = isSelfP ? sizeP : 0;
                    long currentAddressP = baseP;
                    if (!isSelfP) viewP.setBaseAddress(baseP);

                    long strideQ = isSelfQ ? sizeQ : 0;
                    long currentAddressQ = baseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                    long strideR = isSelfR ? sizeR : 0;
                    long currentAddressR = baseR;
                    if (!isSelfR) viewR.setBaseAddress(baseR);

                    long strideS = isSelfS ? sizeS : 0;
                    long currentAddressS = baseS;
                    if (!isSelfS) viewS.setBaseAddress(baseS);

                    long strideT = isSelfT ? sizeT : 0;
                    long currentAddressT = baseT;
                    if (!isSelfT) viewT.setBaseAddress(baseT);

                    long strideU = isSelfU ? sizeU : 0;
                    long currentAddressU = baseU;
                    if (!isSelfU) viewU.setBaseAddress(baseU);

                    long strideV = isSelfV ? sizeV : 0;
                    long currentAddressV = baseV;
                    if (!isSelfV) viewV.setBaseAddress(baseV);

                    long strideW = isSelfW ? sizeW : 0;
                    long currentAddressW = baseW;
                    if (!isSelfW) viewW.setBaseAddress(baseW);

                    long strideX = isSelfX ? sizeX : 0;
                    long currentAddressX = baseX;
                    if (!isSelfX) viewX.setBaseAddress(baseX);

                    long strideY = isSelfY ? sizeY : 0;
                    long currentAddressY = baseY;
                    if (!isSelfY) viewY.setBaseAddress(baseY);

                    long strideZ = isSelfZ ? sizeZ : 0;
                    long currentAddressZ = baseZ;
                    if (!isSelfZ) viewZ.setBaseAddress(baseZ);

                    long strideAA = isSelfAA ? sizeAA : 0;
                    long currentAddressAA = baseAA;
                    if (!isSelfAA) viewAA.setBaseAddress(baseAA);

                    // Every column pointer advances in step with i, so row i of each owned field
                    // lines up with entity i.
                    for (int i = 0; i < count; i++) {
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only owned fields are repointed for each row. Shared views already hold
                        // the batch address set before the loop.
                        if (isSelfA) viewA.setBaseAddress(currentAddressA);
                        if (isSelfB) viewB.setBaseAddress(currentAddressB);
                        if (isSelfC) viewC.setBaseAddress(currentAddressC);
                        if (isSelfD) viewD.setBaseAddress(currentAddressD);
                        if (isSelfE) viewE.setBaseAddress(currentAddressE);
                        if (isSelfF) viewF.setBaseAddress(currentAddressF);
                        if (isSelfG) viewG.setBaseAddress(currentAddressG);
                        if (isSelfH) viewH.setBaseAddress(currentAddressH);
                        if (isSelfI) viewI.setBaseAddress(currentAddressI);
                        if (isSelfJ) viewJ.setBaseAddress(currentAddressJ);
                        if (isSelfK) viewK.setBaseAddress(currentAddressK);
                        if (isSelfL) viewL.setBaseAddress(currentAddressL);
                        if (isSelfM) viewM.setBaseAddress(currentAddressM);
                        if (isSelfN) viewN.setBaseAddress(currentAddressN);
                        if (isSelfO) viewO.setBaseAddress(currentAddressO);
                        if (isSelfP) viewP.setBaseAddress(currentAddressP);
                        if (isSelfQ) viewQ.setBaseAddress(currentAddressQ);
                        if (isSelfR) viewR.setBaseAddress(currentAddressR);
                        if (isSelfS) viewS.setBaseAddress(currentAddressS);
                        if (isSelfT) viewT.setBaseAddress(currentAddressT);
                        if (isSelfU) viewU.setBaseAddress(currentAddressU);
                        if (isSelfV) viewV.setBaseAddress(currentAddressV);
                        if (isSelfW) viewW.setBaseAddress(currentAddressW);
                        if (isSelfX) viewX.setBaseAddress(currentAddressX);
                        if (isSelfY) viewY.setBaseAddress(currentAddressY);
                        if (isSelfZ) viewZ.setBaseAddress(currentAddressZ);
                        if (isSelfAA) viewAA.setBaseAddress(currentAddressAA);

                        // The callback receives the raw entity id and all views, already pointed
                        // at this row's data.
                        callback.accept(entity, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA);

                        // Addresses advance only after the callback returns, so during the call
                        // each view points at the current row.
                        currentAddressA += strideA;
                        currentAddressB += strideB;
                        currentAddressC += strideC;
                        currentAddressD += strideD;
                        currentAddressE += strideE;
                        currentAddressF += strideF;
                        currentAddressG += strideG;
                        currentAddressH += strideH;
                        currentAddressI += strideI;
                        currentAddressJ += strideJ;
                        currentAddressK += strideK;
                        currentAddressL += strideL;
                        currentAddressM += strideM;
                        currentAddressN += strideN;
                        currentAddressO += strideO;
                        currentAddressP += strideP;
                        currentAddressQ += strideQ;
                        currentAddressR += strideR;
                        currentAddressS += strideS;
                        currentAddressT += strideT;
                        currentAddressU += strideU;
                        currentAddressV += strideV;
                        currentAddressW += strideW;
                        currentAddressX += strideX;
                        currentAddressY += strideY;
                        currentAddressZ += strideZ;
                        currentAddressAA += strideAA;
                    }
                }
            } finally {
                // Always runs, even when an exception escapes, and balances the enterIteration
                // made at the start of this run.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub becomes the descriptor's run action. This must happen before build(), which
        // creates the system from the descriptor.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }

}
