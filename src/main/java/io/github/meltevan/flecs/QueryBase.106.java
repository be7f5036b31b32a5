package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Unchecked casts are needed because the view cache returns views that are not typed per
 * component, and each one is narrowed to VA through VY.
 */
@SuppressWarnings("unchecked")
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Invokes callback for each matching entity; all 25 component views are zero-copy.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY,
            ComponentView25WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {
        checkDestroyed();

        // The iterator lives in a confined arena, so it is freed when this block exits and may
        // only be used on the calling thread. The iterator segment must not escape the callback.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means the native call produced no iterator. Failing here stops the
            // field reads below from dereferencing address zero.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, not per table or entity. Their sizes drive
            // both the field requests and the per-entity stride.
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
            Component<?> cy = world.componentRegistry().getComponent(componentClassY);

            // These sizes are the byte strides through each self-owned column. The same value is
            // passed to ecs_field_w_size, so it must match the native component layout.
            long compSizeA = ca.size(), compSizeB = cb.size(), compSizeC = cc.size();
            long compSizeD = cd.size(), compSizeE = ce.size(), compSizeF = cf.size();
            long compSizeG = cg.size(), compSizeH = ch.size(), compSizeI = ci.size();
            long compSizeJ = cj.size(), compSizeK = ck.size(), compSizeL = cl.size();
            long compSizeM = cm.size(), compSizeN = cn.size(), compSizeO = co.size();
            long compSizeP = cp.size(), compSizeQ = cq.size(), compSizeR = cr.size();
            long compSizeS = cs.size(), compSizeT = ct.size(), compSizeU = cu.size();
            long compSizeV = cv.size(), compSizeW = cw.size(), compSizeX = cx.size();
            long compSizeY = cy.size();

            // Every enterIteration must be matched by the exitIteration in the finally block,
            // including when the callback throws. Otherwise the view cache stays in iteration
            // mode.
            world.viewCache().enterIteration();
            try {
                // One view per component is acquired for the whole call and reused for every
                // entity. The callback sees the same objects each time with a moved base address,
                // so a view it keeps will show later entities' data.
                VA va = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vb = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vc = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vd = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE ve = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vf = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vg = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH vh = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI vi = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ vj = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK vk = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL vl = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM vm = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN vn = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO vo = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP vp = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ vq = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR vr = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS vs = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT vt = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU vu = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV vv = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW vw = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX vx = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY vy = (VY) world.viewCache().acquireComponentMutView(componentClassY);

                // Each pass yields one matched table, or one batch of entities, and refreshes the
                // entity list, count and field pointers. The loop ends when the iterator is
                // exhausted.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // This list is only valid for the current pass. It is read by index inside the
                    // entity loop and never kept across passes.
                    MemorySegment tableEntities = ecs_iter_t.entities(iterSeg);

                    // Field indexes 0 to 24 are positional. Class A must be the query's first
                    // term, B the second, and so on, or views will read columns of the wrong size.
                    long bA = flecs_h.ecs_field_w_size(iterSeg, compSizeA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(iterSeg, compSizeB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(iterSeg, compSizeC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(iterSeg, compSizeD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(iterSeg, compSizeE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(iterSeg, compSizeF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(iterSeg, compSizeG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(iterSeg, compSizeH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(iterSeg, compSizeI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(iterSeg, compSizeJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(iterSeg, compSizeK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(iterSeg, compSizeL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(iterSeg, compSizeM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(iterSeg, compSizeN, (byte) 13).address();
                    long bO = flecs_h.ecs_field_w_size(iterSeg, compSizeO, (byte) 14).address();
                    long bP = flecs_h.ecs_field_w_size(iterSeg, compSizeP, (byte) 15).address();
                    long bQ = flecs_h.ecs_field_w_size(iterSeg, compSizeQ, (byte) 16).address();
                    long bR = flecs_h.ecs_field_w_size(iterSeg, compSizeR, (byte) 17).address();
                    long bS = flecs_h.ecs_field_w_size(iterSeg, compSizeS, (byte) 18).address();
                    long bT = flecs_h.ecs_field_w_size(iterSeg, compSizeT, (byte) 19).address();
                    long bU = flecs_h.ecs_field_w_size(iterSeg, compSizeU, (byte) 20).address();
                    long bV = flecs_h.ecs_field_w_size(iterSeg, compSizeV, (byte) 21).address();
                    long bW = flecs_h.ecs_field_w_size(iterSeg, compSizeW, (byte) 22).address();
                    long bX = flecs_h.ecs_field_w_size(iterSeg, compSizeX, (byte) 23).address();
                    long bY = flecs_h.ecs_field_w_size(iterSeg, compSizeY, (byte) 24).address();

                    // A count of 0 runs no callbacks for this pass, though shared views are still
                    // rebased below.
                    int entityCount = ecs_iter_t.count(iterSeg);

                    // A field is not self when its value comes from another entity rather than the
                    // matched rows. That single value is then shared by every entity in the pass.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean selfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean selfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean selfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean selfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean selfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);

                    // Shared (non-self) fields point at a single value, so their views are set once per table
                    long stepA = selfA ? compSizeA : 0, ptrA = bA;
                    // With a step of 0, ptrA never moves. Even so, the base is set here once so
                    // the per-entity loop can skip shared fields entirely.
                    if (!selfA) va.setBaseAddress(bA);
                    long stepB = selfB ? compSizeB : 0, ptrB = bB;
                    if (!selfB) vb.setBaseAddress(bB);
                    long stepC = selfC ? compSizeC : 0, ptrC = bC;
                    if (!selfC) vc.setBaseAddress(bC);
                    long stepD = selfD ? compSizeD : 0, ptrD = bD;
                    if (!selfD) vd.setBaseAddress(bD);
                    long stepE = selfE ? compSizeE : 0, ptrE = bE;
                    if (!selfE) ve.setBaseAddress(bE);
                    long stepF = selfF ? compSizeF : 0, ptrF = bF;
                    if (!selfF) vf.setBaseAddress(bF);
                    long stepG = selfG ? compSizeG : 0, ptrG = bG;
                    if (!selfG) vg.setBaseAddress(bG);
                    long stepH = selfH ? compSizeH : 0, ptrH = bH;
                    if (!selfH) vh.setBaseAddress(bH);
                    long stepI = selfI ? compSizeI : 0, ptrI = bI;
                    if (!selfI) vi.setBaseAddress(bI);
                    long stepJ = selfJ ? compSizeJ : 0, ptrJ = bJ;
                    if (!selfJ) vj.setBaseAddress(bJ);
                    long stepK = selfK ? compSizeK : 0, ptrK = bK;
                    if (!selfK) vk.setBaseAddress(bK);
                    long stepL = selfL ? compSizeL : 0, ptrL = bL;
                    if (!selfL) vl.setBaseAddress(bL);
                    long stepM = selfM ? compSizeM : 0, ptrM = bM;
                    if (!selfM) vm.setBaseAddress(bM);
                    long stepN = selfN ? compSizeN : 0, ptrN = bN;
                    if (!selfN) vn.setBaseAddress(bN);
                    long stepO = selfO ? compSizeO : 0, ptrO = bO;
                    if (!selfO) vo.setBaseAddress(bO);
                    long stepP = selfP ? compSizeP : 0, ptrP = bP;
                    if (!selfP) vp.setBaseAddress(bP);
                    long stepQ = selfQ ? compSizeQ : 0, ptrQ = bQ;
                    if (!selfQ) vq.setBaseAddress(bQ);
                    long stepR = selfR ? compSizeR : 0, ptrR = bR;
                    if (!selfR) vr.setBaseAddress(bR);
                    long stepS = selfS ? compSizeS : 0, ptrS = bS;
                    if (!selfS) vs.setBaseAddress(bS);
                    long stepT = selfT ? compSizeT : 0, ptrT = bT;
                    if (!selfT) vt.setBaseAddress(bT);
                    long stepU = selfU ? compSizeU : 0, ptrU = bU;
                    if (!selfU) vu.setBaseAddress(bU);
                    long stepV = selfV ? compSizeV : 0, ptrV = bV;
                    if (!selfV) vv.setBaseAddress(bV);
                    long stepW = selfW ? compSizeW : 0, ptrW = bW;
                    if (!selfW) vw.setBaseAddress(bW);
                    long stepX = selfX ? compSizeX : 0, ptrX = bX;
                    if (!selfX) vx.setBaseAddress(bX);
                    long stepY = selfY ? compSizeY : 0, ptrY = bY;
                    if (!selfY) vy.setBaseAddress(bY);

                    // The entity index and the column pointers advance in lockstep. Row i's id and
                    // row i's component data must stay aligned.
                    for (int i = 0; i < entityCount; i++) {
                        // Entity ids are 64-bit values, stored contiguously and read by element
                        // index.
                        long entityId = tableEntities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Self views are rebased before the callback runs, so each call sees only
                        // the current row. Shared views keep the address set once above.
                        if (selfA) va.setBaseAddress(ptrA);
                        if (selfB) vb.setBaseAddress(ptrB);
                        if (selfC) vc.setBaseAddress(ptrC);
                        if (selfD) vd.setBaseAddress(ptrD);
                        if (selfE) ve.setBaseAddress(ptrE);
                        if (selfF) vf.setBaseAddress(ptrF);
                        if (selfG) vg.setBaseAddress(ptrG);
                        if (selfH) vh.setBaseAddress(ptrH);
                        if (selfI) vi.setBaseAddress(ptrI);
                        if (selfJ) vj.setBaseAddress(ptrJ);
                        if (selfK) vk.setBaseAddress(ptrK);
                        if (selfL) vl.setBaseAddress(ptrL);
                        if (selfM) vm.setBaseAddress(ptrM);
                        if (selfN) vn.setBaseAddress(ptrN);
                        if (selfO) vo.setBaseAddress(ptrO);
                        if (selfP) vp.setBaseAddress(ptrP);
                        if (selfQ) vq.setBaseAddress(ptrQ);
                        if (selfR) vr.setBaseAddress(ptrR);
                        if (selfS) vs.setBaseAddress(ptrS);
                        if (selfT) vt.setBaseAddress(ptrT);
                        if (selfU) vu.setBaseAddress(ptrU);
                        if (selfV) vv.setBaseAddress(ptrV);
                        if (selfW) vw.setBaseAddress(ptrW);
                        if (selfX) vx.setBaseAddress(ptrX);
                        if (selfY) vy.setBaseAddress(ptrY);

                        // The callback receives the entity id plus all 25 views, in the order the
                        // classes were passed.
                        callback.accept(entityId, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv, vw, vx, vy);

                        // Pointers advance after the callback, so row 0 starts at the field base.
                        // For example, with a 12-byte component at base 0x1000, rows 0, 1 and 2
                        // are at 0x1000, 0x100C and 0x1018. A shared field adds 0 and stays put.
                        ptrA += stepA;
                        ptrB += stepB;
                        ptrC += stepC;
                        ptrD += stepD;
                        ptrE += stepE;
                        ptrF += stepF;
                        ptrG += stepG;
                        ptrH += stepH;
                        ptrI += stepI;
                        ptrJ += stepJ;
                        ptrK += stepK;
                        ptrL += stepL;
                        ptrM += stepM;
                        ptrN += stepN;
                        ptrO += stepO;
                        ptrP += stepP;
                        ptrQ += stepQ;
                        ptrR += stepR;
                        ptrS += stepS;
                        ptrT += stepT;
                        ptrU += stepU;
                        ptrV += stepV;
                        ptrW += stepW;
                        ptrX += stepX;
                        ptrY += stepY;
                    }
                }
            } finally {
                // This runs before the arena closes, whether the loop ends normally or an
                // exception escapes the callback.
                world.viewCache().exitIteration();
            }
        }
    }

}
