package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This is the base for system builders that owns the native system descriptor. Methods such as
 * each() fill in the descriptor and then build the system from it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    // Registers a run callback that reads 28 components per entity (null where a field is absent) and builds the system.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> FlecsSystem each(Class<A> componentClassA,
                                                                                                                          Class<B> componentClassB,
                                                                                                                          Class<C> componentClassC,
                                                                                                                          Class<D> componentClassD,
                                                                                                                          Class<E> componentClassE,
                                                                                                                          Class<F> componentClassF,
                                                                                                                          Class<G> componentClassG,
                                                                                                                          Class<H> componentClassH,
                                                                                                                          Class<I> componentClassI,
                                                                                                                          Class<J> componentClassJ,
                                                                                                                          Class<K> componentClassK,
                                                                                                                          Class<L> componentClassL,
                                                                                                                          Class<M> componentClassM,
                                                                                                                          Class<N> componentClassN,
                                                                                                                          Class<O> componentClassO,
                                                                                                                          Class<P> componentClassP,
                                                                                                                          Class<Q> componentClassQ,
                                                                                                                          Class<R> componentClassR,
                                                                                                                          Class<S> componentClassS,
                                                                                                                          Class<T> componentClassT,
                                                                                                                          Class<U> componentClassU,
                                                                                                                          Class<V> componentClassV,
                                                                                                                          Class<W> componentClassW,
                                                                                                                          Class<X> componentClassX,
                                                                                                                          Class<Y> componentClassY,
                                                                                                                          Class<Z> componentClassZ,
                                                                                                                          Class<AA> componentClassAA,
                                                                                                                          Class<AB> componentClassAB,
                                                                                                                          Component28WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> callback) {
        // Components are looked up once at build time, outside the callback. The per-batch and
        // per-entity code then only uses these captured handles.
        Component<A> ca = world.componentRegistry().getComponent(componentClassA);
        Component<B> cb = world.componentRegistry().getComponent(componentClassB);
        Component<C> cc = world.componentRegistry().getComponent(componentClassC);
        Component<D> cd = world.componentRegistry().getComponent(componentClassD);
        Component<E> ce = world.componentRegistry().getComponent(componentClassE);
        Component<F> cf = world.componentRegistry().getComponent(componentClassF);
        Component<G> cg = world.componentRegistry().getComponent(componentClassG);
        Component<H> ch = world.componentRegistry().getComponent(componentClassH);
        Component<I> ci = world.componentRegistry().getComponent(componentClassI);
        Component<J> cj = world.componentRegistry().getComponent(componentClassJ);
        Component<K> ck = world.componentRegistry().getComponent(componentClassK);
        Component<L> cl = world.componentRegistry().getComponent(componentClassL);
        Component<M> cm = world.componentRegistry().getComponent(componentClassM);
        Component<N> cn = world.componentRegistry().getComponent(componentClassN);
        Component<O> co = world.componentRegistry().getComponent(componentClassO);
        Component<P> cp = world.componentRegistry().getComponent(componentClassP);
        Component<Q> cq = world.componentRegistry().getComponent(componentClassQ);
        Component<R> cr = world.componentRegistry().getComponent(componentClassR);
        Component<S> cs = world.componentRegistry().getComponent(componentClassS);
        Component<T> ct = world.componentRegistry().getComponent(componentClassT);
        Component<U> cu = world.componentRegistry().getComponent(componentClassU);
        Component<V> cv = world.componentRegistry().getComponent(componentClassV);
        Component<W> cw = world.componentRegistry().getComponent(componentClassW);
        Component<X> cx = world.componentRegistry().getComponent(componentClassX);
        Component<Y> cy = world.componentRegistry().getComponent(componentClassY);
        Component<Z> cz = world.componentRegistry().getComponent(componentClassZ);
        Component<AA> caa = world.componentRegistry().getComponent(componentClassAA);
        Component<AB> cab = world.componentRegistry().getComponent(componentClassAB);

        // Sizes are fixed per component, so they are taken once when the system is built and
        // captured by the callback. They also serve as the element stride when reading data in the
        // per-entity loop.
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
        long su = cu.size();
        long sv = cv.size();
        long sw = cw.size();
        long sx = cx.size();
        long sy = cy.size();
        long sz = cz.size();
        long saa = caa.size();
        long sab = cab.size();

        // The upcall stub is allocated in the world's arena. It stays valid for as long as that
        // arena lives, which must cover every run of the system.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // As a run action, this callback must advance the iterator itself. Each ecs_iter_next
            // call yields the next matched table batch until it returns false. Without this loop,
            // no entities would be visited.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // The Iter wrapper is fetched once per batch and passed unchanged to every entity
                // callback in that batch.
                Iter iter = iterFor(iterSegment);
                // Field index n is read with the size of the nth class argument. The system's
                // terms must therefore be in the same order as the classes, from index 0 to 27, or
                // each component's data is read with the wrong size and layout.
                MemorySegment fa = flecs_h.ecs_field_w_size(iterSegment, sa, (byte) 0);
                MemorySegment fb = flecs_h.ecs_field_w_size(iterSegment, sb, (byte) 1);
                MemorySegment fc = flecs_h.ecs_field_w_size(iterSegment, sc, (byte) 2);
                MemorySegment fd = flecs_h.ecs_field_w_size(iterSegment, sd, (byte) 3);
                MemorySegment fe = flecs_h.ecs_field_w_size(iterSegment, se, (byte) 4);
                MemorySegment ff = flecs_h.ecs_field_w_size(iterSegment, sf, (byte) 5);
                MemorySegment fg = flecs_h.ecs_field_w_size(iterSegment, sg, (byte) 6);
                MemorySegment fh = flecs_h.ecs_field_w_size(iterSegment, sh, (byte) 7);
                MemorySegment fi = flecs_h.ecs_field_w_size(iterSegment, si, (byte) 8);
                MemorySegment fj = flecs_h.ecs_field_w_size(iterSegment, sj, (byte) 9);
                MemorySegment fk = flecs_h.ecs_field_w_size(iterSegment, sk, (byte) 10);
                MemorySegment fl = flecs_h.ecs_field_w_size(iterSegment, sl, (byte) 11);
                MemorySegment fm = flecs_h.ecs_field_w_size(iterSegment, sm, (byte) 12);
                MemorySegment fn = flecs_h.ecs_field_w_size(iterSegment, sn, (byte) 13);
                MemorySegment fo = flecs_h.ecs_field_w_size(iterSegment, so, (byte) 14);
                MemorySegment fp = flecs_h.ecs_field_w_size(iterSegment, sp, (byte) 15);
                MemorySegment fq = flecs_h.ecs_field_w_size(iterSegment, sq, (byte) 16);
                MemorySegment fr = flecs_h.ecs_field_w_size(iterSegment, sr, (byte) 17);
                MemorySegment fs = flecs_h.ecs_field_w_size(iterSegment, ss, (byte) 18);
                MemorySegment ft = flecs_h.ecs_field_w_size(iterSegment, st, (byte) 19);
                MemorySegment fu = flecs_h.ecs_field_w_size(iterSegment, su, (byte) 20);
                MemorySegment fv = flecs_h.ecs_field_w_size(iterSegment, sv, (byte) 21);
                MemorySegment fw = flecs_h.ecs_field_w_size(iterSegment, sw, (byte) 22);
                MemorySegment fx = flecs_h.ecs_field_w_size(iterSegment, sx, (byte) 23);
                MemorySegment fy = flecs_h.ecs_field_w_size(iterSegment, sy, (byte) 24);
                MemorySegment fz = flecs_h.ecs_field_w_size(iterSegment, sz, (byte) 25);
                MemorySegment faa = flecs_h.ecs_field_w_size(iterSegment, saa, (byte) 26);
                MemorySegment fab = flecs_h.ecs_field_w_size(iterSegment, sab, (byte) 27);
                // This is the number of entities in the current batch. When it is zero, the
                // per-entity loop does not run for that batch.
                int count = ecs_iter_t.count(iterSegment);

                // Whether a field is the entity's own data can change from one table to the next.
                // These flags are recomputed for every batch rather than once per system.
                boolean fixed_a = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean fixed_b = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean fixed_c = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean fixed_d = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean fixed_e = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean fixed_f = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean fixed_g = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean fixed_h = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean fixed_i = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean fixed_j = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean fixed_k = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean fixed_l = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean fixed_m = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean fixed_n = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean fixed_o = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean fixed_p = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean fixed_q = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean fixed_r = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean fixed_s = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean fixed_t = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean fixed_u = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean fixed_v = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean fixed_w = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean fixed_x = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                boolean fixed_y = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                boolean fixed_z = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                boolean fixed_aa = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                boolean fixed_ab = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);

                for (int i = 0; i < count; i++) {
                    // A null field address means the term has no data for this batch, so null is
                    // passed instead of reading. When the field sits on the entity itself, its
                    // data is a column, and entity i lives at i * size. Otherwise one shared value
                    // serves the whole batch and is always read at offset 0. With sa = 12 and i =
                    // 5, the offset is 60 for a self field and 0 for a shared one. The int index
                    // widens to long before the multiply.
                    A ia = fa.address() == 0 ? null : ca.read(fa, ((fixed_a) ? i : 0) * sa);
                    B ib = fb.address() == 0 ? null : cb.read(fb, ((fixed_b) ? i : 0) * sb);
                    C ic = fc.address() == 0 ? null : cc.read(fc, ((fixed_c) ? i : 0) * sc);
                    D id = fd.address() == 0 ? null : cd.read(fd, ((fixed_d) ? i : 0) * sd);
                    E ie = fe.address() == 0 ? null : ce.read(fe, ((fixed_e) ? i : 0) * se);
                    F iff = ff.address() == 0 ? null : cf.read(ff, ((fixed_f) ? i : 0) * sf);
                    G ig = fg.address() == 0 ? null : cg.read(fg, ((fixed_g) ? i : 0) * sg);
                    H ih = fh.address() == 0 ? null : ch.read(fh, ((fixed_h) ? i : 0) * sh);
                    I ii = fi.address() == 0 ? null : ci.read(fi, ((fixed_i) ? i : 0) * si);
                    J ij = fj.address() == 0 ? null : cj.read(fj, ((fixed_j) ? i : 0) * sj);
                    K ik = fk.address() == 0 ? null : ck.read(fk, ((fixed_k) ? i : 0) * sk);
                    L il = fl.address() == 0 ? null : cl.read(fl, ((fixed_l) ? i : 0) * sl);
                    M im = fm.address() == 0 ? null : cm.read(fm, ((fixed_m) ? i : 0) * sm);
                    N in = fn.address() == 0 ? null : cn.read(fn, ((fixed_n) ? i : 0) * sn);
                    O io = fo.address() == 0 ? null : co.read(fo, ((fixed_o) ? i : 0) * so);
                    P ip = fp.address() == 0 ? null : cp.read(fp, ((fixed_p) ? i : 0) * sp);
                    Q iq = fq.address() == 0 ? null : cq.read(fq, ((fixed_q) ? i : 0) * sq);
                    R ir = fr.address() == 0 ? null : cr.read(fr, ((fixed_r) ? i : 0) * sr);
                    S is = fs.address() == 0 ? null : cs.read(fs, ((fixed_s) ? i : 0) * ss);
                    T it = ft.address() == 0 ? null : ct.read(ft, ((fixed_t) ? i : 0) * st);
                    U iu = fu.address() == 0 ? null : cu.read(fu, ((fixed_u) ? i : 0) * su);
                    V iv = fv.address() == 0 ? null : cv.read(fv, ((fixed_v) ? i : 0) * sv);
                    W iw = fw.address() == 0 ? null : cw.read(fw, ((fixed_w) ? i : 0) * sw);
                    X ix = fx.address() == 0 ? null : cx.read(fx, ((fixed_x) ? i : 0) * sx);
                    Y iy = fy.address() == 0 ? null : cy.read(fy, ((fixed_y) ? i : 0) * sy);
                    Z iz = fz.address() == 0 ? null : cz.read(fz, ((fixed_z) ? i : 0) * sz);
                    AA iaa = faa.address() == 0 ? null : caa.read(faa, ((fixed_aa) ? i : 0) * saa);
                    AB iab = fab.address() == 0 ? null : cab.read(fab, ((fixed_ab) ? i : 0) * sab);
                    // The callback is invoked once per entity with its row index i in the batch.
                    // Any value may be null when its field had no data.
                    callback.accept(iter, i, ia, ib, ic, id, ie, iff, ig, ih, ii, ij, ik, il, im, in, io, ip, iq, ir, is, it, iu, iv, iw, ix, iy, iz, iaa, iab);
                }
            }
        }, world.arena());

        // The run action is stored in the descriptor before build() is called, so the created
        // system uses this callback.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
