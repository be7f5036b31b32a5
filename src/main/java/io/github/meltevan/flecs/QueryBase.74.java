package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for queries. It holds the owning world and the native query segment that iteration
 * runs against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates over matching entities and hands the component views for twenty-one component types to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            ComponentView21Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback
    ) {
        // Runs before any native call, so a destroyed query never reaches the native query
        // pointer.
        this.checkDestroyed();
        // The iterator lives in a confined arena, so the call must stay on the thread that runs
        // it. The iterator memory is released when this block ends.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Failing here avoids passing a null
            // pointer to ecs_iter_next.
            if (iterSeg.address() == 0)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Component lookups and sizes are resolved once per call, before iteration starts,
            // rather than once per result.
            Component<?> ca = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cb = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cc = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cd = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> ce = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cf = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cg = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> ch = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> ci = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> cj = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> ck = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> cl = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> cm = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> cn = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> co = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> cp = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> cq = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> cr = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> cs = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> ct = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> cu = this.world.componentRegistry().getComponent(componentClassU);
            // These sizes are used both as the expected element size for ecs_field_w_size and as
            // the per-row stride. For example, a self field of 8 bytes puts row 3 at base + 24.
            long sA = ca.size(), sB = cb.size(), sC = cc.size(), sD = cd.size(), sE = ce.size(), sF = cf.size(), sG = cg.size(), sH = ch.size(), sI = ci.size(), sJ = cj.size(), sK = ck.size(), sL = cl.size(), sM = cm.size(), sN = cn.size(), sO = co.size(), sP = cp.size(), sQ = cq.size(), sR = cr.size(), sS = cs.size(), sT = ct.size(), sU = cu.size();
            long[] sizes = new long[] { sA, sB, sC, sD, sE, sF, sG, sH, sI, sJ, sK, sL, sM, sN, sO, sP, sQ, sR, sS, sT, sU };

            // Every enterIteration is matched by the exitIteration in the finally block. This
            // keeps the cache balanced even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // The views are acquired once per call and reused across every result and row.
                // Only their base addresses change.
                @SuppressWarnings("unchecked") ComponentView[] views = new ComponentView[] {
                        this.world.viewCache().acquireComponentMutView(componentClassA), this.world.viewCache().acquireComponentMutView(componentClassB), this.world.viewCache().acquireComponentMutView(componentClassC), this.world.viewCache().acquireComponentMutView(componentClassD), this.world.viewCache().acquireComponentMutView(componentClassE), this.world.viewCache().acquireComponentMutView(componentClassF), this.world.viewCache().acquireComponentMutView(componentClassG), this.world.viewCache().acquireComponentMutView(componentClassH), this.world.viewCache().acquireComponentMutView(componentClassI), this.world.viewCache().acquireComponentMutView(componentClassJ), this.world.viewCache().acquireComponentMutView(componentClassK), this.world.viewCache().acquireComponentMutView(componentClassL), this.world.viewCache().acquireComponentMutView(componentClassM), this.world.viewCache().acquireComponentMutView(componentClassN), this.world.viewCache().acquireComponentMutView(componentClassO), this.world.viewCache().acquireComponentMutView(componentClassP), this.world.viewCache().acquireComponentMutView(componentClassQ), this.world.viewCache().acquireComponentMutView(componentClassR), this.world.viewCache().acquireComponentMutView(componentClassS), this.world.viewCache().acquireComponentMutView(componentClassT), this.world.viewCache().acquireComponentMutView(componentClassU)
                };
                long[] bases = new long[21];
                boolean[] selfField = new boolean[21];
                // Each pass handles one matched result, with its own bases, count and self flags.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field index n is the n-th class argument (A is 0, U is 20). The query's
                    // terms must be declared in that same order, or the views read the wrong
                    // columns.
                    bases[0] = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0).address();
                    bases[1] = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1).address();
                    bases[2] = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2).address();
                    bases[3] = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3).address();
                    bases[4] = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4).address();
                    bases[5] = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5).address();
                    bases[6] = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6).address();
                    bases[7] = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7).address();
                    bases[8] = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8).address();
                    bases[9] = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9).address();
                    bases[10] = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10).address();
                    bases[11] = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11).address();
                    bases[12] = flecs_h.ecs_field_w_size(iterSeg, sM, (byte) 12).address();
                    bases[13] = flecs_h.ecs_field_w_size(iterSeg, sN, (byte) 13).address();
                    bases[14] = flecs_h.ecs_field_w_size(iterSeg, sO, (byte) 14).address();
                    bases[15] = flecs_h.ecs_field_w_size(iterSeg, sP, (byte) 15).address();
                    bases[16] = flecs_h.ecs_field_w_size(iterSeg, sQ, (byte) 16).address();
                    bases[17] = flecs_h.ecs_field_w_size(iterSeg, sR, (byte) 17).address();
                    bases[18] = flecs_h.ecs_field_w_size(iterSeg, sS, (byte) 18).address();
                    bases[19] = flecs_h.ecs_field_w_size(iterSeg, sT, (byte) 19).address();
                    bases[20] = flecs_h.ecs_field_w_size(iterSeg, sU, (byte) 20).address();
                    // The count is read per result, because each result can hold a different
                    // number of rows.
                    int count = ecs_iter_t.count(iterSeg);
                    // A result with no table and a zero count is treated as one row, so the
                    // callback still runs once for it instead of being skipped.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) count = 1;

                    selfField[0] = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    selfField[1] = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    selfField[2] = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    selfField[3] = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    selfField[4] = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    selfField[5] = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    selfField[6] = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    selfField[7] = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    selfField[8] = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    selfField[9] = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    selfField[10] = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    selfField[11] = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    selfField[12] = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    selfField[13] = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    selfField[14] = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    selfField[15] = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    selfField[16] = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    selfField[17] = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    selfField[18] = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    selfField[19] = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    selfField[20] = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);

                    // Self fields advance per row; shared fields keep one fixed address.
                    long[] steps = new long[21];
                    // Working pointers start at each field's base and are copied, so bases stays
                    // intact for this result.
                    long[] ptr = bases.clone();
                    for (int idx = 0; idx < 21; idx++) {
                        // Shared fields keep a step of 0, so the per-row advance below leaves
                        // their pointer unchanged. Their base address is set once per result here,
                        // not per row.
                        if (selfField[idx]) steps[idx] = sizes[idx];
                        else ((ComponentView) views[idx]).setBaseAddress(bases[idx]);
                    }
                    for (int row = 0; row < count; row++) {
                        for (int idx = 0; idx < 21; idx++) {
                            // The same view objects are re-pointed for every row. A view the
                            // callback keeps past its return will read whatever row comes later,
                            // not the one it was given.
                            if (selfField[idx]) ((ComponentView) views[idx]).setBaseAddress(ptr[idx]);
                        }
                        callback.accept((VA) views[0], (VB) views[1], (VC) views[2], (VD) views[3], (VE) views[4], (VF) views[5], (VG) views[6], (VH) views[7], (VI) views[8], (VJ) views[9], (VK) views[10], (VL) views[11], (VM) views[12], (VN) views[13], (VO) views[14], (VP) views[15], (VQ) views[16], (VR) views[17], (VS) views[18], (VT) views[19], (VU) views[20]);
                        // The pointers advance only after the callback has returned, so each call
                        // sees the current row.
                        ptr[0] += steps[0]; ptr[1] += steps[1]; ptr[2] += steps[2]; ptr[3] += steps[3]; ptr[4] += steps[4]; ptr[5] += steps[5]; ptr[6] += steps[6]; ptr[7] += steps[7]; ptr[8] += steps[8]; ptr[9] += steps[9]; ptr[10] += steps[10]; ptr[11] += steps[11]; ptr[12] += steps[12]; ptr[13] += steps[13]; ptr[14] += steps[14]; ptr[15] += steps[15]; ptr[16] += steps[16]; ptr[17] += steps[17]; ptr[18] += steps[18]; ptr[19] += steps[19]; ptr[20] += steps[20];
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

}
