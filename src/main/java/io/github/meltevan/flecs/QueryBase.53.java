package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared iteration logic for queries: holds the owning world and the native query handle that
 * every iteration is built from.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the callback once per matched entity, passing the shared Iter, the row index within the
     * current table and the 18 component values in argument order. A value is null when its field
     * has no data for the current table.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> void each(Class<A> componentClassA,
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
                                                                                    Component18WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Fails before any native call if the query is destroyed, so querySeg is never handed to
        // flecs after destruction.
        checkDestroyed();

        // The iterator struct lives in this confined arena and is freed when the block exits, so
        // it must be used on this thread only and must not outlive the call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // A zero address means flecs produced no iterator; stopping here keeps the field calls
            // below from working on a null iterator.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Registry lookups and sizes are resolved once before iterating instead of per table
            // or per row.
            Component<A> am = world.componentRegistry().getComponent(componentClassA);
            Component<B> bm = world.componentRegistry().getComponent(componentClassB);
            Component<C> cm = world.componentRegistry().getComponent(componentClassC);
            Component<D> dm = world.componentRegistry().getComponent(componentClassD);
            Component<E> em = world.componentRegistry().getComponent(componentClassE);
            Component<F> fm = world.componentRegistry().getComponent(componentClassF);
            Component<G> gm = world.componentRegistry().getComponent(componentClassG);
            Component<H> hm = world.componentRegistry().getComponent(componentClassH);
            Component<I> im = world.componentRegistry().getComponent(componentClassI);
            Component<J> jm = world.componentRegistry().getComponent(componentClassJ);
            Component<K> km = world.componentRegistry().getComponent(componentClassK);
            Component<L> lm = world.componentRegistry().getComponent(componentClassL);
            Component<M> mm = world.componentRegistry().getComponent(componentClassM);
            Component<N> nm = world.componentRegistry().getComponent(componentClassN);
            Component<O> om = world.componentRegistry().getComponent(componentClassO);
            Component<P> pm = world.componentRegistry().getComponent(componentClassP);
            Component<Q> qm = world.componentRegistry().getComponent(componentClassQ);
            Component<R> rm = world.componentRegistry().getComponent(componentClassR);

            // These sizes are passed to ecs_field_w_size and also serve as the row stride when
            // reading each component array.
            long aSize = am.size();
            long bSize = bm.size();
            long cSize = cm.size();
            long dSize = dm.size();
            long eSize = em.size();
            long fSize = fm.size();
            long gSize = gm.size();
            long hSize = hm.size();
            long iSize = im.size();
            long jSize = jm.size();
            long kSize = km.size();
            long lSize = lm.size();
            long mSize = mm.size();
            long nSize = nm.size();
            long oSize = om.size();
            long pSize = pm.size();
            long qSize = qm.size();
            long rSize = rm.size();

            // A single Iter wrapper is reused for every table and every row, so a callback must
            // not keep it past its own invocation.
            Iter iter = new Iter(iterSeg, this.world);

            // Each successful call moves the same iterator to the next matched table; the field
            // pointers, count and self flags below must be refetched every time because they
            // change per table.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Rebinds the wrapper after each advance so it reflects the table just reached.
                iter.setIterSeg(iterSeg);

                // Field indices 0..17 follow the order of the class arguments, so the query's
                // terms must be declared in that same order or values are read with the wrong
                // component's layout.
                MemorySegment aField = flecs_h.ecs_field_w_size(iterSeg, aSize, (byte) 0);
                MemorySegment bField = flecs_h.ecs_field_w_size(iterSeg, bSize, (byte) 1);
                MemorySegment cField = flecs_h.ecs_field_w_size(iterSeg, cSize, (byte) 2);
                MemorySegment dField = flecs_h.ecs_field_w_size(iterSeg, dSize, (byte) 3);
                MemorySegment eField = flecs_h.ecs_field_w_size(iterSeg, eSize, (byte) 4);
                MemorySegment fField = flecs_h.ecs_field_w_size(iterSeg, fSize, (byte) 5);
                MemorySegment gField = flecs_h.ecs_field_w_size(iterSeg, gSize, (byte) 6);
                MemorySegment hField = flecs_h.ecs_field_w_size(iterSeg, hSize, (byte) 7);
                MemorySegment iField = flecs_h.ecs_field_w_size(iterSeg, iSize, (byte) 8);
                MemorySegment jField = flecs_h.ecs_field_w_size(iterSeg, jSize, (byte) 9);
                MemorySegment kField = flecs_h.ecs_field_w_size(iterSeg, kSize, (byte) 10);
                MemorySegment lField = flecs_h.ecs_field_w_size(iterSeg, lSize, (byte) 11);
                MemorySegment mField = flecs_h.ecs_field_w_size(iterSeg, mSize, (byte) 12);
                MemorySegment nField = flecs_h.ecs_field_w_size(iterSeg, nSize, (byte) 13);
                MemorySegment oField = flecs_h.ecs_field_w_size(iterSeg, oSize, (byte) 14);
                MemorySegment pField = flecs_h.ecs_field_w_size(iterSeg, pSize, (byte) 15);
                MemorySegment qField = flecs_h.ecs_field_w_size(iterSeg, qSize, (byte) 16);
                MemorySegment rField = flecs_h.ecs_field_w_size(iterSeg, rSize, (byte) 17);

                // Number of entities in the current table; rows 0 to count-1 are valid in every
                // self field.
                int count = ecs_iter_t.count(iterSeg);

                // A field that is not "self" comes from another entity rather than from each row,
                // so it holds a single value and every row reads it at offset 0 instead of
                // stepping by row.
                boolean aSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean bSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean cSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean dSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean eSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean fSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean gSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean hSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean iSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean jSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean kSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean lSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean mSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean nSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean oSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean pSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean qSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean rSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);

                for (int i = 0; i < count; i++) {
                    // A zero field address yields null instead of a read; otherwise the byte
                    // offset is row times component size, computed in long so large tables cannot
                    // overflow int. With an 8-byte component, row 3 reads at offset 24, while a
                    // non-self field always reads offset 0.
                    A va = aField.address() == 0 ? null : am.read(aField, (aSelf ? (long) i : 0L) * aSize);
                    B vb = bField.address() == 0 ? null : bm.read(bField, (bSelf ? (long) i : 0L) * bSize);
                    C vc = cField.address() == 0 ? null : cm.read(cField, (cSelf ? (long) i : 0L) * cSize);
                    D vd = dField.address() == 0 ? null : dm.read(dField, (dSelf ? (long) i : 0L) * dSize);
                    E ve = eField.address() == 0 ? null : em.read(eField, (eSelf ? (long) i : 0L) * eSize);
                    F vf = fField.address() == 0 ? null : fm.read(fField, (fSelf ? (long) i : 0L) * fSize);
                    G vg = gField.address() == 0 ? null : gm.read(gField, (gSelf ? (long) i : 0L) * gSize);
                    H vh = hField.address() == 0 ? null : hm.read(hField, (hSelf ? (long) i : 0L) * hSize);
                    I vi = iField.address() == 0 ? null : im.read(iField, (iSelf ? (long) i : 0L) * iSize);
                    J vj = jField.address() == 0 ? null : jm.read(jField, (jSelf ? (long) i : 0L) * jSize);
                    K vk = kField.address() == 0 ? null : km.read(kField, (kSelf ? (long) i : 0L) * kSize);
                    L vl = lField.address() == 0 ? null : lm.read(lField, (lSelf ? (long) i : 0L) * lSize);
                    M vm = mField.address() == 0 ? null : mm.read(mField, (mSelf ? (long) i : 0L) * mSize);
                    N vn = nField.address() == 0 ? null : nm.read(nField, (nSelf ? (long) i : 0L) * nSize);
                    O vo = oField.address() == 0 ? null : om.read(oField, (oSelf ? (long) i : 0L) * oSize);
                    P vp = pField.address() == 0 ? null : pm.read(pField, (pSelf ? (long) i : 0L) * pSize);
                    Q vq = qField.address() == 0 ? null : qm.read(qField, (qSelf ? (long) i : 0L) * qSize);
                    R vr = rField.address() == 0 ? null : rm.read(rField, (rSelf ? (long) i : 0L) * rSize);

                    // Values are read before the callback runs, so the callback sees a snapshot of
                    // this row. The same Iter instance is passed for every row.
                    callback.accept(iter, i, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr);
                }
            }
        }
    }

    /**
     * Returns the id of the first entity whose 18 component values satisfy the predicate, scanning
     * tables in iterator order and rows in order within each table, or 0 when nothing matches.
     * Unlike each, the predicate receives no Iter or row index.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> long find(Class<A> componentClassA,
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
                                                                                    Component18Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> predicate) {
        checkDestroyed();

        // The iterator struct lives in this confined arena and is freed when the block exits, on
        // both the match and no-match paths.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> am = world.componentRegistry().getComponent(componentClassA);
            Component<B> bm = world.componentRegistry().getComponent(componentClassB);
            Component<C> cm = world.componentRegistry().getComponent(componentClassC);
            Component<D> dm = world.componentRegistry().getComponent(componentClassD);
            Component<E> em = world.componentRegistry().getComponent(componentClassE);
            Component<F> fm = world.componentRegistry().getComponent(componentClassF);
            Component<G> gm = world.componentRegistry().getComponent(componentClassG);
            Component<H> hm = world.componentRegistry().getComponent(componentClassH);
            Component<I> im = world.componentRegistry().getComponent(componentClassI);
            Component<J> jm = world.componentRegistry().getComponent(componentClassJ);
            Component<K> km = world.componentRegistry().getComponent(componentClassK);
            Component<L> lm = world.componentRegistry().getComponent(componentClassL);
            Component<M> mm = world.componentRegistry().getComponent(componentClassM);
            Component<N> nm = world.componentRegistry().getComponent(componentClassN);
            Component<O> om = world.componentRegistry().getComponent(componentClassO);
            Component<P> pm = world.componentRegistry().getComponent(componentClassP);
            Component<Q> qm = world.componentRegistry().getComponent(componentClassQ);
            Component<R> rm = world.componentRegistry().getComponent(componentClassR);

            long aSize = am.size();
            long bSize = bm.size();
            long cSize = cm.size();
            long dSize = dm.size();
            long eSize = em.size();
            long fSize = fm.size();
            long gSize = gm.size();
            long hSize = hm.size();
            long iSize = im.size();
            long jSize = jm.size();
            long kSize = km.size();
            long lSize = lm.size();
            long mSize = mm.size();
            long nSize = nm.size();
            long oSize = om.size();
            long pSize = pm.size();
            long qSize = qm.size();
            long rSize = rm.size();

            // Each successful call moves the same iterator to the next matched table, so the
            // entities, fields and flags below are refetched per table.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids of the current table, parallel to the field arrays: row i here is the
                // entity whose values were just read at row i.
                MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                // Same field order rule as in each: index n must be the term for the n-th class
                // argument.
                MemorySegment aField = flecs_h.ecs_field_w_size(iterSeg, aSize, (byte) 0);
                MemorySegment bField = flecs_h.ecs_field_w_size(iterSeg, bSize, (byte) 1);
                MemorySegment cField = flecs_h.ecs_field_w_size(iterSeg, cSize, (byte) 2);
                MemorySegment dField = flecs_h.ecs_field_w_size(iterSeg, dSize, (byte) 3);
                MemorySegment eField = flecs_h.ecs_field_w_size(iterSeg, eSize, (byte) 4);
                MemorySegment fField = flecs_h.ecs_field_w_size(iterSeg, fSize, (byte) 5);
                MemorySegment gField = flecs_h.ecs_field_w_size(iterSeg, gSize, (byte) 6);
                MemorySegment hField = flecs_h.ecs_field_w_size(iterSeg, hSize, (byte) 7);
                MemorySegment iField = flecs_h.ecs_field_w_size(iterSeg, iSize, (byte) 8);
                MemorySegment jField = flecs_h.ecs_field_w_size(iterSeg, jSize, (byte) 9);
                MemorySegment kField = flecs_h.ecs_field_w_size(iterSeg, kSize, (byte) 10);
                MemorySegment lField = flecs_h.ecs_field_w_size(iterSeg, lSize, (byte) 11);
                MemorySegment mField = flecs_h.ecs_field_w_size(iterSeg, mSize, (byte) 12);
                MemorySegment nField = flecs_h.ecs_field_w_size(iterSeg, nSize, (byte) 13);
                MemorySegment oField = flecs_h.ecs_field_w_size(iterSeg, oSize, (byte) 14);
                MemorySegment pField = flecs_h.ecs_field_w_size(iterSeg, pSize, (byte) 15);
                MemorySegment qField = flecs_h.ecs_field_w_size(iterSeg, qSize, (byte) 16);
                MemorySegment rField = flecs_h.ecs_field_w_size(iterSeg, rSize, (byte) 17);

                int count = ecs_iter_t.count(iterSeg);

                // Same rule as in each: a non-self field is read from offset 0 for every row.
                boolean aSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean bSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean cSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean dSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean eSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean fSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean gSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean hSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean iSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean jSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean kSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean lSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean mSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean nSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean oSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean pSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean qSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean rSelf = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);

                // Reads mirror each: a zero field address yields null, otherwise the offset is the
                // row, or 0 when the field is not self, times the size.
                for (int i = 0; i < count; i++) {
                    A va = aField.address() == 0 ? null : am.read(aField, (aSelf ? (long) i : 0L) * aSize);
                    B vb = bField.address() == 0 ? null : bm.read(bField, (bSelf ? (long) i : 0L) * bSize);
                    C vc = cField.address() == 0 ? null : cm.read(cField, (cSelf ? (long) i : 0L) * cSize);
                    D vd = dField.address() == 0 ? null : dm.read(dField, (dSelf ? (long) i : 0L) * dSize);
                    E ve = eField.address() == 0 ? null : em.read(eField, (eSelf ? (long) i : 0L) * eSize);
                    F vf = fField.address() == 0 ? null : fm.read(fField, (fSelf ? (long) i : 0L) * fSize);
                    G vg = gField.address() == 0 ? null : gm.read(gField, (gSelf ? (long) i : 0L) * gSize);
                    H vh = hField.address() == 0 ? null : hm.read(hField, (hSelf ? (long) i : 0L) * hSize);
                    I vi = iField.address() == 0 ? null : im.read(iField, (iSelf ? (long) i : 0L) * iSize);
                    J vj = jField.address() == 0 ? null : jm.read(jField, (jSelf ? (long) i : 0L) * jSize);
                    K vk = kField.address() == 0 ? null : km.read(kField, (kSelf ? (long) i : 0L) * kSize);
                    L vl = lField.address() == 0 ? null : lm.read(lField, (lSelf ? (long) i : 0L) * lSize);
                    M vm = mField.address() == 0 ? null : mm.read(mField, (mSelf ? (long) i : 0L) * mSize);
                    N vn = nField.address() == 0 ? null : nm.read(nField, (nSelf ? (long) i : 0L) * nSize);
                    O vo = oField.address() == 0 ? null : om.read(oField, (oSelf ? (long) i : 0L) * oSize);
                    P vp = pField.address() == 0 ? null : pm.read(pField, (pSelf ? (long) i : 0L) * pSize);
                    Q vq = qField.address() == 0 ? null : qm.read(qField, (qSelf ? (long) i : 0L) * qSize);
                    R vr = rField.address() == 0 ? null : rm.read(rField, (rSelf ? (long) i : 0L) * rSize);

                    // The first row that passes ends the whole search, including any remaining
                    // tables.
                    if (predicate.test(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr)) {
                        // Leaving the iteration early, so the iterator has to be finalized by hand
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Entity ids are 64-bit, so the i-th id is read as a long.
                        return entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // Zero is returned when no row in any matched table satisfies the predicate.
            return 0;
        }
    }
}
