package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * This base class for system builders keeps the native descriptor that the build methods fill in.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * This builds a system whose run action walks every matched table and calls the callback once
     * per entity, passing 24 component views. Each type argument VA through VX is cast from the
     * view the cache returns for the matching class. A mismatch between a class and its declared
     * view type shows up only as a ClassCastException when the callback uses the view.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                                                                                                                                                                                                                                                                   Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                                                                                                                                                                                                                                                                   Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                                                                                                                                                                                                                                                                   Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
                                                                                                                                                                                                                                                                   Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                                                                                                                                                                                                                                                                   Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                                                                                                                                                                                                                                                                   ComponentView24WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback)
    {
        // Components are resolved once, when the system is built, not on every run. A class
        // missing from the registry fails here rather than inside the native callback.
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
        Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);

        // Sizes are captured before the stub is created, so the native callback never goes back to
        // the registry. They serve both as the size argument to ecs_field_w_size and as the
        // per-entity stride.
        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size(), sizeD = componentD.size();
        long sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size(), sizeH = componentH.size();
        long sizeI = componentI.size(), sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();
        long sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size(), sizeP = componentP.size();
        long sizeQ = componentQ.size(), sizeR = componentR.size(), sizeS = componentS.size(), sizeT = componentT.size();
        long sizeU = componentU.size(), sizeV = componentV.size(), sizeW = componentW.size(), sizeX = componentX.size();

        // The run action is an upcall stub allocated in the world's arena, so it stays callable
        // only while that arena is open. It drives the whole iteration itself rather than being
        // called once per entity.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the world the iterator reports, not from the builder's
            // world. Each run therefore uses the cache of the world actually doing the iterating.
            World stageWorld = iterFor(iterSegment).world();

            // Paired with exitIteration in the finally block, so the cache leaves iteration mode
            // even if the callback throws.
            stageWorld.viewCache().enterIteration();

            try {
                // Each view object is acquired once per run and reused for every table and entity;
                // only its base address changes. A callback that keeps a view after returning will
                // see it point at whatever entity comes next.
                @SuppressWarnings("unchecked") VA vA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB vB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC vC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD vD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE vE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF vF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG vG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH vH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI vI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ vJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK vK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL vL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM vM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN vN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO vO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP vP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ vQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR vR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS vS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT vT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU vU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV vV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") VW vW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") VX vX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);

                // Each successful step yields one matched table; the loop ends when the native
                // iterator reports no more.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Rebuilt for every table, so the Iter handed to the callback reflects the
                    // current batch.
                    Iter iter = iterFor(iterSegment);

                    // Field index N is read as the term for the N-th class argument, so the
                    // query's first 24 terms must be these components in this order. Any
                    // reordering silently pairs a view with another component's memory.
                    final boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    final boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    final boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    final boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    final boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    final boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    final boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    final boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    final boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    final boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    final boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    final boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    final boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    final boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    final boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    final boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    final boolean selfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    final boolean selfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);

                    // The size passed here must be the component's own size, taken from the
                    // registry. For self fields this is the address of the first entity's value in
                    // the table; otherwise it is the address of the single shared value.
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

                    // This is the number of entities in the current table batch, and it bounds the
                    // index i passed to the callback.
                    int count = ecs_iter_t.count(iterSegment);
                    // Fields not owned by the matched entity share one value, so their cursor never moves.
                    long strideA = selfA ? sizeA : 0, cursorA = baseA;
                    long strideB = selfB ? sizeB : 0, cursorB = baseB;
                    long strideC = selfC ? sizeC : 0, cursorC = baseC;
                    long strideD = selfD ? sizeD : 0, cursorD = baseD;
                    long strideE = selfE ? sizeE : 0, cursorE = baseE;
                    long strideF = selfF ? sizeF : 0, cursorF = baseF;
                    long strideG = selfG ? sizeG : 0, cursorG = baseG;
                    long strideH = selfH ? sizeH : 0, cursorH = baseH;
                    long strideI = selfI ? sizeI : 0, cursorI = baseI;
                    long strideJ = selfJ ? sizeJ : 0, cursorJ = baseJ;
                    long strideK = selfK ? sizeK : 0, cursorK = baseK;
                    long strideL = selfL ? sizeL : 0, cursorL = baseL;
                    long strideM = selfM ? sizeM : 0, cursorM = baseM;
                    long strideN = selfN ? sizeN : 0, cursorN = baseN;
                    long strideO = selfO ? sizeO : 0, cursorO = baseO;
                    long strideP = selfP ? sizeP : 0, cursorP = baseP;
                    long strideQ = selfQ ? sizeQ : 0, cursorQ = baseQ;
                    long strideR = selfR ? sizeR : 0, cursorR = baseR;
                    long strideS = selfS ? sizeS : 0, cursorS = baseS;
                    long strideT = selfT ? sizeT : 0, cursorT = baseT;
                    long strideU = selfU ? sizeU : 0, cursorU = baseU;
                    long strideV = selfV ? sizeV : 0, cursorV = baseV;
                    long strideW = selfW ? sizeW : 0, cursorW = baseW;
                    long strideX = selfX ? sizeX : 0, cursorX = baseX;

                    // Shared fields point at one value for the whole table, so they are set once
                    // before the entity loop instead of once per entity.
                    if (!selfA) vA.setBaseAddress(baseA);
                    if (!selfB) vB.setBaseAddress(baseB);
                    if (!selfC) vC.setBaseAddress(baseC);
                    if (!selfD) vD.setBaseAddress(baseD);
                    if (!selfE) vE.setBaseAddress(baseE);
                    if (!selfF) vF.setBaseAddress(baseF);
                    if (!selfG) vG.setBaseAddress(baseG);
                    if (!selfH) vH.setBaseAddress(baseH);
                    if (!selfI) vI.setBaseAddress(baseI);
                    if (!selfJ) vJ.setBaseAddress(baseJ);
                    if (!selfK) vK.setBaseAddress(baseK);
                    if (!selfL) vL.setBaseAddress(baseL);
                    if (!selfM) vM.setBaseAddress(baseM);
                    if (!selfN) vN.setBaseAddress(baseN);
                    if (!selfO) vO.setBaseAddress(baseO);
                    if (!selfP) vP.setBaseAddress(baseP);
                    if (!selfQ) vQ.setBaseAddress(baseQ);
                    if (!selfR) vR.setBaseAddress(baseR);
                    if (!selfS) vS.setBaseAddress(baseS);
                    if (!selfT) vT.setBaseAddress(baseT);
                    if (!selfU) vU.setBaseAddress(baseU);
                    if (!selfV) vV.setBaseAddress(baseV);
                    if (!selfW) vW.setBaseAddress(baseW);
                    if (!selfX) vX.setBaseAddress(baseX);

                    // Self-owned fields are re-pointed for each entity. For example, with sizeA =
                    // 12, entities 0, 1 and 2 see baseA, baseA + 12 and baseA + 24. A zero count
                    // skips this loop, and the table still consumes one iteration step.
                    for (int i = 0; i < count; i++) {
                        if (selfA) vA.setBaseAddress(cursorA);
                        if (selfB) vB.setBaseAddress(cursorB);
                        if (selfC) vC.setBaseAddress(cursorC);
                        if (selfD) vD.setBaseAddress(cursorD);
                        if (selfE) vE.setBaseAddress(cursorE);
                        if (selfF) vF.setBaseAddress(cursorF);
                        if (selfG) vG.setBaseAddress(cursorG);
                        if (selfH) vH.setBaseAddress(cursorH);
                        if (selfI) vI.setBaseAddress(cursorI);
                        if (selfJ) vJ.setBaseAddress(cursorJ);
                        if (selfK) vK.setBaseAddress(cursorK);
                        if (selfL) vL.setBaseAddress(cursorL);
                        if (selfM) vM.setBaseAddress(cursorM);
                        if (selfN) vN.setBaseAddress(cursorN);
                        if (selfO) vO.setBaseAddress(cursorO);
                        if (selfP) vP.setBaseAddress(cursorP);
                        if (selfQ) vQ.setBaseAddress(cursorQ);
                        if (selfR) vR.setBaseAddress(cursorR);
                        if (selfS) vS.setBaseAddress(cursorS);
                        if (selfT) vT.setBaseAddress(cursorT);
                        if (selfU) vU.setBaseAddress(cursorU);
                        if (selfV) vV.setBaseAddress(cursorV);
                        if (selfW) vW.setBaseAddress(cursorW);
                        if (selfX) vX.setBaseAddress(cursorX);

                        // All 24 arguments are the same view objects on every call; only the
                        // memory they point at differs.
                        callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV, vW, vX);

                        // Cursors advance only after the callback returns, so during the call each
                        // view points at entity i.
                        cursorA += strideA;
                        cursorB += strideB;
                        cursorC += strideC;
                        cursorD += strideD;
                        cursorE += strideE;
                        cursorF += strideF;
                        cursorG += strideG;
                        cursorH += strideH;
                        cursorI += strideI;
                        cursorJ += strideJ;
                        cursorK += strideK;
                        cursorL += strideL;
                        cursorM += strideM;
                        cursorN += strideN;
                        cursorO += strideO;
                        cursorP += strideP;
                        cursorQ += strideQ;
                        cursorR += strideR;
                        cursorS += strideS;
                        cursorT += strideT;
                        cursorU += strideU;
                        cursorV += strideV;
                        cursorW += strideW;
                        cursorX += strideX;
                    }
                }
            } finally {
                // This runs for every exit path from the try block, including an exception thrown
                // by the callback or by a view acquisition.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // This stores the stub in the descriptor's run field, which must happen before build reads
        // the descriptor. A second call on the same builder overwrites the earlier stub in the
        // descriptor.
        ecs_system_desc_t.run(this.desc, callbackStub);

        // The returned system carries whatever terms and settings the builder has accumulated,
        // together with this run action.
        return this.build();
    }
}
