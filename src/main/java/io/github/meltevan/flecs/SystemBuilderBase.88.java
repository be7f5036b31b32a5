package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This is the shared base for system builders. It fills a native system descriptor through the
 * term methods and the eachView registration.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This is the native ecs_system_desc_t memory that the builder fills in. The run action is
     * written into it here.
     */
    protected final MemorySegment desc;

    /**
     * This registers a run action that calls the callback once per matched row, handing over 26
     * mutable views. Views A to Z are bound to query fields 0 to 25 in argument order, so the
     * terms must appear in that same order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView>
        
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ,
            ComponentView26Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {
        // Components are resolved once, when the system is built, so each run does no registry
        // lookups.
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
        Component<?> cz = world.componentRegistry().getComponent(componentClassZ);

        // The component size in bytes is both the size passed to ecs_field_w_size and the stride
        // between rows of an owned field.
        long la = ca.size();
        long lb = cb.size();
        long lc = cc.size();
        long ld = cd.size();
        long le = ce.size();
        long lf = cf.size();
        long lg = cg.size();
        long lh = ch.size();
        long li = ci.size();
        long lj = cj.size();
        long lk = ck.size();
        long ll = cl.size();
        long lm = cm.size();
        long ln = cn.size();
        long lo = co.size();
        long lp = cp.size();
        long lq = cq.size();
        long lr = cr.size();
        long ls = cs.size();
        long lt = ct.size();
        long lu = cu.size();
        long lv = cv.size();
        long lw = cw.size();
        long lx = cx.size();
        long ly = cy.size();
        long lz = cz.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena, which must outlive every run of the system. The lambda captures the classes,
        // sizes and callback.
        MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {
            // Views come from the cache of the world that owns this iterator, not from the
            // builder's world.
            World stageWorld = iterFor(it).world();
            // This is paired with exitIteration in the finally block, so the cache is restored
            // even if the callback or a native call throws.
            stageWorld.viewCache().enterIteration();
            try {
                // The views are acquired once per run and reused for every result and every row,
                // with only their base address changing. A callback must not keep a view past the
                // call that received it, because its address will have moved.
                VA va = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB vb = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC vc = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD vd = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE ve = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF vf = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG vg = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH vh = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI vi = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ vj = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK vk = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL vl = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM vm = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN vn = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO vo = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP vp = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ vq = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR vr = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS vs = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT vt = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                VU vu = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                VV vv = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                VW vw = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                VX vx = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                VY vy = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                VZ vz = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);

                // A run action drives the iteration itself. Each ecs_iter_next yields one result,
                // and the loop ends when it returns false.
                while (flecs_h.ecs_iter_next(it)) {
                    // The field index is the position of the class in the argument list. Field 0
                    // must hold A's data, field 25 must hold Z's, and so on. The size passed must
                    // match that component's size.
                    long ba = flecs_h.ecs_field_w_size(it, la, (byte) 0).address();
                    long bb = flecs_h.ecs_field_w_size(it, lb, (byte) 1).address();
                    long bc = flecs_h.ecs_field_w_size(it, lc, (byte) 2).address();
                    long bd = flecs_h.ecs_field_w_size(it, ld, (byte) 3).address();
                    long be = flecs_h.ecs_field_w_size(it, le, (byte) 4).address();
                    long bf = flecs_h.ecs_field_w_size(it, lf, (byte) 5).address();
                    long bg = flecs_h.ecs_field_w_size(it, lg, (byte) 6).address();
                    long bh = flecs_h.ecs_field_w_size(it, lh, (byte) 7).address();
                    long bi = flecs_h.ecs_field_w_size(it, li, (byte) 8).address();
                    long bj = flecs_h.ecs_field_w_size(it, lj, (byte) 9).address();
                    long bk = flecs_h.ecs_field_w_size(it, lk, (byte) 10).address();
                    long bl = flecs_h.ecs_field_w_size(it, ll, (byte) 11).address();
                    long bm = flecs_h.ecs_field_w_size(it, lm, (byte) 12).address();
                    long bn = flecs_h.ecs_field_w_size(it, ln, (byte) 13).address();
                    long bo = flecs_h.ecs_field_w_size(it, lo, (byte) 14).address();
                    long bp = flecs_h.ecs_field_w_size(it, lp, (byte) 15).address();
                    long bq = flecs_h.ecs_field_w_size(it, lq, (byte) 16).address();
                    long br = flecs_h.ecs_field_w_size(it, lr, (byte) 17).address();
                    long bs = flecs_h.ecs_field_w_size(it, ls, (byte) 18).address();
                    long bt = flecs_h.ecs_field_w_size(it, lt, (byte) 19).address();
                    long bu = flecs_h.ecs_field_w_size(it, lu, (byte) 20).address();
                    long bv = flecs_h.ecs_field_w_size(it, lv, (byte) 21).address();
                    long bw = flecs_h.ecs_field_w_size(it, lw, (byte) 22).address();
                    long bx = flecs_h.ecs_field_w_size(it, lx, (byte) 23).address();
                    long by = flecs_h.ecs_field_w_size(it, ly, (byte) 24).address();
                    long bz = flecs_h.ecs_field_w_size(it, lz, (byte) 25).address();

                    int count = ecs_iter_t.count(it);
                    // A result without a table (e.g. only singleton terms) still runs the callback once
                    if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                        count = 1;
                    }

                    // A field that is not self holds one value for the whole result rather than an
                    // array with one entry per row. It must not be indexed by row.
                    boolean sa = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean sb = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean sc = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean sd = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean se = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean sf = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean sg = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean sh = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean si = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean sj = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean sk = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean sl = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean sm = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean sn = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean so = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean sp = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean sq = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean sr = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean ss = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean st = flecs_h.ecs_field_is_self(it, (byte) 19);
                    boolean su = flecs_h.ecs_field_is_self(it, (byte) 20);
                    boolean sv = flecs_h.ecs_field_is_self(it, (byte) 21);
                    boolean sw = flecs_h.ecs_field_is_self(it, (byte) 22);
                    boolean sx = flecs_h.ecs_field_is_self(it, (byte) 23);
                    boolean sy = flecs_h.ecs_field_is_self(it, (byte) 24);
                    boolean sz = flecs_h.ecs_field_is_self(it, (byte) 25);

                    // Owned fields step by the component size, and shared fields step by 0, so
                    // every row reads the same value. For example, an owned 8-byte component at
                    // base 0x1000 with three rows gives 0x1000, 0x1008 and 0x1010. A shared one
                    // stays at 0x1000 for all three.
                    long stepA = sa ? la : 0;
                    long ia = ba;
                    // Shared views point at their single value once, before the row loop, and are
                    // not moved again for this result.
                    if (!sa) va.setBaseAddress(ba);
                    long stepB = sb ? lb : 0;
                    long ib = bb;
                    if (!sb) vb.setBaseAddress(bb);
                    long stepC = sc ? lc : 0;
                    long ic = bc;
                    if (!sc) vc.setBaseAddress(bc);
                    long stepD = sd ? ld : 0;
                    long id = bd;
                    if (!sd) vd.setBaseAddress(bd);
                    long stepE = se ? le : 0;
                    long ie = be;
                    if (!se) ve.setBaseAddress(be);
                    long stepF = sf ? lf : 0;
                    // It is named iff because if is a Java keyword.
                    long iff = bf;
                    if (!sf) vf.setBaseAddress(bf);
                    long stepG = sg ? lg : 0;
                    long ig = bg;
                    if (!sg) vg.setBaseAddress(bg);
                    long stepH = sh ? lh : 0;
                    long ih = bh;
                    if (!sh) vh.setBaseAddress(bh);
                    long stepI = si ? li : 0;
                    long ii = bi;
                    if (!si) vi.setBaseAddress(bi);
                    long stepJ = sj ? lj : 0;
                    long ij = bj;
                    if (!sj) vj.setBaseAddress(bj);
                    long stepK = sk ? lk : 0;
                    long ik = bk;
                    if (!sk) vk.setBaseAddress(bk);
                    long stepL = sl ? ll : 0;
                    long il = bl;
                    if (!sl) vl.setBaseAddress(bl);
                    long stepM = sm ? lm : 0;
                    long im = bm;
                    if (!sm) vm.setBaseAddress(bm);
                    long stepN = sn ? ln : 0;
                    // The name in is legal here, because in is not a reserved word in Java.
                    long in = bn;
                    if (!sn) vn.setBaseAddress(bn);
                    long stepO = so ? lo : 0;
                    long io = bo;
                    if (!so) vo.setBaseAddress(bo);
                    long stepP = sp ? lp : 0;
                    long ip = bp;
                    if (!sp) vp.setBaseAddress(bp);
                    long stepQ = sq ? lq : 0;
                    long iq = bq;
                    if (!sq) vq.setBaseAddress(bq);
                    long stepR = sr ? lr : 0;
                    long ir = br;
                    if (!sr) vr.setBaseAddress(br);
                    long stepS = ss ? ls : 0;
                    // The name is is legal here, because is is not a reserved word in Java.
                    long is = bs;
                    if (!ss) vs.setBaseAddress(bs);
                    long stepT = st ? lt : 0;
                    // It is named it2 because it is already the iterator parameter of this lambda.
                    long it2 = bt;
                    if (!st) vt.setBaseAddress(bt);
                    long stepU = su ? lu : 0;
                    long iu = bu;
                    if (!su) vu.setBaseAddress(bu);
                    long stepV = sv ? lv : 0;
                    long iv = bv;
                    if (!sv) vv.setBaseAddress(bv);
                    long stepW = sw ? lw : 0;
                    long iw = bw;
                    if (!sw) vw.setBaseAddress(bw);
                    long stepX = sx ? lx : 0;
                    long ix = bx;
                    if (!sx) vx.setBaseAddress(bx);
                    long stepY = sy ? ly : 0;
                    long iy = by;
                    if (!sy) vy.setBaseAddress(by);
                    long stepZ = sz ? lz : 0;
                    long iz = bz;
                    if (!sz) vz.setBaseAddress(bz);

                    // Only the self views are rebased on each row. The shared views keep the
                    // address set above.
                    for (int i = 0; i < count; i++) {
                        if (sa) va.setBaseAddress(ia);
                        if (sb) vb.setBaseAddress(ib);
                        if (sc) vc.setBaseAddress(ic);
                        if (sd) vd.setBaseAddress(id);
                        if (se) ve.setBaseAddress(ie);
                        if (sf) vf.setBaseAddress(iff);
                        if (sg) vg.setBaseAddress(ig);
                        if (sh) vh.setBaseAddress(ih);
                        if (si) vi.setBaseAddress(ii);
                        if (sj) vj.setBaseAddress(ij);
                        if (sk) vk.setBaseAddress(ik);
                        if (sl) vl.setBaseAddress(il);
                        if (sm) vm.setBaseAddress(im);
                        if (sn) vn.setBaseAddress(in);
                        if (so) vo.setBaseAddress(io);
                        if (sp) vp.setBaseAddress(ip);
                        if (sq) vq.setBaseAddress(iq);
                        if (sr) vr.setBaseAddress(ir);
                        if (ss) vs.setBaseAddress(is);
                        if (st) vt.setBaseAddress(it2);
                        if (su) vu.setBaseAddress(iu);
                        if (sv) vv.setBaseAddress(iv);
                        if (sw) vw.setBaseAddress(iw);
                        if (sx) vx.setBaseAddress(ix);
                        if (sy) vy.setBaseAddress(iy);
                        if (sz) vz.setBaseAddress(iz);
                        // Each call passes the same view objects, now positioned at row i for self
                        // fields.
                        callback.accept(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv, vw, vx, vy, vz);
                        // Offsets advance only after the callback, so row i always reads base plus
                        // i times size.
                        ia += stepA;
                        ib += stepB;
                        ic += stepC;
                        id += stepD;
                        ie += stepE;
                        iff += stepF;
                        ig += stepG;
                        ih += stepH;
                        ii += stepI;
                        ij += stepJ;
                        ik += stepK;
                        il += stepL;
                        im += stepM;
                        in += stepN;
                        io += stepO;
                        ip += stepP;
                        iq += stepQ;
                        ir += stepR;
                        is += stepS;
                        it2 += stepT;
                        iu += stepU;
                        iv += stepV;
                        iw += stepW;
                        ix += stepX;
                        iy += stepY;
                        iz += stepZ;
                    }
                }
            } finally {
                // This runs on every exit from the iteration, including exceptions, so the enter
                // and exit calls stay balanced.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub is stored as the descriptor's run action before build(), so the built system
        // carries it.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
