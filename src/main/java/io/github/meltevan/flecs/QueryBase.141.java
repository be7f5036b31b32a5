package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for queries. It holds the owning world and the native query handle that iteration
 * runs against.
 */
public abstract class QueryBase {

    protected final World world;

    /**
     * Native query handle passed to ecs_query_iter. It is used together with world.worldSeg(), so
     * both must refer to the same world.
     */
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback once for each matched entity, passing 30 component
     * values. Each class argument pairs with the query field at the same position. Throws
     * IllegalStateException if the native iterator cannot be created.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> void each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH,
            Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP,
            Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT, Class<U> cU, Class<V> cV, Class<W> cW, Class<X> cX,
            Class<Y> cY, Class<Z> cZ, Class<AA> cAA, Class<AB> cAB, Class<AC> cAC, Class<AD> cAD,
            Component30Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {
        // This check runs before querySeg is handed to any native call.
        checkDestroyed();
        // The iterator lives in this confined arena and is freed when the try block exits. iterSeg
        // must not be kept past this method or used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // The loop would otherwise pass a zero address to ecs_iter_next.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, before iteration, instead of once per batch
            // or row.
            Component<A> comp0 = this.world.componentRegistry().getComponent(cA);
            Component<B> comp1 = this.world.componentRegistry().getComponent(cB);
            Component<C> comp2 = this.world.componentRegistry().getComponent(cC);
            Component<D> comp3 = this.world.componentRegistry().getComponent(cD);
            Component<E> comp4 = this.world.componentRegistry().getComponent(cE);
            Component<F> comp5 = this.world.componentRegistry().getComponent(cF);
            Component<G> comp6 = this.world.componentRegistry().getComponent(cG);
            Component<H> comp7 = this.world.componentRegistry().getComponent(cH);
            Component<I> comp8 = this.world.componentRegistry().getComponent(cI);
            Component<J> comp9 = this.world.componentRegistry().getComponent(cJ);
            Component<K> comp10 = this.world.componentRegistry().getComponent(cK);
            Component<L> comp11 = this.world.componentRegistry().getComponent(cL);
            Component<M> comp12 = this.world.componentRegistry().getComponent(cM);
            Component<N> comp13 = this.world.componentRegistry().getComponent(cN);
            Component<O> comp14 = this.world.componentRegistry().getComponent(cO);
            Component<P> comp15 = this.world.componentRegistry().getComponent(cP);
            Component<Q> comp16 = this.world.componentRegistry().getComponent(cQ);
            Component<R> comp17 = this.world.componentRegistry().getComponent(cR);
            Component<S> comp18 = this.world.componentRegistry().getComponent(cS);
            Component<T> comp19 = this.world.componentRegistry().getComponent(cT);
            Component<U> comp20 = this.world.componentRegistry().getComponent(cU);
            Component<V> comp21 = this.world.componentRegistry().getComponent(cV);
            Component<W> comp22 = this.world.componentRegistry().getComponent(cW);
            Component<X> comp23 = this.world.componentRegistry().getComponent(cX);
            Component<Y> comp24 = this.world.componentRegistry().getComponent(cY);
            Component<Z> comp25 = this.world.componentRegistry().getComponent(cZ);
            Component<AA> comp26 = this.world.componentRegistry().getComponent(cAA);
            Component<AB> comp27 = this.world.componentRegistry().getComponent(cAB);
            Component<AC> comp28 = this.world.componentRegistry().getComponent(cAC);
            Component<AD> comp29 = this.world.componentRegistry().getComponent(cAD);

            // Sizes are cached here because they serve both as the size passed to ecs_field_w_size
            // and as the stride between rows.
            final long size0 = comp0.size();
            final long size1 = comp1.size();
            final long size2 = comp2.size();
            final long size3 = comp3.size();
            final long size4 = comp4.size();
            final long size5 = comp5.size();
            final long size6 = comp6.size();
            final long size7 = comp7.size();
            final long size8 = comp8.size();
            final long size9 = comp9.size();
            final long size10 = comp10.size();
            final long size11 = comp11.size();
            final long size12 = comp12.size();
            final long size13 = comp13.size();
            final long size14 = comp14.size();
            final long size15 = comp15.size();
            final long size16 = comp16.size();
            final long size17 = comp17.size();
            final long size18 = comp18.size();
            final long size19 = comp19.size();
            final long size20 = comp20.size();
            final long size21 = comp21.size();
            final long size22 = comp22.size();
            final long size23 = comp23.size();
            final long size24 = comp24.size();
            final long size25 = comp25.size();
            final long size26 = comp26.size();
            final long size27 = comp27.size();
            final long size28 = comp28.size();
            final long size29 = comp29.size();

            // Each call advances to the next batch of matching entities. A false result ends the
            // iteration.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field pointers belong to the current batch, so they are fetched again after
                // every ecs_iter_next. Field index n is read with the size of the n-th class
                // argument, so the class arguments must follow the query's term order. The byte
                // cast matches the native field index type, and 0 to 29 all fit.
                MemorySegment data0 = flecs_h.ecs_field_w_size(iterSeg, size0, (byte) 0);
                MemorySegment data1 = flecs_h.ecs_field_w_size(iterSeg, size1, (byte) 1);
                MemorySegment data2 = flecs_h.ecs_field_w_size(iterSeg, size2, (byte) 2);
                MemorySegment data3 = flecs_h.ecs_field_w_size(iterSeg, size3, (byte) 3);
                MemorySegment data4 = flecs_h.ecs_field_w_size(iterSeg, size4, (byte) 4);
                MemorySegment data5 = flecs_h.ecs_field_w_size(iterSeg, size5, (byte) 5);
                MemorySegment data6 = flecs_h.ecs_field_w_size(iterSeg, size6, (byte) 6);
                MemorySegment data7 = flecs_h.ecs_field_w_size(iterSeg, size7, (byte) 7);
                MemorySegment data8 = flecs_h.ecs_field_w_size(iterSeg, size8, (byte) 8);
                MemorySegment data9 = flecs_h.ecs_field_w_size(iterSeg, size9, (byte) 9);
                MemorySegment data10 = flecs_h.ecs_field_w_size(iterSeg, size10, (byte) 10);
                MemorySegment data11 = flecs_h.ecs_field_w_size(iterSeg, size11, (byte) 11);
                MemorySegment data12 = flecs_h.ecs_field_w_size(iterSeg, size12, (byte) 12);
                MemorySegment data13 = flecs_h.ecs_field_w_size(iterSeg, size13, (byte) 13);
                MemorySegment data14 = flecs_h.ecs_field_w_size(iterSeg, size14, (byte) 14);
                MemorySegment data15 = flecs_h.ecs_field_w_size(iterSeg, size15, (byte) 15);
                MemorySegment data16 = flecs_h.ecs_field_w_size(iterSeg, size16, (byte) 16);
                MemorySegment data17 = flecs_h.ecs_field_w_size(iterSeg, size17, (byte) 17);
                MemorySegment data18 = flecs_h.ecs_field_w_size(iterSeg, size18, (byte) 18);
                MemorySegment data19 = flecs_h.ecs_field_w_size(iterSeg, size19, (byte) 19);
                MemorySegment data20 = flecs_h.ecs_field_w_size(iterSeg, size20, (byte) 20);
                MemorySegment data21 = flecs_h.ecs_field_w_size(iterSeg, size21, (byte) 21);
                MemorySegment data22 = flecs_h.ecs_field_w_size(iterSeg, size22, (byte) 22);
                MemorySegment data23 = flecs_h.ecs_field_w_size(iterSeg, size23, (byte) 23);
                MemorySegment data24 = flecs_h.ecs_field_w_size(iterSeg, size24, (byte) 24);
                MemorySegment data25 = flecs_h.ecs_field_w_size(iterSeg, size25, (byte) 25);
                MemorySegment data26 = flecs_h.ecs_field_w_size(iterSeg, size26, (byte) 26);
                MemorySegment data27 = flecs_h.ecs_field_w_size(iterSeg, size27, (byte) 27);
                MemorySegment data28 = flecs_h.ecs_field_w_size(iterSeg, size28, (byte) 28);
                MemorySegment data29 = flecs_h.ecs_field_w_size(iterSeg, size29, (byte) 29);

                // count is the number of rows (entities) in this batch. It also bounds the row
                // offsets used below.
                int count = ecs_iter_t.count(iterSeg);
                // A result without a table still yields a single callback
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                // Whether a field is matched on the entity itself can differ between batches, so
                // this is checked once per batch, not once per call.
                boolean isSelf0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelf1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelf2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelf3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelf4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelf5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelf6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelf7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelf8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelf9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelf10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelf11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelf12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelf13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelf14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelf15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelf16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelf17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelf18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isSelf19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean isSelf20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean isSelf21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean isSelf22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean isSelf23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean isSelf24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean isSelf25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean isSelf26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                boolean isSelf27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                boolean isSelf28 = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                boolean isSelf29 = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);

