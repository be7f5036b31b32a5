package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. It holds the native query handle and the world that owns it, and both
 * are passed to every native iterator call.
 */
public abstract class QueryBase {

    protected final MemorySegment querySeg;
    protected final World world;

    /**
     * Walks every row the query matches and returns the id of the first entity for which the
     * predicate is true, or 0 if none is. The class arguments map in order to query fields 0 to
     * 31, so they must follow the query's term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
        T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> long find(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
        Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
        Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
        Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
        Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
        Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
        Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF,
        Component32Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> predicate
    ) {
        checkDestroyed();

        // The iterator struct lives in this confined arena, so it is only valid on the calling
        // thread and only inside this block. It must not be kept after the method returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            final var iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means the iterator could not be created. Stop here rather than let
            // ecs_iter_next dereference it.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, not once per table, so registry lookups stay
            // out of the loops.
            final Component<A> ca = this.world.componentRegistry().getComponent(componentClassA);
            final Component<B> cb = this.world.componentRegistry().getComponent(componentClassB);
            final Component<C> cc = this.world.componentRegistry().getComponent(componentClassC);
            final Component<D> cd = this.world.componentRegistry().getComponent(componentClassD);
            final Component<E> ce = this.world.componentRegistry().getComponent(componentClassE);
            final Component<F> cf = this.world.componentRegistry().getComponent(componentClassF);
            final Component<G> cg = this.world.componentRegistry().getComponent(componentClassG);
            final Component<H> ch = this.world.componentRegistry().getComponent(componentClassH);
            final Component<I> ci = this.world.componentRegistry().getComponent(componentClassI);
            final Component<J> cj = this.world.componentRegistry().getComponent(componentClassJ);
            final Component<K> ck = this.world.componentRegistry().getComponent(componentClassK);
            final Component<L> cl = this.world.componentRegistry().getComponent(componentClassL);
            final Component<M> cm = this.world.componentRegistry().getComponent(componentClassM);
            final Component<N> cn = this.world.componentRegistry().getComponent(componentClassN);
            final Component<O> co = this.world.componentRegistry().getComponent(componentClassO);
            final Component<P> cp = this.world.componentRegistry().getComponent(componentClassP);
            final Component<Q> cq = this.world.componentRegistry().getComponent(componentClassQ);
            final Component<R> cr = this.world.componentRegistry().getComponent(componentClassR);
            final Component<S> cs = this.world.componentRegistry().getComponent(componentClassS);
            final Component<T> ct = this.world.componentRegistry().getComponent(componentClassT);
            final Component<U> cu = this.world.componentRegistry().getComponent(componentClassU);
            final Component<V> cv = this.world.componentRegistry().getComponent(componentClassV);
            final Component<W> cw = this.world.componentRegistry().getComponent(componentClassW);
            final Component<X> cx = this.world.componentRegistry().getComponent(componentClassX);
            final Component<Y> cy = this.world.componentRegistry().getComponent(componentClassY);
            final Component<Z> cz = this.world.componentRegistry().getComponent(componentClassZ);
            final Component<AA> caa = this.world.componentRegistry().getComponent(componentClassAA);
            final Component<AB> cab = this.world.componentRegistry().getComponent(componentClassAB);
            final Component<AC> cac = this.world.componentRegistry().getComponent(componentClassAC);
            final Component<AD> cad = this.world.componentRegistry().getComponent(componentClassAD);
            final Component<AE> cae = this.world.componentRegistry().getComponent(componentClassAE);
            final Component<AF> caf = this.world.componentRegistry().getComponent(componentClassAF);

            // Each size has two uses: it is the element size passed to ecs_field_w_size, and it is
            // the stride for row offsets. A size that does not match the native layout moves every
            // read after row 0.
            final long fsa = ca.size(), fsb = cb.size(), fsc = cc.size(), fsd = cd.size(), fse = ce.size(), fsf = cf.size();
            final long fsg = cg.size(), fsh = ch.size(), fsi = ci.size(), fsj = cj.size(), fsk = ck.size(), fsl = cl.size();
            final long fsm = cm.size(), fsn = cn.size(), fso = co.size(), fsp = cp.size(), fsq = cq.size(), fsr = cr.size();
            final long fss = cs.size(), fst = ct.size(), fsu = cu.size(), fsv = cv.size(), fsw = cw.size(), fsx = cx.size();
            final long fsy = cy.size(), fsz = cz.size(), fsaa = caa.size(), fsab = cab.size(), fsac = cac.size(), fsad = cad.size();
            final long fsae = cae.size(), fsaf = caf.size();

            // Each step yields one batch of rows from a single table. The field pointers, self
            // flags and count below are only valid for the current batch.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // This is captured before the row loop, so a match can return its entity id
                // without a second native call.
                var entities = ecs_iter_t.entities(iterSeg);
                // The byte argument is the field index and must equal the term's position in the
                // query. The pointer is zero when the field has no data for this batch, for
                // example an optional term that did not match.
                var fa = flecs_h.ecs_field_w_size(iterSeg, fsa, (byte) 0);
                var fb = flecs_h.ecs_field_w_size(iterSeg, fsb, (byte) 1);
                var fc = flecs_h.ecs_field_w_size(iterSeg, fsc, (byte) 2);
                var fd = flecs_h.ecs_field_w_size(iterSeg, fsd, (byte) 3);
                var fe = flecs_h.ecs_field_w_size(iterSeg, fse, (byte) 4);
                var f_ = flecs_h.ecs_field_w_size(iterSeg, fsf, (byte) 5);
                var fg = flecs_h.ecs_field_w_size(iterSeg, fsg, (byte) 6);
                var fh = flecs_h.ecs_field_w_size(iterSeg, fsh, (byte) 7);
                var fi = flecs_h.ecs_field_w_size(iterSeg, fsi, (byte) 8);
                var fj = flecs_h.ecs_field_w_size(iterSeg, fsj, (byte) 9);
                var fk = flecs_h.ecs_field_w_size(iterSeg, fsk, (byte) 10);
                var fl = flecs_h.ecs_field_w_size(iterSeg, fsl, (byte) 11);
                var fm = flecs_h.ecs_field_w_size(iterSeg, fsm, (byte) 12);
                var fn = flecs_h.ecs_field_w_size(iterSeg, fsn, (byte) 13);
                var fo = flecs_h.ecs_field_w_size(iterSeg, fso, (byte) 14);
                var fp = flecs_h.ecs_field_w_size(iterSeg, fsp, (byte) 15);
                var fq = flecs_h.ecs_field_w_size(iterSeg, fsq, (byte) 16);
                var fr = flecs_h.ecs_field_w_size(iterSeg, fsr, (byte) 17);
                var fs = flecs_h.ecs_field_w_size(iterSeg, fss, (byte) 18);
                var ft = flecs_h.ecs_field_w_size(iterSeg, fst, (byte) 19);
                var fu = flecs_h.ecs_field_w_size(iterSeg, fsu, (byte) 20);
                var fv = flecs_h.ecs_field_w_size(iterSeg, fsv, (byte) 21);
                var fw = flecs_h.ecs_field_w_size(iterSeg, fsw, (byte) 22);
                var fx = flecs_h.ecs_field_w_size(iterSeg, fsx, (byte) 23);
                var fy = flecs_h.ecs_field_w_size(iterSeg, fsy, (byte) 24);
                var fz = flecs_h.ecs_field_w_size(iterSeg, fsz, (byte) 25);
                var faa = flecs_h.ecs_field_w_size(iterSeg, fsaa, (byte) 26);
                var fab = flecs_h.ecs_field_w_size(iterSeg, fsab, (byte) 27);
                var fac = flecs_h.ecs_field_w_size(iterSeg, fsac, (byte) 28);
                var fad = flecs_h.ecs_field_w_size(iterSeg, fsad, (byte) 29);
                var fae = flecs_h.ecs_field_w_size(iterSeg, fsae, (byte) 30);
                var faf = flecs_h.ecs_field_w_size(iterSeg, fsaf, (byte) 31);
                // This can be zero, in which case the batch is skipped and iteration moves on.
                int count = ecs_iter_t.count(iterSeg);

                // A field that is not self holds one value shared by every row of the batch, so
                // all rows read element 0 of it.
                boolean sa = flecs_h.ecs_field_is_self(iterSeg, (byte) 0), sb = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean sc = flecs_h.ecs_field_is_self(iterSeg, (byte) 2), sd = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean se = flecs_h.ecs_field_is_self(iterSeg, (byte) 4), sf = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean sg = flecs_h.ecs_field_is_self(iterSeg, (byte) 6), sh = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean si = flecs_h.ecs_field_is_self(iterSeg, (byte) 8), sj = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean sk = flecs_h.ecs_field_is_self(iterSeg, (byte) 10), sl = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean sm = flecs_h.ecs_field_is_self(iterSeg, (byte) 12), sn = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean so = flecs_h.ecs_field_is_self(iterSeg, (byte) 14), sp = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean sq = flecs_h.ecs_field_is_self(iterSeg, (byte) 16), sr = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean ss = flecs_h.ecs_field_is_self(iterSeg, (byte) 18), st = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean su = flecs_h.ecs_field_is_self(iterSeg, (byte) 20), sv = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean sw = flecs_h.ecs_field_is_self(iterSeg, (byte) 22), sx = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean sy = flecs_h.ecs_field_is_self(iterSeg, (byte) 24), sz = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean saa = flecs_h.ecs_field_is_self(iterSeg, (byte) 26), sab = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                boolean sac = flecs_h.ecs_field_is_self(iterSeg, (byte) 28), sad = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                boolean sae = flecs_h.ecs_field_is_self(iterSeg, (byte) 30), saf = flecs_h.ecs_field_is_self(iterSeg, (byte) 31);

                for (int i = 0; i < count; i++) {
                    // Offset is row times size for self fields and always 0 otherwise. Example:
                    // size 8, row 5 gives 40 when self and 0 when shared. A zero field pointer
                    // reaches the predicate as null, and every later value follows the same rule.
                    A va = fa.address() == 0L ? null : ca.read(fa, (sa ? i : 0) * fsa);
                    B vb = fb.address() == 0L ? null : cb.read(fb, (sb ? i : 0) * fsb);
                    C vc = fc.address() == 0L ? null : cc.read(fc, (sc ? i : 0) * fsc);
                    D vd = fd.address() == 0L ? null : cd.read(fd, (sd ? i : 0) * fsd);
                    E ve = fe.address() == 0L ? null : ce.read(fe, (se ? i : 0) * fse);
                    F vf = f_.address() == 0L ? null : cf.read(f_, (sf ? i : 0) * fsf);
                    G vg = fg.address() == 0L ? null : cg.read(fg, (sg ? i : 0) * fsg);
                    H vh = fh.address() == 0L ? null : ch.read(fh, (sh ? i : 0) * fsh);
                    I vi = fi.address() == 0L ? null : ci.read(fi, (si ? i : 0) * fsi);
                    J vj = fj.address() == 0L ? null : cj.read(fj, (sj ? i : 0) * fsj);
                    K vk = fk.address() == 0L ? null : ck.read(fk, (sk ? i : 0) * fsk);
                    L vl = fl.address() == 0L ? null : cl.read(fl, (sl ? i : 0) * fsl);
                    M vm = fm.address() == 0L ? null : cm.read(fm, (sm ? i : 0) * fsm);
                    N vn = fn.address() == 0L ? null : cn.read(fn, (sn ? i : 0) * fsn);
                    O vo = fo.address() == 0L ? null : co.read(fo, (so ? i : 0) * fso);
                    P vp = fp.address() == 0L ? null : cp.read(fp, (sp ? i : 0) * fsp);
                    Q vq = fq.address() == 0L ? null : cq.read(fq, (sq ? i : 0) * fsq);
                    R vr = fr.address() == 0L ? null : cr.read(fr, (sr ? i : 0) * fsr);
                    S vs = fs.address() == 0L ? null : cs.read(fs, (ss ? i : 0) * fss);
                    T vt = ft.address() == 0L ? null : ct.read(ft, (st ? i : 0) * fst);
                    U vu = fu.address() == 0L ? null : cu.read(fu, (su ? i : 0) * fsu);
                    V vv = fv.address() == 0L ? null : cv.read(fv, (sv ? i : 0) * fsv);
                    W vw = fw.address() == 0L ? null : cw.read(fw, (sw ? i : 0) * fsw);
                    X vx = fx.address() == 0L ? null : cx.read(fx, (sx ? i : 0) * fsx);
                    Y vy = fy.address() == 0L ? null : cy.read(fy, (sy ? i : 0) * fsy);
                    Z vz = fz.address() == 0L ? null : cz.read(fz, (sz ? i : 0) * fsz);
                    AA vaa = faa.address() == 0L ? null : caa.read(faa, (saa ? i : 0) * fsaa);
                    AB vab = fab.address() == 0L ? null : cab.read(fab, (sab ? i : 0) * fsab);
                    AC vac = fac.address() == 0L ? null : cac.read(fac, (sac ? i : 0) * fsac);
                    AD vad = fad.address() == 0L ? null : cad.read(fad, (sad ? i : 0) * fsad);
                    AE vae = fae.address() == 0L ? null : cae.read(fae, (sae ? i : 0) * fsae);
                    AF vaf = faf.address() == 0L ? null : caf.read(faf, (saf ? i : 0) * fsaf);

                    if (predicate.test(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp,
                        vq, vr, vs, vt, vu, vv, vw, vx, vy, vz, vaa, vab, vac, vad, vae, vaf)) {
                        // The iterator is not exhausted here, so it has to be released explicitly.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Entity ids are 64-bit, read at the same row index as the component
                        // values. Tables are visited in iterator order, so the first match in that
                        // order wins.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // Only reached after ecs_iter_next returns false, including when the query matches
        // nothing. A result of 0 therefore means that no row passed the predicate.
        return 0L;
    }
}
