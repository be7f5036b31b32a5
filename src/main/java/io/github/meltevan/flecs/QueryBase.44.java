package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback once per matched row with sixteen component views. The
     * class at parameter position n is read from query field n (0..15), so the class order must
     * match the query's term order. The same view objects are reused for every row, so the
     * callback must not keep a view after it returns.
     */
    public <
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView
    > void eachView(
        final Class<A> ca, final Class<B> cb, final Class<C> cc, final Class<D> cd, final Class<E> ce, final Class<F> cf, final Class<G> cg, final Class<H> ch, final Class<I> ci, final Class<J> cj, final Class<K> ck, final Class<L> cl, final Class<M> cm, final Class<N> cn, final Class<O> co, final Class<P> cp,
        final ComponentView16WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback
    ) {
        // Fails before the native query or world segment is used.
        checkDestroyed();
        // The iterator lives in this confined arena and is freed when the block ends. The
        // iterator, the Iter wrapper and the view addresses are only valid inside this call and on
        // this thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // Stops before a zero address is handed to ecs_iter_next or the field accessors.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Lookups and sizes are resolved once here, not for each table or row.
            final Component<?> componentA = world.componentRegistry().getComponent(ca);
            final Component<?> componentB = world.componentRegistry().getComponent(cb);
            final Component<?> componentC = world.componentRegistry().getComponent(cc);
            final Component<?> componentD = world.componentRegistry().getComponent(cd);
            final Component<?> componentE = world.componentRegistry().getComponent(ce);
            final Component<?> componentF = world.componentRegistry().getComponent(cf);
            final Component<?> componentG = world.componentRegistry().getComponent(cg);
            final Component<?> componentH = world.componentRegistry().getComponent(ch);
            final Component<?> componentI = world.componentRegistry().getComponent(ci);
            final Component<?> componentJ = world.componentRegistry().getComponent(cj);
            final Component<?> componentK = world.componentRegistry().getComponent(ck);
            final Component<?> componentL = world.componentRegistry().getComponent(cl);
            final Component<?> componentM = world.componentRegistry().getComponent(cm);
            final Component<?> componentN = world.componentRegistry().getComponent(cn);
            final Component<?> componentO = world.componentRegistry().getComponent(co);
            final Component<?> componentP = world.componentRegistry().getComponent(cp);

            // Each size is the per-row stride within a self-matched column and is also passed to
            // ecs_field_w_size.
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
            final long sizeP = componentP.size();

            // Paired with exitIteration in the finally block, so the cache leaves iteration mode
            // even if a lookup or the callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked and erased. If the cached view's class does not match VA,
                // the error surfaces where the callback uses the view.
                @SuppressWarnings("unchecked") final VA viewA = (VA) world.viewCache().acquireComponentMutView(ca);
                @SuppressWarnings("unchecked") final VB viewB = (VB) world.viewCache().acquireComponentMutView(cb);
                @SuppressWarnings("unchecked") final VC viewC = (VC) world.viewCache().acquireComponentMutView(cc);
                @SuppressWarnings("unchecked") final VD viewD = (VD) world.viewCache().acquireComponentMutView(cd);
                @SuppressWarnings("unchecked") final VE viewE = (VE) world.viewCache().acquireComponentMutView(ce);
                @SuppressWarnings("unchecked") final VF viewF = (VF) world.viewCache().acquireComponentMutView(cf);
                @SuppressWarnings("unchecked") final VG viewG = (VG) world.viewCache().acquireComponentMutView(cg);
                @SuppressWarnings("unchecked") final VH viewH = (VH) world.viewCache().acquireComponentMutView(ch);
                @SuppressWarnings("unchecked") final VI viewI = (VI) world.viewCache().acquireComponentMutView(ci);
                @SuppressWarnings("unchecked") final VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(cj);
                @SuppressWarnings("unchecked") final VK viewK = (VK) world.viewCache().acquireComponentMutView(ck);
                @SuppressWarnings("unchecked") final VL viewL = (VL) world.viewCache().acquireComponentMutView(cl);
                @SuppressWarnings("unchecked") final VM viewM = (VM) world.viewCache().acquireComponentMutView(cm);
                @SuppressWarnings("unchecked") final VN viewN = (VN) world.viewCache().acquireComponentMutView(cn);
                @SuppressWarnings("unchecked") final VO viewO = (VO) world.viewCache().acquireComponentMutView(co);
                @SuppressWarnings("unchecked") final VP viewP = (VP) world.viewCache().acquireComponentMutView(cp);

                // A single Iter is reused. It is re-pointed at the iterator for each batch before
                // any callback sees it.
                Iter iter = new Iter(iterSeg, world);

                // Each true result yields one batch of rows from one table. A false result ends
                // the iteration.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);
                    // Field indices 0..15 follow parameter order. The address is the start of that
                    // field's data for the current batch only, and it changes on the next
                    // ecs_iter_next.
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();

                    // When count is 0, the row loop does not run and the callback is not called
                    // for this batch.
                    final int count = ecs_iter_t.count(iterSeg);

                    // Self-ness is checked per batch, because the same field can be matched on the
                    // entity in one table and elsewhere in another.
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

                    // Fields not matched on the entity itself point at one shared value and do not advance per row
                    long cursorA = baseA,
                        cursorB = baseB,
                        cursorC = baseC,
                        cursorD = baseD,
                        cursorE = baseE,
                        cursorF = baseF,
                        cursorG = baseG,
                        cursorH = baseH,
                        cursorI = baseI,
                        cursorJ = baseJ,
                        cursorK = baseK,
                        cursorL = baseL,
                        cursorM = baseM,
                        cursorN = baseN,
                        cursorO = baseO,
                        cursorP = baseP;
                    // A shared field gets a stride of 0 and is pointed once per batch. For
                    // example, a self field with sizeA = 12 is read at baseA, baseA + 12, baseA +
                    // 24 for rows 0, 1, 2. A shared field is read at baseA for every row.
                    final long stepA = isSelfA ? sizeA : 0;
                    if (!isSelfA) viewA.setBaseAddress(baseA);
                    final long stepB = isSelfB ? sizeB : 0;
                    if (!isSelfB) viewB.setBaseAddress(baseB);
                    final long stepC = isSelfC ? sizeC : 0;
                    if (!isSelfC) viewC.setBaseAddress(baseC);
                    final long stepD = isSelfD ? sizeD : 0;
                    if (!isSelfD) viewD.setBaseAddress(baseD);
                    final long stepE = isSelfE ? sizeE : 0;
                    if (!isSelfE) viewE.setBaseAddress(baseE);
                    final long stepF = isSelfF ? sizeF : 0;
                    if (!isSelfF) viewF.setBaseAddress(baseF);
                    final long stepG = isSelfG ? sizeG : 0;
                    if (!isSelfG) viewG.setBaseAddress(baseG);
                    final long stepH = isSelfH ? sizeH : 0;
                    if (!isSelfH) viewH.setBaseAddress(baseH);
                    final long stepI = isSelfI ? sizeI : 0;
                    if (!isSelfI) viewI.setBaseAddress(baseI);
                    final long stepJ = isSelfJ ? sizeJ : 0;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                    final long stepK = isSelfK ? sizeK : 0;
                    if (!isSelfK) viewK.setBaseAddress(baseK);
                    final long stepL = isSelfL ? sizeL : 0;
                    if (!isSelfL) viewL.setBaseAddress(baseL);
                    final long stepM = isSelfM ? sizeM : 0;
                    if (!isSelfM) viewM.setBaseAddress(baseM);
                    final long stepN = isSelfN ? sizeN : 0;
                    if (!isSelfN) viewN.setBaseAddress(baseN);
                    final long stepO = isSelfO ? sizeO : 0;
                    if (!isSelfO) viewO.setBaseAddress(baseO);
                    final long stepP = isSelfP ? sizeP : 0;
                    if (!isSelfP) viewP.setBaseAddress(baseP);

                    // Only self fields are re-pointed per row. Shared views keep the address set
                    // before this loop.
                    for (int r = 0; r < count; r++) {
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

                        // r is the row index within the current batch, not a global entity index.
                        callback.accept(iter, r,
                            viewA, viewB, viewC, viewD, viewE, viewF, viewG,
                            viewH, viewI, viewJ, viewK, viewL, viewM, viewN,
                            viewO, viewP
                        );

                        // Cursors advance after the callback, so row r is read at base + r * step.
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
                    }
                }
            } finally {
                // Runs on normal exit and on exceptions. It is still inside the arena block, so it
                // runs before the iterator memory is freed.
                world.viewCache().exitIteration();
            }
        }
    }
}
