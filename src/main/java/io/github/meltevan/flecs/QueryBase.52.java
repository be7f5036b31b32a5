package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. Each each overload maps its eighteen component classes by position onto
 * query fields 0 to 17, so the classes must be passed in the same order as the query's terms.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched entity with one value per field. A field that has no
     * data in the current result is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Component18Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Must run before querySeg is handed to any native call below.
        checkDestroyed();
        // The iterator is allocated in this confined arena, so it can only be used on the calling
        // thread and is freed when the try block exits, even if the callback throws.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment iter = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            // A zero address means no iterator was created, so nothing below may touch it.
            if (iter.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");
            // Components are looked up once per call rather than once per result or per entity.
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
            // Each size is the byte stride between consecutive values in a field column. It is
            // also the size passed when fetching that field.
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
            while (flecs_h.ecs_iter_next(iter)) {
                // Field pointers belong to the current result, so they are fetched again on every
                // ecs_iter_next. The byte argument is the field index and must match the class's
                // position in the argument list.
                MemorySegment fa = flecs_h.ecs_field_w_size(iter, sa, (byte) 0);
                MemorySegment fb = flecs_h.ecs_field_w_size(iter, sb, (byte) 1);
                MemorySegment fc = flecs_h.ecs_field_w_size(iter, sc, (byte) 2);
                MemorySegment fd = flecs_h.ecs_field_w_size(iter, sd, (byte) 3);
                MemorySegment fe = flecs_h.ecs_field_w_size(iter, se, (byte) 4);
                MemorySegment ff = flecs_h.ecs_field_w_size(iter, sf, (byte) 5);
                MemorySegment fg = flecs_h.ecs_field_w_size(iter, sg, (byte) 6);
                MemorySegment fh = flecs_h.ecs_field_w_size(iter, sh, (byte) 7);
                MemorySegment fi = flecs_h.ecs_field_w_size(iter, si, (byte) 8);
                MemorySegment fj = flecs_h.ecs_field_w_size(iter, sj, (byte) 9);
                MemorySegment fk = flecs_h.ecs_field_w_size(iter, sk, (byte) 10);
                MemorySegment fl = flecs_h.ecs_field_w_size(iter, sl, (byte) 11);
                MemorySegment fm = flecs_h.ecs_field_w_size(iter, sm, (byte) 12);
                MemorySegment fn = flecs_h.ecs_field_w_size(iter, sn, (byte) 13);
                MemorySegment fo = flecs_h.ecs_field_w_size(iter, so, (byte) 14);
                MemorySegment fp = flecs_h.ecs_field_w_size(iter, sp, (byte) 15);
                MemorySegment fq = flecs_h.ecs_field_w_size(iter, sq, (byte) 16);
                MemorySegment fr = flecs_h.ecs_field_w_size(iter, sr, (byte) 17);

                // The number of entities in this result, which is the number of callback
                // invocations for it.
                int count = ecs_iter_t.count(iter);
                // A result without a table (e.g. only non-self fields) is still visited once
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) count = 1;

                // Whether a field is self can change between results, so it is read per result and
                // not hoisted out of the loop.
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

                for (int i = 0; i < count; i++) {
                    // A self field is an array with one value per entity, so it is read at i *
                    // size. A non-self field points at a single shared value, so it is always read
                    // at offset 0. For example, with a size of 12 and i = 3, a self field reads at
                    // 36 and a non-self field at 0. The index is an int but the size is a long, so
                    // the product is computed as a long. A zero field address yields null, and
                    // nothing is read.
                    A va = fa.address() == 0L ? null : ca.read(fa, (selfA ? i : 0) * sa);
                    B vb = fb.address() == 0L ? null : cb.read(fb, (selfB ? i : 0) * sb);
                    C vc = fc.address() == 0L ? null : cc.read(fc, (selfC ? i : 0) * sc);
                    D vd = fd.address() == 0L ? null : cd.read(fd, (selfD ? i : 0) * sd);
                    E ve = fe.address() == 0L ? null : ce.read(fe, (selfE ? i : 0) * se);
                    F vf = ff.address() == 0L ? null : cf.read(ff, (selfF ? i : 0) * sf);
                    G vg = fg.address() == 0L ? null : cg.read(fg, (selfG ? i : 0) * sg);
                    H vh = fh.address() == 0L ? null : ch.read(fh, (selfH ? i : 0) * sh);
                    I vi = fi.address() == 0L ? null : ci.read(fi, (selfI ? i : 0) * si);
                    J vj = fj.address() == 0L ? null : cj.read(fj, (selfJ ? i : 0) * sj);
                    K vk = fk.address() == 0L ? null : ck.read(fk, (selfK ? i : 0) * sk);
                    L vl = fl.address() == 0L ? null : cl.read(fl, (selfL ? i : 0) * sl);
                    M vm = fm.address() == 0L ? null : cm.read(fm, (selfM ? i : 0) * sm);
                    N vn = fn.address() == 0L ? null : cn.read(fn, (selfN ? i : 0) * sn);
                    O vo = fo.address() == 0L ? null : co.read(fo, (selfO ? i : 0) * so);
                    P vp = fp.address() == 0L ? null : cp.read(fp, (selfP ? i : 0) * sp);
                    Q vq = fq.address() == 0L ? null : cq.read(fq, (selfQ ? i : 0) * sq);
                    R vr = fr.address() == 0L ? null : cr.read(fr, (selfR ? i : 0) * sr);
                    callback.accept(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr);
                }
            }
        }
    }

    /**
     * Same as the overload above, but also passes each entity's id as the callback's first
     * argument.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Component18WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Must run before querySeg is handed to any native call below.
        checkDestroyed();
        // The iterator lives in this confined arena and is released on exit, including when the
        // callback throws.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment iter = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            if (iter.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");
            // Resolved once per call. Argument position determines the field index used below.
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
            while (flecs_h.ecs_iter_next(iter)) {
                // The entity id array for the current result, with one 64-bit id per entity,
                // indexed the same way as self fields.
                MemorySegment entities = ecs_iter_t.entities(iter);
                // Field pointers are per result and must be refreshed after each ecs_iter_next.
                MemorySegment fa = flecs_h.ecs_field_w_size(iter, sa, (byte) 0);
                MemorySegment fb = flecs_h.ecs_field_w_size(iter, sb, (byte) 1);
                MemorySegment fc = flecs_h.ecs_field_w_size(iter, sc, (byte) 2);
                MemorySegment fd = flecs_h.ecs_field_w_size(iter, sd, (byte) 3);
                MemorySegment fe = flecs_h.ecs_field_w_size(iter, se, (byte) 4);
                MemorySegment ff = flecs_h.ecs_field_w_size(iter, sf, (byte) 5);
                MemorySegment fg = flecs_h.ecs_field_w_size(iter, sg, (byte) 6);
                MemorySegment fh = flecs_h.ecs_field_w_size(iter, sh, (byte) 7);
                MemorySegment fi = flecs_h.ecs_field_w_size(iter, si, (byte) 8);
                MemorySegment fj = flecs_h.ecs_field_w_size(iter, sj, (byte) 9);
                MemorySegment fk = flecs_h.ecs_field_w_size(iter, sk, (byte) 10);
                MemorySegment fl = flecs_h.ecs_field_w_size(iter, sl, (byte) 11);
                MemorySegment fm = flecs_h.ecs_field_w_size(iter, sm, (byte) 12);
                MemorySegment fn = flecs_h.ecs_field_w_size(iter, sn, (byte) 13);
                MemorySegment fo = flecs_h.ecs_field_w_size(iter, so, (byte) 14);
                MemorySegment fp = flecs_h.ecs_field_w_size(iter, sp, (byte) 15);
                MemorySegment fq = flecs_h.ecs_field_w_size(iter, sq, (byte) 16);
                MemorySegment fr = flecs_h.ecs_field_w_size(iter, sr, (byte) 17);

                // Unlike the overload above, there is no fallback to a single visit here. A result
                // whose count is zero produces no callback, because there is no entity id to pass.
                int count = ecs_iter_t.count(iter);

                // Per-result self flags, which decide whether a field is indexed per entity or
                // read at offset 0.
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

                for (int i = 0; i < count; i++) {
                    // Entity i of this result, read from the entities array at index i (byte
                    // offset i * 8).
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Same indexing rule as the other overload: i * size for self fields, 0 for
                    // shared ones, and null when the field address is zero.
                    A va = fa.address() == 0L ? null : ca.read(fa, (selfA ? i : 0) * sa);
                    B vb = fb.address() == 0L ? null : cb.read(fb, (selfB ? i : 0) * sb);
                    C vc = fc.address() == 0L ? null : cc.read(fc, (selfC ? i : 0) * sc);
                    D vd = fd.address() == 0L ? null : cd.read(fd, (selfD ? i : 0) * sd);
                    E ve = fe.address() == 0L ? null : ce.read(fe, (selfE ? i : 0) * se);
                    F vf = ff.address() == 0L ? null : cf.read(ff, (selfF ? i : 0) * sf);
                    G vg = fg.address() == 0L ? null : cg.read(fg, (selfG ? i : 0) * sg);
                    H vh = fh.address() == 0L ? null : ch.read(fh, (selfH ? i : 0) * sh);
                    I vi = fi.address() == 0L ? null : ci.read(fi, (selfI ? i : 0) * si);
                    J vj = fj.address() == 0L ? null : cj.read(fj, (selfJ ? i : 0) * sj);
                    K vk = fk.address() == 0L ? null : ck.read(fk, (selfK ? i : 0) * sk);
                    L vl = fl.address() == 0L ? null : cl.read(fl, (selfL ? i : 0) * sl);
                    M vm = fm.address() == 0L ? null : cm.read(fm, (selfM ? i : 0) * sm);
                    N vn = fn.address() == 0L ? null : cn.read(fn, (selfN ? i : 0) * sn);
                    O vo = fo.address() == 0L ? null : co.read(fo, (selfO ? i : 0) * so);
                    P vp = fp.address() == 0L ? null : cp.read(fp, (selfP ? i : 0) * sp);
                    Q vq = fq.address() == 0L ? null : cq.read(fq, (selfQ ? i : 0) * sq);
                    R vr = fr.address() == 0L ? null : cr.read(fr, (selfR ? i : 0) * sr);
                    callback.accept(entityId, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr);
                }
            }
        }
    }
}
