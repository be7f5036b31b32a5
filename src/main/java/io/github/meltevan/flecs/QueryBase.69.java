package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for query types, holding the owning world and the native query segment that
 * iteration runs against.
 */
public abstract class QueryBase {

    protected final World world;

    /**
     * The native query handle passed to ecs_query_iter. It is used together with the world's
     * segment from the same World.
     */
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity that matches the query and satisfies the predicate over the specified 20 component views.
     *
     * @param componentClassA    The class of component A.
     * @param componentClassB    The class of component B.
     * @param componentClassC    The class of component C.
     * @param componentClassD    The class of component D.
     * @param componentClassE    The class of component E.
     * @param componentClassF    The class of component F.
     * @param componentClassG    The class of component G.
     * @param componentClassH    The class of component H.
     * @param componentClassI    The class of component I.
     * @param componentClassJ    The class of component J.
     * @param componentClassK    The class of component K.
     * @param componentClassL    The class of component L.
     * @param componentClassM    The class of component M.
     * @param componentClassN    The class of component N.
     * @param componentClassO    The class of component O.
     * @param componentClassP    The class of component P.
     * @param componentClassQ    The class of component Q.
     * @param componentClassR    The class of component R.
     * @param componentClassS    The class of component S.
     * @param componentClassT    The class of component T.
     * @param predicate The predicate to test the component views.
     * @param <A>                The type of component A.
     * @param <B>                The type of component B.
     * @param <C>                The type of component C.
     * @param <D>                The type of component D.
     * @param <E>                The type of component E.
     * @param <F>                The type of component F.
     * @param <G>                The type of component G.
     * @param <H>                The type of component H.
     * @param <I>                The type of component I.
     * @param <J>                The type of component J.
     * @param <K>                The type of component K.
     * @param <L>                The type of component L.
     * @param <M>                The type of component M.
     * @param <N>                The type of component N.
     * @param <O>                The type of component O.
     * @param <P>                The type of component P.
     * @param <Q>                The type of component Q.
     * @param <R>                The type of component R.
     * @param <S>                The type of component S.
     * @param <T>                The type of component T.
     * @param <VA>               The type of component view A.
     * @param <VB>               The type of component view B.
     * @param <VC>               The type of component view C.
     * @param <VD>               The type of component view D.
     * @param <VE>               The type of component view E.
     * @param <VF>               The type of component view F.
     * @param <VG>               The type of component view G.
     * @param <VH>               The type of component view H.
     * @param <VI>               The type of component view I.
     * @param <VJ>               The type of component view J.
     * @param <VK>               The type of component view K.
     * @param <VL>               The type of component view L.
     * @param <VM>               The type of component view M.
     * @param <VN>               The type of component view N.
     * @param <VO>               The type of component view O.
     * @param <VP>               The type of component view P.
     * @param <VQ>               The type of component view Q.
     * @param <VR>               The type of component view R.
     * @param <VS>               The type of component view S.
     * @param <VT>               The type of component view T.
     * @return The entity ID or 0L if no entity is found.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView>
    long findView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                  Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                  Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                  Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                  Class<S> componentClassS, Class<T> componentClassT,
                  ComponentView20Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> predicate) {
        // The destroyed-state check comes before querySeg reaches any native call.
        checkDestroyed();
        // The iterator that ecs_query_iter returns is allocated in this confined arena. It is
        // freed when the try block ends, so iterSeg and anything read through it must not escape
        // the block or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no usable iterator. The method throws rather than passing it to
            // ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Each class is resolved once before iteration, and only its registered size is used
            // below.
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

            // Sizes are read once, before the loop, and then reused for every batch and row.
            final long sizeA = compA.size();
            final long sizeB = compB.size();
            final long sizeC = compC.size();
            final long sizeD = compD.size();
            final long sizeE = compE.size();
            final long sizeF = compF.size();
            final long sizeG = compG.size();
            final long sizeH = compH.size();
            final long sizeI = compI.size();
            final long sizeJ = compJ.size();
            final long sizeK = compK.size();
            final long sizeL = compL.size();
            final long sizeM = compM.size();
            final long sizeN = compN.size();
            final long sizeO = compO.size();
            final long sizeP = compP.size();
            final long sizeQ = compQ.size();
            final long sizeR = compR.size();
            final long sizeS = compS.size();
            final long sizeT = compT.size();

            // Entering iteration comes before any view is acquired. Every view is handed out
            // between this call and exitIteration.
            this.world.viewCache().enterIteration();
            try {
                // The same twenty view objects are reused for every row of every batch and are
                // only moved with setBaseAddress. A view that the predicate keeps after it returns
                // will point at whichever row was visited last.
                @SuppressWarnings("unchecked") final VA cvA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") final VB cvB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") final VC cvC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") final VD cvD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") final VE cvE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") final VF cvF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") final VG cvG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") final VH cvH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") final VI cvI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") final VJ cvJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") final VK cvK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") final VL cvL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") final VM cvM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") final VN cvN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") final VO cvO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") final VP cvP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") final VQ cvQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") final VR cvR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") final VS cvS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") final VT cvT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);

                // Each pass handles one batch of matching rows that share a storage layout. Base
                // addresses, counts and self flags are therefore fetched again per batch.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // The field index is the term's position in the query, so the classes must be
                    // given in the same order as the query's terms: A is term 0 and T is term 19.
                    // The size passed here is the size registered for that class.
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

                    // The number of rows in this batch. It may be 0, in which case the row loop
                    // does not run and the views set for shared fields go unused.
                    int count = ecs_iter_t.count(iterSeg);
                    // This records whether the term's data is owned per row or comes from a single
                    // shared source. It decides both the stride and where the view is positioned.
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

                    // A field that is self is an array with one element per row, so its pointer
                    // advances by the component size. Otherwise the field holds one value shared
                    // by the whole batch, and a stride of 0 keeps the pointer fixed. For example,
                    // with sizeA = 12 and count = 3, a self field reads at base, base+12 and
                    // base+24, and a shared field reads at base three times.
                    long strideA = selfA ? sizeA : 0;
                    long curA = baseA;
                    // Shared fields are positioned once per batch here. The row loop below only
                    // repositions the self fields.
                    if (!selfA) cvA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0;
                    long curB = baseB;
                    if (!selfB) cvB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0;
                    long curC = baseC;
                    if (!selfC) cvC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0;
                    long curD = baseD;
                    if (!selfD) cvD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0;
                    long curE = baseE;
                    if (!selfE) cvE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0;
                    long curF = baseF;
                    if (!selfF) cvF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0;
                    long curG = baseG;
                    if (!selfG) cvG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0;
                    long curH = baseH;
                    if (!selfH) cvH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0;
                    long curI = baseI;
                    if (!selfI) cvI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0;
                    long curJ = baseJ;
                    if (!selfJ) cvJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0;
                    long curK = baseK;
                    if (!selfK) cvK.setBaseAddress(baseK);
                    long strideL = selfL ? sizeL : 0;
                    long curL = baseL;
                    if (!selfL) cvL.setBaseAddress(baseL);
                    long strideM = selfM ? sizeM : 0;
                    long curM = baseM;
                    if (!selfM) cvM.setBaseAddress(baseM);
                    long strideN = selfN ? sizeN : 0;
                    long curN = baseN;
                    if (!selfN) cvN.setBaseAddress(baseN);
                    long strideO = selfO ? sizeO : 0;
                    long curO = baseO;
                    if (!selfO) cvO.setBaseAddress(baseO);
                    long strideP = selfP ? sizeP : 0;
                    long curP = baseP;
                    if (!selfP) cvP.setBaseAddress(baseP);
                    long strideQ = selfQ ? sizeQ : 0;
                    long curQ = baseQ;
                    if (!selfQ) cvQ.setBaseAddress(baseQ);
                    long strideR = selfR ? sizeR : 0;
                    long curR = baseR;
                    if (!selfR) cvR.setBaseAddress(baseR);
                    long strideS = selfS ? sizeS : 0;
                    long curS = baseS;
                    if (!selfS) cvS.setBaseAddress(baseS);
                    long strideT = selfT ? sizeT : 0;
                    long curT = baseT;
                    if (!selfT) cvT.setBaseAddress(baseT);

                    // Views for self fields are moved to row i before the test. Views for shared
                    // fields already point at their single value.
                    for (int i = 0; i < count; i++) {
                        if (selfA) cvA.setBaseAddress(curA);
                        if (selfB) cvB.setBaseAddress(curB);
                        if (selfC) cvC.setBaseAddress(curC);
                        if (selfD) cvD.setBaseAddress(curD);
                        if (selfE) cvE.setBaseAddress(curE);
                        if (selfF) cvF.setBaseAddress(curF);
                        if (selfG) cvG.setBaseAddress(curG);
                        if (selfH) cvH.setBaseAddress(curH);
                        if (selfI) cvI.setBaseAddress(curI);
                        if (selfJ) cvJ.setBaseAddress(curJ);
                        if (selfK) cvK.setBaseAddress(curK);
                        if (selfL) cvL.setBaseAddress(curL);
                        if (selfM) cvM.setBaseAddress(curM);
                        if (selfN) cvN.setBaseAddress(curN);
                        if (selfO) cvO.setBaseAddress(curO);
                        if (selfP) cvP.setBaseAddress(curP);
                        if (selfQ) cvQ.setBaseAddress(curQ);
                        if (selfR) cvR.setBaseAddress(curR);
                        if (selfS) cvS.setBaseAddress(curS);
                        if (selfT) cvT.setBaseAddress(curT);

                        // The first row for which the predicate returns true ends the whole
                        // search, and later rows and batches are never visited.
                        if (predicate.test(cvA, cvB, cvC, cvD, cvE, cvF, cvG, cvH, cvI, cvJ, cvK, cvL, cvM,
                                cvN, cvO, cvP, cvQ, cvR, cvS, cvT)) {
                            // Returning before ecs_iter_next reports false leaves the flecs
                            // iterator unfinished, so it must be finalized by hand on this early
                            // exit.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Row i of the entities array is the entity whose component pointers
                            // the views held when the predicate matched.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // This runs only after a rejected row. Shared fields add 0, so they stay
                        // on their one value.
                        curA += strideA;
                        curB += strideB;
                        curC += strideC;
                        curD += strideD;
                        curE += strideE;
                        curF += strideF;
                        curG += strideG;
                        curH += strideH;
                        curI += strideI;
                        curJ += strideJ;
                        curK += strideK;
                        curL += strideL;
                        curM += strideM;
                        curN += strideN;
                        curO += strideO;
                        curP += strideP;
                        curQ += strideQ;
                        curR += strideR;
                        curS += strideS;
                        curT += strideT;
                    }
                }
            } finally {
                // This sits in finally so that the view cache leaves iteration mode whether the
                // method returns a match, finds none, or the predicate or a native call throws.
                this.world.viewCache().exitIteration();
            }
        }
        // 0L means no row matched, including when the query matched nothing at all. Here the loop
        // ran until ecs_iter_next returned false, so no ecs_iter_fini call is made on this path.
        return 0L;
    }
}
