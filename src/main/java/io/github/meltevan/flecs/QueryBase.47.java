package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers that keeps the owning world and the native query handle, and walks
 * matched tables through the flecs C iterator.
 */
public abstract class QueryBase {

    /**
     * Supplies the native world handle and the component registry used to map Java classes to
     * component layouts.
     */
    protected final World world;

    /**
     * Native query handle passed to ecs_query_iter on every iteration.
     */
    protected final MemorySegment querySeg;

    // Runs the callback for every matched entity, passing the iterator, the row index and the seventeen
    // component values (null where a field has no data).
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> void each(Class<A> ca, Class<B> cb, Class<C> cc,
                                                                         Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg,
                                                                         Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck,
                                                                         Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
                                                                         Class<P> cp_, Class<Q> cq,
                                                                         Component17WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        
        // Checked before any native call so a destroyed query is never passed to flecs.
        checkDestroyed();
        
        // The confined arena owns the iterator struct, so the iterator is freed when this method
        // returns and can only be used from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(
                    tmpArena,
                    this.world.worldSeg(),
                    this.querySeg
            );

            // Guards against dereferencing an iterator at address zero in the calls below.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, not once per row, and all seventeen must be
            // registered with the world before iterating.
            Component<A> compA = this.world.componentRegistry().getComponent(ca);
            Component<B> compB = this.world.componentRegistry().getComponent(cb);
            Component<C> compC = this.world.componentRegistry().getComponent(cc);
            Component<D> compD = this.world.componentRegistry().getComponent(cd);
            Component<E> compE = this.world.componentRegistry().getComponent(ce);
            Component<F> compF = this.world.componentRegistry().getComponent(cf);
            Component<G> compG = this.world.componentRegistry().getComponent(cg);
            Component<H> compH = this.world.componentRegistry().getComponent(ch);
            Component<I> compI = this.world.componentRegistry().getComponent(ci);
            Component<J> compJ = this.world.componentRegistry().getComponent(cj);
            Component<K> compK = this.world.componentRegistry().getComponent(ck);
            Component<L> compL = this.world.componentRegistry().getComponent(cl);
            Component<M> compM = this.world.componentRegistry().getComponent(cm);
            Component<N> compN = this.world.componentRegistry().getComponent(cn);
            Component<O> compO = this.world.componentRegistry().getComponent(co);
            Component<P> compP = this.world.componentRegistry().getComponent(cp_);
            Component<Q> compQ = this.world.componentRegistry().getComponent(cq);
            
            // Sizes are read once and reused for every table and row.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();
            long sizeJ = compJ.size();
            long sizeK = compK.size();
            long sizeL = compL.size();
            long sizeM = compM.size();
            long sizeN = compN.size();
            long sizeO = compO.size();
            long sizeP = compP.size();
            long sizeQ = compQ.size();

            // A single Iter instance is handed to every callback and is repointed at the current
            // iterator state once per table.
            Iter iter = new Iter(iterSeg, this.world);

            // Each call moves to the next matched table and returns false once all tables are
            // done, at which point flecs cleans up the iterator itself; only an early exit needs
            // an explicit fini.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);

