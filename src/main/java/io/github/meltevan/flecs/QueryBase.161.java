package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. It holds the world and the native query handle used to build a fresh
 * iterator on each iteration call.
 */
public abstract class QueryBase {

    /**
     * The world supplies the native world segment, the component registry for sizes and the view
     * cache for reusable views.
     */
    protected final World world;
    /**
     * The native query handle passed to ecs_query_iter on each iteration. It is used together with
     * the world segment of the same world.
     */
    protected final MemorySegment querySeg;

    // =========================================================================
    // RUNTIME VIEW ITERATION
    // =========================================================================

    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, 
            AA, AB, AC, AD, AE, AF,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, 
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, 
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, 
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, 
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, 
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, 
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, 
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, 
            VY extends ComponentView, VZ extends ComponentView, 
            VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, 
            VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView>
    void eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf,
                  Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl,
                  Class<M> cm, Class<N> cn, Class<O> co, Class<P> cp, Class<Q> cq, Class<R> cr,
                  Class<S> cs, Class<T> ct, Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx,
                  Class<Y> cy, Class<Z> cz, Class<AA> caa, Class<AB> cab, Class<AC> cac, Class<AD> cad,
                  Class<AE> cae, Class<AF> caf,
                  ComponentView32Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback) {
                  
        // Iterates every result of this query and calls the callback once per matched row with 32
        // mutable component views, one per class argument, in the same order. The destroyed check
        // comes first so no native call runs against a released query or world.
        checkDestroyed();

        // The iterator struct is allocated in this confined arena. Its memory is released when the
        // try block ends, on both normal and exceptional exit, and it can be used only from the
        // calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment it = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. The code stops here before any field
            // access would dereference it.
            if (it.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // 1. Récupération des métadonnées et des tailles des composants
            Component<?> meta_a = world.componentRegistry().getComponent(ca); long size_a = meta_a.size();
            // All component lookups and sizes are resolved before enterIteration. A failing lookup
            // therefore throws while the view cache is still outside iteration, and no
            // exitIteration is needed. Each size is used twice: as the element size passed to
            // ecs_field_w_size and as the per-row stride.
            Component<?> meta_b = world.componentRegistry().getComponent(cb); long size_b = meta_b.size();
            Component<?> meta_c = world.componentRegistry().getComponent(cc); long size_c = meta_c.size();
            Component<?> meta_d = world.componentRegistry().getComponent(cd); long size_d = meta_d.size();
            Component<?> meta_e = world.componentRegistry().getComponent(ce); long size_e = meta_e.size();
            Component<?> meta_f = world.componentRegistry().getComponent(cf); long size_f = meta_f.size();
            Component<?> meta_g = world.componentRegistry().getComponent(cg); long size_g = meta_g.size();
            Component<?> meta_h = world.componentRegistry().getComponent(ch); long size_h = meta_h.size();
            Component<?> meta_i = world.componentRegistry().getComponent(ci); long size_i = meta_i.size();
            Component<?> meta_j = world.componentRegistry().getComponent(cj); long size_j = meta_j.size();
            Component<?> meta_k = world.componentRegistry().getComponent(ck); long size_k = meta_k.size();
            Component<?> meta_l = world.componentRegistry().getComponent(cl); long size_l = meta_l.size();
            Component<?> meta_m = world.componentRegistry().getComponent(cm); long size_m = meta_m.size();
            Component<?> meta_n = world.componentRegistry().getComponent(cn); long size_n = meta_n.size();
            Component<?> meta_o = world.componentRegistry().getComponent(co); long size_o = meta_o.size();
            Component<?> meta_p = world.componentRegistry().getComponent(cp); long size_p = meta_p.size();
            Component<?> meta_q = world.componentRegistry().getComponent(cq); long size_q = meta_q.size();
            Component<?> meta_r = world.componentRegistry().getComponent(cr); long size_r = meta_r.size();
            Component<?> meta_s = world.componentRegistry().getComponent(cs); long size_s = meta_s.size();
            Component<?> meta_t = world.componentRegistry().getComponent(ct); long size_t = meta_t.size();
            Component<?> meta_u = world.componentRegistry().getComponent(cu); long size_u = meta_u.size();
            Component<?> meta_v = world.componentRegistry().getComponent(cv); long size_v = meta_v.size();
            Component<?> meta_w = world.componentRegistry().getComponent(cw); long size_w = meta_w.size();
            Component<?> meta_x = world.componentRegistry().getComponent(cx); long size_x = meta_x.size();
            Component<?> meta_y = world.componentRegistry().getComponent(cy); long size_y = meta_y.size();
            Component<?> meta_z = world.componentRegistry().getComponent(cz); long size_z = meta_z.size();
            Component<?> meta_aa = world.componentRegistry().getComponent(caa); long size_aa = meta_aa.size();
            Component<?> meta_ab = world.componentRegistry().getComponent(cab); long size_ab = meta_ab.size();
            Component<?> meta_ac = world.componentRegistry().getComponent(cac); long size_ac = meta_ac.size();
            Component<?> meta_ad = world.componentRegistry().getComponent(cad); long size_ad = meta_ad.size();
            Component<?> meta_ae = world.componentRegistry().getComponent(cae); long size_ae = meta_ae.size();
            Component<?> meta_af = world.componentRegistry().getComponent(caf); long size_af = meta_af.size();

            // 2. Entrée en itération du cache des vues
            world.viewCache().enterIteration();
            // Starting at this try, exitIteration is paired with enterIteration even when a view
            // acquisition or the callback throws. enterIteration itself sits outside the try, so
            // if it throws, no exitIteration runs.
            try {
                // 3. Récupération des Vues Mutables
                VA va = (VA) world.viewCache().acquireComponentMutView(ca);
                // Each view is acquired once and reused for every row of every result. The
                // callback always gets the same instances with a moved base address, so a view
                // kept after a call no longer points at that call's row. The cast is unchecked:
                // the runtime check covers only the erased ComponentView bound, so a mismatch
                // between a view type and its class shows up only where the callback uses the
                // argument.
                VB vb = (VB) world.viewCache().acquireComponentMutView(cb);
                VC vc = (VC) world.viewCache().acquireComponentMutView(cc);
                VD vd = (VD) world.viewCache().acquireComponentMutView(cd);
                VE ve = (VE) world.viewCache().acquireComponentMutView(ce);
                VF vf = (VF) world.viewCache().acquireComponentMutView(cf);
                VG vg = (VG) world.viewCache().acquireComponentMutView(cg);
                VH vh = (VH) world.viewCache().acquireComponentMutView(ch);
                VI vi = (VI) world.viewCache().acquireComponentMutView(ci);
                VJ vj = (VJ) world.viewCache().acquireComponentMutView(cj);
                VK vk = (VK) world.viewCache().acquireComponentMutView(ck);
                VL vl = (VL) world.viewCache().acquireComponentMutView(cl);
                VM vm = (VM) world.viewCache().acquireComponentMutView(cm);
                VN vn = (VN) world.viewCache().acquireComponentMutView(cn);
                VO vo = (VO) world.viewCache().acquireComponentMutView(co);
                VP vp = (VP) world.viewCache().acquireComponentMutView(cp);
                VQ vq = (VQ) world.viewCache().acquireComponentMutView(cq);
                VR vr = (VR) world.viewCache().acquireComponentMutView(cr);
                VS vs = (VS) world.viewCache().acquireComponentMutView(cs);
                VT vt = (VT) world.viewCache().acquireComponentMutView(ct);
                VU vu = (VU) world.viewCache().acquireComponentMutView(cu);
                VV vv = (VV) world.viewCache().acquireComponentMutView(cv);
                VW vw = (VW) world.viewCache().acquireComponentMutView(cw);
                VX vx = (VX) world.viewCache().acquireComponentMutView(cx);
                VY vy = (VY) world.viewCache().acquireComponentMutView(cy);
                VZ vz = (VZ) world.viewCache().acquireComponentMutView(cz);
                VAA vaa = (VAA) world.viewCache().acquireComponentMutView(caa);
                VAB vab = (VAB) world.viewCache().acquireComponentMutView(cab);
                VAC vac = (VAC) world.viewCache().acquireComponentMutView(cac);
                VAD vad = (VAD) world.viewCache().acquireComponentMutView(cad);
                VAE vae = (VAE) world.viewCache().acquireComponentMutView(cae);
                VAF vaf = (VAF) world.viewCache().acquireComponentMutView(caf);

                // 4. Boucle principale
                while (flecs_h.ecs_iter_next(it)) {
                    // The field index is positional. The k-th class argument is read as query term
                    // k, so the class order must match the term order of the query. Field
                    // addresses are fetched again for each result because each table stores its
                    // columns at different addresses.
                    long raw_a = flecs_h.ecs_field_w_size(it, size_a, (byte) 0).address();
                    long raw_b = flecs_h.ecs_field_w_size(it, size_b, (byte) 1).address();
                    long raw_c = flecs_h.ecs_field_w_size(it, size_c, (byte) 2).address();
                    long raw_d = flecs_h.ecs_field_w_size(it, size_d, (byte) 3).address();
                    long raw_e = flecs_h.ecs_field_w_size(it, size_e, (byte) 4).address();
                    long raw_f = flecs_h.ecs_field_w_size(it, size_f, (byte) 5).address();
                    long raw_g = flecs_h.ecs_field_w_size(it, size_g, (byte) 6).address();
                    long raw_h = flecs_h.ecs_field_w_size(it, size_h, (byte) 7).address();
                    long raw_i = flecs_h.ecs_field_w_size(it, size_i, (byte) 8).address();
                    long raw_j = flecs_h.ecs_field_w_size(it, size_j, (byte) 9).address();
                    long raw_k = flecs_h.ecs_field_w_size(it, size_k, (byte) 10).address();
                    long raw_l = flecs_h.ecs_field_w_size(it, size_l, (byte) 11).address();
                    long raw_m = flecs_h.ecs_field_w_size(it, size_m, (byte) 12).address();
                    long raw_n = flecs_h.ecs_field_w_size(it, size_n, (byte) 13).address();
                    long raw_o = flecs_h.ecs_field_w_size(it, size_o, (byte) 14).address();
                    long raw_p = flecs_h.ecs_field_w_size(it, size_p, (byte) 15).address();
                    long raw_q = flecs_h.ecs_field_w_size(it, size_q, (byte) 16).address();
                    long raw_r = flecs_h.ecs_field_w_size(it, size_r, (byte) 17).address();
                    long raw_s = flecs_h.ecs_field_w_size(it, size_s, (byte) 18).address();
                    long raw_t = flecs_h.ecs_field_w_size(it, size_t, (byte) 19).address();
                    long raw_u = flecs_h.ecs_field_w_size(it, size_u, (byte) 20).address();
                    long raw_v = flecs_h.ecs_field_w_size(it, size_v, (byte) 21).address();
                    long raw_w = flecs_h.ecs_field_w_size(it, size_w, (byte) 22).address();
                    long raw_x = flecs_h.ecs_field_w_size(it, size_x, (byte) 23).address();
                    long raw_y = flecs_h.ecs_field_w_size(it, size_y, (byte) 24).address();
                    long raw_z = flecs_h.ecs_field_w_size(it, size_z, (byte) 25).address();
                    long raw_aa = flecs_h.ecs_field_w_size(it, size_aa, (byte) 26).address();
                    long raw_ab = flecs_h.ecs_field_w_size(it, size_ab, (byte) 27).address();
                    long raw_ac = flecs_h.ecs_field_w_size(it, size_ac, (byte) 28).address();
                    long raw_ad = flecs_h.ecs_field_w_size(it, size_ad, (byte) 29).address();
                    long raw_ae = flecs_h.ecs_field_w_size(it, size_ae, (byte) 30).address();
                    long raw_af = flecs_h.ecs_field_w_size(it, size_af, (byte) 31).address();

                    // The number of rows in this result. For table results it bounds the inner
                    // loop and the cursor advances.
                    int count = ecs_iter_t.count(it);
                    
                    // Résultat sans table : un seul appel du callback
                    if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                        // A result with no table and a zero count still gets one callback call.
                        // The row loop then runs once at the field addresses as returned.
                        count = 1;
                    }

                    // Capture de l'état SELF/SHARED
                    boolean isSelf_a = flecs_h.ecs_field_is_self(it, (byte) 0);
                    // The self/shared state is read again for each result, not once per query,
                    // because a term can match on the entity in one table and through a shared
                    // source in another.
                    boolean isSelf_b = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean isSelf_c = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean isSelf_d = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean isSelf_e = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean isSelf_f = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean isSelf_g = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean isSelf_h = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean isSelf_i = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean isSelf_j = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean isSelf_k = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean isSelf_l = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean isSelf_m = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean isSelf_n = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean isSelf_o = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean isSelf_p = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean isSelf_q = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean isSelf_r = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean isSelf_s = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean isSelf_t = flecs_h.ecs_field_is_self(it, (byte) 19);
                    boolean isSelf_u = flecs_h.ecs_field_is_self(it, (byte) 20);
                    boolean isSelf_v = flecs_h.ecs_field_is_self(it, (byte) 21);
                    boolean isSelf_w = flecs_h.ecs_field_is_self(it, (byte) 22);
                    boolean isSelf_x = flecs_h.ecs_field_is_self(it, (byte) 23);
                    boolean isSelf_y = flecs_h.ecs_field_is_self(it, (byte) 24);
                    boolean isSelf_z = flecs_h.ecs_field_is_self(it, (byte) 25);
                    boolean isSelf_aa = flecs_h.ecs_field_is_self(it, (byte) 26);
                    boolean isSelf_ab = flecs_h.ecs_field_is_self(it, (byte) 27);
                    boolean isSelf_ac = flecs_h.ecs_field_is_self(it, (byte) 28);
                    boolean isSelf_ad = flecs_h.ecs_field_is_self(it, (byte) 29);
                    boolean isSelf_ae = flecs_h.ecs_field_is_self(it, (byte) 30);
                    boolean isSelf_af = flecs_h.ecs_field_is_self(it, (byte) 31);

                    // Initialisation dynamique des cursors
                    long step_a = isSelf_a ? size_a : 0L; long cursor_a = raw_a; if (!isSelf_a) va.setBaseAddress(raw_a);
                    // A field matched on the entity itself steps by its component size, so each
                    // row gets its own slot. A shared field steps by 0 and gets its base address
                    // once, here, because every row of this result reads the same value. For
                    // example, with size 12, three rows and a field address of 4096, the rows are
                    // at 4096, 4108 and 4120. A zero-size component also steps by 0.
                    long step_b = isSelf_b ? size_b : 0L; long cursor_b = raw_b; if (!isSelf_b) vb.setBaseAddress(raw_b);
                    long step_c = isSelf_c ? size_c : 0L; long cursor_c = raw_c; if (!isSelf_c) vc.setBaseAddress(raw_c);
                    long step_d = isSelf_d ? size_d : 0L; long cursor_d = raw_d; if (!isSelf_d) vd.setBaseAddress(raw_d);
                    long step_e = isSelf_e ? size_e : 0L; long cursor_e = raw_e; if (!isSelf_e) ve.setBaseAddress(raw_e);
                    long step_f = isSelf_f ? size_f : 0L; long cursor_f = raw_f; if (!isSelf_f) vf.setBaseAddress(raw_f);
                    long step_g = isSelf_g ? size_g : 0L; long cursor_g = raw_g; if (!isSelf_g) vg.setBaseAddress(raw_g);
                    long step_h = isSelf_h ? size_h : 0L; long cursor_h = raw_h; if (!isSelf_h) vh.setBaseAddress(raw_h);
                    long step_i = isSelf_i ? size_i : 0L; long cursor_i = raw_i; if (!isSelf_i) vi.setBaseAddress(raw_i);
                    long step_j = isSelf_j ? size_j : 0L; long cursor_j = raw_j; if (!isSelf_j) vj.setBaseAddress(raw_j);
                    long step_k = isSelf_k ? size_k : 0L; long cursor_k = raw_k; if (!isSelf_k) vk.setBaseAddress(raw_k);
                    long step_l = isSelf_l ? size_l : 0L; long cursor_l = raw_l; if (!isSelf_l) vl.setBaseAddress(raw_l);
                    long step_m = isSelf_m ? size_m : 0L; long cursor_m = raw_m; if (!isSelf_m) vm.setBaseAddress(raw_m);
                    long step_n = isSelf_n ? size_n : 0L; long cursor_n = raw_n; if (!isSelf_n) vn.setBaseAddress(raw_n);
                    long step_o = isSelf_o ? size_o : 0L; long cursor_o = raw_o; if (!isSelf_o) vo.setBaseAddress(raw_o);
                    long step_p = isSelf_p ? size_p : 0L; long cursor_p = raw_p; if (!isSelf_p) vp.setBaseAddress(raw_p);
                    long step_q = isSelf_q ? size_q : 0L; long cursor_q = raw_q; if (!isSelf_q) vq.setBaseAddress(raw_q);
                    long step_r = isSelf_r ? size_r : 0L; long cursor_r = raw_r; if (!isSelf_r) vr.setBaseAddress(raw_r);
                    long step_s = isSelf_s ? size_s : 0L; long cursor_s = raw_s; if (!isSelf_s) vs.setBaseAddress(raw_s);
                    long step_t = isSelf_t ? size_t : 0L; long cursor_t = raw_t; if (!isSelf_t) vt.setBaseAddress(raw_t);
                    long step_u = isSelf_u ? size_u : 0L; long cursor_u = raw_u; if (!isSelf_u) vu.setBaseAddress(raw_u);
                    long step_v = isSelf_v ? size_v : 0L; long cursor_v = raw_v; if (!isSelf_v) vv.setBaseAddress(raw_v);
                    long step_w = isSelf_w ? size_w : 0L; long cursor_w = raw_w; if (!isSelf_w) vw.setBaseAddress(raw_w);
                    long step_x = isSelf_x ? size_x : 0L; long cursor_x = raw_x; if (!isSelf_x) vx.setBaseAddress(raw_x);
                    long step_y = isSelf_y ? size_y : 0L; long cursor_y = raw_y; if (!isSelf_y) vy.setBaseAddress(raw_y);
                    long step_z = isSelf_z ? size_z : 0L; long cursor_z = raw_z; if (!isSelf_z) vz.setBaseAddress(raw_z);
                    long step_aa = isSelf_aa ? size_aa : 0L; long cursor_aa = raw_aa; if (!isSelf_aa) vaa.setBaseAddress(raw_aa);
                    long step_ab = isSelf_ab ? size_ab : 0L; long cursor_ab = raw_ab; if (!isSelf_ab) vab.setBaseAddress(raw_ab);
                    long step_ac = isSelf_ac ? size_ac : 0L; long cursor_ac = raw_ac; if (!isSelf_ac) vac.setBaseAddress(raw_ac);
                    long step_ad = isSelf_ad ? size_ad : 0L; long cursor_ad = raw_ad; if (!isSelf_ad) vad.setBaseAddress(raw_ad);
                    long step_ae = isSelf_ae ? size_ae : 0L; long cursor_ae = raw_ae; if (!isSelf_ae) vae.setBaseAddress(raw_ae);
                    long step_af = isSelf_af ? size_af : 0L; long cursor_af = raw_af; if (!isSelf_af) vaf.setBaseAddress(raw_af);

                    // Every view's base address is valid only during the callback call for row i.
                    // It changes before the next row and before the next result.
                    for (int i = 0; i < count; i++) {
                        // Only self fields move per row. Shared views keep the address set before
                        // the loop, and resetting them here would repeat the same value.
                        if (isSelf_a) va.setBaseAddress(cursor_a);
                        if (isSelf_b) vb.setBaseAddress(cursor_b);
                        if (isSelf_c) vc.setBaseAddress(cursor_c);
                        if (isSelf_d) vd.setBaseAddress(cursor_d);
                        if (isSelf_e) ve.setBaseAddress(cursor_e);
                        if (isSelf_f) vf.setBaseAddress(cursor_f);
                        if (isSelf_g) vg.setBaseAddress(cursor_g);
                        if (isSelf_h) vh.setBaseAddress(cursor_h);
                        if (isSelf_i) vi.setBaseAddress(cursor_i);
                        if (isSelf_j) vj.setBaseAddress(cursor_j);
                        if (isSelf_k) vk.setBaseAddress(cursor_k);
                        if (isSelf_l) vl.setBaseAddress(cursor_l);
                        if (isSelf_m) vm.setBaseAddress(cursor_m);
                        if (isSelf_n) vn.setBaseAddress(cursor_n);
                        if (isSelf_o) vo.setBaseAddress(cursor_o);
                        if (isSelf_p) vp.setBaseAddress(cursor_p);
                        if (isSelf_q) vq.setBaseAddress(cursor_q);
                        if (isSelf_r) vr.setBaseAddress(cursor_r);
                        if (isSelf_s) vs.setBaseAddress(cursor_s);
                        if (isSelf_t) vt.setBaseAddress(cursor_t);
                        if (isSelf_u) vu.setBaseAddress(cursor_u);
                        if (isSelf_v) vv.setBaseAddress(cursor_v);
                        if (isSelf_w) vw.setBaseAddress(cursor_w);
                        if (isSelf_x) vx.setBaseAddress(cursor_x);
                        if (isSelf_y) vy.setBaseAddress(cursor_y);
                        if (isSelf_z) vz.setBaseAddress(cursor_z);
                        if (isSelf_aa) vaa.setBaseAddress(cursor_aa);
                        if (isSelf_ab) vab.setBaseAddress(cursor_ab);
                        if (isSelf_ac) vac.setBaseAddress(cursor_ac);
                        if (isSelf_ad) vad.setBaseAddress(cursor_ad);
                        if (isSelf_ae) vae.setBaseAddress(cursor_ae);
                        if (isSelf_af) vaf.setBaseAddress(cursor_af);

                        // All 32 views are passed on every call, including shared ones whose
                        // address did not change since the previous row.
                        callback.accept(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv, vw, vx, vy, vz, vaa, vab, vac, vad, vae, vaf);

                        // The cursors advance after the callback, so row i reads at the field
                        // address plus i times the component size. A shared field's cursor stays
                        // where it started.
                        cursor_a += step_a;
                        cursor_b += step_b;
                        cursor_c += step_c;
                        cursor_d += step_d;
                        cursor_e += step_e;
                        cursor_f += step_f;
                        cursor_g += step_g;
                        cursor_h += step_h;
                        cursor_i += step_i;
                        cursor_j += step_j;
                        cursor_k += step_k;
                        cursor_l += step_l;
                        cursor_m += step_m;
                        cursor_n += step_n;
                        cursor_o += step_o;
                        cursor_p += step_p;
                        cursor_q += step_q;
                        cursor_r += step_r;
                        cursor_s += step_s;
                        cursor_t += step_t;
                        cursor_u += step_u;
                        cursor_v += step_v;
                        cursor_w += step_w;
                        cursor_x += step_x;
                        cursor_y += step_y;
                        cursor_z += step_z;
                        cursor_aa += step_aa;
                        cursor_ab += step_ab;
                        cursor_ac += step_ac;
                        cursor_ad += step_ad;
                        cursor_ae += step_ae;
                        cursor_af += step_af;
                    }
                }
            } finally {
                // This runs on normal completion and on any exception from the loop, so the view
                // cache always leaves the iteration state entered above.
                world.viewCache().exitIteration();
            }
        }
    }
}
