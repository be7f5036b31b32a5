package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for query implementations, holding the owning world and the native query segment.
 */
public abstract class QueryBase {

    protected final World world;
    /**
     * This is the native query handle that each eachView call iterates. It is used together with
     * the world's segment.
     */
    protected final MemorySegment querySeg;

    /**
     * This visits every row matched by the query, passing up to 15 mutable component views. Writes
     * made through a view land directly in native component storage.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            ComponentView15WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback
    ) {
        // This runs before any native call, so a destroyed query fails in Java and never reaches
        // the native query segment.
        checkDestroyed();

        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // Neither the iterator nor anything derived from it may be used after this method returns
        // or from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator exists. Stopping here keeps the native calls below
            // from reading through it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // The registry is resolved once per call, before iteration starts, and not again for
            // each table or row.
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

            // A component's size does not change between tables, so it is read once here and not
            // for every table.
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

            // This must be paired with the exitIteration in the finally block. That way the view
            // cache leaves iteration mode even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // The views are fetched once and reused for every row and table. The callback gets
                // the same objects each time, repointed at new memory, so a view kept past one
                // call will read later rows.
                VA compView0 = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB compView1 = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC compView2 = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD compView3 = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE compView4 = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF compView5 = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG compView6 = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH compView7 = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI compView8 = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ compView9 = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK compView10 = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL compView11 = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM compView12 = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN compView13 = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO compView14 = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);

                // One Iter object serves the whole iteration. It is given the iterator segment
                // again for every table before the callback sees it.
                Iter iter = new Iter(iterSeg, this.world);
                // Each call moves to the next matching table. Fields and counts read from the
                // previous table are no longer valid after it.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // Field indexes 0 to 14 follow query term order. The class arguments must be
                    // given in that same order, or each view is laid over another component's
                    // memory using the wrong size.
                    long baseAddrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseAddrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseAddrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseAddrD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseAddrE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseAddrF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseAddrG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseAddrH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseAddrI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseAddrJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseAddrK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseAddrL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseAddrM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseAddrN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseAddrO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();

                    // This is the number of rows in the current table. When it is 0 the row loop
                    // is skipped and no view is repointed for that table.
                    int count = ecs_iter_t.count(iterSeg);

                    // Whether each field is stored per row in this table or shared from another
                    // entity. This can differ from one table to the next, so it is checked inside
                    // the table loop.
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

                    // Shared (non-self) fields point at a single value, so their view is set once per table
                    long strideA = isSelfA ? sizeA : 0;
                    // Owned fields are repointed inside the row loop. Shared fields are pointed
                    // here once per table because their address never moves.
                    long currentAddrA = baseAddrA;
                    if (!isSelfA) {
                        compView0.setBaseAddress(baseAddrA);
                    }
                    long strideB = isSelfB ? sizeB : 0;
                    long currentAddrB = baseAddrB;
                    if (!isSelfB) {
                        compView1.setBaseAddress(baseAddrB);
                    }
                    long strideC = isSelfC ? sizeC : 0;
                    long currentAddrC = baseAddrC;
                    if (!isSelfC) {
                        compView2.setBaseAddress(baseAddrC);
                    }
                    long strideD = isSelfD ? sizeD : 0;
                    long currentAddrD = baseAddrD;
                    if (!isSelfD) {
                        compView3.setBaseAddress(baseAddrD);
                    }
                    long strideE = isSelfE ? sizeE : 0;
                    long currentAddrE = baseAddrE;
                    if (!isSelfE) {
                        compView4.setBaseAddress(baseAddrE);
                    }
                    long strideF = isSelfF ? sizeF : 0;
                    long currentAddrF = baseAddrF;
                    if (!isSelfF) {
                        compView5.setBaseAddress(baseAddrF);
                    }
                    long strideG = isSelfG ? sizeG : 0;
                    long currentAddrG = baseAddrG;
                    if (!isSelfG) {
                        compView6.setBaseAddress(baseAddrG);
                    }
                    long strideH = isSelfH ? sizeH : 0;
                    long currentAddrH = baseAddrH;
                    if (!isSelfH) {
                        compView7.setBaseAddress(baseAddrH);
                    }
                    long strideI = isSelfI ? sizeI : 0;
                    long currentAddrI = baseAddrI;
                    if (!isSelfI) {
                        compView8.setBaseAddress(baseAddrI);
                    }
                    long strideJ = isSelfJ ? sizeJ : 0;
                    long currentAddrJ = baseAddrJ;
                    if (!isSelfJ) {
                        compView9.setBaseAddress(baseAddrJ);
                    }
                    long strideK = isSelfK ? sizeK : 0;
                    long currentAddrK = baseAddrK;
                    if (!isSelfK) {
                        compView10.setBaseAddress(baseAddrK);
                    }
                    long strideL = isSelfL ? sizeL : 0;
                    long currentAddrL = baseAddrL;
                    if (!isSelfL) {
                        compView11.setBaseAddress(baseAddrL);
                    }
                    long strideM = isSelfM ? sizeM : 0;
                    long currentAddrM = baseAddrM;
                    if (!isSelfM) {
                        compView12.setBaseAddress(baseAddrM);
                    }
                    long strideN = isSelfN ? sizeN : 0;
                    long currentAddrN = baseAddrN;
                    if (!isSelfN) {
                        compView13.setBaseAddress(baseAddrN);
                    }
                    long strideO = isSelfO ? sizeO : 0;
                    long currentAddrO = baseAddrO;
                    if (!isSelfO) {
                        compView14.setBaseAddress(baseAddrO);
                    }

                    // All 15 views must point at row i before the callback runs. Only owned fields
                    // need to move here.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) {
                            compView0.setBaseAddress(currentAddrA);
                        }
                        if (isSelfB) {
                            compView1.setBaseAddress(currentAddrB);
                        }
                        if (isSelfC) {
                            compView2.setBaseAddress(currentAddrC);
                        }
                        if (isSelfD) {
                            compView3.setBaseAddress(currentAddrD);
                        }
                        if (isSelfE) {
                            compView4.setBaseAddress(currentAddrE);
                        }
                        if (isSelfF) {
                            compView5.setBaseAddress(currentAddrF);
                        }
                        if (isSelfG) {
                            compView6.setBaseAddress(currentAddrG);
                        }
                        if (isSelfH) {
                            compView7.setBaseAddress(currentAddrH);
                        }
                        if (isSelfI) {
                            compView8.setBaseAddress(currentAddrI);
                        }
                        if (isSelfJ) {
                            compView9.setBaseAddress(currentAddrJ);
                        }
                        if (isSelfK) {
                            compView10.setBaseAddress(currentAddrK);
                        }
                        if (isSelfL) {
                            compView11.setBaseAddress(currentAddrL);
                        }
                        if (isSelfM) {
                            compView12.setBaseAddress(currentAddrM);
                        }
                        if (isSelfN) {
                            compView13.setBaseAddress(currentAddrN);
                        }
                        if (isSelfO) {
                            compView14.setBaseAddress(currentAddrO);
                        }

                        // The callback receives the row index within the current table, not a
                        // running count across all tables.
                        callback.accept(iter, i, compView0, compView1, compView2, compView3, compView4, compView5, compView6, compView7, compView8, compView9, compView10, compView11, compView12, compView13, compView14);

                        // Advancing after the callback means row i reads at base + i * stride. For
                        // an 8-byte owned component, row 2 reads at base + 16. A shared field has
                        // a stride of 0, so it stays on its single value.
                        currentAddrA += strideA;
                        currentAddrB += strideB;
                        currentAddrC += strideC;
                        currentAddrD += strideD;
                        currentAddrE += strideE;
                        currentAddrF += strideF;
                        currentAddrG += strideG;
                        currentAddrH += strideH;
                        currentAddrI += strideI;
                        currentAddrJ += strideJ;
                        currentAddrK += strideK;
                        currentAddrL += strideL;
                        currentAddrM += strideM;
                        currentAddrN += strideN;
                        currentAddrO += strideO;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }
}