                // The byte argument is the term position in the query, so the class arguments must
                // follow the query's term order: ca is term 0 and cq is term 16. The size passed
                // here is the same stride used for the row offsets below.
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);

                // Number of rows, one per entity, in the current table. It can be zero, in which
                // case the row loop is skipped.
                int count = ecs_iter_t.count(iterSeg);
                // Self fields hold one value per row. Non-self fields come from another entity and
                // hold a single value for the whole table.
                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);

                // Shared (non-self) fields hold a single value, so they are always read at row 0.
                for (int i = 0; i < count; i++) {
                    // A zero address means the field carries no data for this table, such as an
                    // unmatched optional term, and the value is passed as null. The offset is the
                    // row times the stride: a self field of size 12 at row 3 is read at byte 36,
                    // while a shared field is always read at byte 0.
                    A a = (fA.address() == 0) ? null : compA.read(fA, (selfA ? i : 0) * sizeA);
                    B b = (fB.address() == 0) ? null : compB.read(fB, (selfB ? i : 0) * sizeB);
                    C c = (fC.address() == 0) ? null : compC.read(fC, (selfC ? i : 0) * sizeC);
                    D d = (fD.address() == 0) ? null : compD.read(fD, (selfD ? i : 0) * sizeD);
                    E e = (fE.address() == 0) ? null : compE.read(fE, (selfE ? i : 0) * sizeE);
                    F f = (fF.address() == 0) ? null : compF.read(fF, (selfF ? i : 0) * sizeF);
                    G g = (fG.address() == 0) ? null : compG.read(fG, (selfG ? i : 0) * sizeG);
                    H h = (fH.address() == 0) ? null : compH.read(fH, (selfH ? i : 0) * sizeH);
                    I _i = (fI.address() == 0) ? null : compI.read(fI, (selfI ? i : 0) * sizeI);
                    J j = (fJ.address() == 0) ? null : compJ.read(fJ, (selfJ ? i : 0) * sizeJ);
                    K k = (fK.address() == 0) ? null : compK.read(fK, (selfK ? i : 0) * sizeK);
                    L l = (fL.address() == 0) ? null : compL.read(fL, (selfL ? i : 0) * sizeL);
                    M m = (fM.address() == 0) ? null : compM.read(fM, (selfM ? i : 0) * sizeM);
                    N n = (fN.address() == 0) ? null : compN.read(fN, (selfN ? i : 0) * sizeN);
                    O o = (fO.address() == 0) ? null : compO.read(fO, (selfO ? i : 0) * sizeO);
                    P p = (fP.address() == 0) ? null : compP.read(fP, (selfP ? i : 0) * sizeP);
                    Q q = (fQ.address() == 0) ? null : compQ.read(fQ, (selfQ ? i : 0) * sizeQ);

                    // The index passed is the row within the current table and starts again at 0
                    // for each table, so it is not a running count across the whole query.
                    callback.accept(iter, i, a, b, c, d, e, f, g, h, _i, j, k, l, m, n, o, p, q);
                }
            }
        }
    }

    // Returns the first entity whose seventeen component values satisfy the predicate, or 0 if none does.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> long find(Class<A> ca, Class<B> cb, Class<C> cc,
                                                                          Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg,
                                                                          Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck,
                                                                          Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
                                                                          Class<P> cp_, Class<Q> cq,
                                                                          Component17Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> predicate) {
        
        // Checked before any native call so a destroyed query is never passed to flecs.
        checkDestroyed();
        
        // The iterator lives in this arena and is freed on every return path, including the early
        // return on a match.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(
                    tmpArena,
                    this.world.worldSeg(),
                    this.querySeg
            );

            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call; every class must be registered with the
            // world.
            Component<A> compA = this.world.componentRegistry().getComponent(ca);
            Component<B> compB = this.world.componentRegistry().getComponent(cb);
            Component<C> compC = this.world.componentRegistry().getComponent(cc);
            Component<D> compD = this.world.componentRegistry().getComponent(cd);
            Component<E> compE = this.world.componentRegistry().getComponent(ce);
            Component<F> compF = this.world.componentRegistry().getComponent(cf);
            Component<G> compG = this.world.componentRegistry().getComponent(cg);
            Component<H> compH = this.world.componentRegistry().getComponent(ch);
            Component<I> compI = this.world.componentRegistry().getComponent(ci);
            Component<J> compJ = this.world.componentRegistry().getComponent(cj);
            Component<K> compK = this.world.componentRegistry().getComponent(ck);
            Component<L> compL = this.world.componentRegistry().getComponent(cl);
            Component<M> compM = this.world.componentRegistry().getComponent(cm);
            Component<N> compN = this.world.componentRegistry().getComponent(cn);
            Component<O> compO = this.world.componentRegistry().getComponent(co);
            Component<P> compP = this.world.componentRegistry().getComponent(cp_);
            Component<Q> compQ = this.world.componentRegistry().getComponent(cq);

            // Sizes double as the field size check and as the row stride.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();
            long sizeJ = compJ.size();
            long sizeK = compK.size();
            long sizeL = compL.size();
            long sizeM = compM.size();
            long sizeN = compN.size();
            long sizeO = compO.size();
            long sizeP = compP.size();
            long sizeQ = compQ.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The entity array is fetched per table because each table has its own. Row i of
                // the field data belongs to entity i of this array.
                MemorySegment entitiesPtr = ecs_iter_t.entities(iterSeg);

                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);

                // Rows in the current table; the entity array has the same length.
                int count = ecs_iter_t.count(iterSeg);
                // A non-self field is shared across the table, so its single value is read at
                // offset 0 for every row.
                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);

                for (int i = 0; i < count; i++) {
                    // A zero field address yields null, and the predicate must accept null for any
                    // term that may have no data.
                    A a = (fA.address() == 0) ? null : compA.read(fA, (selfA ? i : 0) * sizeA);
                    B b = (fB.address() == 0) ? null : compB.read(fB, (selfB ? i : 0) * sizeB);
                    C c = (fC.address() == 0) ? null : compC.read(fC, (selfC ? i : 0) * sizeC);
                    D d = (fD.address() == 0) ? null : compD.read(fD, (selfD ? i : 0) * sizeD);
                    E e = (fE.address() == 0) ? null : compE.read(fE, (selfE ? i : 0) * sizeE);
                    F f = (fF.address() == 0) ? null : compF.read(fF, (selfF ? i : 0) * sizeF);
                    G g = (fG.address() == 0) ? null : compG.read(fG, (selfG ? i : 0) * sizeG);
                    H h = (fH.address() == 0) ? null : compH.read(fH, (selfH ? i : 0) * sizeH);
                    I _i = (fI.address() == 0) ? null : compI.read(fI, (selfI ? i : 0) * sizeI);
                    J j = (fJ.address() == 0) ? null : compJ.read(fJ, (selfJ ? i : 0) * sizeJ);
                    K k = (fK.address() == 0) ? null : compK.read(fK, (selfK ? i : 0) * sizeK);
                    L l = (fL.address() == 0) ? null : compL.read(fL, (selfL ? i : 0) * sizeL);
                    M m = (fM.address() == 0) ? null : compM.read(fM, (selfM ? i : 0) * sizeM);
                    N n = (fN.address() == 0) ? null : compN.read(fN, (selfN ? i : 0) * sizeN);
                    O o = (fO.address() == 0) ? null : compO.read(fO, (selfO ? i : 0) * sizeO);
                    P p = (fP.address() == 0) ? null : compP.read(fP, (selfP ? i : 0) * sizeP);
                    Q q = (fQ.address() == 0) ? null : compQ.read(fQ, (selfQ ? i : 0) * sizeQ);

                    // Rows are tested in table order, so the first match in iteration order wins
                    // and later rows are never read.
                    if (predicate.test(a, b, c, d, e, f, g, h, _i, j, k, l, m, n, o, p, q)) {
                        // Leaving the iteration early, so the iterator must be finalized here.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The entity id is stored as a 64-bit value at the same row index as the
                        // component values that matched.
                        return entitiesPtr.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // Zero is the not-found result, so callers cannot tell a match on entity 0 apart from
            // no match. The loop ran to completion, so the iterator is already finalized.
            return 0L;
        }
    }

}
