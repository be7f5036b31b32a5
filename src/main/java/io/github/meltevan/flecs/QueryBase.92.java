package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates every entity that matches this query, exposing all 23 of the
     * requested component columns at once.
     *
     * <p>For each matched row, the current entity's {@link ComponentView} for
     * each of these 23 classes is handed to the callback, under a
     * {@code viewCache().enterIteration()}/{@code exitIteration()} bracket so
     * the views can be reused.</p>
     *
     * @param <A>                  the first component class type.
     * @param <B>                  the second component class type.
     * @param <C>                  the third component class type.
     * @param <D>                  the fourth component class type.
     * @param <E>                  the fifth component class type.
     * @param <F>                  the sixth component class type.
     * @param <G>                  the seventh component class type.
     * @param <H>                  the eighth component class type.
     * @param <I>                  the ninth component class type.
     * @param <J>                  the tenth component class type.
     * @param <K>                  the eleventh component class type.
     * @param <L>                  the twelfth component class type.
     * @param <M>                  the thirteenth component class type.
     * @param <N>                  the fourteenth component class type.
     * @param <O>                  the fifteenth component class type.
     * @param <P>                  the sixteenth component class type.
     * @param <Q>                  the seventeenth component class type.
     * @param <R>                  the eighteenth component class type.
     * @param <S>                  the nineteenth component class type.
     * @param <T>                  the twentieth component class type.
     * @param <U>                  the twenty-first component class type.
     * @param <V>                  the twenty-second component class type.
     * @param <W>                  the twenty-third component class type.
     * @param <VA>                 the component view type for class {@code A}.
     * @param <VB>                 the component view type for class {@code B}.
     * @param <VC>                 the component view type for class {@code C}.
     * @param <VD>                 the component view type for class {@code D}.
     * @param <VE>                 the component view type for class {@code E}.
     * @param <VF>                 the component view type for class {@code F}.
     * @param <VG>                 the component view type for class {@code G}.
     * @param <VH>                 the component view type for class {@code H}.
     * @param <VI>                 the component view type for class {@code I}.
     * @param <VJ>                 the component view type for class {@code J}.
     * @param <VK>                 the component view type for class {@code K}.
     * @param <VL>                 the component view type for class {@code L}.
     * @param <VM>                 the component view type for class {@code M}.
     * @param <VN>                 the component view type for class {@code N}.
     * @param <VO>                 the component view type for class {@code O}.
     * @param <VP>                 the component view type for class {@code P}.
     * @param <VQ>                 the component view type for class {@code Q}.
     * @param <VR>                 the component view type for class {@code R}.
     * @param <VS>                 the component view type for class {@code S}.
     * @param <VT>                 the component view type for class {@code T}.
     * @param <VU>                 the component view type for class {@code U}.
     * @param <VV>                 the component view type for class {@code V}.
     * @param <VW>                 the component view type for class {@code W}.
     * @param componentClassA      the class of the first component to expose.
     * @param componentClassB      the class of the second component to expose.
     * @param componentClassC      the class of the third component to expose.
     * @param componentClassD      the class of the fourth component to expose.
     * @param componentClassE      the class of the fifth component to expose.
     * @param componentClassF      the class of the sixth component to expose.
     * @param componentClassG      the class of the seventh component to expose.
     * @param componentClassH      the class of the eighth component to expose.
     * @param componentClassI      the class of the ninth component to expose.
     * @param componentClassJ      the class of the tenth component to expose.
     * @param componentClassK      the class of the eleventh component to expose.
     * @param componentClassL      the class of the twelfth component to expose.
     * @param componentClassM      the class of the thirteenth component to expose.
     * @param componentClassN      the class of the fourteenth component to expose.
     * @param componentClassO      the class of the fifteenth component to expose.
     * @param componentClassP      the class of the sixteenth component to expose.
     * @param componentClassQ      the class of the seventeenth component to expose.
     * @param componentClassR      the class of the eighteenth component to expose.
     * @param componentClassS      the class of the nineteenth component to expose.
     * @param componentClassT      the class of the twentieth component to expose.
     * @param componentClassU      the class of the twenty-first component to expose.
     * @param componentClassV      the class of the twenty-second component to expose.
     * @param componentClassW      the class of the twenty-third component to expose.
     * @param callback             receives the current {@link Iter}, the row
     *                             index, and a view for each of
     *                             these 23 components.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, ComponentView23WithIterCallback<VA,VB,VC,VD,VE,VF,VG,VH,VI,VJ,VK,VL,VM,VN,VO,VP,VQ,VR,VS,VT,VU,VV,VW> callback) {
        // The query must still be live: this check runs before any native call touches querySeg or
        // the world.
        checkDestroyed();
        // The iterator struct lives in this confined arena, so it is freed when the method returns
        // and can only be used from the calling thread. Neither iterSeg nor the Iter built from it
        // should be kept past the callback.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator is created fresh on every call, so each eachView call walks the query's
            // full current match set from the start.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced, and every later field read would
            // dereference it. Failing here stops that before any component lookup or view is
            // acquired.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component lookups are resolved once per call rather than per batch or per row. An
            // unregistered class fails here, before enterIteration, so no view cache bracket is
            // left open.
            Component<?> cA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> cH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> cI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> cJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> cK = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> cL = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> cM = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> cN = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> cO = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> cP = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> cQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> cR = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> cS = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> cT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> cU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> cV = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> cW = this.world.componentRegistry().getComponent(componentClassW);

            // Each size is both the element size passed to ecs_field_w_size and the per-row stride
            // for an owned column. It must match the native column layout, or the cursors drift
            // off row boundaries.
            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();
            long sizeG = cG.size();
            long sizeH = cH.size();
            long sizeI = cI.size();
            long sizeJ = cJ.size();
            long sizeK = cK.size();
            long sizeL = cL.size();
            long sizeM = cM.size();
            long sizeN = cN.size();
            long sizeO = cO.size();
            long sizeP = cP.size();
            long sizeQ = cQ.size();
            long sizeR = cR.size();
            long sizeS = cS.size();
            long sizeT = cT.size();
            long sizeU = cU.size();
            long sizeV = cV.size();
            long sizeW = cW.size();

            // enterIteration is called before any view is acquired. The matching exitIteration
            // sits in the finally block, so the bracket closes even when the callback or a native
            // call throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view is acquired once and then re-pointed at new addresses for every row. A
                // callback that stores a view will see it move to later rows. The cast is
                // unchecked, so a VA type that differs from the view the cache returns is only
                // caught by a ClassCastException where the view is used as VA.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW viewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);

                // One Iter wrapper serves every batch. setIterSeg refreshes it after each advance,
                // so the callback always sees the batch currently being visited.
                Iter iter = new Iter(iterSeg, this.world);

                // Each successful advance yields one batch of matched rows that share a column
                // layout. Bases, counts and self flags are recomputed per batch because they
                // differ between batches.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // The field index is the term position in the query, so componentClassA must
                    // be the query's first term, B its second, and so on up to W at index 22. A
                    // class passed in a different order than the query declares reads another
                    // component's column with the wrong size.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();

                    // count is the number of rows in this batch. When it is zero the inner loop
                    // does not run and the callback is not invoked for the batch.
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self is not stored per row in this batch, so one value
                    // serves every row. The self flag decides whether the view moves per row or
                    // stays fixed.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean selfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean selfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean selfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);

                    // Owned fields advance per row; shared fields keep one fixed address.
                    long stepA = selfA ? sizeA : 0;
                    // For an owned field with sizeA = 12, rows 0, 1 and 2 read at baseA, baseA +
                    // 12 and baseA + 24. For a shared field the step is 0, so every row reads
                    // baseA.
                    long cursorA = baseA;
                    // A shared field's view is pointed once per batch here, and the per-row loop
                    // leaves it alone.
                    if (!selfA) viewA.setBaseAddress(baseA);

                    long stepB = selfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);

                    long stepC = selfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);

                    long stepD = selfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    long stepE = selfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);

                    long stepF = selfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);

                    long stepG = selfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);

                    long stepH = selfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);

                    long stepI = selfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);

                    long stepJ = selfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);

                    long stepK = selfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);

                    long stepL = selfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!selfL) viewL.setBaseAddress(baseL);

                    long stepM = selfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!selfM) viewM.setBaseAddress(baseM);

                    long stepN = selfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!selfN) viewN.setBaseAddress(baseN);

                    long stepO = selfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!selfO) viewO.setBaseAddress(baseO);

                    long stepP = selfP ? sizeP : 0;
                    long cursorP = baseP;
                    if (!selfP) viewP.setBaseAddress(baseP);

                    long stepQ = selfQ ? sizeQ : 0;
                    long cursorQ = baseQ;
                    if (!selfQ) viewQ.setBaseAddress(baseQ);

                    long stepR = selfR ? sizeR : 0;
                    long cursorR = baseR;
                    if (!selfR) viewR.setBaseAddress(baseR);

                    long stepS = selfS ? sizeS : 0;
                    long cursorS = baseS;
                    if (!selfS) viewS.setBaseAddress(baseS);

                    long stepT = selfT ? sizeT : 0;
                    long cursorT = baseT;
                    if (!selfT) viewT.setBaseAddress(baseT);

                    long stepU = selfU ? sizeU : 0;
                    long cursorU = baseU;
                    if (!selfU) viewU.setBaseAddress(baseU);

                    long stepV = selfV ? sizeV : 0;
                    long cursorV = baseV;
                    if (!selfV) viewV.setBaseAddress(baseV);

                    long stepW = selfW ? sizeW : 0;
                    long cursorW = baseW;
                    if (!selfW) viewW.setBaseAddress(baseW);

                    // Row i is handled in three steps: point each owned view at its current
                    // cursor, invoke the callback, then advance the cursors. Because the cursors
                    // advance only after the callback, row 0 reads exactly the batch base address.
                    for (int i = 0; i < count; i++) {
                        // Only owned fields are re-pointed per row. Shared views already hold
                        // their fixed address from before the loop.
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

                        // i is the row index within the current batch, not a running total across
                        // batches. The views are valid for this call only: after it returns they
                        // are moved to the next row.
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW);

                        // Advancing a shared field's cursor adds 0, so it stays at its base. Only
                        // owned cursors move, by one component size per row.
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
                // exitIteration always runs here, including on exceptions, to balance the
                // enterIteration above. A nested eachView inside the callback opens and closes its
                // own bracket inside this one.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
