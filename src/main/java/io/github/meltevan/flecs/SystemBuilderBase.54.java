package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders that owns the native descriptor. It provides the
 * twenty-component view iteration.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * The native system descriptor that build reads. eachView writes its run action into this
     * descriptor before building.
     */
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action walks every matched batch and calls the callback once per
     * row, passing one mutable view for each of the twenty components.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            ComponentView20WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {

            // Components are resolved from their classes once, here, rather than on every run of
            // the system.
            final Component<?> ca = world.componentRegistry().getComponent(componentClassA);
            final Component<?> cb = world.componentRegistry().getComponent(componentClassB);
            final Component<?> cc = world.componentRegistry().getComponent(componentClassC);
            final Component<?> cd2 = world.componentRegistry().getComponent(componentClassD);
            final Component<?> ce = world.componentRegistry().getComponent(componentClassE);
            final Component<?> cf = world.componentRegistry().getComponent(componentClassF);
            final Component<?> cg = world.componentRegistry().getComponent(componentClassG);
            final Component<?> ch = world.componentRegistry().getComponent(componentClassH);
            final Component<?> ci = world.componentRegistry().getComponent(componentClassI);
            final Component<?> cj = world.componentRegistry().getComponent(componentClassJ);
            final Component<?> ck = world.componentRegistry().getComponent(componentClassK);
            final Component<?> cl = world.componentRegistry().getComponent(componentClassL);
            final Component<?> cm = world.componentRegistry().getComponent(componentClassM);
            final Component<?> cn = world.componentRegistry().getComponent(componentClassN);
            final Component<?> co = world.componentRegistry().getComponent(componentClassO);
            final Component<?> cp2 = world.componentRegistry().getComponent(componentClassP);
            final Component<?> cq = world.componentRegistry().getComponent(componentClassQ);
            final Component<?> cr = world.componentRegistry().getComponent(componentClassR);
            final Component<?> cs2 = world.componentRegistry().getComponent(componentClassS);
            final Component<?> ct2 = world.componentRegistry().getComponent(componentClassT);

            // Each size is read once at build time. It serves two purposes: it is the element size
            // passed to ecs_field_w_size, and it is the per-row stride for self fields.
            final long sza = ca.size();
            final long szb = cb.size();
            final long szc = cc.size();
            final long szd = cd2.size();
            final long sze = ce.size();
            final long szf = cf.size();
            final long szg = cg.size();
            final long szh = ch.size();
            final long szi = ci.size();
            final long szj = cj.size();
            final long szk = ck.size();
            final long szl = cl.size();
            final long szm = cm.size();
            final long szn = cn.size();
            final long szo = co.size();
            final long szp = cp2.size();
            final long szq = cq.size();
            final long szr = cr.size();
            final long szs = cs2.size();
            final long szt = ct2.size();

            // The stub is allocated in the world's arena because native code calls it on every
            // system run, long after this method has returned.
            final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
                // The views come from the cache of the world the iterator belongs to, not from the
                // builder's world.
                final World stageWorld = iterFor(iterSeg).world();
                // Every enterIteration is paired with the exitIteration in the finally block, so
                // the cache is released even if the callback or a native call throws.
                stageWorld.viewCache().enterIteration();
                try {
                    // Each view is acquired once per run and reused for every row, with only its
                    // base address changing. A callback that keeps a view after it returns will
                    // see whichever row the view was last pointed at.
                    @SuppressWarnings("unchecked") final VA va = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                    @SuppressWarnings("unchecked") final VB vb = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                    @SuppressWarnings("unchecked") final VC vc = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                    @SuppressWarnings("unchecked") final VD vd = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                    @SuppressWarnings("unchecked") final VE ve = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                    @SuppressWarnings("unchecked") final VF vf = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                    @SuppressWarnings("unchecked") final VG vg = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                    @SuppressWarnings("unchecked") final VH vh = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                    @SuppressWarnings("unchecked") final VI vi = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                    @SuppressWarnings("unchecked") final VJ vj = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                    @SuppressWarnings("unchecked") final VK vk = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                    @SuppressWarnings("unchecked") final VL vl = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                    @SuppressWarnings("unchecked") final VM vm = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                    @SuppressWarnings("unchecked") final VN vn = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                    @SuppressWarnings("unchecked") final VO vo = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                    @SuppressWarnings("unchecked") final VP vp = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                    @SuppressWarnings("unchecked") final VQ vq = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                    @SuppressWarnings("unchecked") final VR vr = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                    @SuppressWarnings("unchecked") final VS vs = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                    @SuppressWarnings("unchecked") final VT vt2 = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);

                    // The run action drives iteration itself, and each step yields one batch of
                    // rows. The per-batch values below are valid only for that batch.
                    while (flecs_h.ecs_iter_next(iterSeg)) {
                        // The iterator wrapper is fetched again for each batch and passed to the
                        // callback unchanged for every row of that batch.
                        final Iter it = iterFor(iterSeg);
                        // Field indexes 0 to 19 follow the order of the class arguments, so the
                        // query terms must be declared in that same order. The returned address is
                        // the first element of this batch.
                        final long baseA = flecs_h.ecs_field_w_size(iterSeg, sza, (byte) 0).address();
                        final long baseB = flecs_h.ecs_field_w_size(iterSeg, szb, (byte) 1).address();
                        final long baseC = flecs_h.ecs_field_w_size(iterSeg, szc, (byte) 2).address();
                        final long baseD = flecs_h.ecs_field_w_size(iterSeg, szd, (byte) 3).address();
                        final long baseE2 = flecs_h.ecs_field_w_size(iterSeg, sze, (byte) 4).address();
                        final long baseF = flecs_h.ecs_field_w_size(iterSeg, szf, (byte) 5).address();
                        final long baseG = flecs_h.ecs_field_w_size(iterSeg, szg, (byte) 6).address();
                        final long baseH = flecs_h.ecs_field_w_size(iterSeg, szh, (byte) 7).address();
                        final long baseI = flecs_h.ecs_field_w_size(iterSeg, szi, (byte) 8).address();
                        final long baseJ = flecs_h.ecs_field_w_size(iterSeg, szj, (byte) 9).address();
                        final long baseK = flecs_h.ecs_field_w_size(iterSeg, szk, (byte) 10).address();
                        final long baseL = flecs_h.ecs_field_w_size(iterSeg, szl, (byte) 11).address();
                        final long baseM = flecs_h.ecs_field_w_size(iterSeg, szm, (byte) 12).address();
                        final long baseN = flecs_h.ecs_field_w_size(iterSeg, szn, (byte) 13).address();
                        final long baseO = flecs_h.ecs_field_w_size(iterSeg, szo, (byte) 14).address();
                        final long baseP = flecs_h.ecs_field_w_size(iterSeg, szp, (byte) 15).address();
                        final long baseQ = flecs_h.ecs_field_w_size(iterSeg, szq, (byte) 16).address();
                        final long baseR = flecs_h.ecs_field_w_size(iterSeg, szr, (byte) 17).address();
                        final long baseS = flecs_h.ecs_field_w_size(iterSeg, szs, (byte) 18).address();
                        final long baseT = flecs_h.ecs_field_w_size(iterSeg, szt, (byte) 19).address();
                        // Count is the number of rows in this batch, and it bounds the row loop
                        // below.
                        final int count = ecs_iter_t.count(iterSeg);

                        // A field that is not self holds a single value that applies to every row
                        // in this batch rather than one value per row. The stride below depends on
                        // this check.
                        final boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                        final boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                        final boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                        final boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                        final boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                        final boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                        final boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                        final boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                        final boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                        final boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                        final boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                        final boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                        final boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                        final boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                        final boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                        final boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                        final boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                        final boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                        final boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                        final boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);

                        // For a self field the cursor advances one component size per row; for
                        // example, with a size of 12 and base 1000, row 3 reads at 1036. A field
                        // that is not self has stride 0 and one shared value, so its view is
                        // pointed once here, before the row loop, and never moved.
                        final long strideA = selfA ? sza : 0L;
                        long curA = baseA;
                        if (!selfA) va.setBaseAddress(baseA);
                        final long strideB = selfB ? szb : 0L;
                        long curB = baseB;
                        if (!selfB) vb.setBaseAddress(baseB);
                        final long strideC = selfC ? szc : 0L;
                        long curC = baseC;
                        if (!selfC) vc.setBaseAddress(baseC);
                        final long strideD = selfD ? szd : 0L;
                        long curD = baseD;
                        if (!selfD) vd.setBaseAddress(baseD);
                        final long strideE2 = selfE ? sze : 0L;
                        long curE = baseE2;
                        if (!selfE) ve.setBaseAddress(baseE2);
                        final long strideF = selfF ? szf : 0L;
                        long curF = baseF;
                        if (!selfF) vf.setBaseAddress(baseF);
                        final long strideG = selfG ? szg : 0L;
                        long curG = baseG;
                        if (!selfG) vg.setBaseAddress(baseG);
                        final long strideH = selfH ? szh : 0L;
                        long curH = baseH;
                        if (!selfH) vh.setBaseAddress(baseH);
                        final long strideI = selfI ? szi : 0L;
                        long curI = baseI;
                        if (!selfI) vi.setBaseAddress(baseI);
                        final long strideJ = selfJ ? szj : 0L;
                        long curJ = baseJ;
                        if (!selfJ) vj.setBaseAddress(baseJ);
                        final long strideK = selfK ? szk : 0L;
                        long curK = baseK;
                        if (!selfK) vk.setBaseAddress(baseK);
                        final long strideL = selfL ? szl : 0L;
                        long curL = baseL;
                        if (!selfL) vl.setBaseAddress(baseL);
                        final long strideM = selfM ? szm : 0L;
                        long curM = baseM;
                        if (!selfM) vm.setBaseAddress(baseM);
                        final long strideN = selfN ? szn : 0L;
                        long curN = baseN;
                        if (!selfN) vn.setBaseAddress(baseN);
                        final long strideO = selfO ? szo : 0L;
                        long curO = baseO;
                        if (!selfO) vo.setBaseAddress(baseO);
                        final long strideP = selfP ? szp : 0L;
                        long curP = baseP;
                        if (!selfP) vp.setBaseAddress(baseP);
                        final long strideQ = selfQ ? szq : 0L;
                        long curQ = baseQ;
                        if (!selfQ) vq.setBaseAddress(baseQ);
                        final long strideR = selfR ? szr : 0L;
                        long curR = baseR;
                        if (!selfR) vr.setBaseAddress(baseR);
                        final long strideS = selfS ? szs : 0L;
                        long curS = baseS;
                        if (!selfS) vs.setBaseAddress(baseS);
                        final long strideT = selfT ? szt : 0L;
                        long curT = baseT;
                        if (!selfT) vt2.setBaseAddress(baseT);

                        // When count is 0 the callback is not invoked for this batch, though views
                        // that are not self have already been repointed.
                        for (int i = 0; i < count; i++) {
                            // Only self fields are repointed per row. A view that is not self
                            // keeps the base address it was given before the loop.
                            if (selfA) va.setBaseAddress(curA);
                            if (selfB) vb.setBaseAddress(curB);
                            if (selfC) vc.setBaseAddress(curC);
                            if (selfD) vd.setBaseAddress(curD);
                            if (selfE) ve.setBaseAddress(curE);
                            if (selfF) vf.setBaseAddress(curF);
                            if (selfG) vg.setBaseAddress(curG);
                            if (selfH) vh.setBaseAddress(curH);
                            if (selfI) vi.setBaseAddress(curI);
                            if (selfJ) vj.setBaseAddress(curJ);
                            if (selfK) vk.setBaseAddress(curK);
                            if (selfL) vl.setBaseAddress(curL);
                            if (selfM) vm.setBaseAddress(curM);
                            if (selfN) vn.setBaseAddress(curN);
                            if (selfO) vo.setBaseAddress(curO);
                            if (selfP) vp.setBaseAddress(curP);
                            if (selfQ) vq.setBaseAddress(curQ);
                            if (selfR) vr.setBaseAddress(curR);
                            if (selfS) vs.setBaseAddress(curS);
                            if (selfT) vt2.setBaseAddress(curT);

                            // i is the row within the current batch, not a global entity index.
                            callback.accept(it, i, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt2);

                            curA += strideA;
                            curB += strideB;
                            curC += strideC;
                            curD += strideD;
                            curE += strideE2;
                            curF += strideF;
                            curG += strideG;
                            curH += strideH;
                            curI += strideI;
                            curJ += strideJ;
                            curK += strideK;
                            curL += strideL;
                            curM += strideM;
                            curN += strideN;
                            curO += strideO;
                            curP += strideP;
                            curQ += strideQ;
                            curR += strideR;
                            curS += strideS;
                            curT += strideT;
                        }
                    }
                } finally {
                    // This runs on both normal return and exception, so the enter and exit calls
                    // stay balanced.
                    stageWorld.viewCache().exitIteration();
                }
            }, world.arena());
        // The stub becomes the system's run action and replaces any run action already set on this
        // descriptor. The system is built only after that.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
