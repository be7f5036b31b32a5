package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base class for system builders.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This native system descriptor is what the builder fills in. The run action is stored into it
     * just before the system is built.
     */
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action calls the callback once per matched entity,
     * with a mutable {@link ComponentView} for each of the 23 components.
     */

    @SuppressWarnings({"unchecked"})
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView> FlecsSystem eachView(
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
            ComponentView23Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP,
                    VQ, VR, VS, VT, VU, VV, VW> callback) {

        // Components are resolved once, when the system is built, rather than on every run. The
        // lambda captures only the classes and the sizes taken from them.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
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

        // Each size is used in two places: it is passed to ecs_field_w_size, and it is the byte
        // step between consecutive entities of a self field.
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

        // The run action is an upcall stub allocated in the world's arena, so it stays valid only
        // as long as that arena. Because it is set as the descriptor's run action, the lambda
        // drives the iteration itself through ecs_iter_next rather than being called once per
        // entity from the native side.
        MemorySegment callbackStub = ecs_run_action_t.allocate(
                iterSegment -> {
                    // Views are taken from the view cache of the world the iterator runs in.
                    Iter iter = iterFor(iterSegment);
                    // The view cache of this world is used, not the one from the builder's world.
                    final World stageWorld = iter.world();

                    // Every enterIteration is matched by the exitIteration in the finally block.
                    // The cache is left even when the callback or the native iterator throws.
                    stageWorld.viewCache().enterIteration();
                    try {
                        // Acquire the views once for the whole iteration loop.
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                        final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                        final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                        final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                        final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                        final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                        final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                        final VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                        final VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                        final VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                        final VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                        final VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                        final VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                        final VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                        final VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                        final VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                        final VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                        final VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                        final VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                        final VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                        final VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);

                        // Each call advances to the next batch of matched entities and returns
                        // false when none remain. Everything inside is therefore recomputed per
                        // batch.
                        while (flecs_h.ecs_iter_next(iterSegment)) {
                            // Base address of each field's data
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

                            // This is the number of entities in the current batch, and it bounds
                            // how far each self cursor moves. A self field with size s and count n
                            // spans n * s bytes from its base.
                            int count = ecs_iter_t.count(iterSegment);
                            // With no entities and no table, the callback still runs once.
                            if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                                // Forcing the count to 1 runs the callback once, with every view
                                // pointing at its field base and no per-entity stepping.
                                count = 1;
                            }

                            // Whether each field is matched on the entity itself or comes from elsewhere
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

                            // Step per entity: the component size for self fields, 0 for shared ones
                            long stepA = isSelfA ? sizeA : 0L;
                            // The cursor starts at the first entity's element and only moves by
                            // the step after each callback.
                            long cursorA = baseA;
                            // A shared field is pointed here, once per batch, and the per-entity
                            // loop below leaves it alone.
                            if (!isSelfA) viewA.setBaseAddress(baseA);
                            long stepB = isSelfB ? sizeB : 0L;
                            long cursorB = baseB;
                            if (!isSelfB) viewB.setBaseAddress(baseB);
                            long stepC = isSelfC ? sizeC : 0L;
                            long cursorC = baseC;
                            if (!isSelfC) viewC.setBaseAddress(baseC);
                            long stepD = isSelfD ? sizeD : 0L;
                            long cursorD = baseD;
                            if (!isSelfD) viewD.setBaseAddress(baseD);
                            long stepE = isSelfE ? sizeE : 0L;
                            long cursorE = baseE;
                            if (!isSelfE) viewE.setBaseAddress(baseE);
                            long stepF = isSelfF ? sizeF : 0L;
                            long cursorF = baseF;
                            if (!isSelfF) viewF.setBaseAddress(baseF);
                            long stepG = isSelfG ? sizeG : 0L;
                            long cursorG = baseG;
                            if (!isSelfG) viewG.setBaseAddress(baseG);
                            long stepH = isSelfH ? sizeH : 0L;
                            long cursorH = baseH;
                            if (!isSelfH) viewH.setBaseAddress(baseH);
                            long stepI = isSelfI ? sizeI : 0L;
                            long cursorI = baseI;
                            if (!isSelfI) viewI.setBaseAddress(baseI);
                            long stepJ = isSelfJ ? sizeJ : 0L;
                            long cursorJ = baseJ;
                            if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                            long stepK = isSelfK ? sizeK : 0L;
                            long cursorK = baseK;
                            if (!isSelfK) viewK.setBaseAddress(baseK);
                            long stepL = isSelfL ? sizeL : 0L;
                            long cursorL = baseL;
                            if (!isSelfL) viewL.setBaseAddress(baseL);
                            long stepM = isSelfM ? sizeM : 0L;
                            long cursorM = baseM;
                            if (!isSelfM) viewM.setBaseAddress(baseM);
                            long stepN = isSelfN ? sizeN : 0L;
                            long cursorN = baseN;
                            if (!isSelfN) viewN.setBaseAddress(baseN);
                            long stepO = isSelfO ? sizeO : 0L;
                            long cursorO = baseO;
                            if (!isSelfO) viewO.setBaseAddress(baseO);
                            long stepP = isSelfP ? sizeP : 0L;
                            long cursorP = baseP;
                            if (!isSelfP) viewP.setBaseAddress(baseP);
                            long stepQ = isSelfQ ? sizeQ : 0L;
                            long cursorQ = baseQ;
                            if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                            long stepR = isSelfR ? sizeR : 0L;
                            long cursorR = baseR;
                            if (!isSelfR) viewR.setBaseAddress(baseR);
                            long stepS = isSelfS ? sizeS : 0L;
                            long cursorS = baseS;
                            if (!isSelfS) viewS.setBaseAddress(baseS);
                            long stepT = isSelfT ? sizeT : 0L;
                            long cursorT = baseT;
                            if (!isSelfT) viewT.setBaseAddress(baseT);
                            long stepU = isSelfU ? sizeU : 0L;
                            long cursorU = baseU;
                            if (!isSelfU) viewU.setBaseAddress(baseU);
                            long stepV = isSelfV ? sizeV : 0L;
                            long cursorV = baseV;
                            if (!isSelfV) viewV.setBaseAddress(baseV);
                            long stepW = isSelfW ? sizeW : 0L;
                            long cursorW = baseW;
                            if (!isSelfW) viewW.setBaseAddress(baseW);

                            for (int i = 0; i < count; i++) {
                                // Only self fields are re-pointed on each pass. Shared views keep
                                // the address set before the loop.
                                if (isSelfA) viewA.setBaseAddress(cursorA);
                                if (isSelfB) viewB.setBaseAddress(cursorB);
                                if (isSelfC) viewC.setBaseAddress(cursorC);
                                if (isSelfD) viewD.setBaseAddress(cursorD);
                                if (isSelfE) viewE.setBaseAddress(cursorE);
                                if (isSelfF) viewF.setBaseAddress(cursorF);
                                if (isSelfG) viewG.setBaseAddress(cursorG);
                                if (isSelfH) viewH.setBaseAddress(cursorH);
                                if (isSelfI) viewI.setBaseAddress(cursorI);
                                if (isSelfJ) viewJ.setBaseAddress(cursorJ);
                                if (isSelfK) viewK.setBaseAddress(cursorK);
                                if (isSelfL) viewL.setBaseAddress(cursorL);
                                if (isSelfM) viewM.setBaseAddress(cursorM);
                                if (isSelfN) viewN.setBaseAddress(cursorN);
                                if (isSelfO) viewO.setBaseAddress(cursorO);
                                if (isSelfP) viewP.setBaseAddress(cursorP);
                                if (isSelfQ) viewQ.setBaseAddress(cursorQ);
                                if (isSelfR) viewR.setBaseAddress(cursorR);
                                if (isSelfS) viewS.setBaseAddress(cursorS);
                                if (isSelfT) viewT.setBaseAddress(cursorT);
                                if (isSelfU) viewU.setBaseAddress(cursorU);
                                if (isSelfV) viewV.setBaseAddress(cursorV);
                                if (isSelfW) viewW.setBaseAddress(cursorW);
                                // All 23 views are passed in argument order, and each one already
                                // points at this entity's element or at the shared value.
                                callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                                        viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP,
                                        viewQ, viewR, viewS, viewT, viewU, viewV, viewW);
                                // Cursors advance after the callback, so the first callback sees
                                // the field base. For shared fields the step is 0 and the cursor
                                // never moves.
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
                            }
                        }
                    } finally {
                        // Runs on both normal completion and exceptions, which keeps enter and
                        // exit calls balanced for this world's cache.
                        stageWorld.viewCache().exitIteration();
                    }
                },
                world.arena()
        );

        // The stub is written into the descriptor before build() is called, so the system is
        // created with this loop as its run action.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
