package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries over a world, holding the world and the native query handle that iteration runs
 * against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query over sixteen component views, pointing each view at the matched
     * entity's component memory and calling the callback once per entity.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView>
    void eachView(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD,
            Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH,
            Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL,
            Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP,
            ComponentView16WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback
    ) {
        // Fails before any native call if the query has already been destroyed, so a freed query
        // handle is never passed to the iterator.
        checkDestroyed();
        // The iterator is allocated in this confined arena, so it is only valid on this thread and
        // only until the try block ends; nothing derived from it may escape the call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), querySeg);
            // A zero address means no iterator was produced, and iterating it would read native
            // memory at address zero.
            if (it.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component order fixes field indices: cA is field 0 and cP is field 15, matching the
            // byte indices passed to ecs_field_w_size and ecs_field_is_self below.
            Component<?> compA = this.world.componentRegistry().getComponent(cA);
            Component<?> compB = this.world.componentRegistry().getComponent(cB);
            Component<?> compC = this.world.componentRegistry().getComponent(cC);
            Component<?> compD = this.world.componentRegistry().getComponent(cD);
            Component<?> compE = this.world.componentRegistry().getComponent(cE);
            Component<?> compF = this.world.componentRegistry().getComponent(cF);
            Component<?> compG = this.world.componentRegistry().getComponent(cG);
            Component<?> compH = this.world.componentRegistry().getComponent(cH);
            Component<?> compI = this.world.componentRegistry().getComponent(cI);
            Component<?> compJ = this.world.componentRegistry().getComponent(cJ);
            Component<?> compK = this.world.componentRegistry().getComponent(cK);
            Component<?> compL = this.world.componentRegistry().getComponent(cL);
            Component<?> compM = this.world.componentRegistry().getComponent(cM);
            Component<?> compN = this.world.componentRegistry().getComponent(cN);
            Component<?> compO = this.world.componentRegistry().getComponent(cO);
            Component<?> compP = this.world.componentRegistry().getComponent(cP);

            // Sizes are read once here rather than per table, because they serve both as the field
            // size check and as the per-entity stride.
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

            // Paired with exitIteration in the finally block, so the cache is left balanced even
            // when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // One view per component is reused for every entity; a callback that keeps a view
                // after it returns will see it moved to a later entity.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(cA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(cB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(cC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(cD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(cE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(cF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(cG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(cH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(cI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(cJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(cK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(cL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(cM);
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(cN);
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(cO);
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(cP);

                // Each step yields one matched table; the field pointers, self flags and count are
                // valid only for this step and are re-read every time.
                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entitiesArray = ecs_iter_t.entities(it);

                    long ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                    long ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                    long ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                    long ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                    long ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                    long ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                    long ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                    long ptrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                    long ptrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                    long ptrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                    long ptrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address();
                    long ptrO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                    long ptrP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15).address();

                    // The count may be zero, in which case the inner loop is skipped and no
                    // callback runs for this table.
                    int count = ecs_iter_t.count(it);

                    // A field that is not self is one shared value for every entity in the table,
                    // not an array with one element per entity.
                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);

                    // A shared field gets a zero stride, so its address never moves. For example,
                    // with size 8 and count 3, a self field visits ptr, ptr+8 and ptr+16, while a
                    // shared field stays at ptr for all three.
                    long stepA = selfA ? sizeA : 0;
                    long curA = ptrA;
                    // A shared field's view is pointed once per table here; inside the loop only
                    // self views are moved.
                    if (!selfA) viewA.setBaseAddress(ptrA);

                    long stepB = selfB ? sizeB : 0;
                    long curB = ptrB;
                    if (!selfB) viewB.setBaseAddress(ptrB);

                    long stepC = selfC ? sizeC : 0;
                    long curC = ptrC;
                    if (!selfC) viewC.setBaseAddress(ptrC);

                    long stepD = selfD ? sizeD : 0;
                    long curD = ptrD;
                    if (!selfD) viewD.setBaseAddress(ptrD);

                    long stepE = selfE ? sizeE : 0;
                    long curE = ptrE;
                    if (!selfE) viewE.setBaseAddress(ptrE);

                    long stepF = selfF ? sizeF : 0;
                    long curF = ptrF;
                    if (!selfF) viewF.setBaseAddress(ptrF);

                    long stepG = selfG ? sizeG : 0;
                    long curG = ptrG;
                    if (!selfG) viewG.setBaseAddress(ptrG);

                    long stepH = selfH ? sizeH : 0;
                    long curH = ptrH;
                    if (!selfH) viewH.setBaseAddress(ptrH);

                    long stepI = selfI ? sizeI : 0;
                    long curI = ptrI;
                    if (!selfI) viewI.setBaseAddress(ptrI);

                    long stepJ = selfJ ? sizeJ : 0;
                    long curJ = ptrJ;
                    if (!selfJ) viewJ.setBaseAddress(ptrJ);

                    long stepK = selfK ? sizeK : 0;
                    long curK = ptrK;
                    if (!selfK) viewK.setBaseAddress(ptrK);

                    long stepL = selfL ? sizeL : 0;
                    long curL = ptrL;
                    if (!selfL) viewL.setBaseAddress(ptrL);

                    long stepM = selfM ? sizeM : 0;
                    long curM = ptrM;
                    if (!selfM) viewM.setBaseAddress(ptrM);

                    long stepN = selfN ? sizeN : 0;
                    long curN = ptrN;
                    if (!selfN) viewN.setBaseAddress(ptrN);

                    long stepO = selfO ? sizeO : 0;
                    long curO = ptrO;
                    if (!selfO) viewO.setBaseAddress(ptrO);

                    long stepP = selfP ? sizeP : 0;
                    long curP = ptrP;
                    if (!selfP) viewP.setBaseAddress(ptrP);

                    for (int i = 0; i < count; i++) {
                        // The entity id is read per index as a 64-bit value, so it lines up with
                        // the component rows at the same index.
                        long entityId = entitiesArray.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Every view must be repointed before the callback, because the views are
                        // shared and still hold the previous entity's address.
                        if (selfA) viewA.setBaseAddress(curA);
                        if (selfB) viewB.setBaseAddress(curB);
                        if (selfC) viewC.setBaseAddress(curC);
                        if (selfD) viewD.setBaseAddress(curD);
                        if (selfE) viewE.setBaseAddress(curE);
                        if (selfF) viewF.setBaseAddress(curF);
                        if (selfG) viewG.setBaseAddress(curG);
                        if (selfH) viewH.setBaseAddress(curH);
                        if (selfI) viewI.setBaseAddress(curI);
                        if (selfJ) viewJ.setBaseAddress(curJ);
                        if (selfK) viewK.setBaseAddress(curK);
                        if (selfL) viewL.setBaseAddress(curL);
                        if (selfM) viewM.setBaseAddress(curM);
                        if (selfN) viewN.setBaseAddress(curN);
                        if (selfO) viewO.setBaseAddress(curO);
                        if (selfP) viewP.setBaseAddress(curP);

                        // Called once per matched entity, in table order, with the views pointing
                        // at that entity's rows.
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP);

                        // Advancing after the callback keeps the cursor aligned with i; shared
                        // fields add zero and stay put.
                        curA += stepA;
                        curB += stepB;
                        curC += stepC;
                        curD += stepD;
                        curE += stepE;
                        curF += stepF;
                        curG += stepG;
                        curH += stepH;
                        curI += stepI;
                        curJ += stepJ;
                        curK += stepK;
                        curL += stepL;
                        curM += stepM;
                        curN += stepN;
                        curO += stepO;
                        curP += stepP;
                    }
                }
            } finally {
                // Runs even if an exception leaves the loop, which keeps the enter and exit calls
                // on the cache balanced.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