                for (int i = 0; i < count; i++) {
                    // Fields not matched on the entity itself (isSelf false) point at a single
                    // shared value, so every row reads element 0. Otherwise row i is at i * size.
                    // For example, with size 8 and i = 3, a self field reads offset 24 and a
                    // non-self field reads offset 0. A zero address means the field has no data
                    // for this batch, and the callback gets null for it.
                    A val0 = (data0.address() == 0L) ? null : comp0.read(data0, (isSelf0 ? i : 0) * size0);
                    B val1 = (data1.address() == 0L) ? null : comp1.read(data1, (isSelf1 ? i : 0) * size1);
                    C val2 = (data2.address() == 0L) ? null : comp2.read(data2, (isSelf2 ? i : 0) * size2);
                    D val3 = (data3.address() == 0L) ? null : comp3.read(data3, (isSelf3 ? i : 0) * size3);
                    E val4 = (data4.address() == 0L) ? null : comp4.read(data4, (isSelf4 ? i : 0) * size4);
                    F val5 = (data5.address() == 0L) ? null : comp5.read(data5, (isSelf5 ? i : 0) * size5);
                    G val6 = (data6.address() == 0L) ? null : comp6.read(data6, (isSelf6 ? i : 0) * size6);
                    H val7 = (data7.address() == 0L) ? null : comp7.read(data7, (isSelf7 ? i : 0) * size7);
                    I val8 = (data8.address() == 0L) ? null : comp8.read(data8, (isSelf8 ? i : 0) * size8);
                    J val9 = (data9.address() == 0L) ? null : comp9.read(data9, (isSelf9 ? i : 0) * size9);
                    K val10 = (data10.address() == 0L) ? null : comp10.read(data10, (isSelf10 ? i : 0) * size10);
                    L val11 = (data11.address() == 0L) ? null : comp11.read(data11, (isSelf11 ? i : 0) * size11);
                    M val12 = (data12.address() == 0L) ? null : comp12.read(data12, (isSelf12 ? i : 0) * size12);
                    N val13 = (data13.address() == 0L) ? null : comp13.read(data13, (isSelf13 ? i : 0) * size13);
                    O val14 = (data14.address() == 0L) ? null : comp14.read(data14, (isSelf14 ? i : 0) * size14);
                    P val15 = (data15.address() == 0L) ? null : comp15.read(data15, (isSelf15 ? i : 0) * size15);
                    Q val16 = (data16.address() == 0L) ? null : comp16.read(data16, (isSelf16 ? i : 0) * size16);
                    R val17 = (data17.address() == 0L) ? null : comp17.read(data17, (isSelf17 ? i : 0) * size17);
                    S val18 = (data18.address() == 0L) ? null : comp18.read(data18, (isSelf18 ? i : 0) * size18);
                    T val19 = (data19.address() == 0L) ? null : comp19.read(data19, (isSelf19 ? i : 0) * size19);
                    U val20 = (data20.address() == 0L) ? null : comp20.read(data20, (isSelf20 ? i : 0) * size20);
                    V val21 = (data21.address() == 0L) ? null : comp21.read(data21, (isSelf21 ? i : 0) * size21);
                    W val22 = (data22.address() == 0L) ? null : comp22.read(data22, (isSelf22 ? i : 0) * size22);
                    X val23 = (data23.address() == 0L) ? null : comp23.read(data23, (isSelf23 ? i : 0) * size23);
                    Y val24 = (data24.address() == 0L) ? null : comp24.read(data24, (isSelf24 ? i : 0) * size24);
                    Z val25 = (data25.address() == 0L) ? null : comp25.read(data25, (isSelf25 ? i : 0) * size25);
                    AA val26 = (data26.address() == 0L) ? null : comp26.read(data26, (isSelf26 ? i : 0) * size26);
                    AB val27 = (data27.address() == 0L) ? null : comp27.read(data27, (isSelf27 ? i : 0) * size27);
                    AC val28 = (data28.address() == 0L) ? null : comp28.read(data28, (isSelf28 ? i : 0) * size28);
                    AD val29 = (data29.address() == 0L) ? null : comp29.read(data29, (isSelf29 ? i : 0) * size29);

                    // The callback runs once per row, with the values in the same order as the
                    // class arguments. Any of them may be null where the field had no data.
                    callback.accept(
                            val0, val1, val2, val3, val4, val5, val6, val7, val8, val9,
                            val10, val11, val12, val13, val14, val15, val16, val17, val18, val19,
                            val20, val21, val22, val23, val24, val25, val26, val27, val28, val29
                    );
                }
            }
        }
    }
}
