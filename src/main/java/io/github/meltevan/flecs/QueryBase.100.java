package io.github.meltevan.flecs;

import static io.github.meltevan.flecs.flecs_h.ecs_field_is_self;
import static io.github.meltevan.flecs.flecs_h.ecs_field_w_size;
import static io.github.meltevan.flecs.flecs_h.ecs_iter_next;
import static io.github.meltevan.flecs.flecs_h.ecs_query_iter;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. It holds the owning world and the native query handle used to create
 * iterators, and it offers per-entity iteration that delivers reusable component views.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterate over all entities matching this query, providing a per-entity callback with component views for 24 component types.
     * @param <A> The type of the 1st component.
     * @param <B> The type of the 2nd component.
     * @param <C> The type of the 3rd component.
     * @param <D> The type of the 4th component.
     * @param <E> The type of the 5th component.
     * @param <F> The type of the 6th component.
     * @param <G> The type of the 7th component.
     * @param <H> The type of the 8th component.
     * @param <I> The type of the 9th component.
     * @param <J> The type of the 10th component.
     * @param <K> The type of the 11th component.
     * @param <L> The type of the 12th component.
     * @param <M> The type of the 13th component.
     * @param <N> The type of the 14th component.
     * @param <O> The type of the 15th component.
     * @param <P> The type of the 16th component.
     * @param <Q> The type of the 17th component.
     * @param <R> The type of the 18th component.
     * @param <S> The type of the 19th component.
     * @param <T> The type of the 20th component.
     * @param <U> The type of the 21st component.
     * @param <V> The type of the 22nd component.
     * @param <W> The type of the 23rd component.
     * @param <X> The type of the 24th component.
     * @param <VA> The type of the 1st component view.
     * @param <VB> The type of the 2nd component view.
     * @param <VC> The type of the 3rd component view.
     * @param <VD> The type of the 4th component view.
     * @param <VE> The type of the 5th component view.
     * @param <VF> The type of the 6th component view.
     * @param <VG> The type of the 7th component view.
     * @param <VH> The type of the 8th component view.
     * @param <VI> The type of the 9th component view.
     * @param <VJ> The type of the 10th component view.
     * @param <VK> The type of the 11th component view.
     * @param <VL> The type of the 12th component view.
     * @param <VM> The type of the 13th component view.
     * @param <VN> The type of the 14th component view.
     * @param <VO> The type of the 15th component view.
     * @param <VP> The type of the 16th component view.
     * @param <VQ> The type of the 17th component view.
     * @param <VR> The type of the 18th component view.
     * @param <VS> The type of the 19th component view.
     * @param <VT> The type of the 20th component view.
     * @param <VU> The type of the 21st component view.
     * @param <VV> The type of the 22nd component view.
     * @param <VW> The type of the 23rd component view.
     * @param <VX> The type of the 24th component view.
     * @param componentClassA The class of the 1st component.
     * @param componentClassB The class of the 2nd component.
     * @param componentClassC The class of the 3rd component.
     * @param componentClassD The class of the 4th component.
     * @param componentClassE The class of the 5th component.
     * @param componentClassF The class of the 6th component.
     * @param componentClassG The class of the 7th component.
     * @param componentClassH The class of the 8th component.
     * @param componentClassI The class of the 9th component.
     * @param componentClassJ The class of the 10th component.
     * @param componentClassK The class of the 11th component.
     * @param componentClassL The class of the 12th component.
     * @param componentClassM The class of the 13th component.
     * @param componentClassN The class of the 14th component.
     * @param componentClassO The class of the 15th component.
     * @param componentClassP The class of the 16th component.
     * @param componentClassQ The class of the 17th component.
     * @param componentClassR The class of the 18th component.
     * @param componentClassS The class of the 19th component.
     * @param componentClassT The class of the 20th component.
     * @param componentClassU The class of the 21st component.
     * @param componentClassV The class of the 22nd component.
     * @param componentClassW The class of the 23rd component.
     * @param componentClassX The class of the 24th component.
     * @param callback The callback to execute for each entity, receiving the iterator, the row index and the component views.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            ComponentView24WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {
        // A destroyed query is rejected before any native memory is allocated.
        checkDestroyed();
        // The confined arena owns the native iterator, so every address handed to a view is valid
        // only until this method returns. It also ties the whole call to the current thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator could be created. The method fails before any view
            // is acquired or any iteration state is entered.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Registry lookups are done once per call, not once per batch, because the component
            // set does not change while iterating.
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

            // The size is used twice: as the element size requested for the field, and as the
            // per-row stride for self fields.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();
            long sizeJ = compJ.size();
            long sizeK = compK.size();
            long sizeL = compL.size();
            long sizeM = compM.size();
            long sizeN = compN.size();
            long sizeO = compO.size();
            long sizeP = compP.size();
            long sizeQ = compQ.size();
            long sizeR = compR.size();
            long sizeS = compS.size();
            long sizeT = compT.size();
            long sizeU = compU.size();
            long sizeV = compV.size();
            long sizeW = compW.size();
            long sizeX = compX.size();

            // Every view below must be acquired after enterIteration. The finally block guarantees
            // the matching exitIteration, even if a lookup or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked because VA is erased. If the cached view class does not
                // match VA, the ClassCastException appears where the callback uses the view, not
                // here.
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH vH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI vI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ vJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK vK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL vL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM vM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN vN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO vO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP vP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ vQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR vR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS vS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT vT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU vU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV vV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW vW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX vX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);

                // A single Iter wrapper serves every batch and is passed to the callback together
                // with the row index.
                io.github.meltevan.flecs.Iter iter = new io.github.meltevan.flecs.Iter(iterSeg, this.world);

                // Each successful step yields one batch of matching rows that share the same field
                // layout. The loop ends when the query has no more batches.
                while (ecs_iter_next(iterSeg)) {
                    // The wrapper is rebound after each successful step, so the callback sees the
                    // state of the current batch.
                    iter.setIterSeg(iterSeg);

                    // The field index is the term position in the query, so componentClassA must
                    // be the query's first term, componentClassB the second, and so on up to index
                    // 23. The size passed must be the element size of that term's component.
                    long baseA = ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseL = ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseM = ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseN = ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseO = ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long baseP = ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long baseQ = ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long baseR = ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long baseS = ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long baseT = ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long baseU = ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long baseV = ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long baseW = ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long baseX = ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();

                    // count is the number of rows in this batch, and it bounds the per-row loop
                    // below.
                    int count = ecs_iter_t.count(iterSeg);

                    // A self field is stored on the matched entities themselves, one element per
                    // row. Any other field comes from a single source outside the batch, so every
                    // row in the batch sees the same value.
                    boolean aSelf = ecs_field_is_self(iterSeg, (byte) 0);
                    boolean bSelf = ecs_field_is_self(iterSeg, (byte) 1);
                    boolean cSelf = ecs_field_is_self(iterSeg, (byte) 2);
                    boolean dSelf = ecs_field_is_self(iterSeg, (byte) 3);
                    boolean eSelf = ecs_field_is_self(iterSeg, (byte) 4);
                    boolean fSelf = ecs_field_is_self(iterSeg, (byte) 5);
                    boolean gSelf = ecs_field_is_self(iterSeg, (byte) 6);
                    boolean hSelf = ecs_field_is_self(iterSeg, (byte) 7);
                    boolean iSelf = ecs_field_is_self(iterSeg, (byte) 8);
                    boolean jSelf = ecs_field_is_self(iterSeg, (byte) 9);
                    boolean kSelf = ecs_field_is_self(iterSeg, (byte) 10);
                    boolean lSelf = ecs_field_is_self(iterSeg, (byte) 11);
                    boolean mSelf = ecs_field_is_self(iterSeg, (byte) 12);
                    boolean nSelf = ecs_field_is_self(iterSeg, (byte) 13);
                    boolean oSelf = ecs_field_is_self(iterSeg, (byte) 14);
                    boolean pSelf = ecs_field_is_self(iterSeg, (byte) 15);
                    boolean qSelf = ecs_field_is_self(iterSeg, (byte) 16);
                    boolean rSelf = ecs_field_is_self(iterSeg, (byte) 17);
                    boolean sSelf = ecs_field_is_self(iterSeg, (byte) 18);
                    boolean tSelf = ecs_field_is_self(iterSeg, (byte) 19);
                    boolean uSelf = ecs_field_is_self(iterSeg, (byte) 20);
                    boolean vSelf = ecs_field_is_self(iterSeg, (byte) 21);
                    boolean wSelf = ecs_field_is_self(iterSeg, (byte) 22);
                    boolean xSelf = ecs_field_is_self(iterSeg, (byte) 23);

                    // Self fields advance one component per row; other fields keep a single address for the batch.
                    long stepA = aSelf ? sizeA : 0;
                    // Worked example: a self field with size 12 is read at base, base+12, base+24
                    // for rows 0, 1, 2. A field that is not self keeps step 0 and stays at base
                    // for every row.
                    long stepB = bSelf ? sizeB : 0;
                    long stepC = cSelf ? sizeC : 0;
                    long stepD = dSelf ? sizeD : 0;
                    long stepE = eSelf ? sizeE : 0;
                    long stepF = fSelf ? sizeF : 0;
                    long stepG = gSelf ? sizeG : 0;
                    long stepH = hSelf ? sizeH : 0;
                    long stepI = iSelf ? sizeI : 0;
                    long stepJ = jSelf ? sizeJ : 0;
                    long stepK = kSelf ? sizeK : 0;
                    long stepL = lSelf ? sizeL : 0;
                    long stepM = mSelf ? sizeM : 0;
                    long stepN = nSelf ? sizeN : 0;
                    long stepO = oSelf ? sizeO : 0;
                    long stepP = pSelf ? sizeP : 0;
                    long stepQ = qSelf ? sizeQ : 0;
                    long stepR = rSelf ? sizeR : 0;
                    long stepS = sSelf ? sizeS : 0;
                    long stepT = tSelf ? sizeT : 0;
                    long stepU = uSelf ? sizeU : 0;
                    long stepV = vSelf ? sizeV : 0;
                    long stepW = wSelf ? sizeW : 0;
                    long stepX = xSelf ? sizeX : 0;

                    // These running pointers start at each field's first element for the batch.
                    // They are recomputed from the field bases on every batch.
                    long addrA = baseA;
                    long addrB = baseB;
                    long addrC = baseC;
                    long addrD = baseD;
                    long addrE = baseE;
                    long addrF = baseF;
                    long addrG = baseG;
                    long addrH = baseH;
                    long addrI = baseI;
                    long addrJ = baseJ;
                    long addrK = baseK;
                    long addrL = baseL;
                    long addrM = baseM;
                    long addrN = baseN;
                    long addrO = baseO;
                    long addrP = baseP;
                    long addrQ = baseQ;
                    long addrR = baseR;
                    long addrS = baseS;
                    long addrT = baseT;
                    long addrU = baseU;
                    long addrV = baseV;
                    long addrW = baseW;
                    long addrX = baseX;

                    // Fields that are not self point at one value for the whole batch, so their
                    // views are positioned once here rather than on every row. When count is 0
                    // they are still set, but no callback runs.
                    if (!aSelf) vA.setBaseAddress(addrA);
                    if (!bSelf) vB.setBaseAddress(addrB);
                    if (!cSelf) vC.setBaseAddress(addrC);
                    if (!dSelf) vD.setBaseAddress(addrD);
                    if (!eSelf) vE.setBaseAddress(addrE);
                    if (!fSelf) vF.setBaseAddress(addrF);
                    if (!gSelf) vG.setBaseAddress(addrG);
                    if (!hSelf) vH.setBaseAddress(addrH);
                    if (!iSelf) vI.setBaseAddress(addrI);
                    if (!jSelf) vJ.setBaseAddress(addrJ);
                    if (!kSelf) vK.setBaseAddress(addrK);
                    if (!lSelf) vL.setBaseAddress(addrL);
                    if (!mSelf) vM.setBaseAddress(addrM);
                    if (!nSelf) vN.setBaseAddress(addrN);
                    if (!oSelf) vO.setBaseAddress(addrO);
                    if (!pSelf) vP.setBaseAddress(addrP);
                    if (!qSelf) vQ.setBaseAddress(addrQ);
                    if (!rSelf) vR.setBaseAddress(addrR);
                    if (!sSelf) vS.setBaseAddress(addrS);
                    if (!tSelf) vT.setBaseAddress(addrT);
                    if (!uSelf) vU.setBaseAddress(addrU);
                    if (!vSelf) vV.setBaseAddress(addrV);
                    if (!wSelf) vW.setBaseAddress(addrW);
                    if (!xSelf) vX.setBaseAddress(addrX);

                    for (int i = 0; i < count; i++) {
                        // Self views are repointed before each callback so that view and row index
                        // refer to the same entity.
                        if (aSelf) vA.setBaseAddress(addrA);
                        if (bSelf) vB.setBaseAddress(addrB);
                        if (cSelf) vC.setBaseAddress(addrC);
                        if (dSelf) vD.setBaseAddress(addrD);
                        if (eSelf) vE.setBaseAddress(addrE);
                        if (fSelf) vF.setBaseAddress(addrF);
                        if (gSelf) vG.setBaseAddress(addrG);
                        if (hSelf) vH.setBaseAddress(addrH);
                        if (iSelf) vI.setBaseAddress(addrI);
                        if (jSelf) vJ.setBaseAddress(addrJ);
                        if (kSelf) vK.setBaseAddress(addrK);
                        if (lSelf) vL.setBaseAddress(addrL);
                        if (mSelf) vM.setBaseAddress(addrM);
                        if (nSelf) vN.setBaseAddress(addrN);
                        if (oSelf) vO.setBaseAddress(addrO);
                        if (pSelf) vP.setBaseAddress(addrP);
                        if (qSelf) vQ.setBaseAddress(addrQ);
                        if (rSelf) vR.setBaseAddress(addrR);
                        if (sSelf) vS.setBaseAddress(addrS);
                        if (tSelf) vT.setBaseAddress(addrT);
                        if (uSelf) vU.setBaseAddress(addrU);
                        if (vSelf) vV.setBaseAddress(addrV);
                        if (wSelf) vW.setBaseAddress(addrW);
                        if (xSelf) vX.setBaseAddress(addrX);

                        // The same view objects are reused for every row and every batch, and they
                        // are only repointed between calls. A reference kept past this call will
                        // show a later row, or freed memory once the method returns. The index i
                        // counts rows within the current batch, starting again at 0 for each
                        // batch.
                        callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV, vW, vX);

                        // Pointers advance after the callback, so row 0 is read at the batch base
                        // address.
                        addrA += stepA;
                        addrB += stepB;
                        addrC += stepC;
                        addrD += stepD;
                        addrE += stepE;
                        addrF += stepF;
                        addrG += stepG;
                        addrH += stepH;
                        addrI += stepI;
                        addrJ += stepJ;
                        addrK += stepK;
                        addrL += stepL;
                        addrM += stepM;
                        addrN += stepN;
                        addrO += stepO;
                        addrP += stepP;
                        addrQ += stepQ;
                        addrR += stepR;
                        addrS += stepS;
                        addrT += stepT;
                        addrU += stepU;
                        addrV += stepV;
                        addrW += stepW;
                        addrX += stepX;
                    }
                }
            } finally {
                // This must run exactly once for every enterIteration. It stays inside the arena
                // block, so iteration ends before the iterator's memory is released.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
