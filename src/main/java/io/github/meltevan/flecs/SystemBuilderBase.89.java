package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that own the native system descriptor. eachView installs a run action
 * on that descriptor and then builds the system from it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /** Internal native descriptor. */
    protected final MemorySegment desc;

    /**
     * Binds 26 components to query fields by position: compA is read as field 0 and compZ as field
     * 25. The argument order therefore has to match the order of the query's terms, or each view
     * points at another component's column.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView> FlecsSystem eachView(
            Class<A> compA, Class<B> compB, Class<C> compC, Class<D> compD, Class<E> compE,
            Class<F> compF, Class<G> compG, Class<H> compH, Class<I> compI, Class<J> compJ,
            Class<K> compK, Class<L> compL, Class<M> compM, Class<N> compN, Class<O> compO,
            Class<P> compP, Class<Q> compQ, Class<R> compR, Class<S> compS, Class<T> compT,
            Class<U> compU, Class<V> compV, Class<W> compW, Class<X> compX, Class<Y> compY, Class<Z> compZ,
            ComponentView26WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {

        // Components are looked up once, when the system is built. The run action below only
        // reuses the resulting sizes and class keys.
        Component<?> compInfoA = world.componentRegistry().getComponent(compA);
        Component<?> compInfoB = world.componentRegistry().getComponent(compB);
        Component<?> compInfoC = world.componentRegistry().getComponent(compC);
        Component<?> compInfoD = world.componentRegistry().getComponent(compD);
        Component<?> compInfoE = world.componentRegistry().getComponent(compE);
        Component<?> compInfoF = world.componentRegistry().getComponent(compF);
        Component<?> compInfoG = world.componentRegistry().getComponent(compG);
        Component<?> compInfoH = world.componentRegistry().getComponent(compH);
        Component<?> compInfoI = world.componentRegistry().getComponent(compI);
        Component<?> compInfoJ = world.componentRegistry().getComponent(compJ);
        Component<?> compInfoK = world.componentRegistry().getComponent(compK);
        Component<?> compInfoL = world.componentRegistry().getComponent(compL);
        Component<?> compInfoM = world.componentRegistry().getComponent(compM);
        Component<?> compInfoN = world.componentRegistry().getComponent(compN);
        Component<?> compInfoO = world.componentRegistry().getComponent(compO);
        Component<?> compInfoP = world.componentRegistry().getComponent(compP);
        Component<?> compInfoQ = world.componentRegistry().getComponent(compQ);
        Component<?> compInfoR = world.componentRegistry().getComponent(compR);
        Component<?> compInfoS = world.componentRegistry().getComponent(compS);
        Component<?> compInfoT = world.componentRegistry().getComponent(compT);
        Component<?> compInfoU = world.componentRegistry().getComponent(compU);
        Component<?> compInfoV = world.componentRegistry().getComponent(compV);
        Component<?> compInfoW = world.componentRegistry().getComponent(compW);
        Component<?> compInfoX = world.componentRegistry().getComponent(compX);
        Component<?> compInfoY = world.componentRegistry().getComponent(compY);
        Component<?> compInfoZ = world.componentRegistry().getComponent(compZ);

        // Each size is passed to ecs_field_w_size and used as the stride between entities in a
        // column. For example, with size 12 the third entity (i = 2) starts 24 bytes past the
        // column base.
        long sizeA = compInfoA.size(); long sizeB = compInfoB.size(); long sizeC = compInfoC.size(); long sizeD = compInfoD.size(); long sizeE = compInfoE.size();
        long sizeF = compInfoF.size(); long sizeG = compInfoG.size(); long sizeH = compInfoH.size(); long sizeI = compInfoI.size(); long sizeJ = compInfoJ.size();
        long sizeK = compInfoK.size(); long sizeL = compInfoL.size(); long sizeM = compInfoM.size(); long sizeN = compInfoN.size(); long sizeO = compInfoO.size();
        long sizeP = compInfoP.size(); long sizeQ = compInfoQ.size(); long sizeR = compInfoR.size(); long sizeS = compInfoS.size(); long sizeT = compInfoT.size();
        long sizeU = compInfoU.size(); long sizeV = compInfoV.size(); long sizeW = compInfoW.size(); long sizeX = compInfoX.size(); long sizeY = compInfoY.size();
        long sizeZ = compInfoZ.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena. The system keeps calling it after this method returns.
        MemorySegment callback_stub = ecs_run_action_t.allocate(iterPtr -> {

            // Views come from the world reported by the iterator, not the builder's world. When
            // the system runs on a stage, that stage's view cache is used.
            World stageWorld = iterFor(iterPtr).world();

            // Must stay paired with exitIteration in the finally block, so the cache is left even
            // when the callback or a native call throws.
            stageWorld.viewCache().enterIteration();

            try {
                // Each view is acquired once per run and then reused for every table and entity.
                // Only its base address changes, so a view the callback keeps after it returns
                // will point at whatever entity came last.
                VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(compA);
                VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(compB);
                VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(compC);
                VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(compD);
                VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(compE);
                VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(compF);
                VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(compG);
                VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(compH);
                VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(compI);
                VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(compJ);
                VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(compK);
                VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(compL);
                VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(compM);
                VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(compN);
                VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(compO);
                VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(compP);
                VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(compQ);
                VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(compR);
                VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(compS);
                VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(compT);
                VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(compU);
                VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(compV);
                VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(compW);
                VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(compX);
                VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(compY);
                VZ viewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(compZ);

                // The run action drives iteration itself. Each pass yields one table, so column
                // addresses and the self flags must be read again inside this loop.
                while (flecs_h.ecs_iter_next(iterPtr)) {

                    // Holds count entity ids as 64-bit values, indexed in step with the component
                    // columns.
                    MemorySegment entitiesAddr = ecs_iter_t.entities(iterPtr);

                    // The byte argument is the field index, which ties each component to its
                    // position in the query.
                    long currentBaseA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0).address(); long currentBaseB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1).address(); long currentBaseC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2).address(); long currentBaseD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3).address(); long currentBaseE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4).address();
                    long currentBaseF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5).address(); long currentBaseG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6).address(); long currentBaseH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7).address(); long currentBaseI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8).address(); long currentBaseJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9).address();
                    long currentBaseK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10).address(); long currentBaseL = flecs_h.ecs_field_w_size(iterPtr, sizeL, (byte) 11).address(); long currentBaseM = flecs_h.ecs_field_w_size(iterPtr, sizeM, (byte) 12).address(); long currentBaseN = flecs_h.ecs_field_w_size(iterPtr, sizeN, (byte) 13).address(); long currentBaseO = flecs_h.ecs_field_w_size(iterPtr, sizeO, (byte) 14).address();
                    long currentBaseP = flecs_h.ecs_field_w_size(iterPtr, sizeP, (byte) 15).address(); long currentBaseQ = flecs_h.ecs_field_w_size(iterPtr, sizeQ, (byte) 16).address(); long currentBaseR = flecs_h.ecs_field_w_size(iterPtr, sizeR, (byte) 17).address(); long currentBaseS = flecs_h.ecs_field_w_size(iterPtr, sizeS, (byte) 18).address(); long currentBaseT = flecs_h.ecs_field_w_size(iterPtr, sizeT, (byte) 19).address();
                    long currentBaseU = flecs_h.ecs_field_w_size(iterPtr, sizeU, (byte) 20).address(); long currentBaseV = flecs_h.ecs_field_w_size(iterPtr, sizeV, (byte) 21).address(); long currentBaseW = flecs_h.ecs_field_w_size(iterPtr, sizeW, (byte) 22).address(); long currentBaseX = flecs_h.ecs_field_w_size(iterPtr, sizeX, (byte) 23).address(); long currentBaseY = flecs_h.ecs_field_w_size(iterPtr, sizeY, (byte) 24).address();
                    long currentBaseZ = flecs_h.ecs_field_w_size(iterPtr, sizeZ, (byte) 25).address();

                    // A table can report zero entities. In that case the inner loop never runs and
                    // the callback is not invoked.
                    int count = ecs_iter_t.count(iterPtr);

                    // A field that is not self is matched on another entity, so its data is a
                    // single value rather than one value per row.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iterPtr, (byte) 11); boolean isSelfM = flecs_h.ecs_field_is_self(iterPtr, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iterPtr, (byte) 13); boolean isSelfO = flecs_h.ecs_field_is_self(iterPtr, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterPtr, (byte) 15); boolean isSelfQ = flecs_h.ecs_field_is_self(iterPtr, (byte) 16); boolean isSelfR = flecs_h.ecs_field_is_self(iterPtr, (byte) 17); boolean isSelfS = flecs_h.ecs_field_is_self(iterPtr, (byte) 18); boolean isSelfT = flecs_h.ecs_field_is_self(iterPtr, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterPtr, (byte) 20); boolean isSelfV = flecs_h.ecs_field_is_self(iterPtr, (byte) 21); boolean isSelfW = flecs_h.ecs_field_is_self(iterPtr, (byte) 22); boolean isSelfX = flecs_h.ecs_field_is_self(iterPtr, (byte) 23); boolean isSelfY = flecs_h.ecs_field_is_self(iterPtr, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterPtr, (byte) 25);

                    // Self fields advance per entity; shared fields keep one fixed address.
                    long stepA = isSelfA ? sizeA : 0;
                    // baseA is a per-table cursor and advances only for self fields. A shared
                    // field is pointed at its single value here, once per table, and is not
                    // touched again in the entity loop.
                    long baseA = currentBaseA;
                    if (!isSelfA) viewA.setBaseAddress(currentBaseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long baseB = currentBaseB;
                    if (!isSelfB) viewB.setBaseAddress(currentBaseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long baseC = currentBaseC;
                    if (!isSelfC) viewC.setBaseAddress(currentBaseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long baseD = currentBaseD;
                    if (!isSelfD) viewD.setBaseAddress(currentBaseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long baseE = currentBaseE;
                    if (!isSelfE) viewE.setBaseAddress(currentBaseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long baseF = currentBaseF;
                    if (!isSelfF) viewF.setBaseAddress(currentBaseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long baseG = currentBaseG;
                    if (!isSelfG) viewG.setBaseAddress(currentBaseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long baseH = currentBaseH;
                    if (!isSelfH) viewH.setBaseAddress(currentBaseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long baseI = currentBaseI;
                    if (!isSelfI) viewI.setBaseAddress(currentBaseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long baseJ = currentBaseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(currentBaseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long baseK = currentBaseK;
                    if (!isSelfK) viewK.setBaseAddress(currentBaseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long baseL = currentBaseL;
                    if (!isSelfL) viewL.setBaseAddress(currentBaseL);

                    long stepM = isSelfM ? sizeM : 0;
                    long baseM = currentBaseM;
                    if (!isSelfM) viewM.setBaseAddress(currentBaseM);

                    long stepN = isSelfN ? sizeN : 0;
                    long baseN = currentBaseN;
                    if (!isSelfN) viewN.setBaseAddress(currentBaseN);

                    long stepO = isSelfO ? sizeO : 0;
                    long baseO = currentBaseO;
                    if (!isSelfO) viewO.setBaseAddress(currentBaseO);

                    long stepP = isSelfP ? sizeP : 0;
                    long baseP = currentBaseP;
                    if (!isSelfP) viewP.setBaseAddress(currentBaseP);

                    long stepQ = isSelfQ ? sizeQ : 0;
                    long baseQ = currentBaseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(currentBaseQ);

                    long stepR = isSelfR ? sizeR : 0;
                    long baseR = currentBaseR;
                    if (!isSelfR) viewR.setBaseAddress(currentBaseR);

                    long stepS = isSelfS ? sizeS : 0;
                    long baseS = currentBaseS;
                    if (!isSelfS) viewS.setBaseAddress(currentBaseS);

                    long stepT = isSelfT ? sizeT : 0;
                    long baseT = currentBaseT;
                    if (!isSelfT) viewT.setBaseAddress(currentBaseT);

                    long stepU = isSelfU ? sizeU : 0;
                    long baseU = currentBaseU;
                    if (!isSelfU) viewU.setBaseAddress(currentBaseU);

                    long stepV = isSelfV ? sizeV : 0;
                    long baseV = currentBaseV;
                    if (!isSelfV) viewV.setBaseAddress(currentBaseV);

                    long stepW = isSelfW ? sizeW : 0;
                    long baseW = currentBaseW;
                    if (!isSelfW) viewW.setBaseAddress(currentBaseW);

                    long stepX = isSelfX ? sizeX : 0;
                    long baseX = currentBaseX;
                    if (!isSelfX) viewX.setBaseAddress(currentBaseX);

                    long stepY = isSelfY ? sizeY : 0;
                    long baseY = currentBaseY;
                    if (!isSelfY) viewY.setBaseAddress(currentBaseY);

                    long stepZ = isSelfZ ? sizeZ : 0;
                    long baseZ = currentBaseZ;
                    if (!isSelfZ) viewZ.setBaseAddress(currentBaseZ);

                    // For self fields, entity i lives at column base + i * size. The cursors below
                    // hold exactly that address at the start of each pass.
                    for (int i = 0; i < count; i++) {
                        long entityId = entitiesAddr.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Self views are re-pointed before every call because the same view
                        // objects are shared across entities. Skipping this would hand the
                        // callback the previous entity's data.
                        if (isSelfA) viewA.setBaseAddress(baseA);
                        if (isSelfB) viewB.setBaseAddress(baseB);
                        if (isSelfC) viewC.setBaseAddress(baseC);
                        if (isSelfD) viewD.setBaseAddress(baseD);
                        if (isSelfE) viewE.setBaseAddress(baseE);
                        if (isSelfF) viewF.setBaseAddress(baseF);
                        if (isSelfG) viewG.setBaseAddress(baseG);
                        if (isSelfH) viewH.setBaseAddress(baseH);
                        if (isSelfI) viewI.setBaseAddress(baseI);
                        if (isSelfJ) viewJ.setBaseAddress(baseJ);
                        if (isSelfK) viewK.setBaseAddress(baseK);
                        if (isSelfL) viewL.setBaseAddress(baseL);
                        if (isSelfM) viewM.setBaseAddress(baseM);
                        if (isSelfN) viewN.setBaseAddress(baseN);
                        if (isSelfO) viewO.setBaseAddress(baseO);
                        if (isSelfP) viewP.setBaseAddress(baseP);
                        if (isSelfQ) viewQ.setBaseAddress(baseQ);
                        if (isSelfR) viewR.setBaseAddress(baseR);
                        if (isSelfS) viewS.setBaseAddress(baseS);
                        if (isSelfT) viewT.setBaseAddress(baseT);
                        if (isSelfU) viewU.setBaseAddress(baseU);
                        if (isSelfV) viewV.setBaseAddress(baseV);
                        if (isSelfW) viewW.setBaseAddress(baseW);
                        if (isSelfX) viewX.setBaseAddress(baseX);
                        if (isSelfY) viewY.setBaseAddress(baseY);
                        if (isSelfZ) viewZ.setBaseAddress(baseZ);

                        // Views are mutable, so writes made through them go straight to the column
                        // memory of the current entity.
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE,
                                viewF, viewG, viewH, viewI, viewJ,
                                viewK, viewL, viewM, viewN, viewO,
                                viewP, viewQ, viewR, viewS, viewT,
                                viewU, viewV, viewW, viewX, viewY,
                                viewZ);

                        // Cursors advance only after the callback, so entity i sees offset i *
                        // size. Shared fields have step 0, which keeps them on their one value.
                        baseA += stepA; baseB += stepB; baseC += stepC; baseD += stepD; baseE += stepE;
                        baseF += stepF; baseG += stepG; baseH += stepH; baseI += stepI; baseJ += stepJ;
                        baseK += stepK; baseL += stepL; baseM += stepM; baseN += stepN; baseO += stepO;
                        baseP += stepP; baseQ += stepQ; baseR += stepR; baseS += stepS; baseT += stepT;
                        baseU += stepU; baseV += stepV; baseW += stepW; baseX += stepX; baseY += stepY;
                        baseZ += stepZ;
                    }
                }

            } finally {
                // Runs whether iteration finished or threw, leaving the stage's view cache
                // consistent for the next run.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action has to be stored in the descriptor before build(), which creates the
        // system from that descriptor.
        ecs_system_desc_t.run(desc, callback_stub);
        return build();
    }
}
