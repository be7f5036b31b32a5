package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Abstract base class for Flecs query wrappers.
 * Manages the lifecycle and execution of Flecs queries.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;


    /**
     * Returns the id of the first entity, in iteration order, for which the predicate returns
     * true, or 0 when no row matches. The class arguments must follow the query's term order:
     * class A is read as field 0, class B as field 1, and so on up to class R as field 17.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView>
    long findView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                  Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                  Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                  Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                  ComponentView18Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> predicate) {

        // Checked before any native call so a destroyed query never reaches ecs_query_iter.
        this.checkDestroyed();

        // The iterator struct is allocated in this confined arena and freed when the block exits,
        // so the iterator must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means there is no iterator struct to advance, so this fails here
            // instead of inside ecs_iter_next.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are resolved before enterIteration, so a failed lookup here leaves the
            // view cache's iteration state untouched.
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

            // Paired with exitIteration in the finally block, so the pairing holds on a match, on
            // no match, and when the predicate throws.
            this.world.viewCache().enterIteration();
            try {
                // One view per component is reused for every row, and only its base address moves.
                // A predicate that keeps a view keeps a reference that will point at later rows,
                // not a copy. Because the cast to VA is erased, a view type that does not match
                // only fails where the predicate uses it.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);

                // Each step yields one batch of matched rows that share the same field layout.
                // When ecs_iter_next returns false, Flecs has already cleaned up the iterator, so
                // only an early exit needs ecs_iter_fini.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // The byte argument is the field index and must equal the term position. The
                    // size passed is the registered component size and should equal the element
                    // size Flecs stores for that field.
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

                    // The number of rows in this batch. When it is 0 the row loop is skipped and
                    // the predicate is not called.
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self is matched on an entity other than the one being
                    // iterated, so every row in the batch reads the same value.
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

                    // Non-self fields point at a single shared value, so their view stays fixed for the whole table
                    long stepA = isSelfA ? sizeA : 0;
                    long curA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0;
                    long curB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0;
                    long curC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0;
                    long curD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0;
                    long curE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0;
                    long curF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0;
                    long curG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0;
                    long curH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0;
                    long curI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0;
                    long curJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0;
                    long curK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0;
                    long curL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0;
                    long curM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0;
                    long curN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0;
                    long curO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0;
                    long curP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0;
                    long curQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0;
                    long curR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);

                    // Row i of a self field starts at base plus i times size. For example, with
                    // sizeA 8 and baseA 0x1000, row 3 is at 0x1018. A non-self field keeps the
                    // address set before this loop.
                    for (int i = 0; i < count; i++) {
                        // Views are repointed before the predicate runs, so the predicate sees row
                        // i for every self field.
                        if (isSelfA) componentViewA.setBaseAddress(curA);
                        if (isSelfB) componentViewB.setBaseAddress(curB);
                        if (isSelfC) componentViewC.setBaseAddress(curC);
                        if (isSelfD) componentViewD.setBaseAddress(curD);
                        if (isSelfE) componentViewE.setBaseAddress(curE);
                        if (isSelfF) componentViewF.setBaseAddress(curF);
                        if (isSelfG) componentViewG.setBaseAddress(curG);
                        if (isSelfH) componentViewH.setBaseAddress(curH);
                        if (isSelfI) componentViewI.setBaseAddress(curI);
                        if (isSelfJ) componentViewJ.setBaseAddress(curJ);
                        if (isSelfK) componentViewK.setBaseAddress(curK);
                        if (isSelfL) componentViewL.setBaseAddress(curL);
                        if (isSelfM) componentViewM.setBaseAddress(curM);
                        if (isSelfN) componentViewN.setBaseAddress(curN);
                        if (isSelfO) componentViewO.setBaseAddress(curO);
                        if (isSelfP) componentViewP.setBaseAddress(curP);
                        if (isSelfQ) componentViewQ.setBaseAddress(curQ);
                        if (isSelfR) componentViewR.setBaseAddress(curR);

                        if (predicate.test(componentViewA, componentViewB, componentViewC,
                                componentViewD, componentViewE, componentViewF,
                                componentViewG, componentViewH, componentViewI,
                                componentViewJ, componentViewK, componentViewL,
                                componentViewM, componentViewN, componentViewO,
                                componentViewP, componentViewQ, componentViewR)) {
                            // Leaving before ecs_iter_next returns false means the iterator has
                            // not finished by itself. It is finished here before the arena frees
                            // its struct.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity id for row i comes from the batch's entities array, read
                            // at the same row index as the component views.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Advances happen only after a row is rejected. A step of 0 leaves a
                        // shared field on its single value.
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
                        curQ += stepQ;
                        curR += stepR;
                    }
                }
            } finally {
                // Runs after ecs_iter_fini on the match path and after the iterator is exhausted
                // otherwise, but always before the arena closes.
                this.world.viewCache().exitIteration();
            }
        }
        // 0 is returned only after every batch has been tested and the predicate never returned
        // true.
        return 0L;
    }
}
