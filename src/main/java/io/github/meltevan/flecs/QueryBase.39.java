package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds a world and a native query handle. Every public method checks the destroyed state before
 * passing querySeg to native calls.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the entity id of the first row whose views pass the predicate, or 0 when no row
     * does. The predicate receives the same view objects on every row, moved to each row's memory,
     * so it must not keep a view past the call.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            ComponentView15Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> predicate) {
        // This check runs before the native iterator is created, so no native call touches a
        // destroyed query.
        checkDestroyed();

        // The iterator lives in this confined arena and is freed when the try block closes. It
        // must not escape the block or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // ecs_query_iter hands back the iterator as a segment. An address of 0 is rejected
            // before any field access dereferences it.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
            final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
            final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
            final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
            final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
            final Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
            final Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
            final Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
            final Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            final Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
            final Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
            final Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
            final Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
            final Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);

            // Sizes are looked up once per call. They are reused as both the ecs_field_w_size
            // argument and the per-row stride.
            final long sizeA = componentA.size();
            final long sizeB = componentB.size();
            final long sizeC = componentC.size();
            final long sizeD = componentD.size();
            final long sizeE = componentE.size();
            final long sizeF = componentF.size();
            final long sizeG = componentG.size();
            final long sizeH = componentH.size();
            final long sizeI = componentI.size();
            final long sizeJ = componentJ.size();
            final long sizeK = componentK.size();
            final long sizeL = componentL.size();
            final long sizeM = componentM.size();
            final long sizeN = componentN.size();
            final long sizeO = componentO.size();

            // The enter/exit pair brackets every view acquired below. The finally block runs
            // exitIteration on the early return and on exceptions too, so the cache is never left
            // inside an iteration.
            this.world.viewCache().enterIteration();
            try {
                // The cast is unchecked. VA must be the view type the cache produces for
                // componentClassA, otherwise the failure shows up only where the predicate uses
                // the view.
                final VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                final VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                final VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                final VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                final VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                final VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                final VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                final VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                final VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                final VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                final VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                final VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                final VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                final VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                final VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    final MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    
                    // Field index N is read with the size of the Nth class, so the classes must be
                    // passed in the same order as the query's terms. A mismatch reads the wrong
                    // column with the wrong stride.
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
                    
                    // The number of rows in the current batch. A batch with 0 rows skips the row
                    // loop entirely.
                    final int count = ecs_iter_t.count(iterSeg);

                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);

                    // Shared (non-self) fields point at a single value, so their view stays fixed
                    final long stepA = isSelfA ? sizeA : 0;
                    // For a self field the cursor walks the column by one element per row. With
                    // sizeA = 8 and count = 3 the view sees baseA, baseA + 8 and baseA + 16. With
                    // step 0 the cursor never moves.
                    long cursorA = baseA;
                    // A shared field is positioned once per batch, because every row reads the
                    // same value.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    final long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    final long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    final long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    final long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    final long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    final long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    final long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    final long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    final long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    final long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    final long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    final long stepM = isSelfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    final long stepN = isSelfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);

                    final long stepO = isSelfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);

                    // Only self views move inside the row loop. Shared views were positioned once
                    // per batch above.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);
                        if (isSelfM) componentViewM.setBaseAddress(cursorM);
                        if (isSelfN) componentViewN.setBaseAddress(cursorN);
                        if (isSelfO) componentViewO.setBaseAddress(cursorO);

                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                            componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                            componentViewK, componentViewL, componentViewM, componentViewN, componentViewO)) {
                            // Stopping before ecs_iter_next returns false leaves the iterator
                            // unfinished, so it is finalized here before returning. When the loop
                            // runs to the end, ecs_iter_next cleans it up itself.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entities array is indexed with the same i as the cursors, which
                            // gives the id of the matched row.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors advance only after the predicate declines the row, so index i
                        // and every cursor always refer to the same row.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE;
                        cursorF += stepF; cursorG += stepG; cursorH += stepH; cursorI += stepI; cursorJ += stepJ;
                        cursorK += stepK; cursorL += stepL; cursorM += stepM; cursorN += stepN; cursorO += stepO;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // 0 means no row in any batch matched, including when the query yields nothing.
        return 0L;
    }

    /**
     * Calls the callback once per matched row with values read through each Component. Unlike
     * findView it uses no view cache, and it always drains the iterator.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P> void each(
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
            Component16Callback<A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P> callback
    ) {
        // Same precondition as in findView. No native call is made on a destroyed query.
        checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            final Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            final Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            final Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            final Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            final Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            final Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            final Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            final Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            final Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
            final Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            final Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            final Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
            final Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);

            final long sizeA = componentA.size(); final long sizeB = componentB.size();
            final long sizeC = componentC.size(); final long sizeD = componentD.size();
            final long sizeE = componentE.size(); final long sizeF = componentF.size();
            final long sizeG = componentG.size(); final long sizeH = componentH.size();
            final long sizeI = componentI.size(); final long sizeJ = componentJ.size();
            final long sizeK = componentK.size(); final long sizeL = componentL.size();
            final long sizeM = componentM.size(); final long sizeN = componentN.size();
            final long sizeO = componentO.size(); final long sizeP = componentP.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field segments are fetched fresh for each batch, since each table result has its
                // own column pointers.
                final MemorySegment cA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                final MemorySegment cB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                final MemorySegment cC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                final MemorySegment cD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                final MemorySegment cE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                final MemorySegment cF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                final MemorySegment cG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                final MemorySegment cH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                final MemorySegment cI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                final MemorySegment cJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                final MemorySegment cK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                final MemorySegment cL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                final MemorySegment cM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                final MemorySegment cN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                final MemorySegment cO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                final MemorySegment cP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);

                int count = ecs_iter_t.count(iterSeg);
                // A result without a table still yields one callback invocation
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);

                for (int i = 0; i < count; i++) {
                    // A null field pointer gives the callback a null instead of a read. A self
                    // field reads row i at offset i * size; with sizeA = 12 and i = 2 that is byte
                    // 24. A shared field always reads offset 0.
                    final A vA = cA.address() == 0 ? null : componentA.read(cA, (isSelfA ? i : 0) * sizeA);
                    final B vB = cB.address() == 0 ? null : componentB.read(cB, (isSelfB ? i : 0) * sizeB);
                    final C vC = cC.address() == 0 ? null : componentC.read(cC, (isSelfC ? i : 0) * sizeC);
                    final D vD = cD.address() == 0 ? null : componentD.read(cD, (isSelfD ? i : 0) * sizeD);
                    final E vE = cE.address() == 0 ? null : componentE.read(cE, (isSelfE ? i : 0) * sizeE);
                    final F vF = cF.address() == 0 ? null : componentF.read(cF, (isSelfF ? i : 0) * sizeF);
                    final G vG = cG.address() == 0 ? null : componentG.read(cG, (isSelfG ? i : 0) * sizeG);
                    final H vH = cH.address() == 0 ? null : componentH.read(cH, (isSelfH ? i : 0) * sizeH);
                    final I vI = cI.address() == 0 ? null : componentI.read(cI, (isSelfI ? i : 0) * sizeI);
                    final J vJ = cJ.address() == 0 ? null : componentJ.read(cJ, (isSelfJ ? i : 0) * sizeJ);
                    final K vK = cK.address() == 0 ? null : componentK.read(cK, (isSelfK ? i : 0) * sizeK);
                    final L vL = cL.address() == 0 ? null : componentL.read(cL, (isSelfL ? i : 0) * sizeL);
                    final M vM = cM.address() == 0 ? null : componentM.read(cM, (isSelfM ? i : 0) * sizeM);
                    final N vN = cN.address() == 0 ? null : componentN.read(cN, (isSelfN ? i : 0) * sizeN);
                    final O vO = cO.address() == 0 ? null : componentO.read(cO, (isSelfO ? i : 0) * sizeO);
                    final P vP = cP.address() == 0 ? null : componentP.read(cP, (isSelfP ? i : 0) * sizeP);
                    // The values are produced from native memory on every row. The callback sees
                    // them in the order of the class arguments.
                    callback.accept(vA,vB,vC,vD,vE,vF,vG,vH,vI,vJ,vK,vL,vM,vN,vO,vP);
                }
            }
        }
    }
}
