package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers. It holds the owning world and the native query handle that each
 * iteration passes to ecs_query_iter.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates the query's matches and hands twenty component views to the callback per entity.
     * Views of fields owned by the entity are moved to each entity's data; views of shared
     * fields keep the single address of their source.
     */
    @SuppressWarnings("unchecked")
    public <
            A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView>
    void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            ComponentView20WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                    VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback
    ) {
        checkDestroyed();
        // The iterator struct is allocated in this confined arena, so iterSeg is valid only inside
        // this try block and only on the calling thread. The callback runs synchronously on that
        // thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator could be created. Failing here keeps the loop from
            // reading fields through a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call rather than once per table. Their sizes are
            // cached below because every ecs_field_w_size call and every per-entity stride needs
            // them.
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
            long sq = cq.size();
            long sr = cr.size();
            long ss = cs.size();
            long st = ct.size();

            // Entry is paired with exitIteration in the finally block, so the view cache leaves
            // iteration state even when a callback throws.
            world.viewCache().enterIteration();
            try {
                // One view per component is acquired for the whole call and reused for every
                // entity of every table. Only its base address changes. A view kept after accept
                // returns will later point at another entity's data.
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

                // A single Iter is created and re-pointed at each table, so the callback must not
                // keep it beyond the call either.
                Iter iter = new Iter(iterSeg, this.world);
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // Field index N is read with the size of the N-th class argument. The classes
                    // must therefore follow the order of the query's terms, or views will read
                    // memory laid out for another component.
                    long ba = flecs_h.ecs_field_w_size(iterSeg, sa, (byte) 0).address();
                    long bb = flecs_h.ecs_field_w_size(iterSeg, sb, (byte) 1).address();
                    long bc = flecs_h.ecs_field_w_size(iterSeg, sc, (byte) 2).address();
                    long bd = flecs_h.ecs_field_w_size(iterSeg, sd, (byte) 3).address();
                    long be = flecs_h.ecs_field_w_size(iterSeg, se, (byte) 4).address();
                    long bf = flecs_h.ecs_field_w_size(iterSeg, sf, (byte) 5).address();
                    long bg = flecs_h.ecs_field_w_size(iterSeg, sg, (byte) 6).address();
                    long bh = flecs_h.ecs_field_w_size(iterSeg, sh, (byte) 7).address();
                    long bi = flecs_h.ecs_field_w_size(iterSeg, si, (byte) 8).address();
                    long bj = flecs_h.ecs_field_w_size(iterSeg, sj, (byte) 9).address();
                    long bk = flecs_h.ecs_field_w_size(iterSeg, sk, (byte) 10).address();
                    long bl = flecs_h.ecs_field_w_size(iterSeg, sl, (byte) 11).address();
                    long bm = flecs_h.ecs_field_w_size(iterSeg, sm, (byte) 12).address();
                    long bn = flecs_h.ecs_field_w_size(iterSeg, sn, (byte) 13).address();
                    long bo = flecs_h.ecs_field_w_size(iterSeg, so, (byte) 14).address();
                    long bp = flecs_h.ecs_field_w_size(iterSeg, sp, (byte) 15).address();
                    long bq = flecs_h.ecs_field_w_size(iterSeg, sq, (byte) 16).address();
                    long br = flecs_h.ecs_field_w_size(iterSeg, sr, (byte) 17).address();
                    long bs = flecs_h.ecs_field_w_size(iterSeg, ss, (byte) 18).address();
                    long bt = flecs_h.ecs_field_w_size(iterSeg, st, (byte) 19).address();
                    // Count can be zero. The inner loop then never runs, although shared views
                    // still get their address.
                    int count = ecs_iter_t.count(iterSeg);

                    // A self field stores one value per entity in this table. A non-self field
                    // comes from another source and holds one value shared by every entity in the
                    // batch.
                    boolean sa_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean sb_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean sc_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean sd_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean se_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean sf_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean sg_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean sh_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean si_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean sj_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean sk_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean sl_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean sm_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean sn_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean so_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean sp_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean sq_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean sr_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean ss_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean st_self = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);

                    // Each field gets a stride and a cursor that starts at the field's base. For a
                    // self field the stride is the component size, and for a shared field it is 0.
                    // With size 8 and base X, three owned entities see X, X+8 and X+16, while a
                    // shared field stays at X.
                    long cba = sa_self ? sa : 0, cns = ba;
                    // A shared field's address does not change within the table. It is set once
                    // here instead of once per entity.
                    if (!sa_self) va.setBaseAddress(ba);
                    long cbb = sb_self ? sb : 0, cbs = bb;
                    if (!sb_self) vb.setBaseAddress(bb);
                    long cbc = sc_self ? sc : 0, cbs_ = bc;
                    if (!sc_self) vc.setBaseAddress(bc);
                    long cbd = sd_self ? sd : 0, cbd_ = bd;
                    if (!sd_self) vd.setBaseAddress(bd);
                    long cbe = se_self ? se : 0, cbe_ = be;
                    if (!se_self) ve.setBaseAddress(be);
                    long cbf = sf_self ? sf : 0, cbf_ = bf;
                    if (!sf_self) vf.setBaseAddress(bf);
                    long cbg = sg_self ? sg : 0, cbg_ = bg;
                    if (!sg_self) vg.setBaseAddress(bg);
                    long cbh = sh_self ? sh : 0, cbh_ = bh;
                    if (!sh_self) vh.setBaseAddress(bh);
                    long cbi = si_self ? si : 0, cbi_ = bi;
                    if (!si_self) vi.setBaseAddress(bi);
                    long cbj = sj_self ? sj : 0, cbj_ = bj;
                    if (!sj_self) vj.setBaseAddress(bj);
                    long cbk = sk_self ? sk : 0, cbk_ = bk;
                    if (!sk_self) vk.setBaseAddress(bk);
                    long cbl = sl_self ? sl : 0, cbl_ = bl;
                    if (!sl_self) vl.setBaseAddress(bl);
                    long cbm = sm_self ? sm : 0, cbm_ = bm;
                    if (!sm_self) vm.setBaseAddress(bm);
                    long cbn = sn_self ? sn : 0, cbn_ = bn;
                    if (!sn_self) vn.setBaseAddress(bn);
                    long cbo = so_self ? so : 0, cbo_ = bo;
                    if (!so_self) vo.setBaseAddress(bo);
                    long cbp = sp_self ? sp : 0, cbp_ = bp;
                    if (!sp_self) vp.setBaseAddress(bp);
                    long cbq = sq_self ? sq : 0, cbq_ = bq;
                    if (!sq_self) vq.setBaseAddress(bq);
                    long cbr = sr_self ? sr : 0, cbr_ = br;
                    if (!sr_self) vr.setBaseAddress(br);
                    long cbs2 = ss_self ? ss : 0, cbs2_ = bs;
                    if (!ss_self) vs.setBaseAddress(bs);
                    long cbt = st_self ? st : 0, cbt_ = bt;
                    if (!st_self) vt.setBaseAddress(bt);

                    // Cursors are local to this table. They restart from each new table's field
                    // base on the next ecs_iter_next.
                    for (int idx = 0; idx < count; idx++) {
                        // Only self views are moved per entity. Shared views keep the address set
                        // before the loop.
                        if (sa_self) va.setBaseAddress(cns);
                        if (sb_self) vb.setBaseAddress(cbs);
                        if (sc_self) vc.setBaseAddress(cbs_);
                        if (sd_self) vd.setBaseAddress(cbd_);
                        if (se_self) ve.setBaseAddress(cbe_);
                        if (sf_self) vf.setBaseAddress(cbf_);
                        if (sg_self) vg.setBaseAddress(cbg_);
                        if (sh_self) vh.setBaseAddress(cbh_);
                        if (si_self) vi.setBaseAddress(cbi_);
                        if (sj_self) vj.setBaseAddress(cbj_);
                        if (sk_self) vk.setBaseAddress(cbk_);
                        if (sl_self) vl.setBaseAddress(cbl_);
                        if (sm_self) vm.setBaseAddress(cbm_);
                        if (sn_self) vn.setBaseAddress(cbn_);
                        if (so_self) vo.setBaseAddress(cbo_);
                        if (sp_self) vp.setBaseAddress(cbp_);
                        if (sq_self) vq.setBaseAddress(cbq_);
                        if (sr_self) vr.setBaseAddress(cbr_);
                        if (ss_self) vs.setBaseAddress(cbs2_);
                        if (st_self) vt.setBaseAddress(cbt_);

                        callback.accept(iter, idx, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt);

                        // Cursors advance after the callback, so entity 0 sees the field base
                        // itself. Moving this above the callback would skip the first entity and
                        // read one element past the end of the column.
                        cns += cba; cbs += cbb; cbs_ += cbc; cbd_ += cbd; cbe_ += cbe; cbf_ += cbf; cbg_ += cbg; cbh_ += cbh;
                        cbi_ += cbi; cbj_ += cbj; cbk_ += cbk; cbl_ += cbl; cbm_ += cbm; cbn_ += cbn; cbo_ += cbo; cbp_ += cbp;
                        cbq_ += cbq; cbr_ += cbr; cbs2_ += cbs2; cbt_ += cbt;
                    }
                }
            } finally {
                // This runs whether the loop finishes or the callback throws, so enter and exit
                // calls on the view cache stay balanced.
                world.viewCache().exitIteration();
            }
        }
    }

}
