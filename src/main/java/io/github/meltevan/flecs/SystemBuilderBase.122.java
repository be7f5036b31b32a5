package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base class for system builders.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * The native system descriptor that this builder fills in and that build() consumes.
     */
    protected final MemorySegment desc;

    /**
     * Sets 32 components to iterate over with a callback, then builds the system.
     * A component whose field is not set is passed to the callback as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> FlecsSystem each(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD,
            final Class<E> componentClassE, final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH,
            final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL,
            final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO, final Class<P> componentClassP,
            final Class<Q> componentClassQ, final Class<R> componentClassR, final Class<S> componentClassS, final Class<T> componentClassT,
            final Class<U> componentClassU, final Class<V> componentClassV, final Class<W> componentClassW, final Class<X> componentClassX,
            final Class<Y> componentClassY, final Class<Z> componentClassZ, final Class<AA> componentClassAA, final Class<AB> componentClassAB,
            final Class<AC> componentClassAC, final Class<AD> componentClassAD, final Class<AE> componentClassAE, final Class<AF> componentClassAF,
            final Component32WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {

        // Component lookups happen once here, not inside the native callback. A class the registry
        // cannot resolve fails at build time, before any iteration.
        final Component<A> ca = world.componentRegistry().getComponent(componentClassA);
        final Component<B> cb = world.componentRegistry().getComponent(componentClassB);
        final Component<C> cc = world.componentRegistry().getComponent(componentClassC);
        final Component<D> cd = world.componentRegistry().getComponent(componentClassD);
        final Component<E> ce = world.componentRegistry().getComponent(componentClassE);
        final Component<F> cf = world.componentRegistry().getComponent(componentClassF);
        final Component<G> cg = world.componentRegistry().getComponent(componentClassG);
        final Component<H> ch = world.componentRegistry().getComponent(componentClassH);
        final Component<I> ci = world.componentRegistry().getComponent(componentClassI);
        final Component<J> cj = world.componentRegistry().getComponent(componentClassJ);
        final Component<K> ck = world.componentRegistry().getComponent(componentClassK);
        final Component<L> cl = world.componentRegistry().getComponent(componentClassL);
        final Component<M> cm = world.componentRegistry().getComponent(componentClassM);
        final Component<N> cn = world.componentRegistry().getComponent(componentClassN);
        final Component<O> co = world.componentRegistry().getComponent(componentClassO);
        final Component<P> cp = world.componentRegistry().getComponent(componentClassP);
        final Component<Q> cq = world.componentRegistry().getComponent(componentClassQ);
        final Component<R> cr = world.componentRegistry().getComponent(componentClassR);
        final Component<S> cs = world.componentRegistry().getComponent(componentClassS);
        final Component<T> ct = world.componentRegistry().getComponent(componentClassT);
        final Component<U> cu = world.componentRegistry().getComponent(componentClassU);
        final Component<V> cv = world.componentRegistry().getComponent(componentClassV);
        final Component<W> cw = world.componentRegistry().getComponent(componentClassW);
        final Component<X> cx = world.componentRegistry().getComponent(componentClassX);
        final Component<Y> cy = world.componentRegistry().getComponent(componentClassY);
        final Component<Z> cz = world.componentRegistry().getComponent(componentClassZ);
        final Component<AA> caa = world.componentRegistry().getComponent(componentClassAA);
        final Component<AB> cab = world.componentRegistry().getComponent(componentClassAB);
        final Component<AC> cac = world.componentRegistry().getComponent(componentClassAC);
        final Component<AD> cad = world.componentRegistry().getComponent(componentClassAD);
        final Component<AE> cae = world.componentRegistry().getComponent(componentClassAE);
        final Component<AF> caf = world.componentRegistry().getComponent(componentClassAF);

        // Sizes are read once at build time and captured by the callback. Each native invocation
        // then reuses these values instead of asking the components again.
        final long sizeA = ca.size();
        final long sizeB = cb.size();
        final long sizeC = cc.size();
        final long sizeD = cd.size();
        final long sizeE = ce.size();
        final long sizeF = cf.size();
        final long sizeG = cg.size();
        final long sizeH = ch.size();
        final long sizeI = ci.size();
        final long sizeJ = cj.size();
        final long sizeK = ck.size();
        final long sizeL = cl.size();
        final long sizeM = cm.size();
        final long sizeN = cn.size();
        final long sizeO = co.size();
        final long sizeP = cp.size();
        final long sizeQ = cq.size();
        final long sizeR = cr.size();
        final long sizeS = cs.size();
        final long sizeT = ct.size();
        final long sizeU = cu.size();
        final long sizeV = cv.size();
        final long sizeW = cw.size();
        final long sizeX = cx.size();
        final long sizeY = cy.size();
        final long sizeZ = cz.size();
        final long sizeAA = caa.size();
        final long sizeAB = cab.size();
        final long sizeAC = cac.size();
        final long sizeAD = cad.size();
        final long sizeAE = cae.size();
        final long sizeAF = caf.size();

        // This is a run action, not a per-entity action, so it must advance the iterator itself.
        // The upcall stub is allocated in the world's arena and stays valid only while that arena
        // is open. The system must not run after the arena closes.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {

            // Each pass yields one batch of rows, typically one table, until the iterator is
            // exhausted.
            while (flecs_h.ecs_iter_next(iter)) {
                // One wrapper is made per batch and shared by every row in it.
                var flecsIter = iterFor(iter);
                // Field n is read with the size of the n-th class argument. The class arguments
                // must therefore follow the same order as the query's terms, or each field is read
                // with another component's size. Indexes 0 to 31 fit in the byte the native call
                // takes.
                final MemorySegment f0 = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                final MemorySegment f1 = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                final MemorySegment f2 = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                final MemorySegment f3 = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                final MemorySegment f4 = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
                final MemorySegment f5 = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                final MemorySegment f6 = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
                final MemorySegment f7 = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                final MemorySegment f8 = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
                final MemorySegment f9 = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                final MemorySegment f10 = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
                final MemorySegment f11 = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                final MemorySegment f12 = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
                final MemorySegment f13 = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                final MemorySegment f14 = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
                final MemorySegment f15 = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                final MemorySegment f16 = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
                final MemorySegment f17 = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
                final MemorySegment f18 = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18);
                final MemorySegment f19 = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19);
                final MemorySegment f20 = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20);
                final MemorySegment f21 = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21);
                final MemorySegment f22 = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22);
                final MemorySegment f23 = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23);
                final MemorySegment f24 = flecs_h.ecs_field_w_size(iter, sizeY, (byte) 24);
                final MemorySegment f25 = flecs_h.ecs_field_w_size(iter, sizeZ, (byte) 25);
                final MemorySegment f26 = flecs_h.ecs_field_w_size(iter, sizeAA, (byte) 26);
                final MemorySegment f27 = flecs_h.ecs_field_w_size(iter, sizeAB, (byte) 27);
                final MemorySegment f28 = flecs_h.ecs_field_w_size(iter, sizeAC, (byte) 28);
                final MemorySegment f29 = flecs_h.ecs_field_w_size(iter, sizeAD, (byte) 29);
                final MemorySegment f30 = flecs_h.ecs_field_w_size(iter, sizeAE, (byte) 30);
                final MemorySegment f31 = flecs_h.ecs_field_w_size(iter, sizeAF, (byte) 31);

                // A batch with zero rows skips the row loop, so the callback is not called for it.
                final int count = ecs_iter_t.count(iter);

                // Self-ness is checked once per batch, not per row. The element offsets below
                // depend on it, so a field matched on another entity is never indexed past its
                // single value.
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
                boolean selfX = flecs_h.ecs_field_is_self(iter, (byte) 23);
                boolean selfY = flecs_h.ecs_field_is_self(iter, (byte) 24);
                boolean selfZ = flecs_h.ecs_field_is_self(iter, (byte) 25);
                boolean selfAA = flecs_h.ecs_field_is_self(iter, (byte) 26);
                boolean selfAB = flecs_h.ecs_field_is_self(iter, (byte) 27);
                boolean selfAC = flecs_h.ecs_field_is_self(iter, (byte) 28);
                boolean selfAD = flecs_h.ecs_field_is_self(iter, (byte) 29);
                boolean selfAE = flecs_h.ecs_field_is_self(iter, (byte) 30);
                boolean selfAF = flecs_h.ecs_field_is_self(iter, (byte) 31);

                for (int i = 0; i < count; i++) {
                    // A null field address means the term matched no data for this batch, so the
                    // callback gets null instead of a read. Otherwise a self field is an array
                    // indexed by row, and a non-self field holds one shared value read at offset 0
                    // for every row. For example, row 3 with a 12-byte component reads at offset
                    // 36 when self and at offset 0 when not. The int row times the long size is
                    // computed as a long.
                    final A va = f0.address() == 0L ? null : ca.read(f0, (selfA ? i : 0) * sizeA);
                    final B vb = f1.address() == 0L ? null : cb.read(f1, (selfB ? i : 0) * sizeB);
                    final C vc = f2.address() == 0L ? null : cc.read(f2, (selfC ? i : 0) * sizeC);
                    final D vd = f3.address() == 0L ? null : cd.read(f3, (selfD ? i : 0) * sizeD);
                    final E ve = f4.address() == 0L ? null : ce.read(f4, (selfE ? i : 0) * sizeE);
                    final F vf = f5.address() == 0L ? null : cf.read(f5, (selfF ? i : 0) * sizeF);
                    final G vg = f6.address() == 0L ? null : cg.read(f6, (selfG ? i : 0) * sizeG);
                    final H vh = f7.address() == 0L ? null : ch.read(f7, (selfH ? i : 0) * sizeH);
                    final I vi = f8.address() == 0L ? null : ci.read(f8, (selfI ? i : 0) * sizeI);
                    final J vj = f9.address() == 0L ? null : cj.read(f9, (selfJ ? i : 0) * sizeJ);
                    final K vk = f10.address() == 0L ? null : ck.read(f10, (selfK ? i : 0) * sizeK);
                    final L vl = f11.address() == 0L ? null : cl.read(f11, (selfL ? i : 0) * sizeL);
                    final M vm = f12.address() == 0L ? null : cm.read(f12, (selfM ? i : 0) * sizeM);
                    final N vn = f13.address() == 0L ? null : cn.read(f13, (selfN ? i : 0) * sizeN);
                    final O vo = f14.address() == 0L ? null : co.read(f14, (selfO ? i : 0) * sizeO);
                    final P vp = f15.address() == 0L ? null : cp.read(f15, (selfP ? i : 0) * sizeP);
                    final Q vq = f16.address() == 0L ? null : cq.read(f16, (selfQ ? i : 0) * sizeQ);
                    final R vr = f17.address() == 0L ? null : cr.read(f17, (selfR ? i : 0) * sizeR);
                    final S vs = f18.address() == 0L ? null : cs.read(f18, (selfS ? i : 0) * sizeS);
                    final T vt = f19.address() == 0L ? null : ct.read(f19, (selfT ? i : 0) * sizeT);
                    final U vu = f20.address() == 0L ? null : cu.read(f20, (selfU ? i : 0) * sizeU);
                    final V vv = f21.address() == 0L ? null : cv.read(f21, (selfV ? i : 0) * sizeV);
                    final W vw = f22.address() == 0L ? null : cw.read(f22, (selfW ? i : 0) * sizeW);
                    final X vx = f23.address() == 0L ? null : cx.read(f23, (selfX ? i : 0) * sizeX);
                    final Y vy = f24.address() == 0L ? null : cy.read(f24, (selfY ? i : 0) * sizeY);
                    final Z vz = f25.address() == 0L ? null : cz.read(f25, (selfZ ? i : 0) * sizeZ);
                    final AA vaa = f26.address() == 0L ? null : caa.read(f26, (selfAA ? i : 0) * sizeAA);
                    final AB vab = f27.address() == 0L ? null : cab.read(f27, (selfAB ? i : 0) * sizeAB);
                    final AC vac = f28.address() == 0L ? null : cac.read(f28, (selfAC ? i : 0) * sizeAC);
                    final AD vad = f29.address() == 0L ? null : cad.read(f29, (selfAD ? i : 0) * sizeAD);
                    final AE vae = f30.address() == 0L ? null : cae.read(f30, (selfAE ? i : 0) * sizeAE);
                    final AF vaf = f31.address() == 0L ? null : caf.read(f31, (selfAF ? i : 0) * sizeAF);

                    // The row index is passed along with the values, so the callback can reach
                    // per-row data through the iterator.
                    callback.accept(
                            flecsIter, i,
                            va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp,
                            vq, vr, vs, vt, vu, vv, vw, vx, vy, vz, vaa, vab, vac, vad, vae, vaf
                    );
                }
            }
        }, world.arena());

        // The run action must be in the descriptor before build() is called. Calling build() first
        // would create the system without this callback.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
