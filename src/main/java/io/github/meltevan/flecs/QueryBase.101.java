package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers that pairs the owning world with the native query segment. Every
 * iteration method here reads through both fields, so neither may be used after the query is
 * destroyed.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates the query with 24 cached component views and returns the first entity
     * for which the predicate holds, or 0 when no entity matches.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            ComponentView24Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> predicate) {
        // The destroyed check runs first, so a destroyed query fails before any native call
        // receives querySeg.
        checkDestroyed();

        // The confined arena holds the native iterator struct and frees it when the try block
        // ends, including on the early return. iterSeg therefore must never escape this method or
        // be touched from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means there is no iterator to advance or finalize, so the method
            // stops before any view or cache state is touched.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are resolved once, before iteration starts, so the lookup cost is not
            // paid per batch or per entity.
            Component<?> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> compI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> compJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> compK = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> compL = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> compM = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> compN = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> compO = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> compP = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> compQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> compR = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> compS = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> compT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> compU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> compV = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> compW = this.world.componentRegistry().getComponent(componentClassW);
            Component<?> compX = this.world.componentRegistry().getComponent(componentClassX);

            // Sizes are read once and reused for every batch. Each one is both the element size
            // given to ecs_field_w_size and the per-entity stride of a self field.
            final long sizeA = compA.size(); final long sizeB = compB.size(); final long sizeC = compC.size(); final long sizeD = compD.size();
            final long sizeE = compE.size(); final long sizeF = compF.size(); final long sizeG = compG.size(); final long sizeH = compH.size();
            final long sizeI = compI.size(); final long sizeJ = compJ.size(); final long sizeK = compK.size(); final long sizeL = compL.size();
            final long sizeM = compM.size(); final long sizeN = compN.size(); final long sizeO = compO.size(); final long sizeP = compP.size();
            final long sizeQ = compQ.size(); final long sizeR = compR.size(); final long sizeS = compS.size(); final long sizeT = compT.size();
            final long sizeU = compU.size(); final long sizeV = compV.size(); final long sizeW = compW.size(); final long sizeX = compX.size();

            // This must stay paired with exitIteration in the finally block. That way the view
            // cache leaves iteration mode even when the predicate or a native call throws.
            this.world.viewCache().enterIteration();
            try {
                // The same view object is reused for every entity, and only its base address is
                // moved. A predicate that keeps a view after test returns will later see whichever
                // entity the view was last pointed at, not the one it matched.
                final VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                final VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                final VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                final VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                final VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                final VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                final VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                final VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                final VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                final VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                final VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                final VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                final VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                final VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                final VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                final VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                final VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                final VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                final VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                final VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                final VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                final VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                final VW viewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                final VX viewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);

                long batchBaseA, batchBaseB, batchBaseC, batchBaseD;
                long batchBaseE, batchBaseF, batchBaseG, batchBaseH;
                long batchBaseI, batchBaseJ, batchBaseK, batchBaseL;
                long batchBaseM, batchBaseN, batchBaseO, batchBaseP;
                long batchBaseQ, batchBaseR, batchBaseS, batchBaseT;
                long batchBaseU, batchBaseV, batchBaseW, batchBaseX;
                int batchCount;
                boolean selfA, selfB, selfC, selfD, selfE, selfF, selfG, selfH, selfI, selfJ, selfK, selfL, selfM, selfN, selfO, selfP, selfQ, selfR, selfS, selfT, selfU, selfV, selfW, selfX;

                // When ecs_iter_next returns false, the iterator has already been finalized, so
                // the normal exit path does not call ecs_iter_fini.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The entities array and the field addresses belong to the current batch only.
                    // They must not be used after the next ecs_iter_next call.
                    final MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field index n must match the n-th term of the query, so componentClassA must
                    // be the component of term 0 through componentClassX for term 23. The size
                    // passed with each index must be that component's size, because the self
                    // stride below is built from it.
                    batchBaseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    batchBaseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    batchBaseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    batchBaseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    batchBaseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    batchBaseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    batchBaseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    batchBaseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    batchBaseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    batchBaseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    batchBaseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    batchBaseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    batchBaseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    batchBaseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    batchBaseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    batchBaseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    batchBaseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    batchBaseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    batchBaseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    batchBaseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    batchBaseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    batchBaseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    batchBaseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    batchBaseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    batchCount = ecs_iter_t.count(iterSeg);

                    // A self field lives in the matched entity's own table, one element per
                    // entity. A field that is not self is shared by the whole batch, for example
                    // one matched on another entity.
                    selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    selfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    selfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    selfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    selfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);

                    // Shared (non-self) fields keep one address for the whole batch; self fields advance per entity.
                    final long strideA = selfA ? sizeA : 0L;
                    // Example: with sizeA = 12 and selfA true, cursorA is base, base+12 and
                    // base+24 for i = 0, 1 and 2. With selfA false the stride is 0, so the cursor
                    // never moves.
                    long cursorA = batchBaseA;
                    // Shared fields are pointed once per batch here instead of once per entity in
                    // the loop below.
                    if (!selfA) viewA.setBaseAddress(batchBaseA);

                    final long strideB = selfB ? sizeB : 0L;
                    long cursorB = batchBaseB;
                    if (!selfB) viewB.setBaseAddress(batchBaseB);

                    final long strideC = selfC ? sizeC : 0L;
                    long cursorC = batchBaseC;
                    if (!selfC) viewC.setBaseAddress(batchBaseC);

                    final long strideD = selfD ? sizeD : 0L;
                    long cursorD = batchBaseD;
                    if (!selfD) viewD.setBaseAddress(batchBaseD);

                    final long strideE = selfE ? sizeE : 0L;
                    long cursorE = batchBaseE;
                    if (!selfE) viewE.setBaseAddress(batchBaseE);

                    final long strideF = selfF ? sizeF : 0L;
                    long cursorF = batchBaseF;
                    if (!selfF) viewF.setBaseAddress(batchBaseF);

                    final long strideG = selfG ? sizeG : 0L;
                    long cursorG = batchBaseG;
                    if (!selfG) viewG.setBaseAddress(batchBaseG);

                    final long strideH = selfH ? sizeH : 0L;
                    long cursorH = batchBaseH;
                    if (!selfH) viewH.setBaseAddress(batchBaseH);

                    final long strideI = selfI ? sizeI : 0L;
                    long cursorI = batchBaseI;
                    if (!selfI) viewI.setBaseAddress(batchBaseI);

                    final long strideJ = selfJ ? sizeJ : 0L;
                    long cursorJ = batchBaseJ;
                    if (!selfJ) viewJ.setBaseAddress(batchBaseJ);

                    final long strideK = selfK ? sizeK : 0L;
                    long cursorK = batchBaseK;
                    if (!selfK) viewK.setBaseAddress(batchBaseK);

                    final long strideL = selfL ? sizeL : 0L;
                    long cursorL = batchBaseL;
                    if (!selfL) viewL.setBaseAddress(batchBaseL);

                    final long strideM = selfM ? sizeM : 0L;
                    long cursorM = batchBaseM;
                    if (!selfM) viewM.setBaseAddress(batchBaseM);

                    final long strideN = selfN ? sizeN : 0L;
                    long cursorN = batchBaseN;
                    if (!selfN) viewN.setBaseAddress(batchBaseN);

                    final long strideO = selfO ? sizeO : 0L;
                    long cursorO = batchBaseO;
                    if (!selfO) viewO.setBaseAddress(batchBaseO);

                    final long strideP = selfP ? sizeP : 0L;
                    long cursorP = batchBaseP;
                    if (!selfP) viewP.setBaseAddress(batchBaseP);

                    final long strideQ = selfQ ? sizeQ : 0L;
                    long cursorQ = batchBaseQ;
                    if (!selfQ) viewQ.setBaseAddress(batchBaseQ);

                    final long strideR = selfR ? sizeR : 0L;
                    long cursorR = batchBaseR;
                    if (!selfR) viewR.setBaseAddress(batchBaseR);

                    final long strideS = selfS ? sizeS : 0L;
                    long cursorS = batchBaseS;
                    if (!selfS) viewS.setBaseAddress(batchBaseS);

                    final long strideT = selfT ? sizeT : 0L;
                    long cursorT = batchBaseT;
                    if (!selfT) viewT.setBaseAddress(batchBaseT);

                    final long strideU = selfU ? sizeU : 0L;
                    long cursorU = batchBaseU;
                    if (!selfU) viewU.setBaseAddress(batchBaseU);

                    final long strideV = selfV ? sizeV : 0L;
                    long cursorV = batchBaseV;
                    if (!selfV) viewV.setBaseAddress(batchBaseV);

                    final long strideW = selfW ? sizeW : 0L;
                    long cursorW = batchBaseW;
                    if (!selfW) viewW.setBaseAddress(batchBaseW);

                    final long strideX = selfX ? sizeX : 0L;
                    long cursorX = batchBaseX;
                    if (!selfX) viewX.setBaseAddress(batchBaseX);

                    // A batch with batchCount 0 skips this loop and goes straight to the next
                    // ecs_iter_next call.
                    for (int i = 0; i < batchCount; i++) {
                        // Only self views are repointed per entity. Shared views keep the address
                        // set above for the whole batch.
                        if (selfA) viewA.setBaseAddress(cursorA);
                        if (selfB) viewB.setBaseAddress(cursorB);
                        if (selfC) viewC.setBaseAddress(cursorC);
                        if (selfD) viewD.setBaseAddress(cursorD);
                        if (selfE) viewE.setBaseAddress(cursorE);
                        if (selfF) viewF.setBaseAddress(cursorF);
                        if (selfG) viewG.setBaseAddress(cursorG);
                        if (selfH) viewH.setBaseAddress(cursorH);
                        if (selfI) viewI.setBaseAddress(cursorI);
                        if (selfJ) viewJ.setBaseAddress(cursorJ);
                        if (selfK) viewK.setBaseAddress(cursorK);
                        if (selfL) viewL.setBaseAddress(cursorL);
                        if (selfM) viewM.setBaseAddress(cursorM);
                        if (selfN) viewN.setBaseAddress(cursorN);
                        if (selfO) viewO.setBaseAddress(cursorO);
                        if (selfP) viewP.setBaseAddress(cursorP);
                        if (selfQ) viewQ.setBaseAddress(cursorQ);
                        if (selfR) viewR.setBaseAddress(cursorR);
                        if (selfS) viewS.setBaseAddress(cursorS);
                        if (selfT) viewT.setBaseAddress(cursorT);
                        if (selfU) viewU.setBaseAddress(cursorU);
                        if (selfV) viewV.setBaseAddress(cursorV);
                        if (selfW) viewW.setBaseAddress(cursorW);
                        if (selfX) viewX.setBaseAddress(cursorX);

                        if (predicate.test(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX)) {
                            // Leaving before ecs_iter_next has returned false means flecs has not
                            // finalized the iterator, so it is released here by hand. Any other
                            // early exit added to this loop needs the same call before it leaves.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Entity ids are 64-bit, so index i is read as a JAVA_LONG. The return
                            // is the first match in iteration order.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        // The cursors advance only after the predicate has run. This keeps cursor
                        // n aligned with entity index i in the entities array.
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
                this.world.viewCache().exitIteration();
            }
        }
        // This is reached when every batch is exhausted without a match, including when the query
        // matches nothing at all. Here 0 serves as the no-match result.
        return 0L;
    }
}
