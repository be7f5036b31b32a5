package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that each() fills with the callback before calling build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that receives the iterator, the row index and the
     * values of twenty-six components for each matched entity. A component
     * whose field has no data is passed as null; a field that is not owned by
     * the entity itself is always read from its first element.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Component26WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback) {
        // All twenty-six lookups happen once, while the observer is being built, and not each time
        // it fires.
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

        // Sizes are read once here so the lambda captures plain longs instead of calling size() on
        // every batch.
        long sizeA = ca.size();
        long sizeB = cb.size();
        long sizeC = cc.size();
        long sizeD = cd.size();
        long sizeE = ce.size();
        long sizeF = cf.size();
        long sizeG = cg.size();
        long sizeH = ch.size();
        long sizeI = ci.size();
        long sizeJ = cj.size();
        long sizeK = ck.size();
        long sizeL = cl.size();
        long sizeM = cm.size();
        long sizeN = cn.size();
        long sizeO = co.size();
        long sizeP = cp.size();
        long sizeQ = cq.size();
        long sizeR = cr.size();
        long sizeS = cs.size();
        long sizeT = ct.size();
        long sizeU = cu.size();
        long sizeV = cv.size();
        long sizeW = cw.size();
        long sizeX = cx.size();
        long sizeY = cy.size();
        long sizeZ = cz.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. Native code calls it once per matched batch, not once per entity.
        MemorySegment iterActionStub = ecs_iter_action_t.allocate(iter -> {
            Iter it = iterFor(iter);
            // The byte index is the field position in the observer's terms, so component A pairs
            // with field 0, B with field 1, and so on up to Z at 25. Reordering these calls or the
            // classes without the terms would read the wrong columns. The size passed here is the
            // same one later used as the row stride.
            MemorySegment aSeg = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
            MemorySegment bSeg = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
            MemorySegment cSeg = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
            MemorySegment dSeg = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
            MemorySegment eSeg = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
            MemorySegment fSeg = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
            MemorySegment gSeg = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
            MemorySegment hSeg = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
            MemorySegment iSeg = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
            MemorySegment jSeg = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
            MemorySegment kSeg = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
            MemorySegment lSeg = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
            MemorySegment mSeg = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
            MemorySegment nSeg = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
            MemorySegment oSeg = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
            MemorySegment pSeg = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
            MemorySegment qSeg = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
            MemorySegment rSeg = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
            MemorySegment sSeg = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18);
            MemorySegment tSeg = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19);
            MemorySegment uSeg = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20);
            MemorySegment vSeg = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21);
            MemorySegment wSeg = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22);
            MemorySegment xSeg = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23);
            MemorySegment ySeg = flecs_h.ecs_field_w_size(iter, sizeY, (byte) 24);
            MemorySegment zSeg = flecs_h.ecs_field_w_size(iter, sizeZ, (byte) 25);

            // When count is zero the loop below does not run, and the callback is not invoked for
            // this batch.
            int count = ecs_iter_t.count(iter);
            // Whether a field is owned by the matched entity holds for the whole batch, so it is
            // read once here rather than per row.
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

            for (int iRow = 0; iRow < count; iRow++) {
                // The offset is the row times the component size. It is computed in long because
                // iRow widens to long before the multiply. With sizeA of 12, row 3 reads from byte
                // 36. A non-self field uses offset 0 on every row, so all rows in the batch get
                // the same value.
                A va = aSeg.address() == 0 ? null : ca.read(aSeg, (selfA ? iRow : 0) * sizeA);
                B vb = bSeg.address() == 0 ? null : cb.read(bSeg, (selfB ? iRow : 0) * sizeB);
                C vc = cSeg.address() == 0 ? null : cc.read(cSeg, (selfC ? iRow : 0) * sizeC);
                D vd = dSeg.address() == 0 ? null : cd.read(dSeg, (selfD ? iRow : 0) * sizeD);
                E ve = eSeg.address() == 0 ? null : ce.read(eSeg, (selfE ? iRow : 0) * sizeE);
                F vf = fSeg.address() == 0 ? null : cf.read(fSeg, (selfF ? iRow : 0) * sizeF);
                G vg = gSeg.address() == 0 ? null : cg.read(gSeg, (selfG ? iRow : 0) * sizeG);
                H vh = hSeg.address() == 0 ? null : ch.read(hSeg, (selfH ? iRow : 0) * sizeH);
                I vi = iSeg.address() == 0 ? null : ci.read(iSeg, (selfI ? iRow : 0) * sizeI);
                J vj = jSeg.address() == 0 ? null : cj.read(jSeg, (selfJ ? iRow : 0) * sizeJ);
                K vk = kSeg.address() == 0 ? null : ck.read(kSeg, (selfK ? iRow : 0) * sizeK);
                L vl = lSeg.address() == 0 ? null : cl.read(lSeg, (selfL ? iRow : 0) * sizeL);
                M vm = mSeg.address() == 0 ? null : cm.read(mSeg, (selfM ? iRow : 0) * sizeM);
                N vn = nSeg.address() == 0 ? null : cn.read(nSeg, (selfN ? iRow : 0) * sizeN);
                O vo = oSeg.address() == 0 ? null : co.read(oSeg, (selfO ? iRow : 0) * sizeO);
                P vp = pSeg.address() == 0 ? null : cp.read(pSeg, (selfP ? iRow : 0) * sizeP);
                Q vq = qSeg.address() == 0 ? null : cq.read(qSeg, (selfQ ? iRow : 0) * sizeQ);
                R vr = rSeg.address() == 0 ? null : cr.read(rSeg, (selfR ? iRow : 0) * sizeR);
                S vs = sSeg.address() == 0 ? null : cs.read(sSeg, (selfS ? iRow : 0) * sizeS);
                T vt = tSeg.address() == 0 ? null : ct.read(tSeg, (selfT ? iRow : 0) * sizeT);
                U vu = uSeg.address() == 0 ? null : cu.read(uSeg, (selfU ? iRow : 0) * sizeU);
                V vv = vSeg.address() == 0 ? null : cv.read(vSeg, (selfV ? iRow : 0) * sizeV);
                W vw = wSeg.address() == 0 ? null : cw.read(wSeg, (selfW ? iRow : 0) * sizeW);
                X vx = xSeg.address() == 0 ? null : cx.read(xSeg, (selfX ? iRow : 0) * sizeX);
                Y vy = ySeg.address() == 0 ? null : cy.read(ySeg, (selfY ? iRow : 0) * sizeY);
                Z vz = zSeg.address() == 0 ? null : cz.read(zSeg, (selfZ ? iRow : 0) * sizeZ);
                // Every row of a batch receives the same Iter instance, and only iRow tells the
                // calls apart.
                callback.accept(it, iRow, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv, vw, vx, vy, vz);
            }
        }, world.arena());

        // The stub must be stored in the descriptor before build() is called, so the observer is
        // built with this callback.
        ecs_observer_desc_t.callback(desc, iterActionStub);
        return build();
    }
}
