package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for query wrappers. It holds the owning world and the native query handle that every
 * iteration starts from.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Searches for the first entity whose components, viewed together, satisfy the predicate.
     * Returns 0 when no entity matches.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView>
    long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS,
            ComponentView19Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> predicate) {
        // Runs before anything reads querySeg, so a destroyed query fails here instead of handing
        // a stale handle to native code.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block exits.
        // iterSeg must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and sizes are looked up before enterIteration. If a lookup throws, there
            // is no view-cache state to undo yet.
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

            // Sizes are read once here because they do not change per row. They are the per-row
            // stride for fields owned by the matched entity.
            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();
            long sizeF = componentF.size();
            long sizeG = componentG.size();
            long sizeH = componentH.size();
            long sizeI = componentI.size();
            long sizeJ = componentJ.size();
            long sizeK = componentK.size();
            long sizeL = componentL.size();
            long sizeM = componentM.size();
            long sizeN = componentN.size();
            long sizeO = componentO.size();
            long sizeP = componentP.size();
            long sizeQ = componentQ.size();
            long sizeR = componentR.size();
            long sizeS = componentS.size();

            // Paired with exitIteration in the finally block, so the cache leaves iteration mode
            // even when the predicate throws or a match returns early.
            this.world.viewCache().enterIteration();
            try {
                // One mutable view per component is reused for every row. The predicate must not
                // keep a view after its call returns, because its base address is moved to the
                // next row.
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);

                // Each step yields one batch of rows from a single table. Field pointers and
                // is-self flags are fetched again for every batch because each table has its own
                // storage.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // The byte index is the term position in the query. componentClassA is assumed
                    // to be term 0 through componentClassS as term 18, so the class order must
                    // match the order the query's terms were declared in.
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

                    // count can be 0, in which case the row loop is skipped and the next batch is
                    // fetched.
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self is not stored per entity in this batch. It has one
                    // value shared by every row.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                    // A self field is an array with one element per row, so its cursor advances by
                    // the component size. A shared field has step 0 and its view is pointed once,
                    // here, rather than on every row. Example: sizeA = 8 and baseA = 0x1000 give
                    // row addresses 0x1000, 0x1008, 0x1010 for rows 0, 1 and 2.
                    long stepA = isSelfA ? sizeA : 0;
                    long cursorA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    long stepM = isSelfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    long stepN = isSelfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);

                    long stepO = isSelfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);

                    long stepP = isSelfP ? sizeP : 0;
                    long cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);

                    long stepQ = isSelfQ ? sizeQ : 0;
                    long cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);

                    long stepR = isSelfR ? sizeR : 0;
                    long cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);

                    long stepS = isSelfS ? sizeS : 0;
                    long cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);

                    // Row i of the batch matches entity i in the entities array. Each self view
                    // therefore sits at base + i * size when the predicate runs.
                    for (int i = 0; i < count; i++) {
                        // Only self views are moved per row. Shared views keep the address set
                        // before the loop.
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
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);

                        // Evaluation stops at the first row for which the predicate returns true.
                        // Rows are visited in batch order, then row order.
                        if (predicate.test(
                            componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                            componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                            componentViewK, componentViewL, componentViewM, componentViewN, componentViewO,
                            componentViewP, componentViewQ, componentViewR, componentViewS)) {
                            // Leaving before ecs_iter_next has returned false leaves the iterator
                            // unfinished, so it is closed explicitly here. When the loop runs to
                            // completion, ecs_iter_next has already finished it.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity id at row i of the current batch is the one returned.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors advance only after the predicate has seen the current row, which
                        // keeps each view aligned with the entity at index i.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC;
                        cursorD += stepD; cursorE += stepE; cursorF += stepF;
                        cursorG += stepG; cursorH += stepH; cursorI += stepI;
                        cursorJ += stepJ; cursorK += stepK; cursorL += stepL;
                        cursorM += stepM; cursorN += stepN; cursorO += stepO;
                        cursorP += stepP; cursorQ += stepQ; cursorR += stepR;
                        cursorS += stepS;
                    }
                }
            } finally {
                // This runs on every exit path, including the early return and exceptions thrown
                // by the predicate or by native calls.
                this.world.viewCache().exitIteration();
            }
        }
        // Reached only when every batch was exhausted without a match. Callers must treat 0 as "no
        // entity found".
        return 0L;
    }

}
