package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders. Query terms are added through QueryTermBuilder, and desc
 * collects the system settings that build() consumes.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * desc is the native system descriptor that is filled in before build().
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that runs a callback over twenty-four component views for each matched entity.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView> FlecsSystem eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
        Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
        Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
        Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
        Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
        ComponentView24Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> action) {

        // Component lookups and sizes are resolved once, when the system is built, so each run
        // does no registry lookups.
        Component<?> ca = world.componentRegistry().getComponent(componentClassA);
        Component<?> cb = world.componentRegistry().getComponent(componentClassB);
        Component<?> cc = world.componentRegistry().getComponent(componentClassC);
        Component<?> cd = world.componentRegistry().getComponent(componentClassD);
        Component<?> ce = world.componentRegistry().getComponent(componentClassE);
        Component<?> cf = world.componentRegistry().getComponent(componentClassF);
        Component<?> cg = world.componentRegistry().getComponent(componentClassG);
        Component<?> ch = world.componentRegistry().getComponent(componentClassH);
        Component<?> ci = world.componentRegistry().getComponent(componentClassI);
        Component<?> cj = world.componentRegistry().getComponent(componentClassJ);
        Component<?> ck = world.componentRegistry().getComponent(componentClassK);
        Component<?> cl = world.componentRegistry().getComponent(componentClassL);
        Component<?> cm = world.componentRegistry().getComponent(componentClassM);
        Component<?> cn = world.componentRegistry().getComponent(componentClassN);
        Component<?> co = world.componentRegistry().getComponent(componentClassO);
        Component<?> cp = world.componentRegistry().getComponent(componentClassP);
        Component<?> cq = world.componentRegistry().getComponent(componentClassQ);
        Component<?> cr = world.componentRegistry().getComponent(componentClassR);
        Component<?> cs = world.componentRegistry().getComponent(componentClassS);
        Component<?> ct = world.componentRegistry().getComponent(componentClassT);
        Component<?> cu = world.componentRegistry().getComponent(componentClassU);
        Component<?> cv = world.componentRegistry().getComponent(componentClassV);
        Component<?> cw = world.componentRegistry().getComponent(componentClassW);
        Component<?> cx = world.componentRegistry().getComponent(componentClassX);

        // Sizes are captured as plain longs for the callback. They are the element stride for each
        // field and the size passed to ecs_field_w_size.
        long sA = ca.size(); long sB = cb.size(); long sC = cc.size(); long sD = cd.size();
        long sE = ce.size(); long sF = cf.size(); long sG = cg.size(); long sH = ch.size();
        long sI = ci.size(); long sJ = cj.size(); long sK = ck.size(); long sL = cl.size();
        long sM = cm.size(); long sN = cn.size(); long sO = co.size(); long sP = cp.size();
        long sQ = cq.size(); long sR = cr.size(); long sS = cs.size(); long sT = ct.size();
        long sU = cu.size(); long sV = cv.size(); long sW = cw.size(); long sX = cx.size();

        // The stub is allocated in the world's arena, so it stays valid only while that arena is
        // open. As a run action it drives the whole iteration itself through ecs_iter_next, rather
        // than being called once per table.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            // The world is taken from the iterator on each run, not captured from the builder.
            World localWorld = iterFor(iter).world();
            // Every enterIteration must be matched by exitIteration; the finally block below
            // ensures this even when the callback throws.
            localWorld.viewCache().enterIteration();

            try {
                // Views are acquired once per run and reused for every table and row, because only
                // their base address is moved. A callback must not keep a view past its own call,
                // since the next row repoints it. These casts are unchecked: VA must be the view
                // class the cache returns for componentClassA, or the mismatch only surfaces where
                // the callback uses the argument.
                VA viewA = (VA) localWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) localWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) localWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) localWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) localWorld.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) localWorld.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) localWorld.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) localWorld.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) localWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) localWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) localWorld.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) localWorld.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) localWorld.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) localWorld.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) localWorld.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) localWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) localWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) localWorld.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) localWorld.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) localWorld.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) localWorld.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) localWorld.viewCache().acquireComponentMutView(componentClassV);
                VW viewW = (VW) localWorld.viewCache().acquireComponentMutView(componentClassW);
                VX viewX = (VX) localWorld.viewCache().acquireComponentMutView(componentClassX);

                while (flecs_h.ecs_iter_next(iter)) {
                    // Field index N must match the Nth term of the query, in the same order as the
                    // classes passed here. A mismatched order reads one component's memory through
                    // another component's view.
                    long baseA = flecs_h.ecs_field_w_size(iter, sA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iter, sB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iter, sC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iter, sD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iter, sE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iter, sF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iter, sG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iter, sH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iter, sI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iter, sJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iter, sK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iter, sL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iter, sM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iter, sN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iter, sO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iter, sP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iter, sQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iter, sR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iter, sS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iter, sT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iter, sU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iter, sV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iter, sW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iter, sX, (byte) 23).address();

                    int count = ecs_iter_t.count(iter);
                    // A result without a table still runs the callback once
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                        count = 1;
                    }

                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                    boolean selfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                    boolean selfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
                    boolean selfW = flecs_h.ecs_field_is_self(iter, (byte) 22);
                    boolean selfX = flecs_h.ecs_field_is_self(iter, (byte) 23);

                    // A self field is a column with one element per row, so it advances by the
                    // component size on each row. A field that is not self points at a single
                    // shared value, so its step is 0. For example, with sA = 8 and count = 3, view
                    // A sees baseA, baseA + 8 and baseA + 16. A zero-size component gets step 0
                    // either way, so every row sees the same address.
                    long stepA = selfA ? sA : 0L;
                    // A shared field's address is the same for every row of this result, so it is
                    // set once here and not inside the row loop.
                    long curA = baseA; if (!selfA) viewA.setBaseAddress(baseA);
                    long stepB = selfB ? sB : 0L;
                    long curB = baseB; if (!selfB) viewB.setBaseAddress(baseB);
                    long stepC = selfC ? sC : 0L;
                    long curC = baseC; if (!selfC) viewC.setBaseAddress(baseC);
                    long stepD = selfD ? sD : 0L;
                    long curD = baseD; if (!selfD) viewD.setBaseAddress(baseD);
                    long stepE = selfE ? sE : 0L;
                    long curE = baseE; if (!selfE) viewE.setBaseAddress(baseE);
                    long stepF = selfF ? sF : 0L;
                    long curF = baseF; if (!selfF) viewF.setBaseAddress(baseF);
                    long stepG = selfG ? sG : 0L;
                    long curG = baseG; if (!selfG) viewG.setBaseAddress(baseG);
                    long stepH = selfH ? sH : 0L;
                    long curH = baseH; if (!selfH) viewH.setBaseAddress(baseH);
                    long stepI = selfI ? sI : 0L;
                    long curI = baseI; if (!selfI) viewI.setBaseAddress(baseI);
                    long stepJ = selfJ ? sJ : 0L;
                    long curJ = baseJ; if (!selfJ) viewJ.setBaseAddress(baseJ);
                    long stepK = selfK ? sK : 0L;
                    long curK = baseK; if (!selfK) viewK.setBaseAddress(baseK);
                    long stepL = selfL ? sL : 0L;
                    long curL = baseL; if (!selfL) viewL.setBaseAddress(baseL);
                    long stepM = selfM ? sM : 0L;
                    long curM = baseM; if (!selfM) viewM.setBaseAddress(baseM);
                    long stepN = selfN ? sN : 0L;
                    long curN = baseN; if (!selfN) viewN.setBaseAddress(baseN);
                    long stepO = selfO ? sO : 0L;
                    long curO = baseO; if (!selfO) viewO.setBaseAddress(baseO);
                    long stepP = selfP ? sP : 0L;
                    long curP = baseP; if (!selfP) viewP.setBaseAddress(baseP);
                    long stepQ = selfQ ? sQ : 0L;
                    long curQ = baseQ; if (!selfQ) viewQ.setBaseAddress(baseQ);
                    long stepR = selfR ? sR : 0L;
                    long curR = baseR; if (!selfR) viewR.setBaseAddress(baseR);
                    long stepS = selfS ? sS : 0L;
                    long curS = baseS; if (!selfS) viewS.setBaseAddress(baseS);
                    long stepT = selfT ? sT : 0L;
                    long curT = baseT; if (!selfT) viewT.setBaseAddress(baseT);
                    long stepU = selfU ? sU : 0L;
                    long curU = baseU; if (!selfU) viewU.setBaseAddress(baseU);
                    long stepV = selfV ? sV : 0L;
                    long curV = baseV; if (!selfV) viewV.setBaseAddress(baseV);
                    long stepW = selfW ? sW : 0L;
                    long curW = baseW; if (!selfW) viewW.setBaseAddress(baseW);
                    long stepX = selfX ? sX : 0L;
                    long curX = baseX; if (!selfX) viewX.setBaseAddress(baseX);

                    for (int i = 0; i < count; i++) {
                        // Only self fields are repointed on each row. Shared fields keep the
                        // address set before the loop.
                        if (selfA) viewA.setBaseAddress(curA);
                        if (selfB) viewB.setBaseAddress(curB);
                        if (selfC) viewC.setBaseAddress(curC);
                        if (selfD) viewD.setBaseAddress(curD);
                        if (selfE) viewE.setBaseAddress(curE);
                        if (selfF) viewF.setBaseAddress(curF);
                        if (selfG) viewG.setBaseAddress(curG);
                        if (selfH) viewH.setBaseAddress(curH);
                        if (selfI) viewI.setBaseAddress(curI);
                        if (selfJ) viewJ.setBaseAddress(curJ);
                        if (selfK) viewK.setBaseAddress(curK);
                        if (selfL) viewL.setBaseAddress(curL);
                        if (selfM) viewM.setBaseAddress(curM);
                        if (selfN) viewN.setBaseAddress(curN);
                        if (selfO) viewO.setBaseAddress(curO);
                        if (selfP) viewP.setBaseAddress(curP);
                        if (selfQ) viewQ.setBaseAddress(curQ);
                        if (selfR) viewR.setBaseAddress(curR);
                        if (selfS) viewS.setBaseAddress(curS);
                        if (selfT) viewT.setBaseAddress(curT);
                        if (selfU) viewU.setBaseAddress(curU);
                        if (selfV) viewV.setBaseAddress(curV);
                        if (selfW) viewW.setBaseAddress(curW);
                        if (selfX) viewX.setBaseAddress(curX);

                        action.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX);

                        // Addresses advance after the callback, so row i always sees base + i *
                        // size. The increment after the last row is never used.
                        curA += stepA; curB += stepB; curC += stepC; curD += stepD;
                        curE += stepE; curF += stepF; curG += stepG; curH += stepH;
                        curI += stepI; curJ += stepJ; curK += stepK; curL += stepL;
                        curM += stepM; curN += stepN; curO += stepO; curP += stepP;
                        curQ += stepQ; curR += stepR; curS += stepS; curT += stepT;
                        curU += stepU; curV += stepV; curW += stepW; curX += stepX;
                    }
                }
            } finally {
                localWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run callback must be stored in the descriptor before build() reads it.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
