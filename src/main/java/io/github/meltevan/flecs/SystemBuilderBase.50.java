package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * desc is the native system descriptor that each() fills with its run callback before building the
 * system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system that calls action once per matched row, passing twenty component values in
     * term order (A is field 0, T is field 19).
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> FlecsSystem each(
        Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE,
        Class<F> clsF, Class<G> clsG, Class<H> clsH, Class<I> clsI, Class<J> clsJ,
        Class<K> clsK, Class<L> clsL, Class<M> clsM, Class<N> clsN, Class<O> clsO,
        Class<P> clsP, Class<Q> clsQ, Class<R> clsR, Class<S> clsS, Class<T> clsT,
        Component20Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> action) {
        // Every class must resolve to a registered component here; each size and reader used
        // inside the callback comes from these lookups.
        Component<A> ma = this.world.componentRegistry().getComponent(clsA);
        Component<B> mb = this.world.componentRegistry().getComponent(clsB);
        Component<C> mc = this.world.componentRegistry().getComponent(clsC);
        Component<D> md = this.world.componentRegistry().getComponent(clsD);
        Component<E> me = this.world.componentRegistry().getComponent(clsE);
        Component<F> mf = this.world.componentRegistry().getComponent(clsF);
        Component<G> mg = this.world.componentRegistry().getComponent(clsG);
        Component<H> mh = this.world.componentRegistry().getComponent(clsH);
        Component<I> mi = this.world.componentRegistry().getComponent(clsI);
        Component<J> mj = this.world.componentRegistry().getComponent(clsJ);
        Component<K> mk = this.world.componentRegistry().getComponent(clsK);
        Component<L> ml = this.world.componentRegistry().getComponent(clsL);
        Component<M> mm = this.world.componentRegistry().getComponent(clsM);
        Component<N> mn = this.world.componentRegistry().getComponent(clsN);
        Component<O> mo = this.world.componentRegistry().getComponent(clsO);
        Component<P> mp = this.world.componentRegistry().getComponent(clsP);
        Component<Q> mq = this.world.componentRegistry().getComponent(clsQ);
        Component<R> mr = this.world.componentRegistry().getComponent(clsR);
        Component<S> ms = this.world.componentRegistry().getComponent(clsS);
        Component<T> mt = this.world.componentRegistry().getComponent(clsT);

        // Sizes are looked up once at build time and reused in every callback, both as the
        // expected field size and as the byte stride between rows.
        long as = ma.size(); long bs = mb.size(); long cs = mc.size(); long ds = md.size(); long es = me.size();
        long fs = mf.size(); long gs = mg.size(); long hs = mh.size(); long is = mi.size(); long js = mj.size();
        // ms already names the Component for S, so the size of M is held in ms_.
        long ks = mk.size(); long ls = ml.size(); long ms_ = mm.size(); long ns = mn.size(); long os = mo.size();
        long ps = mp.size(); long qs = mq.size(); long rs = mr.size(); long ss = ms.size(); long ts = mt.size();

        // The upcall stub is allocated in the world arena, so it, and the components and action it
        // captures, stay reachable for as long as that arena lives.
        MemorySegment stub = ecs_run_action_t.allocate(iter -> {
            // The run action drives the iteration itself; each ecs_iter_next result is one batch
            // of rows with its own field pointers.
            while (flecs_h.ecs_iter_next(iter)) {
                // Field index n is read with the size of the nth class, so the system's query
                // terms must be declared in the same order as clsA through clsT.
                MemorySegment pa = flecs_h.ecs_field_w_size(iter, as, (byte) 0);
                MemorySegment pb = flecs_h.ecs_field_w_size(iter, bs, (byte) 1);
                MemorySegment pc = flecs_h.ecs_field_w_size(iter, cs, (byte) 2);
                MemorySegment pd = flecs_h.ecs_field_w_size(iter, ds, (byte) 3);
                MemorySegment pe = flecs_h.ecs_field_w_size(iter, es, (byte) 4);
                MemorySegment pf = flecs_h.ecs_field_w_size(iter, fs, (byte) 5);
                MemorySegment pg = flecs_h.ecs_field_w_size(iter, gs, (byte) 6);
                MemorySegment ph = flecs_h.ecs_field_w_size(iter, hs, (byte) 7);
                MemorySegment pi = flecs_h.ecs_field_w_size(iter, is, (byte) 8);
                MemorySegment pj = flecs_h.ecs_field_w_size(iter, js, (byte) 9);
                MemorySegment pk = flecs_h.ecs_field_w_size(iter, ks, (byte) 10);
                MemorySegment pl = flecs_h.ecs_field_w_size(iter, ls, (byte) 11);
                MemorySegment pm = flecs_h.ecs_field_w_size(iter, ms_, (byte) 12);
                MemorySegment pn = flecs_h.ecs_field_w_size(iter, ns, (byte) 13);
                MemorySegment po = flecs_h.ecs_field_w_size(iter, os, (byte) 14);
                MemorySegment pp = flecs_h.ecs_field_w_size(iter, ps, (byte) 15);
                MemorySegment pq = flecs_h.ecs_field_w_size(iter, qs, (byte) 16);
                MemorySegment pr = flecs_h.ecs_field_w_size(iter, rs, (byte) 17);
                MemorySegment pS = flecs_h.ecs_field_w_size(iter, ss, (byte) 18);
                MemorySegment pT = flecs_h.ecs_field_w_size(iter, ts, (byte) 19);
                // Count comes from the current result, so it changes on every pass of the while
                // loop.
                int count = ecs_iter_t.count(iter);
                // No table behind this result: still run the callback once
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) count = 1;

                // Self flags are fetched per result and not hoisted, because the same term can be
                // matched on the entity in one table and elsewhere in another.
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

                for (int i = 0; i < count; i++) {
                    // An offset of (self ? i : 0) * size means a field matched on the entity
                    // itself is read at row i, while a field matched elsewhere holds a single
                    // value that every row reads at offset 0. For example, with an 8-byte
                    // component at row 3 the offset is 24 when self, else 0. A field address of 0
                    // means that term has no data for this result, and the callback gets null in
                    // that slot.
                    A a = pa.address() == 0L ? null : ma.read(pa, (selfA ? i : 0) * as);
                    B b = pb.address() == 0L ? null : mb.read(pb, (selfB ? i : 0) * bs);
                    C c = pc.address() == 0L ? null : mc.read(pc, (selfC ? i : 0) * cs);
                    D d = pd.address() == 0L ? null : md.read(pd, (selfD ? i : 0) * ds);
                    E e = pe.address() == 0L ? null : me.read(pe, (selfE ? i : 0) * es);
                    F f = pf.address() == 0L ? null : mf.read(pf, (selfF ? i : 0) * fs);
                    G g = pg.address() == 0L ? null : mg.read(pg, (selfG ? i : 0) * gs);
                    H h = ph.address() == 0L ? null : mh.read(ph, (selfH ? i : 0) * hs);
                    I ii = pi.address() == 0L ? null : mi.read(pi, (selfI ? i : 0) * is);
                    J j = pj.address() == 0L ? null : mj.read(pj, (selfJ ? i : 0) * js);
                    K k = pk.address() == 0L ? null : mk.read(pk, (selfK ? i : 0) * ks);
                    L l = pl.address() == 0L ? null : ml.read(pl, (selfL ? i : 0) * ls);
                    M m = pm.address() == 0L ? null : mm.read(pm, (selfM ? i : 0) * ms_);
                    N n = pn.address() == 0L ? null : mn.read(pn, (selfN ? i : 0) * ns);
                    O o = po.address() == 0L ? null : mo.read(po, (selfO ? i : 0) * os);
                    P p = pp.address() == 0L ? null : mp.read(pp, (selfP ? i : 0) * ps);
                    Q q = pq.address() == 0L ? null : mq.read(pq, (selfQ ? i : 0) * qs);
                    R r = pr.address() == 0L ? null : mr.read(pr, (selfR ? i : 0) * rs);
                    S s = pS.address() == 0L ? null : ms.read(pS, (selfS ? i : 0) * ss);
                    T t = pT.address() == 0L ? null : mt.read(pT, (selfT ? i : 0) * ts);

                    action.accept(a, b, c, d, e, f, g, h, ii, j, k, l, m, n, o, p, q, r, s, t);
                }
            }
        }, this.world.arena());

        // The run callback is stored in desc before build() is called, so the system that gets
        // built uses this stub.
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

    /**
     * Same as the overload above, but each call also receives the id of the entity for that row,
     * taken from the iterator's entity array.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> FlecsSystem each(
        Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE,
        Class<F> clsF, Class<G> clsG, Class<H> clsH, Class<I> clsI, Class<J> clsJ,
        Class<K> clsK, Class<L> clsL, Class<M> clsM, Class<N> clsN, Class<O> clsO,
        Class<P> clsP, Class<Q> clsQ, Class<R> clsR, Class<S> clsS, Class<T> clsT,
        Component20WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> action) {
        Component<A> ma = this.world.componentRegistry().getComponent(clsA);
        Component<B> mb = this.world.componentRegistry().getComponent(clsB);
        Component<C> mc = this.world.componentRegistry().getComponent(clsC);
        Component<D> md = this.world.componentRegistry().getComponent(clsD);
        Component<E> me = this.world.componentRegistry().getComponent(clsE);
        Component<F> mf = this.world.componentRegistry().getComponent(clsF);
        Component<G> mg = this.world.componentRegistry().getComponent(clsG);
        Component<H> mh = this.world.componentRegistry().getComponent(clsH);
        Component<I> mi = this.world.componentRegistry().getComponent(clsI);
        Component<J> mj = this.world.componentRegistry().getComponent(clsJ);
        Component<K> mk = this.world.componentRegistry().getComponent(clsK);
        Component<L> ml = this.world.componentRegistry().getComponent(clsL);
        Component<M> mm = this.world.componentRegistry().getComponent(clsM);
        Component<N> mn = this.world.componentRegistry().getComponent(clsN);
        Component<O> mo = this.world.componentRegistry().getComponent(clsO);
        Component<P> mp = this.world.componentRegistry().getComponent(clsP);
        Component<Q> mq = this.world.componentRegistry().getComponent(clsQ);
        Component<R> mr = this.world.componentRegistry().getComponent(clsR);
        Component<S> ms = this.world.componentRegistry().getComponent(clsS);
        Component<T> mt = this.world.componentRegistry().getComponent(clsT);

        long as = ma.size(); long bs = mb.size(); long cs = mc.size(); long ds = md.size(); long es = me.size();
        long fs = mf.size(); long gs = mg.size(); long hs = mh.size(); long is = mi.size(); long js = mj.size();
        long ks = mk.size(); long ls = ml.size(); long ms_ = mm.size(); long ns = mn.size(); long os = mo.size();
        long ps = mp.size(); long qs = mq.size(); long rs = mr.size(); long ss = ms.size(); long ts = mt.size();

        MemorySegment stub = ecs_run_action_t.allocate(iter -> {
            while (flecs_h.ecs_iter_next(iter)) {
                // The entity array belongs to the current result and is fetched again for each
                // batch.
                MemorySegment ents = ecs_iter_t.entities(iter);
                MemorySegment pa = flecs_h.ecs_field_w_size(iter, as, (byte) 0);
                MemorySegment pb = flecs_h.ecs_field_w_size(iter, bs, (byte) 1);
                MemorySegment pc = flecs_h.ecs_field_w_size(iter, cs, (byte) 2);
                MemorySegment pd = flecs_h.ecs_field_w_size(iter, ds, (byte) 3);
                MemorySegment pe = flecs_h.ecs_field_w_size(iter, es, (byte) 4);
                MemorySegment pf = flecs_h.ecs_field_w_size(iter, fs, (byte) 5);
                MemorySegment pg = flecs_h.ecs_field_w_size(iter, gs, (byte) 6);
                MemorySegment ph = flecs_h.ecs_field_w_size(iter, hs, (byte) 7);
                MemorySegment pi = flecs_h.ecs_field_w_size(iter, is, (byte) 8);
                MemorySegment pj = flecs_h.ecs_field_w_size(iter, js, (byte) 9);
                MemorySegment pk = flecs_h.ecs_field_w_size(iter, ks, (byte) 10);
                MemorySegment pl = flecs_h.ecs_field_w_size(iter, ls, (byte) 11);
                MemorySegment pm = flecs_h.ecs_field_w_size(iter, ms_, (byte) 12);
                MemorySegment pn = flecs_h.ecs_field_w_size(iter, ns, (byte) 13);
                MemorySegment po = flecs_h.ecs_field_w_size(iter, os, (byte) 14);
                MemorySegment pp = flecs_h.ecs_field_w_size(iter, ps, (byte) 15);
                MemorySegment pq = flecs_h.ecs_field_w_size(iter, qs, (byte) 16);
                MemorySegment pr = flecs_h.ecs_field_w_size(iter, rs, (byte) 17);
                MemorySegment pS = flecs_h.ecs_field_w_size(iter, ss, (byte) 18);
                MemorySegment pT = flecs_h.ecs_field_w_size(iter, ts, (byte) 19);
                // No count adjustment here: a result with count 0 runs the callback zero times,
                // because every call needs an entity id read from ents at index i.
                int count = ecs_iter_t.count(iter);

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

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values laid out contiguously, so row i is at byte
                    // offset i * 8.
                    long entityId = ents.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Offset and null rules match the overload above: a non-self field is always
                    // read at offset 0, and a field address of 0 yields null.
                    A a = pa.address() == 0L ? null : ma.read(pa, (selfA ? i : 0) * as);
                    B b = pb.address() == 0L ? null : mb.read(pb, (selfB ? i : 0) * bs);
                    C c = pc.address() == 0L ? null : mc.read(pc, (selfC ? i : 0) * cs);
                    D d = pd.address() == 0L ? null : md.read(pd, (selfD ? i : 0) * ds);
                    E e = pe.address() == 0L ? null : me.read(pe, (selfE ? i : 0) * es);
                    F f = pf.address() == 0L ? null : mf.read(pf, (selfF ? i : 0) * fs);
                    G g = pg.address() == 0L ? null : mg.read(pg, (selfG ? i : 0) * gs);
                    H h = ph.address() == 0L ? null : mh.read(ph, (selfH ? i : 0) * hs);
                    I ii = pi.address() == 0L ? null : mi.read(pi, (selfI ? i : 0) * is);
                    J j = pj.address() == 0L ? null : mj.read(pj, (selfJ ? i : 0) * js);
                    K k = pk.address() == 0L ? null : mk.read(pk, (selfK ? i : 0) * ks);
                    L l = pl.address() == 0L ? null : ml.read(pl, (selfL ? i : 0) * ls);
                    M m = pm.address() == 0L ? null : mm.read(pm, (selfM ? i : 0) * ms_);
                    N n = pn.address() == 0L ? null : mn.read(pn, (selfN ? i : 0) * ns);
                    O o = po.address() == 0L ? null : mo.read(po, (selfO ? i : 0) * os);
                    P p = pp.address() == 0L ? null : mp.read(pp, (selfP ? i : 0) * ps);
                    Q q = pq.address() == 0L ? null : mq.read(pq, (selfQ ? i : 0) * qs);
                    R r = pr.address() == 0L ? null : mr.read(pr, (selfR ? i : 0) * rs);
                    S s = pS.address() == 0L ? null : ms.read(pS, (selfS ? i : 0) * ss);
                    T t = pT.address() == 0L ? null : mt.read(pT, (selfT ? i : 0) * ts);

                    action.accept(entityId, a, b, c, d, e, f, g, h, ii, j, k, l, m, n, o, p, q, r, s, t);
                }
            }
        }, this.world.arena());

        // As above, the run callback must be stored in desc before build().
        ecs_system_desc_t.run(desc, stub);
        return build();
    }
}
