package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for queries. It holds the owning world and the native query handle that the
 * iteration methods read.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Walks every table the query matches and returns the id of the first entity whose 17 views
     * pass the predicate, or 0 if none do. The view objects are reused and rebased for each row,
     * so a predicate that keeps a reference past its call will later see another row's data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView>
    long findView(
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
            ComponentView17Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> predicate
    ) {
        // Checked before any native call so that a destroyed query never reaches the native
        // library.
        this.checkDestroyed();

        // The iterator lives in this confined arena. It is freed when the try block ends and may
        // only be used on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no usable iterator came back. The method fails here instead of
            // dereferencing it in ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and sizes are looked up once per call, not once per table or row, because
            // the loop below only reads them.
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
            final Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
            final Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);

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
            final long sizeQ = componentQ.size();

            var viewCache = this.world.viewCache();
            // Every enterIteration is paired with exitIteration in the finally block. An exception
            // from the predicate or a native call therefore still leaves the cache's iteration
            // state balanced.
            viewCache.enterIteration();
            try {
                // These casts are checked only against ComponentView at runtime. If the caller
                // picks a view type that does not match what the cache returns for this class, the
                // ClassCastException appears inside the predicate, not here.
                @SuppressWarnings("unchecked")
                VA viewA = (VA) viewCache.acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) viewCache.acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) viewCache.acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) viewCache.acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) viewCache.acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) viewCache.acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) viewCache.acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) viewCache.acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) viewCache.acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) viewCache.acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) viewCache.acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) viewCache.acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) viewCache.acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) viewCache.acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) viewCache.acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP viewP = (VP) viewCache.acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ viewQ = (VQ) viewCache.acquireComponentMutView(componentClassQ);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Entity ids are 64-bit values indexed by row, matching the cursor position in
                    // each field.
                    final MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field indexes 0 to 16 follow the order of the class arguments A to Q. The
                    // query's terms must line up with that order, and each size must match the
                    // registered component, or reads land on the wrong bytes.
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
                    final long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();

                    // count is the number of rows in the current table. It bounds both the entity
                    // array and every self-field cursor.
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
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);

                    // Non-self fields point at one shared value, so their view is set once and never advanced
                    final long stepA = isSelfA ? sizeA : 0;
                    long cursorA = baseA;
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    final long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    final long stepCv = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    final long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    final long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    final long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    final long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    final long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    final long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    final long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                    final long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) viewK.setBaseAddress(baseK);

                    final long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) viewL.setBaseAddress(baseL);

                    final long stepM = isSelfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!isSelfM) viewM.setBaseAddress(baseM);

                    final long stepN = isSelfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!isSelfN) viewN.setBaseAddress(baseN);

                    final long stepO = isSelfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!isSelfO) viewO.setBaseAddress(baseO);

                    final long stepP = isSelfP ? sizeP : 0;
                    long cursorP = baseP;
                    if (!isSelfP) viewP.setBaseAddress(baseP);

                    final long stepQ = isSelfQ ? sizeQ : 0;
                    long cursorQ = baseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                    // A table with count 0 skips this loop entirely. The non-self views above have
                    // still been pointed at their shared value.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are rebased per row. Shared fields keep the address set
                        // once per table above.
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

                        if (predicate.test(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ)) {
                            // The iterator is left partway through its tables here, so it must be
                            // finalized before returning. When the while loop runs out instead,
                            // ecs_iter_next returning false ends the iteration, and no extra call
                            // is made.
                            flecs_h.ecs_iter_fini(iterSeg);
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors move only after the test, so the views passed for row i and the
                        // entity returned for row i always refer to the same row. For a self field
                        // with size 12 starting at base 4096, row 2 is read at 4120.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepCv;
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
                    }
                }
            } finally {
                viewCache.exitIteration();
            }
        }
        // 0 means no entity matched. That includes a query with no matching tables and tables that
        // are all empty.
        return 0L;
    }
}
