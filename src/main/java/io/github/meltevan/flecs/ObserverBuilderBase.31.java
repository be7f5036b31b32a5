package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders; its view callback variants write an iteration callback into desc and
 * then build.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor; eachView fills its callback slot before building.
     */
    protected final MemorySegment desc;

    // Registers an observer callback that receives sixteen component views per iterated row.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView>
    Observer eachView(Class<A> a, Class<B> b, Class<C> c, Class<D> d, Class<E> e, Class<F> f, Class<G> g, Class<H> h, Class<I> i,
                      Class<J> j, Class<K> k, Class<L> l, Class<M> m, Class<N> n, Class<O> o, Class<P> p,
                      ComponentView16Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {
        // Components are resolved when the observer is registered. Argument order a..p maps to
        // field indices 0..15 below, so the terms must be declared in that same order.
        Component<?> ca = world.componentRegistry().getComponent(a);
        Component<?> cb = world.componentRegistry().getComponent(b);
        Component<?> cc = world.componentRegistry().getComponent(c);
        Component<?> cd = world.componentRegistry().getComponent(d);
        Component<?> ce = world.componentRegistry().getComponent(e);
        Component<?> cf = world.componentRegistry().getComponent(f);
        Component<?> cg = world.componentRegistry().getComponent(g);
        Component<?> ch = world.componentRegistry().getComponent(h);
        Component<?> ci = world.componentRegistry().getComponent(i);
        Component<?> cj = world.componentRegistry().getComponent(j);
        Component<?> ck = world.componentRegistry().getComponent(k);
        Component<?> cl = world.componentRegistry().getComponent(l);
        Component<?> cm = world.componentRegistry().getComponent(m);
        Component<?> cn = world.componentRegistry().getComponent(n);
        Component<?> co = world.componentRegistry().getComponent(o);
        Component<?> cp = world.componentRegistry().getComponent(p);
        // Each size serves twice: as the element size passed to ecs_field_w_size, and as the
        // per-row stride for self fields. Sizes are read once at registration, not on every event.
        long sa = ca.size();
        long sb = cb.size();
        long sc = cc.size();
        long sd = cd.size();
        long se = ce.size();
        long sf = cf.size();
        long sg = cg.size();
        long sh = ch.size();
        long si = ci.size();
        long sj = cj.size();
        long sk = ck.size();
        long sl = cl.size();
        long sm = cm.size();
        long sn = cn.size();
        long so = co.size();
        long sp = cp.size();
        // The upcall stub lives in world.arena(), so it stays callable for as long as that arena
        // does. It captures the classes, the sizes and the user callback, not any per-invocation
        // state.
        MemorySegment callbackAddr = ecs_iter_action_t.allocate(it -> {
            // enterIteration is paired with exitIteration in the finally block. This keeps the
            // cache balanced even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // One view per component is reused for every row of this invocation. Only its base
                // address moves, so a view kept past accept() no longer points at the row it was
                // given for.
                @SuppressWarnings("unchecked") VA va = (VA) world.viewCache().acquireComponentMutView(a);
                @SuppressWarnings("unchecked") VB vb = (VB) world.viewCache().acquireComponentMutView(b);
                @SuppressWarnings("unchecked") VC vc = (VC) world.viewCache().acquireComponentMutView(c);
                @SuppressWarnings("unchecked") VD vd = (VD) world.viewCache().acquireComponentMutView(d);
                @SuppressWarnings("unchecked") VE ve = (VE) world.viewCache().acquireComponentMutView(e);
                @SuppressWarnings("unchecked") VF vf = (VF) world.viewCache().acquireComponentMutView(f);
                @SuppressWarnings("unchecked") VG vg = (VG) world.viewCache().acquireComponentMutView(g);
                @SuppressWarnings("unchecked") VH vh = (VH) world.viewCache().acquireComponentMutView(h);
                @SuppressWarnings("unchecked") VI vi = (VI) world.viewCache().acquireComponentMutView(i);
                @SuppressWarnings("unchecked") VJ vj = (VJ) world.viewCache().acquireComponentMutView(j);
                @SuppressWarnings("unchecked") VK vk = (VK) world.viewCache().acquireComponentMutView(k);
                @SuppressWarnings("unchecked") VL vl = (VL) world.viewCache().acquireComponentMutView(l);
                @SuppressWarnings("unchecked") VM vm = (VM) world.viewCache().acquireComponentMutView(m);
                @SuppressWarnings("unchecked") VN vn = (VN) world.viewCache().acquireComponentMutView(n);
                @SuppressWarnings("unchecked") VO vo = (VO) world.viewCache().acquireComponentMutView(o);
                @SuppressWarnings("unchecked") VP vp = (VP) world.viewCache().acquireComponentMutView(p);

                // Field index and size must match the term at that position. A size that differs
                // from the term's component size would give wrong row offsets.
                long ba = flecs_h.ecs_field_w_size(it, sa, (byte) 0).address();
                long bb = flecs_h.ecs_field_w_size(it, sb, (byte) 1).address();
                long bc = flecs_h.ecs_field_w_size(it, sc, (byte) 2).address();
                long bd = flecs_h.ecs_field_w_size(it, sd, (byte) 3).address();
                long be = flecs_h.ecs_field_w_size(it, se, (byte) 4).address();
                long bf = flecs_h.ecs_field_w_size(it, sf, (byte) 5).address();
                long bg = flecs_h.ecs_field_w_size(it, sg, (byte) 6).address();
                long bh = flecs_h.ecs_field_w_size(it, sh, (byte) 7).address();
                long bi = flecs_h.ecs_field_w_size(it, si, (byte) 8).address();
                long bj = flecs_h.ecs_field_w_size(it, sj, (byte) 9).address();
                long bk = flecs_h.ecs_field_w_size(it, sk, (byte) 10).address();
                long bl = flecs_h.ecs_field_w_size(it, sl, (byte) 11).address();
                long bm = flecs_h.ecs_field_w_size(it, sm, (byte) 12).address();
                long bn = flecs_h.ecs_field_w_size(it, sn, (byte) 13).address();
                long bo = flecs_h.ecs_field_w_size(it, so, (byte) 14).address();
                long bp = flecs_h.ecs_field_w_size(it, sp, (byte) 15).address();

                // An iteration without a table still invokes the callback once.
                int count = ecs_iter_t.count(it);
                // count is 0 with a null table when the event has no table rows. Forcing 1 runs
                // the callback once with the field addresses as returned.
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                    count = 1;
                }

                // is_self decides whether a field is an array with one element per row or a single
                // shared value.
                boolean aSelf = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean bSelf = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean cSelf = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean dSelf = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean eSelf = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean fSelf = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean gSelf = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean hSelf = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean iSelf = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean jSelf = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean kSelf = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean lSelf = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean mSelf = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean nSelf = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean oSelf = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean pSelf = flecs_h.ecs_field_is_self(it, (byte) 15);

                // Fields not owned by the entity keep one fixed address; owned fields advance per row.
                long stepA = aSelf ? sa : 0L;
                long addrA = ba;
                // A non-self view is pointed once, here, because its address is the same for every
                // row.
                if (!aSelf) va.setBaseAddress(ba);
                long stepB = bSelf ? sb : 0L;
                long addrB = bb;
                if (!bSelf) vb.setBaseAddress(bb);
                long stepC = cSelf ? sc : 0L;
                long addrC = bc;
                if (!cSelf) vc.setBaseAddress(bc);
                long stepD = dSelf ? sd : 0L;
                long addrD = bd;
                if (!dSelf) vd.setBaseAddress(bd);
                long stepE = eSelf ? se : 0L;
                long addrE = be;
                if (!eSelf) ve.setBaseAddress(be);
                long stepF = fSelf ? sf : 0L;
                long addrF = bf;
                if (!fSelf) vf.setBaseAddress(bf);
                long stepG = gSelf ? sg : 0L;
                long addrG = bg;
                if (!gSelf) vg.setBaseAddress(bg);
                long stepH = hSelf ? sh : 0L;
                long addrH = bh;
                if (!hSelf) vh.setBaseAddress(bh);
                long stepI = iSelf ? si : 0L;
                long addrI = bi;
                if (!iSelf) vi.setBaseAddress(bi);
                long stepJ = jSelf ? sj : 0L;
                long addrJ = bj;
                if (!jSelf) vj.setBaseAddress(bj);
                long stepK = kSelf ? sk : 0L;
                long addrK = bk;
                if (!kSelf) vk.setBaseAddress(bk);
                long stepL = lSelf ? sl : 0L;
                long addrL = bl;
                if (!lSelf) vl.setBaseAddress(bl);
                long stepM = mSelf ? sm : 0L;
                long addrM = bm;
                if (!mSelf) vm.setBaseAddress(bm);
                long stepN = nSelf ? sn : 0L;
                long addrN = bn;
                if (!nSelf) vn.setBaseAddress(bn);
                long stepO = oSelf ? so : 0L;
                long addrO = bo;
                if (!oSelf) vo.setBaseAddress(bo);
                long stepP = pSelf ? sp : 0L;
                long addrP = bp;
                if (!pSelf) vp.setBaseAddress(bp);

                for (int idx = 0; idx < count; idx++) {
                    // Only self views are repointed per row; the others keep the address set
                    // before the loop.
                    if (aSelf) va.setBaseAddress(addrA);
                    if (bSelf) vb.setBaseAddress(addrB);
                    if (cSelf) vc.setBaseAddress(addrC);
                    if (dSelf) vd.setBaseAddress(addrD);
                    if (eSelf) ve.setBaseAddress(addrE);
                    if (fSelf) vf.setBaseAddress(addrF);
                    if (gSelf) vg.setBaseAddress(addrG);
                    if (hSelf) vh.setBaseAddress(addrH);
                    if (iSelf) vi.setBaseAddress(addrI);
                    if (jSelf) vj.setBaseAddress(addrJ);
                    if (kSelf) vk.setBaseAddress(addrK);
                    if (lSelf) vl.setBaseAddress(addrL);
                    if (mSelf) vm.setBaseAddress(addrM);
                    if (nSelf) vn.setBaseAddress(addrN);
                    if (oSelf) vo.setBaseAddress(addrO);
                    if (pSelf) vp.setBaseAddress(addrP);

                    callback.accept(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp);

                    // Addresses advance only after accept(), so row 0 sees the field base. For
                    // example, with a base of 1000 and a size of 8, rows 0, 1 and 2 see 1000, 1008
                    // and 1016. A non-self field has step 0 and stays at 1000.
                    addrA += stepA;
                    addrB += stepB;
                    addrC += stepC;
                    addrD += stepD;
                    addrE += stepE;
                    addrF += stepF;
                    addrG += stepG;
                    addrH += stepH;
                    addrI += stepI;
                    addrJ += stepJ;
                    addrK += stepK;
                    addrL += stepL;
                    addrM += stepM;
                    addrN += stepN;
                    addrO += stepO;
                    addrP += stepP;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        // desc carries the callback address before build() creates and returns the Observer.
        ecs_observer_desc_t.callback(desc, callbackAddr);
        return build();
    }
}
