package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the owning world and the native query handle that every search iterates. Subclasses
 * provide both.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity that matches the predicate using component views.
     * Data is accessed via mutable views from the view cache (slides pointer during iteration).
     * Returns 0 if no entity matches.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView> long findView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, ComponentView25Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> predicate) {
        // The destroyed check runs before any arena is opened and before any native call is made
        // with querySeg.
        checkDestroyed();
        
        // The iterator struct lives in this confined arena. It is freed when the try block ends,
        // so iterSeg must not escape this method, and the whole search must run on the calling
        // thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was created. It is rejected before any field is
            // read through it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, outside the loops, so no lookup cost falls
            // on each row.
            Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
            Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
            Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
            Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
            Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
            Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
            Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
            Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
            Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
            Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
            Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
            Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
            Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
            Component<?> componentY = world.componentRegistry().getComponent(componentClassY);

            // Sizes are read once per call and used for every batch, both as the expected field
            // size and as the row stride.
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
            long sizeT = componentT.size();
            long sizeU = componentU.size();
            long sizeV = componentV.size();
            long sizeW = componentW.size();
            long sizeX = componentX.size();
            long sizeY = componentY.size();

            // Iteration is entered only after the null-iterator check and the registry lookups. A
            // failure in those steps therefore leaves nothing for the finally block to undo. Every
            // enterIteration must be matched by the exitIteration below.
            world.viewCache().enterIteration();
            try {
                // The cast is not checked against VA at this point. A view class that does not
                // match the predicate's type only fails once the predicate uses the view.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked") VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                     // The entity array belongs to the current batch and is valid only until the
                     // next ecs_iter_next call.
                     MemorySegment entities = ecs_iter_t.entities(iterSeg);
                     // Field pointers differ for each table, so they are fetched again for every
                     // batch. The size passed here must be the same size that is used as the
                     // stride below.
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
                     long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                     long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();

                     // A batch with count 0 skips the row loop and moves on to the next batch.
                     int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self comes from another source than the matched entity.
                    // Its pointer then addresses a single value shared by all rows in the batch,
                    // not an array with one value per row.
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
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);

                    // Self fields hold one value per row, so the cursor steps by the component
                    // size. For example, with size 12 the rows 0, 1 and 2 read at base, base+12
                    // and base+24. Shared fields have step 0 and their view is set here once per
                    // batch, because every row reads the same value.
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
                    long stepT = isSelfT ? sizeT : 0;
                    long cursorT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0;
                    long cursorU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0;
                    long cursorV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0;
                    long cursorW = baseW;
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0;
                    long cursorX = baseX;
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0;
                    long cursorY = baseY;
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);

                    // Only self views are moved inside the row loop. Views for shared fields keep
                    // the single address set above for the whole batch.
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
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);

                        // The views are mutable and are rebased before the next test. A predicate
                        // that keeps a view past this call will later see another row's data, not
                        // this entity's.
                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY)) {
                            // ecs_iter_fini is called only on this early exit. When ecs_iter_next
                            // returns false the iterator has already finished itself, so the
                            // normal loop end must not call it again.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Row i in the entity array is the same row the cursors pointed at
                            // when the predicate was tested. Entity ids are read as 64-bit values.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        // The cursors advance after the test, so row 0 is read at the base
                        // address. After this step, row i is at base + i * size.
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
                        cursorX += stepX;
                        cursorY += stepY;
                    }
                }
            } finally {
                // This runs on every exit path, including the early return and an exception thrown
                // by the predicate. It runs before the arena closes.
                world.viewCache().exitIteration();
            }
        }
        // 0 is returned when no row passes the predicate, and also when the query matches no
        // tables at all.
        return 0L;
    }

}
