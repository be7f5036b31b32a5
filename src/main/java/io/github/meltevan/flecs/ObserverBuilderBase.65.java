package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers an observer whose callback receives 23 component values for each matched row. Each
     * class is resolved through the world's component registry when this method runs, not when the
     * observer fires.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> Observer each(
            Class<A> aClass, Class<B> bClass, Class<C> cClass, Class<D> dClass, Class<E> eClass,
            Class<F> fClass, Class<G> gClass, Class<H> hClass, Class<I> iClass, Class<J> jClass,
            Class<K> kClass, Class<L> lClass, Class<M> mClass, Class<N> nClass, Class<O> oClass,
            Class<P> pClass, Class<Q> qClass, Class<R> rClass, Class<S> sClass, Class<T> tClass,
            Class<U> uClass, Class<V> vClass, Class<W> wClass,
            Component23Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {

        Component<A> ca = this.world.componentRegistry().getComponent(aClass);
        Component<B> cb = this.world.componentRegistry().getComponent(bClass);
        Component<C> cc = this.world.componentRegistry().getComponent(cClass);
        Component<D> cd = this.world.componentRegistry().getComponent(dClass);
        Component<E> ce = this.world.componentRegistry().getComponent(eClass);
        Component<F> cf = this.world.componentRegistry().getComponent(fClass);
        Component<G> cg = this.world.componentRegistry().getComponent(gClass);
        Component<H> ch = this.world.componentRegistry().getComponent(hClass);
        Component<I> ci = this.world.componentRegistry().getComponent(iClass);
        Component<J> cj = this.world.componentRegistry().getComponent(jClass);
        Component<K> ck = this.world.componentRegistry().getComponent(kClass);
        Component<L> cl = this.world.componentRegistry().getComponent(lClass);
        Component<M> cm = this.world.componentRegistry().getComponent(mClass);
        Component<N> cn = this.world.componentRegistry().getComponent(nClass);
        Component<O> co = this.world.componentRegistry().getComponent(oClass);
        Component<P> cp = this.world.componentRegistry().getComponent(pClass);
        Component<Q> cq = this.world.componentRegistry().getComponent(qClass);
        Component<R> cr = this.world.componentRegistry().getComponent(rClass);
        Component<S> cs = this.world.componentRegistry().getComponent(sClass);
        Component<T> ct = this.world.componentRegistry().getComponent(tClass);
        Component<U> cu = this.world.componentRegistry().getComponent(uClass);
        Component<V> cv = this.world.componentRegistry().getComponent(vClass);
        Component<W> cw = this.world.componentRegistry().getComponent(wClass);

        // Sizes are fetched once, outside the upcall, and each one is used twice: as the size
        // passed to ecs_field_w_size and as the byte stride between rows.
        final long sa = ca.size(), sb = cb.size(), sc = cc.size(), sd = cd.size(), se = ce.size();
        final long sf = cf.size(), sg = cg.size(), sh = ch.size(), si = ci.size(), sj = cj.size();
        final long sk = ck.size(), sl = cl.size(), sm = cm.size(), sn = cn.size(), so = co.size();
        final long sp = cp.size(), sq = cq.size(), sr = cr.size(), ss = cs.size(), st = ct.size();
        final long su = cu.size(), sv = cv.size(), sw = cw.size();

        // The upcall stub is allocated in the world's arena, so the observer's callback stays
        // callable only while that arena is open.
        MemorySegment stub = ecs_iter_action_t.allocate(iter -> {
            // The byte argument is the field index: 0 through 22 map to A through W in argument
            // order, so the class arguments must follow the order of the observer's terms.
            MemorySegment pa = flecs_h.ecs_field_w_size(iter, sa, (byte) 0);
            MemorySegment pb = flecs_h.ecs_field_w_size(iter, sb, (byte) 1);
            MemorySegment pc = flecs_h.ecs_field_w_size(iter, sc, (byte) 2);
            MemorySegment pd = flecs_h.ecs_field_w_size(iter, sd, (byte) 3);
            MemorySegment pe = flecs_h.ecs_field_w_size(iter, se, (byte) 4);
            MemorySegment pf = flecs_h.ecs_field_w_size(iter, sf, (byte) 5);
            MemorySegment pg = flecs_h.ecs_field_w_size(iter, sg, (byte) 6);
            MemorySegment ph = flecs_h.ecs_field_w_size(iter, sh, (byte) 7);
            MemorySegment pi = flecs_h.ecs_field_w_size(iter, si, (byte) 8);
            MemorySegment pj = flecs_h.ecs_field_w_size(iter, sj, (byte) 9);
            MemorySegment pk = flecs_h.ecs_field_w_size(iter, sk, (byte) 10);
            MemorySegment pl = flecs_h.ecs_field_w_size(iter, sl, (byte) 11);
            MemorySegment pm = flecs_h.ecs_field_w_size(iter, sm, (byte) 12);
            MemorySegment pn = flecs_h.ecs_field_w_size(iter, sn, (byte) 13);
            MemorySegment po = flecs_h.ecs_field_w_size(iter, so, (byte) 14);
            MemorySegment pp = flecs_h.ecs_field_w_size(iter, sp, (byte) 15);
            MemorySegment pq = flecs_h.ecs_field_w_size(iter, sq, (byte) 16);
            MemorySegment pr = flecs_h.ecs_field_w_size(iter, sr, (byte) 17);
            MemorySegment ps = flecs_h.ecs_field_w_size(iter, ss, (byte) 18);
            MemorySegment pt = flecs_h.ecs_field_w_size(iter, st, (byte) 19);
            MemorySegment pu = flecs_h.ecs_field_w_size(iter, su, (byte) 20);
            MemorySegment pv = flecs_h.ecs_field_w_size(iter, sv, (byte) 21);
            MemorySegment pw = flecs_h.ecs_field_w_size(iter, sw, (byte) 22);

            int count = ecs_iter_t.count(iter);
            // An iterator without a table (e.g. a singleton match) still yields one row
            if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                count = 1;
            }

            // A field that is not self has one value shared by every row, so the reads below keep
            // its offset at 0 instead of stepping by row.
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

            // A field's offset is row times its size, e.g. row 3 of a 12-byte component starts at
            // byte 36. Since the size is a long, the product is computed in long arithmetic, not
            // int.
            for (int row = 0; row < count; row++) {
                // A zero field address is passed to the callback as null rather than read, so
                // callbacks must accept null for any of the 23 values.
                A a = pa.address() == 0 ? null : ca.read(pa, (selfA ? row : 0) * sa);
                B b = pb.address() == 0 ? null : cb.read(pb, (selfB ? row : 0) * sb);
                C c = pc.address() == 0 ? null : cc.read(pc, (selfC ? row : 0) * sc);
                D d = pd.address() == 0 ? null : cd.read(pd, (selfD ? row : 0) * sd);
                E e = pe.address() == 0 ? null : ce.read(pe, (selfE ? row : 0) * se);
                F f = pf.address() == 0 ? null : cf.read(pf, (selfF ? row : 0) * sf);
                G g = pg.address() == 0 ? null : cg.read(pg, (selfG ? row : 0) * sg);
                H h = ph.address() == 0 ? null : ch.read(ph, (selfH ? row : 0) * sh);
                I i = pi.address() == 0 ? null : ci.read(pi, (selfI ? row : 0) * si);
                J j = pj.address() == 0 ? null : cj.read(pj, (selfJ ? row : 0) * sj);
                K k = pk.address() == 0 ? null : ck.read(pk, (selfK ? row : 0) * sk);
                L l = pl.address() == 0 ? null : cl.read(pl, (selfL ? row : 0) * sl);
                M m = pm.address() == 0 ? null : cm.read(pm, (selfM ? row : 0) * sm);
                N n = pn.address() == 0 ? null : cn.read(pn, (selfN ? row : 0) * sn);
                O o = po.address() == 0 ? null : co.read(po, (selfO ? row : 0) * so);
                P p = pp.address() == 0 ? null : cp.read(pp, (selfP ? row : 0) * sp);
                Q q = pq.address() == 0 ? null : cq.read(pq, (selfQ ? row : 0) * sq);
                R r = pr.address() == 0 ? null : cr.read(pr, (selfR ? row : 0) * sr);
                S s = ps.address() == 0 ? null : cs.read(ps, (selfS ? row : 0) * ss);
                T t = pt.address() == 0 ? null : ct.read(pt, (selfT ? row : 0) * st);
                U u = pu.address() == 0 ? null : cu.read(pu, (selfU ? row : 0) * su);
                V v = pv.address() == 0 ? null : cv.read(pv, (selfV ? row : 0) * sv);
                W w = pw.address() == 0 ? null : cw.read(pw, (selfW ? row : 0) * sw);

                // Called once per row, in row order, with values that were all read for that same
                // row.
                callback.accept(a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w);
            }
        }, this.world.arena());

        // The callback must be stored in desc before build, because build creates the observer
        // from desc.
        ecs_observer_desc_t.callback(this.desc, stub);
        return this.build();
    }
}
