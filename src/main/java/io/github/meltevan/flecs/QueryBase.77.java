package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Scans the query's matches and returns the id of the first entity for which the predicate
     * returns true, or 0 when none does. cA..cU must follow the query's term order, because the
     * k-th class is read as field k. Each view type VA..VU must be the type that
     * acquireComponentMutView returns for its class, since the casts are unchecked. The predicate
     * gets the same 21 view objects on every call, rebased to the current row, so it should not
     * keep them past the call.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView> long findView(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG,
            Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN,
            Class<O> cO, Class<P> cP, Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT, Class<U> cU,
            ComponentView21Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> predicate) {

        // Fails before any native call, so a destroyed query never reaches ecs_query_iter.
        checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the block ends, so
        // iterSeg must not escape this block or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Registry lookups are done once per call, not once per table or row.
            Component<?> rA = this.world.componentRegistry().getComponent(cA);
            Component<?> rB = this.world.componentRegistry().getComponent(cB);
            Component<?> rC = this.world.componentRegistry().getComponent(cC);
            Component<?> rD = this.world.componentRegistry().getComponent(cD);
            Component<?> rE = this.world.componentRegistry().getComponent(cE);
            Component<?> rF = this.world.componentRegistry().getComponent(cF);
            Component<?> rG = this.world.componentRegistry().getComponent(cG);
            Component<?> rH = this.world.componentRegistry().getComponent(cH);
            Component<?> rI = this.world.componentRegistry().getComponent(cI);
            Component<?> rJ = this.world.componentRegistry().getComponent(cJ);
            Component<?> rK = this.world.componentRegistry().getComponent(cK);
            Component<?> rL = this.world.componentRegistry().getComponent(cL);
            Component<?> rM = this.world.componentRegistry().getComponent(cM);
            Component<?> rN = this.world.componentRegistry().getComponent(cN);
            Component<?> rO = this.world.componentRegistry().getComponent(cO);
            Component<?> rP = this.world.componentRegistry().getComponent(cP);
            Component<?> rQ = this.world.componentRegistry().getComponent(cQ);
            Component<?> rR = this.world.componentRegistry().getComponent(cR);
            Component<?> rS = this.world.componentRegistry().getComponent(cS);
            Component<?> rT = this.world.componentRegistry().getComponent(cT);
            Component<?> rU = this.world.componentRegistry().getComponent(cU);

            // Each size is used both by ecs_field_w_size and as the byte stride between
            // consecutive rows of that field.
            long sA = rA.size();
            long sB = rB.size();
            long sC = rC.size();
            long sD = rD.size();
            long sE = rE.size();
            long sF = rF.size();
            long sG = rG.size();
            long sH = rH.size();
            long sI = rI.size();
            long sJ = rJ.size();
            long sK = rK.size();
            long sL = rL.size();
            long sM = rM.size();
            long sN = rN.size();
            long sO = rO.size();
            long sP = rP.size();
            long sQ = rQ.size();
            long sR = rR.size();
            long sS = rS.size();
            long sT = rT.size();
            long sU = rU.size();

            // Paired with exitIteration in the finally below. That call runs on normal completion,
            // on the early return and if the predicate throws. It also runs before the arena
            // closes, because this try is nested inside the arena's try.
            this.world.viewCache().enterIteration();
            try {
                // Views are acquired once and only rebased afterwards, so no view is created per
                // table or per entity.
                VA v0 = (VA) this.world.viewCache().acquireComponentMutView(cA);
                VB v1 = (VB) this.world.viewCache().acquireComponentMutView(cB);
                VC v2 = (VC) this.world.viewCache().acquireComponentMutView(cC);
                VD v3 = (VD) this.world.viewCache().acquireComponentMutView(cD);
                VE v4 = (VE) this.world.viewCache().acquireComponentMutView(cE);
                VF v5 = (VF) this.world.viewCache().acquireComponentMutView(cF);
                VG v6 = (VG) this.world.viewCache().acquireComponentMutView(cG);
                VH v7 = (VH) this.world.viewCache().acquireComponentMutView(cH);
                VI v8 = (VI) this.world.viewCache().acquireComponentMutView(cI);
                VJ v9 = (VJ) this.world.viewCache().acquireComponentMutView(cJ);
                VK v10 = (VK) this.world.viewCache().acquireComponentMutView(cK);
                VL v11 = (VL) this.world.viewCache().acquireComponentMutView(cL);
                VM v12 = (VM) this.world.viewCache().acquireComponentMutView(cM);
                VN v13 = (VN) this.world.viewCache().acquireComponentMutView(cN);
                VO v14 = (VO) this.world.viewCache().acquireComponentMutView(cO);
                VP v15 = (VP) this.world.viewCache().acquireComponentMutView(cP);
                VQ v16 = (VQ) this.world.viewCache().acquireComponentMutView(cQ);
                VR v17 = (VR) this.world.viewCache().acquireComponentMutView(cR);
                VS v18 = (VS) this.world.viewCache().acquireComponentMutView(cS);
                VT v19 = (VT) this.world.viewCache().acquireComponentMutView(cT);
                VU v20 = (VU) this.world.viewCache().acquireComponentMutView(cU);

                // Each step yields one batch of rows that share a table. When this returns false,
                // flecs has already finished the iterator, so no ecs_iter_fini is needed on that
                // path.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // 64-bit entity ids, one per row, in the same row order as the component
                    // columns.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // The byte argument is the field index and must match the term position.
                    long base0 = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0).address();
                    long base1 = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1).address();
                    long base2 = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2).address();
                    long base3 = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3).address();
                    long base4 = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4).address();
                    long base5 = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5).address();
                    long base6 = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6).address();
                    long base7 = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7).address();
                    long base8 = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8).address();
                    long base9 = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9).address();
                    long base10 = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10).address();
                    long base11 = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11).address();
                    long base12 = flecs_h.ecs_field_w_size(iterSeg, sM, (byte) 12).address();
                    long base13 = flecs_h.ecs_field_w_size(iterSeg, sN, (byte) 13).address();
                    long base14 = flecs_h.ecs_field_w_size(iterSeg, sO, (byte) 14).address();
                    long base15 = flecs_h.ecs_field_w_size(iterSeg, sP, (byte) 15).address();
                    long base16 = flecs_h.ecs_field_w_size(iterSeg, sQ, (byte) 16).address();
                    long base17 = flecs_h.ecs_field_w_size(iterSeg, sR, (byte) 17).address();
                    long base18 = flecs_h.ecs_field_w_size(iterSeg, sS, (byte) 18).address();
                    long base19 = flecs_h.ecs_field_w_size(iterSeg, sT, (byte) 19).address();
                    long base20 = flecs_h.ecs_field_w_size(iterSeg, sU, (byte) 20).address();

                    int count = ecs_iter_t.count(iterSeg);

                    // A self field has one value per row. A non-self field comes from another
                    // entity and has a single value shared by every row of this batch.
                    boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean self18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean self19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean self20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);

                    // Non-self fields get step 0 and are pointed at their single value once here,
                    // so the row loop leaves them alone. Example: with sA = 8 and self0 true, row
                    // 3 reads base0 + 24. With self0 false, every row reads base0.
                    long step0 = self0 ? sA : 0;
                    long addr0 = base0;
                    if (!self0) v0.setBaseAddress(base0);

                    long step1 = self1 ? sB : 0;
                    long addr1 = base1;
                    if (!self1) v1.setBaseAddress(base1);

                    long step2 = self2 ? sC : 0;
                    long addr2 = base2;
                    if (!self2) v2.setBaseAddress(base2);

                    long step3 = self3 ? sD : 0;
                    long addr3 = base3;
                    if (!self3) v3.setBaseAddress(base3);

                    long step4 = self4 ? sE : 0;
                    long addr4 = base4;
                    if (!self4) v4.setBaseAddress(base4);

                    long step5 = self5 ? sF : 0;
                    long addr5 = base5;
                    if (!self5) v5.setBaseAddress(base5);

                    long step6 = self6 ? sG : 0;
                    long addr6 = base6;
                    if (!self6) v6.setBaseAddress(base6);

                    long step7 = self7 ? sH : 0;
                    long addr7 = base7;
                    if (!self7) v7.setBaseAddress(base7);

                    long step8 = self8 ? sI : 0;
                    long addr8 = base8;
                    if (!self8) v8.setBaseAddress(base8);

                    long step9 = self9 ? sJ : 0;
                    long addr9 = base9;
                    if (!self9) v9.setBaseAddress(base9);

                    long step10 = self10 ? sK : 0;
                    long addr10 = base10;
                    if (!self10) v10.setBaseAddress(base10);

                    long step11 = self11 ? sL : 0;
                    long addr11 = base11;
                    if (!self11) v11.setBaseAddress(base11);

                    long step12 = self12 ? sM : 0;
                    long addr12 = base12;
                    if (!self12) v12.setBaseAddress(base12);

                    long step13 = self13 ? sN : 0;
                    long addr13 = base13;
                    if (!self13) v13.setBaseAddress(base13);

                    long step14 = self14 ? sO : 0;
                    long addr14 = base14;
                    if (!self14) v14.setBaseAddress(base14);

                    long step15 = self15 ? sP : 0;
                    long addr15 = base15;
                    if (!self15) v15.setBaseAddress(base15);

                    long step16 = self16 ? sQ : 0;
                    long addr16 = base16;
                    if (!self16) v16.setBaseAddress(base16);

                    long step17 = self17 ? sR : 0;
                    long addr17 = base17;
                    if (!self17) v17.setBaseAddress(base17);

                    long step18 = self18 ? sS : 0;
                    long addr18 = base18;
                    if (!self18) v18.setBaseAddress(base18);

                    long step19 = self19 ? sT : 0;
                    long addr19 = base19;
                    if (!self19) v19.setBaseAddress(base19);

                    long step20 = self20 ? sU : 0;
                    long addr20 = base20;
                    if (!self20) v20.setBaseAddress(base20);

                    // Only self fields need rebasing per row. The others already point at their
                    // shared value.
                    for (int i = 0; i < count; i++) {
                        if (self0) v0.setBaseAddress(addr0);
                        if (self1) v1.setBaseAddress(addr1);
                        if (self2) v2.setBaseAddress(addr2);
                        if (self3) v3.setBaseAddress(addr3);
                        if (self4) v4.setBaseAddress(addr4);
                        if (self5) v5.setBaseAddress(addr5);
                        if (self6) v6.setBaseAddress(addr6);
                        if (self7) v7.setBaseAddress(addr7);
                        if (self8) v8.setBaseAddress(addr8);
                        if (self9) v9.setBaseAddress(addr9);
                        if (self10) v10.setBaseAddress(addr10);
                        if (self11) v11.setBaseAddress(addr11);
                        if (self12) v12.setBaseAddress(addr12);
                        if (self13) v13.setBaseAddress(addr13);
                        if (self14) v14.setBaseAddress(addr14);
                        if (self15) v15.setBaseAddress(addr15);
                        if (self16) v16.setBaseAddress(addr16);
                        if (self17) v17.setBaseAddress(addr17);
                        if (self18) v18.setBaseAddress(addr18);
                        if (self19) v19.setBaseAddress(addr19);
                        if (self20) v20.setBaseAddress(addr20);

                        // Stopping before ecs_iter_next returns false leaves the iterator
                        // unfinished, so it is finalized explicitly before returning.
                        if (predicate.test(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20)) {
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Read while the arena is still open, since the entities array belongs
                            // to the iterator.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Advanced after the test, so row i always reads base + i * size.
                        addr0 += step0;
                        addr1 += step1;
                        addr2 += step2;
                        addr3 += step3;
                        addr4 += step4;
                        addr5 += step5;
                        addr6 += step6;
                        addr7 += step7;
                        addr8 += step8;
                        addr9 += step9;
                        addr10 += step10;
                        addr11 += step11;
                        addr12 += step12;
                        addr13 += step13;
                        addr14 += step14;
                        addr15 += step15;
                        addr16 += step16;
                        addr17 += step17;
                        addr18 += step18;
                        addr19 += step19;
                        addr20 += step20;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // Reached when no batch has a row that satisfies the predicate, including when the query
        // matches nothing. Callers treat 0 as "not found".
        return 0L;
    }
}
