package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders that adds view-based callbacks on top of the query term methods.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that build reads; eachView writes its run callback here before
     * building.
     */
    protected final MemorySegment desc;


    /**
     * Builds a system whose callback receives the entity id and one mutable component view per
     * component type, iterating over the matched entities and advancing each view's base address.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            U, V, W, X, Y, Z, AA, AB, AC, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
            VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView,
            VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView,
            VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView,
            VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC,
            ComponentView29WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {

        // Components are resolved once when the system is built, not on every run. Each class must
        // already be known to the registry at this point.
        Component<?> ma = world.componentRegistry().getComponent(componentClassA);
        Component<?> mb = world.componentRegistry().getComponent(componentClassB);
        Component<?> mc = world.componentRegistry().getComponent(componentClassC);
        Component<?> md = world.componentRegistry().getComponent(componentClassD);
        Component<?> me = world.componentRegistry().getComponent(componentClassE);
        Component<?> mf = world.componentRegistry().getComponent(componentClassF);
        Component<?> mg = world.componentRegistry().getComponent(componentClassG);
        Component<?> mh = world.componentRegistry().getComponent(componentClassH);
        Component<?> mi = world.componentRegistry().getComponent(componentClassI);
        Component<?> mj = world.componentRegistry().getComponent(componentClassJ);
        Component<?> mk = world.componentRegistry().getComponent(componentClassK);
        Component<?> ml = world.componentRegistry().getComponent(componentClassL);
        Component<?> mm = world.componentRegistry().getComponent(componentClassM);
        Component<?> mn = world.componentRegistry().getComponent(componentClassN);
        Component<?> mo = world.componentRegistry().getComponent(componentClassO);
        Component<?> mp = world.componentRegistry().getComponent(componentClassP);
        Component<?> mq = world.componentRegistry().getComponent(componentClassQ);
        Component<?> mr = world.componentRegistry().getComponent(componentClassR);
        Component<?> ms = world.componentRegistry().getComponent(componentClassS);
        Component<?> mt = world.componentRegistry().getComponent(componentClassT);
        Component<?> mu2 = world.componentRegistry().getComponent(componentClassU);
        Component<?> mv = world.componentRegistry().getComponent(componentClassV);
        Component<?> mw = world.componentRegistry().getComponent(componentClassW);
        Component<?> mx = world.componentRegistry().getComponent(componentClassX);
        Component<?> my = world.componentRegistry().getComponent(componentClassY);
        Component<?> mz = world.componentRegistry().getComponent(componentClassZ);
        Component<?> maa = world.componentRegistry().getComponent(componentClassAA);
        Component<?> mab = world.componentRegistry().getComponent(componentClassAB);
        Component<?> mac = world.componentRegistry().getComponent(componentClassAC);

        // Sizes are read once here and captured by the callback. They serve both as the size
        // argument to ecs_field_w_size and as the per-entity stride.
        long sa = ma.size(); long sb = mb.size(); long sc = mc.size(); long sd = md.size();
        long se = me.size(); long sf = mf.size(); long sg = mg.size(); long sh = mh.size();
        long si = mi.size(); long sj = mj.size(); long sk = mk.size(); long sl = ml.size();
        long sm = mm.size(); long sn = mn.size(); long so = mo.size(); long sp = mp.size();
        long sq = mq.size(); long sr = mr.size(); long ss = ms.size(); long st = mt.size();
        long su = mu2.size(); long sv = mv.size(); long sw = mw.size(); long sx = mx.size();
        long sy = my.size(); long sz = mz.size(); long saa = maa.size(); long sab = mab.size();
        long sac = mac.size();

        // A run action, not a per-entity each, so this callback drives iteration itself through
        // ecs_iter_next. The stub is allocated in the world's arena and stays valid only while
        // that arena is open.
        MemorySegment callbackStub = ecs_run_action_t.allocate(itSeg -> {
            // The world is taken from the iterator, not from the builder, so views come from the
            // cache of the stage that runs the system.
            World stageWorld = iterFor(itSeg).world();
            // Entering iteration is paired with exitIteration in the finally block, so the cache
            // leaves iteration mode even if acquiring a view or the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every table and entity, so the
                // callback sees the same view objects with a moving base address. It must not keep
                // a view and read it after the call returns. The unchecked cast relies on the
                // cache returning the view type that matches each component class.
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
                VAA vaa = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                VAB vab = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                VAC vac = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);

                // Each step yields one table of matching entities. The loop ends when
                // ecs_iter_next returns false.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(itSeg);
                    // Field indexes 0 to 28 must follow the order of the component class
                    // arguments, and so the order of the query terms. Swapping one index would
                    // pair a view with another component's memory. The size passed must match that
                    // component's registered size.
                    long pa = flecs_h.ecs_field_w_size(itSeg, sa, (byte) 0).address();
                    long pb = flecs_h.ecs_field_w_size(itSeg, sb, (byte) 1).address();
                    long pc = flecs_h.ecs_field_w_size(itSeg, sc, (byte) 2).address();
                    long pd = flecs_h.ecs_field_w_size(itSeg, sd, (byte) 3).address();
                    long pe = flecs_h.ecs_field_w_size(itSeg, se, (byte) 4).address();
                    long pf = flecs_h.ecs_field_w_size(itSeg, sf, (byte) 5).address();
                    long pg = flecs_h.ecs_field_w_size(itSeg, sg, (byte) 6).address();
                    long ph = flecs_h.ecs_field_w_size(itSeg, sh, (byte) 7).address();
                    long pi = flecs_h.ecs_field_w_size(itSeg, si, (byte) 8).address();
                    long pj = flecs_h.ecs_field_w_size(itSeg, sj, (byte) 9).address();
                    long pk = flecs_h.ecs_field_w_size(itSeg, sk, (byte) 10).address();
                    long pl = flecs_h.ecs_field_w_size(itSeg, sl, (byte) 11).address();
                    long pm = flecs_h.ecs_field_w_size(itSeg, sm, (byte) 12).address();
                    long pn = flecs_h.ecs_field_w_size(itSeg, sn, (byte) 13).address();
                    long po = flecs_h.ecs_field_w_size(itSeg, so, (byte) 14).address();
                    long pp = flecs_h.ecs_field_w_size(itSeg, sp, (byte) 15).address();
                    long pq = flecs_h.ecs_field_w_size(itSeg, sq, (byte) 16).address();
                    long pr = flecs_h.ecs_field_w_size(itSeg, sr, (byte) 17).address();
                    long ps = flecs_h.ecs_field_w_size(itSeg, ss, (byte) 18).address();
                    long pt = flecs_h.ecs_field_w_size(itSeg, st, (byte) 19).address();
                    long pu = flecs_h.ecs_field_w_size(itSeg, su, (byte) 20).address();
                    long pv = flecs_h.ecs_field_w_size(itSeg, sv, (byte) 21).address();
                    long pw = flecs_h.ecs_field_w_size(itSeg, sw, (byte) 22).address();
                    long px = flecs_h.ecs_field_w_size(itSeg, sx, (byte) 23).address();
                    long py = flecs_h.ecs_field_w_size(itSeg, sy, (byte) 24).address();
                    long pz = flecs_h.ecs_field_w_size(itSeg, sz, (byte) 25).address();
                    long paa = flecs_h.ecs_field_w_size(itSeg, saa, (byte) 26).address();
                    long pab = flecs_h.ecs_field_w_size(itSeg, sab, (byte) 27).address();
                    long pac = flecs_h.ecs_field_w_size(itSeg, sac, (byte) 28).address();

                    // A table step may report zero entities, in which case the inner loop runs no
                    // callback.
                    int count = ecs_iter_t.count(itSeg);

                    // A field that is not "self" comes from another entity rather than the
                    // iterated one. Its pointer is one value for the whole table, not an array
                    // indexed by entity.
                    boolean isSa = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                    boolean isSb = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                    boolean isSc = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                    boolean isSd = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    boolean isSe = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                    boolean isSf = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                    boolean isSg = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                    boolean isSh = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    boolean isSi = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                    boolean isSj = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                    boolean isSk = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                    boolean isSl = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    boolean isSm = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                    boolean isSn = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                    boolean isSo = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                    boolean isSp = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    boolean isSq = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                    boolean isSr = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                    boolean isSs = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                    boolean isSt = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                    boolean isSu = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                    boolean isSv = flecs_h.ecs_field_is_self(itSeg, (byte) 21);
                    boolean isSw2 = flecs_h.ecs_field_is_self(itSeg, (byte) 22);
                    boolean isSx = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                    boolean isSy = flecs_h.ecs_field_is_self(itSeg, (byte) 24);
                    boolean isSz = flecs_h.ecs_field_is_self(itSeg, (byte) 25);
                    boolean isSaa = flecs_h.ecs_field_is_self(itSeg, (byte) 26);
                    boolean isSab = flecs_h.ecs_field_is_self(itSeg, (byte) 27);
                    boolean isSac = flecs_h.ecs_field_is_self(itSeg, (byte) 28);

                    // Fields not owned by the entity itself share one value for the whole table,
                    // so their view is set once and their cursor never advances.
                    long da = isSa?sa:0; long ra = pa; if (!isSa) va.setBaseAddress(pa);
                    // Each line sets the stride d (the component size when owned, 0 when shared)
                    // and starts the running cursor r at the field's base pointer.
                    long db = isSb?sb:0; long rb = pb; if (!isSb) vb.setBaseAddress(pb);
                    long dc = isSc?sc:0; long rc = pc; if (!isSc) vc.setBaseAddress(pc);
                    long dd = isSd?sd:0; long rd = pd; if (!isSd) vd.setBaseAddress(pd);
                    long de = isSe?se:0; long re = pe; if (!isSe) ve.setBaseAddress(pe);
                    long df = isSf?sf:0; long rf = pf; if (!isSf) vf.setBaseAddress(pf);
                    long dg = isSg?sg:0; long rg = pg; if (!isSg) vg.setBaseAddress(pg);
                    long dh = isSh?sh:0; long rh = ph; if (!isSh) vh.setBaseAddress(ph);
                    long di = isSi?si:0; long ri = pi; if (!isSi) vi.setBaseAddress(pi);
                    long dj = isSj?sj:0; long rj = pj; if (!isSj) vj.setBaseAddress(pj);
                    long dk = isSk?sk:0; long rk = pk; if (!isSk) vk.setBaseAddress(pk);
                    long dl = isSl?sl:0; long rl = pl; if (!isSl) vl.setBaseAddress(pl);
                    long dm = isSm?sm:0; long rm = pm; if (!isSm) vm.setBaseAddress(pm);
                    long dn = isSn?sn:0; long rn = pn; if (!isSn) vn.setBaseAddress(pn);
                    long dO = isSo?so:0; long rO = po; if (!isSo) vo.setBaseAddress(po);
                    long dp = isSp?sp:0; long rp = pp; if (!isSp) vp.setBaseAddress(pp);
                    long dq = isSq?sq:0; long rq = pq; if (!isSq) vq.setBaseAddress(pq);
                    long dr = isSr?sr:0; long rr = pr; if (!isSr) vr.setBaseAddress(pr);
                    long ds = isSs?ss:0; long rs = ps; if (!isSs) vs.setBaseAddress(ps);
                    long dt = isSt?st:0; long rt = pt; if (!isSt) vt.setBaseAddress(pt);
                    long du = isSu?su:0; long ru = pu; if (!isSu) vu.setBaseAddress(pu);
                    long dv = isSv?sv:0; long rv = pv; if (!isSv) vv.setBaseAddress(pv);
                    long dw2 = isSw2?sw:0; long rw2 = pw; if (!isSw2) vw.setBaseAddress(pw);
                    long dx = isSx?sx:0; long rx = px; if (!isSx) vx.setBaseAddress(px);
                    long dy = isSy?sy:0; long ry = py; if (!isSy) vy.setBaseAddress(py);
                    long dz = isSz?sz:0; long rz = pz; if (!isSz) vz.setBaseAddress(pz);
                    long daa = isSaa?saa:0; long raa = paa; if (!isSaa) vaa.setBaseAddress(paa);
                    long dab = isSab?sab:0; long rab = pab; if (!isSab) vab.setBaseAddress(pab);
                    long dac = isSac?sac:0; long rac = pac; if (!isSac) vac.setBaseAddress(pac);

                    for (int i = 0; i < count; i++) {
                        // The entities array holds one 64-bit id per row, in the same row order as
                        // the owned component arrays.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only owned fields are rebased per entity. Shared fields keep the address
                        // set before the loop, so rewriting them here would be redundant.
                        if (isSa) va.setBaseAddress(ra);
                        if (isSb) vb.setBaseAddress(rb);
                        if (isSc) vc.setBaseAddress(rc);
                        if (isSd) vd.setBaseAddress(rd);
                        if (isSe) ve.setBaseAddress(re);
                        if (isSf) vf.setBaseAddress(rf);
                        if (isSg) vg.setBaseAddress(rg);
                        if (isSh) vh.setBaseAddress(rh);
                        if (isSi) vi.setBaseAddress(ri);
                        if (isSj) vj.setBaseAddress(rj);
                        if (isSk) vk.setBaseAddress(rk);
                        if (isSl) vl.setBaseAddress(rl);
                        if (isSm) vm.setBaseAddress(rm);
                        if (isSn) vn.setBaseAddress(rn);
                        if (isSo) vo.setBaseAddress(rO);
                        if (isSp) vp.setBaseAddress(rp);
                        if (isSq) vq.setBaseAddress(rq);
                        if (isSr) vr.setBaseAddress(rr);
                        if (isSs) vs.setBaseAddress(rs);
                        if (isSt) vt.setBaseAddress(rt);
                        if (isSu) vu.setBaseAddress(ru);
                        if (isSv) vv.setBaseAddress(rv);
                        if (isSw2) vw.setBaseAddress(rw2);
                        if (isSx) vx.setBaseAddress(rx);
                        if (isSy) vy.setBaseAddress(ry);
                        if (isSz) vz.setBaseAddress(rz);
                        if (isSaa) vaa.setBaseAddress(raa);
                        if (isSab) vab.setBaseAddress(rab);
                        if (isSac) vac.setBaseAddress(rac);
                        // The views are passed in the same order as the component classes, so view
                        // N always corresponds to componentClassN and field index N.
                        callback.accept(entityId,
                                va, vb, vc, vd, ve, vf, vg, vh, vi, vj,
                                vk, vl, vm, vn, vo, vp, vq, vr, vs, vt,
                                vu, vv, vw, vx, vy, vz, vaa, vab, vac);
                        // Cursors advance only after the callback, so entity i of a table sees
                        // base plus i times size. For example, with a 12-byte component, entity 3
                        // reads at pa + 36. Shared fields have a stride of 0, so their cursor
                        // stays at the single value.
                        ra += da; rb += db; rc += dc; rd += dd; re += de; rf += df; rg += dg;
                        rh += dh; ri += di; rj += dj; rk += dk; rl += dl; rm += dm; rn += dn;
                        rO += dO; rp += dp; rq += dq; rr += dr; rs += ds; rt += dt;
                        ru += du; rv += dv; rw2 += dw2; rx += dx; ry += dy; rz += dz; raa += daa; rab += dab; rac += dac;
                    }
                }
            } finally {
                // Runs on normal completion and on exceptions, keeping enter and exit balanced for
                // each invocation.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // Installs the stub as the descriptor's run callback, so no per-entity callback is needed
        // for this system.
        ecs_system_desc_t.run(desc, callbackStub);
        // The system is created from the descriptor only after the run callback is set. Setting it
        // after build would have no effect on this system.
        return build();
    }
}
