package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. It holds the owning world and the native query handle that every iteration
 * here runs against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds and returns the first entity for which the predicate on component views returns {@code true},
     * or {@code 0} if no entity matches.
     */
    public <
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB,
        VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView
    > long findView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
        Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
        Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
        Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
        Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
        Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
        ComponentView28Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> predicate
    ) {
        // The method refuses to run once the query is destroyed, before any native call uses
        // querySeg.
        this.checkDestroyed();

        // The iterator struct is allocated in this confined arena, so it is valid only on this
        // thread and only inside the try block. Closing the arena frees the struct after fini has
        // run or iteration has ended.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no usable iterator, so the method fails instead of passing it
            // to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Field k of the query is matched to the k-th class argument in the field-index calls
            // below, so the classes must be given in the query's term order. Sizes are looked up
            // once per call and reused for every batch. They are taken before enterIteration, so
            // an unregistered class fails here, before any view is acquired.
            long sizeA = this.world.componentRegistry().getComponent(componentClassA).size();
            long sizeB = this.world.componentRegistry().getComponent(componentClassB).size();
            long sizeC = this.world.componentRegistry().getComponent(componentClassC).size();
            long sizeD = this.world.componentRegistry().getComponent(componentClassD).size();
            long sizeE = this.world.componentRegistry().getComponent(componentClassE).size();
            long sizeF = this.world.componentRegistry().getComponent(componentClassF).size();
            long sizeG = this.world.componentRegistry().getComponent(componentClassG).size();
            long sizeH = this.world.componentRegistry().getComponent(componentClassH).size();
            long sizeI = this.world.componentRegistry().getComponent(componentClassI).size();
            long sizeJ = this.world.componentRegistry().getComponent(componentClassJ).size();
            long sizeK = this.world.componentRegistry().getComponent(componentClassK).size();
            long sizeL = this.world.componentRegistry().getComponent(componentClassL).size();
            long sizeM = this.world.componentRegistry().getComponent(componentClassM).size();
            long sizeN = this.world.componentRegistry().getComponent(componentClassN).size();
            long sizeO = this.world.componentRegistry().getComponent(componentClassO).size();
            long sizeP = this.world.componentRegistry().getComponent(componentClassP).size();
            long sizeQ = this.world.componentRegistry().getComponent(componentClassQ).size();
            long sizeR = this.world.componentRegistry().getComponent(componentClassR).size();
            long sizeS = this.world.componentRegistry().getComponent(componentClassS).size();
            long sizeT = this.world.componentRegistry().getComponent(componentClassT).size();
            long sizeU = this.world.componentRegistry().getComponent(componentClassU).size();
            long sizeV = this.world.componentRegistry().getComponent(componentClassV).size();
            long sizeW = this.world.componentRegistry().getComponent(componentClassW).size();
            long sizeX = this.world.componentRegistry().getComponent(componentClassX).size();
            long sizeY = this.world.componentRegistry().getComponent(componentClassY).size();
            long sizeZ = this.world.componentRegistry().getComponent(componentClassZ).size();
            long sizeAA = this.world.componentRegistry().getComponent(componentClassAA).size();
            long sizeAB = this.world.componentRegistry().getComponent(componentClassAB).size();

            // enterIteration and exitIteration are paired through the finally block, so the view
            // cache leaves iteration mode even when the predicate or a native call throws.
            this.world.viewCache().enterIteration();
            try {
                // Each view is a single instance that is re-pointed for every entity, not one
                // object per entity. A predicate that keeps a view beyond its own call sees
                // whatever entity the view was pointed at last. The cast to VA is unchecked, so
                // the view type the caller declares must be the one the cache returns for that
                // class.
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
                VT componentViewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                VAA componentViewAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                // All 28 views are acquired before the first batch and reused for every batch.
                // Acquiring them per entity is not needed because only their base addresses
                // change.
                VAB componentViewAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);

                // Each successful step yields one batch of entities that share a table. The loop
                // ends when flecs reports no more batches.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The entity array is taken per batch. Its index i lines up with the cursor
                    // position of every owned field.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Column addresses are fetched again for every batch, because each batch can
                    // come from a different table with its own storage. The byte argument is the
                    // field index, 0 to 27, in the same order as the classes.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    // Fields B to AB follow the same rule as field A. The field index passed is
                    // the class's position among the arguments.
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
                    long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();

                    // A batch with count 0 skips the inner loop, and only the fixed views are
                    // re-pointed.
                    int count = ecs_iter_t.count(iterSeg);

                    // Ownership is checked per batch. The same field can be owned by the entities
                    // in one table and shared in another, so the step and base setup below are
                    // redone every time.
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
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);

                    // A field that is not owned by the matched entities holds one shared value for
                    // the whole batch. That field gets a step of 0 and its view is pointed at the
                    // value once, here. An owned field walks its column by the component size, so
                    // with sizeA = 12 and baseA = 0x1000 the third entity (i = 2) reads from
                    // 0x1000 + 2 * 12 = 0x1018.
                    long stepA = isSelfA ? sizeA : 0; long cursorA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    // Fields B to AB use the same rule as field A: step 0 and a single base for
                    // shared values, and the component size for owned columns.
                    long stepB = isSelfB ? sizeB : 0; long cursorB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0; long cursorC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0; long cursorD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0; long cursorE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0; long cursorF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0; long cursorG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0; long cursorH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0; long cursorI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0; long cursorJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0; long cursorK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0; long cursorL = baseL; if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0; long cursorM = baseM; if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0; long cursorN = baseN; if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0; long cursorO = baseO; if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0; long cursorP = baseP; if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0; long cursorQ = baseQ; if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0; long cursorR = baseR; if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0; long cursorS = baseS; if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    long stepT = isSelfT ? sizeT : 0; long cursorT = baseT; if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0; long cursorU = baseU; if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0; long cursorV = baseV; if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0; long cursorW = baseW; if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0; long cursorX = baseX; if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0; long cursorY = baseY; if (!isSelfY) componentViewY.setBaseAddress(baseY);
                    long stepZ = isSelfZ ? sizeZ : 0; long cursorZ = baseZ; if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);
                    long stepAA = isSelfAA ? sizeAA : 0; long cursorAA = baseAA; if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);
                    long stepAB = isSelfAB ? sizeAB : 0; long cursorAB = baseAB; if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);

                    for (int i = 0 ; i < count; ++i) {
                        // Only owned fields move per entity. Shared fields keep the address set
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
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);
                        if (isSelfZ) componentViewZ.setBaseAddress(cursorZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(cursorAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(cursorAB);

                        // The predicate gets the views in the same order as the classes, so its
                        // parameter k corresponds to field k of the query.
                        if (predicate.test(
                                componentViewA, componentViewB, componentViewC, componentViewD,
                                componentViewE, componentViewF, componentViewG, componentViewH,
                                componentViewI, componentViewJ, componentViewK, componentViewL,
                                componentViewM, componentViewN, componentViewO, componentViewP,
                                componentViewQ, componentViewR, componentViewS, componentViewT,
                                componentViewU, componentViewV, componentViewW, componentViewX,
                                componentViewY, componentViewZ, componentViewAA, componentViewAB
                        )) {
                            // Leaving the loop before ecs_iter_next has returned false means flecs
                            // never cleaned up the iterator, so it has to be finished by hand
                            // before returning. When the loop runs to the end, ecs_iter_next has
                            // already finished it, so no fini call follows the loop.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The id is read from the batch's entity array at the same index i
                            // that the cursors reached. The finally block still calls
                            // exitIteration on this early return.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors advance only after the predicate has rejected entity i, so a
                        // match returns with the cursors still on it. Shared fields add their step
                        // of 0 and stay in place.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD;
                        cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH;
                        cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL;
                        cursorM += stepM; cursorN += stepN; cursorO += stepO; cursorP += stepP;
                        cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT;
                        cursorU += stepU; cursorV += stepV; cursorW += stepW; cursorX += stepX;
                        cursorY += stepY; cursorZ += stepZ; cursorAA += stepAA; cursorAB += stepAB;
                    }
                }
            } finally {
                // This runs on every exit path, covering a normal finish, the early return and any
                // exception.
                this.world.viewCache().exitIteration();
            }
        }

        // 0 is the no-match result. It is returned when every batch has been visited without the
        // predicate accepting an entity, including when the query matches nothing at all.
        return 0L;
    }

}
