package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers that walk the matched tables of one native query. It holds the owning
 * world and the native query segment that every iteration reads.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every matched row and passes the row's 28 field values to the callback. Class
     * arguments map by position to query fields 0 to 27, so their order must match the order of
     * the query's terms. A mismatch reads memory with the wrong component layout.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> void each(final Class<A> aClass, final Class<B> bClass, final Class<C> cClass, final Class<D> dClass, final Class<E> eClass, final Class<F> fClass, final Class<G> gClass, final Class<H> hClass, final Class<I> iClass, final Class<J> jClass, final Class<K> kClass, final Class<L> lClass, final Class<M> mClass, final Class<N> nClass, final Class<O> oClass, final Class<P> pClass, final Class<Q> qClass, final Class<R> rClass, final Class<S> sClass, final Class<T> tClass, final Class<U> uClass, final Class<V> vClass, final Class<W> wClass, final Class<X> xClass, final Class<Y> yClass, final Class<Z> zClass, final Class<AA> allClass, final Class<AB> bddClass, final Component28WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> c) {
        // Runs before any native call, so a destroyed query never reaches ecs_query_iter.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block exits.
        // The Iter handed to the callback must not be kept after each returns. It also must not be
        // used from another thread, because confined segments reject access from other threads.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Failing here keeps ecs_iter_next from
            // receiving a null pointer.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are resolved once per call, not once per table or row. The same Component
            // objects are then reused for every read.
            Component<A> aComponent = this.world.componentRegistry().getComponent(aClass);
            Component<B> bComponent = this.world.componentRegistry().getComponent(bClass);
            Component<C> cComponent = this.world.componentRegistry().getComponent(cClass);
            Component<D> dComponent = this.world.componentRegistry().getComponent(dClass);
            Component<E> eComponent = this.world.componentRegistry().getComponent(eClass);
            Component<F> fComponent = this.world.componentRegistry().getComponent(fClass);
            Component<G> gComponent = this.world.componentRegistry().getComponent(gClass);
            Component<H> hComponent = this.world.componentRegistry().getComponent(hClass);
            Component<I> iComponent = this.world.componentRegistry().getComponent(iClass);
            Component<J> jComponent = this.world.componentRegistry().getComponent(jClass);
            Component<K> kComponent = this.world.componentRegistry().getComponent(kClass);
            Component<L> lComponent = this.world.componentRegistry().getComponent(lClass);
            Component<M> mComponent = this.world.componentRegistry().getComponent(mClass);
            Component<N> nComponent = this.world.componentRegistry().getComponent(nClass);
            Component<O> oComponent = this.world.componentRegistry().getComponent(oClass);
            Component<P> pComponent = this.world.componentRegistry().getComponent(pClass);
            Component<Q> qComponent = this.world.componentRegistry().getComponent(qClass);
            Component<R> rComponent = this.world.componentRegistry().getComponent(rClass);
            Component<S> sComponent = this.world.componentRegistry().getComponent(sClass);
            Component<T> tComponent = this.world.componentRegistry().getComponent(tClass);
            Component<U> uComponent = this.world.componentRegistry().getComponent(uClass);
            Component<V> vComponent = this.world.componentRegistry().getComponent(vClass);
            Component<W> wComponent = this.world.componentRegistry().getComponent(wClass);
            Component<X> xComponent = this.world.componentRegistry().getComponent(xClass);
            Component<Y> yComponent = this.world.componentRegistry().getComponent(yClass);
            Component<Z> zComponent = this.world.componentRegistry().getComponent(zClass);
            Component<AA> allComponent = this.world.componentRegistry().getComponent(allClass);
            Component<AB> bddComponent = this.world.componentRegistry().getComponent(bddClass);

            // Element sizes serve two purposes. They tell ecs_field_w_size what size to expect,
            // and they give the byte stride between rows.
            long aSize = aComponent.size();
            long bSize = bComponent.size();
            long cSize = cComponent.size();
            long dSize = dComponent.size();
            long eSize = eComponent.size();
            long fSize = fComponent.size();
            long gSize = gComponent.size();
            long hSize = hComponent.size();
            long iSize = iComponent.size();
            long jSize = jComponent.size();
            long kSize = kComponent.size();
            long lSize = lComponent.size();
            long mSize = mComponent.size();
            long nSize = nComponent.size();
            long oSize = oComponent.size();
            long pSize = pComponent.size();
            long qSize = qComponent.size();
            long rSize = rComponent.size();
            long sSize = sComponent.size();
            long tSize = tComponent.size();
            long uSize = uComponent.size();
            long vSize = vComponent.size();
            long wSize = wComponent.size();
            long xSize = xComponent.size();
            long ySize = yComponent.size();
            long zSize = zComponent.size();
            long allSize = allComponent.size();
            long bddSize = bddComponent.size();

            // One Iter wrapper is reused for all tables instead of being allocated per table.
            Iter iter = new Iter(iterSeg, this.world);
            // Each successful ecs_iter_next moves to the next matched table. The loop ends when no
            // table is left, so a query with no matches never calls the callback.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Refreshes the wrapper after every advance, so the callback sees the state of the
                // current table.
                iter.setIterSeg(iterSeg);

                // Field slices are fetched again for each table because column storage differs
                // between tables. The byte index is the term position, which must stay in the
                // range 0 to 27 here. A slice with address zero means the field has no data in
                // this table, and that value is passed as null.
                MemorySegment aSlice = flecs_h.ecs_field_w_size(iterSeg, aSize, (byte) 0);
                MemorySegment bSlice = flecs_h.ecs_field_w_size(iterSeg, bSize, (byte) 1);
                MemorySegment cSlice = flecs_h.ecs_field_w_size(iterSeg, cSize, (byte) 2);
                MemorySegment dSlice = flecs_h.ecs_field_w_size(iterSeg, dSize, (byte) 3);
                MemorySegment eSlice = flecs_h.ecs_field_w_size(iterSeg, eSize, (byte) 4);
                MemorySegment fSlice = flecs_h.ecs_field_w_size(iterSeg, fSize, (byte) 5);
                MemorySegment gSlice = flecs_h.ecs_field_w_size(iterSeg, gSize, (byte) 6);
                MemorySegment hSlice = flecs_h.ecs_field_w_size(iterSeg, hSize, (byte) 7);
                MemorySegment iSlice = flecs_h.ecs_field_w_size(iterSeg, iSize, (byte) 8);
                MemorySegment jSlice = flecs_h.ecs_field_w_size(iterSeg, jSize, (byte) 9);
                MemorySegment kSlice = flecs_h.ecs_field_w_size(iterSeg, kSize, (byte) 10);
                MemorySegment lSlice = flecs_h.ecs_field_w_size(iterSeg, lSize, (byte) 11);
                MemorySegment mSlice = flecs_h.ecs_field_w_size(iterSeg, mSize, (byte) 12);
                MemorySegment nSlice = flecs_h.ecs_field_w_size(iterSeg, nSize, (byte) 13);
                MemorySegment oSlice = flecs_h.ecs_field_w_size(iterSeg, oSize, (byte) 14);
                MemorySegment pSlice = flecs_h.ecs_field_w_size(iterSeg, pSize, (byte) 15);
                MemorySegment qSlice = flecs_h.ecs_field_w_size(iterSeg, qSize, (byte) 16);
                MemorySegment rSlice = flecs_h.ecs_field_w_size(iterSeg, rSize, (byte) 17);
                MemorySegment sSlice = flecs_h.ecs_field_w_size(iterSeg, sSize, (byte) 18);
                MemorySegment tSlice = flecs_h.ecs_field_w_size(iterSeg, tSize, (byte) 19);
                MemorySegment uSlice = flecs_h.ecs_field_w_size(iterSeg, uSize, (byte) 20);
                MemorySegment vSlice = flecs_h.ecs_field_w_size(iterSeg, vSize, (byte) 21);
                MemorySegment wSlice = flecs_h.ecs_field_w_size(iterSeg, wSize, (byte) 22);
                MemorySegment xSlice = flecs_h.ecs_field_w_size(iterSeg, xSize, (byte) 23);
                MemorySegment ySlice = flecs_h.ecs_field_w_size(iterSeg, ySize, (byte) 24);
                MemorySegment zSlice = flecs_h.ecs_field_w_size(iterSeg, zSize, (byte) 25);
                MemorySegment allSlice = flecs_h.ecs_field_w_size(iterSeg, allSize, (byte) 26);
                MemorySegment bddSlice = flecs_h.ecs_field_w_size(iterSeg, bddSize, (byte) 27);

                // Rows in the current table only. The callback's index restarts at 0 for every
                // table, so it is not a global position.
                int count = ecs_iter_t.count(iterSeg);

                // A field that is not owned by the entity itself holds one value shared by all rows
                final boolean shared_a = !flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean shared_b = !flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean shared_c = !flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean shared_d = !flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean shared_e = !flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean shared_f = !flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean shared_g = !flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean shared_h = !flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean shared_i = !flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean shared_j = !flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean shared_k = !flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean shared_l = !flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean shared_m = !flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean shared_n = !flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean shared_o = !flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean shared_p = !flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean shared_q = !flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean shared_r = !flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean shared_s = !flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                final boolean shared_t = !flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                final boolean shared_u = !flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                final boolean shared_v = !flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                final boolean shared_w = !flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                final boolean shared_x = !flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                final boolean shared_y = !flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                final boolean shared_z = !flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                final boolean shared_all = !flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                final boolean shared_bdd = !flecs_h.ecs_field_is_self(iterSeg, (byte) 27);

                // If count is 0, the table produces no callbacks.
                for (int i = 0; i < count; i++) {
                    // The offset is the row index times the element size. For example, with aSize
                    // 8 and i = 3, the read starts at byte 24. A shared field always reads offset
                    // 0. The int index is widened to long by the multiplication with the long
                    // size, so the product does not overflow int.
                    A a = aSlice.address() == 0L ? null : aComponent.read(aSlice, (shared_a ? 0 : i) * aSize);
                    B b = bSlice.address() == 0L ? null : bComponent.read(bSlice, (shared_b ? 0 : i) * bSize);
                    // Named ci because c is already the callback parameter.
                    C ci = cSlice.address() == 0L ? null : cComponent.read(cSlice, (shared_c ? 0 : i) * cSize);
                    D d = dSlice.address() == 0L ? null : dComponent.read(dSlice, (shared_d ? 0 : i) * dSize);
                    E e = eSlice.address() == 0L ? null : eComponent.read(eSlice, (shared_e ? 0 : i) * eSize);
                    F f = fSlice.address() == 0L ? null : fComponent.read(fSlice, (shared_f ? 0 : i) * fSize);
                    G g = gSlice.address() == 0L ? null : gComponent.read(gSlice, (shared_g ? 0 : i) * gSize);
                    H h = hSlice.address() == 0L ? null : hComponent.read(hSlice, (shared_h ? 0 : i) * hSize);
                    // Named ii because i is the row loop counter.
                    I ii = iSlice.address() == 0L ? null : iComponent.read(iSlice, (shared_i ? 0 : i) * iSize);
                    J j = jSlice.address() == 0L ? null : jComponent.read(jSlice, (shared_j ? 0 : i) * jSize);
                    K k = kSlice.address() == 0L ? null : kComponent.read(kSlice, (shared_k ? 0 : i) * kSize);
                    L l = lSlice.address() == 0L ? null : lComponent.read(lSlice, (shared_l ? 0 : i) * lSize);
                    M m = mSlice.address() == 0L ? null : mComponent.read(mSlice, (shared_m ? 0 : i) * mSize);
                    N n = nSlice.address() == 0L ? null : nComponent.read(nSlice, (shared_n ? 0 : i) * nSize);
                    O o = oSlice.address() == 0L ? null : oComponent.read(oSlice, (shared_o ? 0 : i) * oSize);
                    P p = pSlice.address() == 0L ? null : pComponent.read(pSlice, (shared_p ? 0 : i) * pSize);
                    Q q = qSlice.address() == 0L ? null : qComponent.read(qSlice, (shared_q ? 0 : i) * qSize);
                    R r = rSlice.address() == 0L ? null : rComponent.read(rSlice, (shared_r ? 0 : i) * rSize);
                    S s = sSlice.address() == 0L ? null : sComponent.read(sSlice, (shared_s ? 0 : i) * sSize);
                    T t = tSlice.address() == 0L ? null : tComponent.read(tSlice, (shared_t ? 0 : i) * tSize);
                    U u = uSlice.address() == 0L ? null : uComponent.read(uSlice, (shared_u ? 0 : i) * uSize);
                    V v = vSlice.address() == 0L ? null : vComponent.read(vSlice, (shared_v ? 0 : i) * vSize);
                    W w = wSlice.address() == 0L ? null : wComponent.read(wSlice, (shared_w ? 0 : i) * wSize);
                    X x = xSlice.address() == 0L ? null : xComponent.read(xSlice, (shared_x ? 0 : i) * xSize);
                    Y y = ySlice.address() == 0L ? null : yComponent.read(ySlice, (shared_y ? 0 : i) * ySize);
                    Z z = zSlice.address() == 0L ? null : zComponent.read(zSlice, (shared_z ? 0 : i) * zSize);
                    AA all = allSlice.address() == 0L ? null : allComponent.read(allSlice, (shared_all ? 0 : i) * allSize);
                    AB bdd = bddSlice.address() == 0L ? null : bddComponent.read(bddSlice, (shared_bdd ? 0 : i) * bddSize);

                    // The callback receives the shared Iter, the row index within this table, and
                    // the 28 values in the same order as the class arguments.
                    c.accept(iter, i, a, b, ci, d, e, f, g, h, ii, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z, all, bdd);
                }
            }
        }
    }

}
