package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for Query types.
 * <p>
 * This class contains the shared logic for running iterations.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /** ==================== 15 COMPONENT VIEW ITERATION ==================== */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> void eachView(
            Class<A> compClassA, Class<B> compClassB, Class<C> compClassC, Class<D> compClassD, Class<E> compClassE, Class<F> compClassF, Class<G> compClassG, Class<H> compClassH, Class<I> compClassI, Class<J> compClassJ, Class<K> compClassK, Class<L> compClassL, Class<M> compClassM, Class<N> compClassN, Class<O> compClassO,
            ComponentView15WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {

        // Checked before any native call, so a destroyed query never reaches flecs with a stale
        // querySeg.
        checkDestroyed();

        // The iterator lives in this confined arena and is freed when the try block closes. It
        // must not escape this call or be touched from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {

            // The iterator is created against the world segment and this query. The query must
            // stay valid for the whole iteration, which the earlier destroyed check only confirms
            // at entry.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no usable iterator. Failing here, before the view cache is
            // entered, means there is no iteration state to unwind.
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Registry lookups and sizes are resolved once per call, not once per table, and
            // reused for every field read below.
            Component<?> compA = this.world.componentRegistry().getComponent(compClassA);
            Component<?> compB = this.world.componentRegistry().getComponent(compClassB);
            Component<?> compC = this.world.componentRegistry().getComponent(compClassC);
            Component<?> compD = this.world.componentRegistry().getComponent(compClassD);
            Component<?> compE = this.world.componentRegistry().getComponent(compClassE);
            Component<?> compF = this.world.componentRegistry().getComponent(compClassF);
            Component<?> compG = this.world.componentRegistry().getComponent(compClassG);
            Component<?> compH = this.world.componentRegistry().getComponent(compClassH);
            Component<?> compI = this.world.componentRegistry().getComponent(compClassI);
            Component<?> compJ = this.world.componentRegistry().getComponent(compClassJ);
            Component<?> compK = this.world.componentRegistry().getComponent(compClassK);
            Component<?> compL = this.world.componentRegistry().getComponent(compClassL);
            Component<?> compM = this.world.componentRegistry().getComponent(compClassM);
            Component<?> compN = this.world.componentRegistry().getComponent(compClassN);
            Component<?> compO = this.world.componentRegistry().getComponent(compClassO);

            long elemSizeA = compA.size();
            long elemSizeB = compB.size();
            long elemSizeC = compC.size();
            long elemSizeD = compD.size();
            long elemSizeE = compE.size();
            long elemSizeF = compF.size();
            long elemSizeG = compG.size();
            long elemSizeH = compH.size();
            long elemSizeI = compI.size();
            long elemSizeJ = compJ.size();
            long elemSizeK = compK.size();
            long elemSizeL = compL.size();
            long elemSizeM = compM.size();
            long elemSizeN = compN.size();
            long elemSizeO = compO.size();

            // Every enterIteration is paired with the exitIteration in the finally block, so the
            // cache is released even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view object is acquired once and only re-pointed for every entity. A view
                // the callback keeps after returning will show later rows, not the entity it was
                // handed with.
                @SuppressWarnings("unchecked")
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(compClassA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(compClassB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(compClassC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(compClassD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(compClassE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(compClassF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(compClassG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(compClassH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(compClassI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(compClassJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(compClassK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(compClassL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(compClassM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(compClassN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(compClassO);

                // Each successful ecs_iter_next yields one matched table. The loop ends when the
                // iterator reports no more tables.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // The field index is the argument position, 0 to 14. The component classes
                    // must therefore be passed in the same order as the query's terms, or each
                    // view reads another term's memory with the wrong element size.
                    long basePtrA = flecs_h.ecs_field_w_size(iterSeg, elemSizeA, (byte) 0).address();
                    long basePtrB = flecs_h.ecs_field_w_size(iterSeg, elemSizeB, (byte) 1).address();
                    long basePtrC = flecs_h.ecs_field_w_size(iterSeg, elemSizeC, (byte) 2).address();
                    long basePtrD = flecs_h.ecs_field_w_size(iterSeg, elemSizeD, (byte) 3).address();
                    long basePtrE = flecs_h.ecs_field_w_size(iterSeg, elemSizeE, (byte) 4).address();
                    long basePtrF = flecs_h.ecs_field_w_size(iterSeg, elemSizeF, (byte) 5).address();
                    long basePtrG = flecs_h.ecs_field_w_size(iterSeg, elemSizeG, (byte) 6).address();
                    long basePtrH = flecs_h.ecs_field_w_size(iterSeg, elemSizeH, (byte) 7).address();
                    long basePtrI = flecs_h.ecs_field_w_size(iterSeg, elemSizeI, (byte) 8).address();
                    long basePtrJ = flecs_h.ecs_field_w_size(iterSeg, elemSizeJ, (byte) 9).address();
                    long basePtrK = flecs_h.ecs_field_w_size(iterSeg, elemSizeK, (byte) 10).address();
                    long basePtrL = flecs_h.ecs_field_w_size(iterSeg, elemSizeL, (byte) 11).address();
                    long basePtrM = flecs_h.ecs_field_w_size(iterSeg, elemSizeM, (byte) 12).address();
                    long basePtrN = flecs_h.ecs_field_w_size(iterSeg, elemSizeN, (byte) 13).address();
                    long basePtrO = flecs_h.ecs_field_w_size(iterSeg, elemSizeO, (byte) 14).address();

                    // A count of zero skips the inner loop, so no callback runs for that table.
                    int count = ecs_iter_t.count(iterSeg);

                    // Self-ness is re-read for every table, because the same term can be owned in
                    // one table and shared in the next.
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

                    // Non-self fields share one value for the whole table, so their view is set once and never advances.
                    long stepA = selfA ? elemSizeA : 0L; long pA = basePtrA; if (!selfA) viewA.setBaseAddress(basePtrA);
                    // For example, a self field of size 8 steps 8 bytes per row, so row 3 reads
                    // basePtr + 24. A shared field steps 0 and keeps reading basePtr.
                    long stepB = selfB ? elemSizeB : 0L; long pB = basePtrB; if (!selfB) viewB.setBaseAddress(basePtrB);
                    long stepC = selfC ? elemSizeC : 0L; long pC = basePtrC; if (!selfC) viewC.setBaseAddress(basePtrC);
                    long stepD = selfD ? elemSizeD : 0L; long pD = basePtrD; if (!selfD) viewD.setBaseAddress(basePtrD);
                    long stepE = selfE ? elemSizeE : 0L; long pE = basePtrE; if (!selfE) viewE.setBaseAddress(basePtrE);
                    long stepF = selfF ? elemSizeF : 0L; long pF = basePtrF; if (!selfF) viewF.setBaseAddress(basePtrF);
                    long stepG = selfG ? elemSizeG : 0L; long pG = basePtrG; if (!selfG) viewG.setBaseAddress(basePtrG);
                    long stepH = selfH ? elemSizeH : 0L; long pH = basePtrH; if (!selfH) viewH.setBaseAddress(basePtrH);
                    long stepI = selfI ? elemSizeI : 0L; long pI = basePtrI; if (!selfI) viewI.setBaseAddress(basePtrI);
                    long stepJ = selfJ ? elemSizeJ : 0L; long pJ = basePtrJ; if (!selfJ) viewJ.setBaseAddress(basePtrJ);
                    long stepK = selfK ? elemSizeK : 0L; long pK = basePtrK; if (!selfK) viewK.setBaseAddress(basePtrK);
                    long stepL = selfL ? elemSizeL : 0L; long pL = basePtrL; if (!selfL) viewL.setBaseAddress(basePtrL);
                    long stepM = selfM ? elemSizeM : 0L; long pM = basePtrM; if (!selfM) viewM.setBaseAddress(basePtrM);
                    long stepN = selfN ? elemSizeN : 0L; long pN = basePtrN; if (!selfN) viewN.setBaseAddress(basePtrN);
                    long stepO = selfO ? elemSizeO : 0L; long pO = basePtrO; if (!selfO) viewO.setBaseAddress(basePtrO);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are read as 64-bit values at index i, one per matched row, in
                        // the same order as the self field rows.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Self views are re-pointed before each callback, so the callback always
                        // sees the current row's value.
                        if (selfA) viewA.setBaseAddress(pA);
                        if (selfB) viewB.setBaseAddress(pB);
                        if (selfC) viewC.setBaseAddress(pC);
                        if (selfD) viewD.setBaseAddress(pD);
                        if (selfE) viewE.setBaseAddress(pE);
                        if (selfF) viewF.setBaseAddress(pF);
                        if (selfG) viewG.setBaseAddress(pG);
                        if (selfH) viewH.setBaseAddress(pH);
                        if (selfI) viewI.setBaseAddress(pI);
                        if (selfJ) viewJ.setBaseAddress(pJ);
                        if (selfK) viewK.setBaseAddress(pK);
                        if (selfL) viewL.setBaseAddress(pL);
                        if (selfM) viewM.setBaseAddress(pM);
                        if (selfN) viewN.setBaseAddress(pN);
                        if (selfO) viewO.setBaseAddress(pO);
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO);
                        // Pointers advance only after the callback, so row 0 reads the base
                        // address. Adding a zero step leaves shared fields in place without a
                        // branch.
                        pA += stepA;
                        pB += stepB;
                        pC += stepC;
                        pD += stepD;
                        pE += stepE;
                        pF += stepF;
                        pG += stepG;
                        pH += stepH;
                        pI += stepI;
                        pJ += stepJ;
                        pK += stepK;
                        pL += stepL;
                        pM += stepM;
                        pN += stepN;
                        pO += stepO;
                    }
                }
            } finally {
                // The finally block runs after the loop completes or after any exception from the
                // native calls or the callback.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
