package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * This is the native system descriptor. Other settings are written into it before build()
     * creates the system from it.
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback for every matched entity with its id and
     * twenty-six components. A component whose field has no data is passed as null; a
     * field that is not on the entity itself is read from its first element.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> FlecsSystem each(
            Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5,
            Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10,
            Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15,
            Class<P> c16, Class<Q> c17, Class<R> c18, Class<S> c19, Class<T> c20,
            Class<U> c21, Class<V> c22, Class<W> c23, Class<X> c24, Class<Y> c25, Class<Z> c26,
            Component26WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback) {

        // Components are resolved once when the system is built, not on every run. The lambda
        // captures them together with their sizes.
        Component<A> comp1 = world.componentRegistry().getComponent(c1);
        Component<B> comp2 = world.componentRegistry().getComponent(c2);
        Component<C> comp3 = world.componentRegistry().getComponent(c3);
        Component<D> comp4 = world.componentRegistry().getComponent(c4);
        Component<E> comp5 = world.componentRegistry().getComponent(c5);
        Component<F> comp6 = world.componentRegistry().getComponent(c6);
        Component<G> comp7 = world.componentRegistry().getComponent(c7);
        Component<H> comp8 = world.componentRegistry().getComponent(c8);
        Component<I> comp9 = world.componentRegistry().getComponent(c9);
        Component<J> comp10 = world.componentRegistry().getComponent(c10);
        Component<K> comp11 = world.componentRegistry().getComponent(c11);
        Component<L> comp12 = world.componentRegistry().getComponent(c12);
        Component<M> comp13 = world.componentRegistry().getComponent(c13);
        Component<N> comp14 = world.componentRegistry().getComponent(c14);
        Component<O> comp15 = world.componentRegistry().getComponent(c15);
        Component<P> comp16 = world.componentRegistry().getComponent(c16);
        Component<Q> comp17 = world.componentRegistry().getComponent(c17);
        Component<R> comp18 = world.componentRegistry().getComponent(c18);
        Component<S> comp19 = world.componentRegistry().getComponent(c19);
        Component<T> comp20 = world.componentRegistry().getComponent(c20);
        Component<U> comp21 = world.componentRegistry().getComponent(c21);
        Component<V> comp22 = world.componentRegistry().getComponent(c22);
        Component<W> comp23 = world.componentRegistry().getComponent(c23);
        Component<X> comp24 = world.componentRegistry().getComponent(c24);
        Component<Y> comp25 = world.componentRegistry().getComponent(c25);
        Component<Z> comp26 = world.componentRegistry().getComponent(c26);

        // Each size is read once at build time. It is used both as the element size given to flecs
        // and as the stride for row offsets.
        long size1 = comp1.size();
        long size2 = comp2.size();
        long size3 = comp3.size();
        long size4 = comp4.size();
        long size5 = comp5.size();
        long size6 = comp6.size();
        long size7 = comp7.size();
        long size8 = comp8.size();
        long size9 = comp9.size();
        long size10 = comp10.size();
        long size11 = comp11.size();
        long size12 = comp12.size();
        long size13 = comp13.size();
        long size14 = comp14.size();
        long size15 = comp15.size();
        long size16 = comp16.size();
        long size17 = comp17.size();
        long size18 = comp18.size();
        long size19 = comp19.size();
        long size20 = comp20.size();
        long size21 = comp21.size();
        long size22 = comp22.size();
        long size23 = comp23.size();
        long size24 = comp24.size();
        long size25 = comp25.size();
        long size26 = comp26.size();

        // The stub lives in the world arena, so it stays callable until that arena closes. As a
        // run action, it gets the raw iterator once per system run and must step through the
        // matched tables itself.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            // Each true result yields one batch of entities from a single table. The loop ends
            // when flecs reports no more matches.
            while (flecs_h.ecs_iter_next(iter)) {
                MemorySegment entities = ecs_iter_t.entities(iter);

                // Pointers, count and self flags are fetched again on each pass because every
                // batch is a different table with its own columns. Field indexes are zero-based
                // and follow the order of the terms, so the first class must match the first term.
                MemorySegment data1 = flecs_h.ecs_field_w_size(iter, size1, (byte) 0);
                MemorySegment data2 = flecs_h.ecs_field_w_size(iter, size2, (byte) 1);
                MemorySegment data3 = flecs_h.ecs_field_w_size(iter, size3, (byte) 2);
                MemorySegment data4 = flecs_h.ecs_field_w_size(iter, size4, (byte) 3);
                MemorySegment data5 = flecs_h.ecs_field_w_size(iter, size5, (byte) 4);
                MemorySegment data6 = flecs_h.ecs_field_w_size(iter, size6, (byte) 5);
                MemorySegment data7 = flecs_h.ecs_field_w_size(iter, size7, (byte) 6);
                MemorySegment data8 = flecs_h.ecs_field_w_size(iter, size8, (byte) 7);
                MemorySegment data9 = flecs_h.ecs_field_w_size(iter, size9, (byte) 8);
                MemorySegment data10 = flecs_h.ecs_field_w_size(iter, size10, (byte) 9);
                MemorySegment data11 = flecs_h.ecs_field_w_size(iter, size11, (byte) 10);
                MemorySegment data12 = flecs_h.ecs_field_w_size(iter, size12, (byte) 11);
                MemorySegment data13 = flecs_h.ecs_field_w_size(iter, size13, (byte) 12);
                MemorySegment data14 = flecs_h.ecs_field_w_size(iter, size14, (byte) 13);
                MemorySegment data15 = flecs_h.ecs_field_w_size(iter, size15, (byte) 14);
                MemorySegment data16 = flecs_h.ecs_field_w_size(iter, size16, (byte) 15);
                MemorySegment data17 = flecs_h.ecs_field_w_size(iter, size17, (byte) 16);
                MemorySegment data18 = flecs_h.ecs_field_w_size(iter, size18, (byte) 17);
                MemorySegment data19 = flecs_h.ecs_field_w_size(iter, size19, (byte) 18);
                MemorySegment data20 = flecs_h.ecs_field_w_size(iter, size20, (byte) 19);
                MemorySegment data21 = flecs_h.ecs_field_w_size(iter, size21, (byte) 20);
                MemorySegment data22 = flecs_h.ecs_field_w_size(iter, size22, (byte) 21);
                MemorySegment data23 = flecs_h.ecs_field_w_size(iter, size23, (byte) 22);
                MemorySegment data24 = flecs_h.ecs_field_w_size(iter, size24, (byte) 23);
                MemorySegment data25 = flecs_h.ecs_field_w_size(iter, size25, (byte) 24);
                MemorySegment data26 = flecs_h.ecs_field_w_size(iter, size26, (byte) 25);

                // This is the number of rows in this batch, and it bounds i for the entity array
                // and every self field.
                int count = ecs_iter_t.count(iter);

                // A field that is not self has one value shared by every row in the batch.
                // Stepping by i there would read past that single value.
                boolean self1 = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean self2 = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean self3 = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean self4 = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean self5 = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean self6 = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean self7 = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean self8 = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean self9 = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean self10 = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean self11 = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean self12 = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean self13 = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean self14 = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean self15 = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean self16 = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean self17 = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean self18 = flecs_h.ecs_field_is_self(iter, (byte) 17);
                boolean self19 = flecs_h.ecs_field_is_self(iter, (byte) 18);
                boolean self20 = flecs_h.ecs_field_is_self(iter, (byte) 19);
                boolean self21 = flecs_h.ecs_field_is_self(iter, (byte) 20);
                boolean self22 = flecs_h.ecs_field_is_self(iter, (byte) 21);
                boolean self23 = flecs_h.ecs_field_is_self(iter, (byte) 22);
                boolean self24 = flecs_h.ecs_field_is_self(iter, (byte) 23);
                boolean self25 = flecs_h.ecs_field_is_self(iter, (byte) 24);
                boolean self26 = flecs_h.ecs_field_is_self(iter, (byte) 25);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored one per row, so index i is the i-th row
                    // of the batch.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // A zero address means the field has no data in this table, as with an
                    // optional term that did not match, so the value is null. Example: size 8 and
                    // i = 5 give offset 40 for a self field and 0 otherwise.
                    A val1 = data1.address() == 0 ? null : comp1.read(data1, (self1 ? i : 0) * size1);
                    B val2 = data2.address() == 0 ? null : comp2.read(data2, (self2 ? i : 0) * size2);
                    C val3 = data3.address() == 0 ? null : comp3.read(data3, (self3 ? i : 0) * size3);
                    D val4 = data4.address() == 0 ? null : comp4.read(data4, (self4 ? i : 0) * size4);
                    E val5 = data5.address() == 0 ? null : comp5.read(data5, (self5 ? i : 0) * size5);
                    F val6 = data6.address() == 0 ? null : comp6.read(data6, (self6 ? i : 0) * size6);
                    G val7 = data7.address() == 0 ? null : comp7.read(data7, (self7 ? i : 0) * size7);
                    H val8 = data8.address() == 0 ? null : comp8.read(data8, (self8 ? i : 0) * size8);
                    I val9 = data9.address() == 0 ? null : comp9.read(data9, (self9 ? i : 0) * size9);
                    J val10 = data10.address() == 0 ? null : comp10.read(data10, (self10 ? i : 0) * size10);
                    K val11 = data11.address() == 0 ? null : comp11.read(data11, (self11 ? i : 0) * size11);
                    L val12 = data12.address() == 0 ? null : comp12.read(data12, (self12 ? i : 0) * size12);
                    M val13 = data13.address() == 0 ? null : comp13.read(data13, (self13 ? i : 0) * size13);
                    N val14 = data14.address() == 0 ? null : comp14.read(data14, (self14 ? i : 0) * size14);
                    O val15 = data15.address() == 0 ? null : comp15.read(data15, (self15 ? i : 0) * size15);
                    P val16 = data16.address() == 0 ? null : comp16.read(data16, (self16 ? i : 0) * size16);
                    Q val17 = data17.address() == 0 ? null : comp17.read(data17, (self17 ? i : 0) * size17);
                    R val18 = data18.address() == 0 ? null : comp18.read(data18, (self18 ? i : 0) * size18);
                    S val19 = data19.address() == 0 ? null : comp19.read(data19, (self19 ? i : 0) * size19);
                    T val20 = data20.address() == 0 ? null : comp20.read(data20, (self20 ? i : 0) * size20);
                    U val21 = data21.address() == 0 ? null : comp21.read(data21, (self21 ? i : 0) * size21);
                    V val22 = data22.address() == 0 ? null : comp22.read(data22, (self22 ? i : 0) * size22);
                    W val23 = data23.address() == 0 ? null : comp23.read(data23, (self23 ? i : 0) * size23);
                    X val24 = data24.address() == 0 ? null : comp24.read(data24, (self24 ? i : 0) * size24);
                    Y val25 = data25.address() == 0 ? null : comp25.read(data25, (self25 ? i : 0) * size25);
                    Z val26 = data26.address() == 0 ? null : comp26.read(data26, (self26 ? i : 0) * size26);

                    // The callback runs once per row, in table order, with all 26 values in the
                    // order of the classes.
                    callback.accept(entityId, val1, val2, val3, val4, val5, val6, val7, val8, val9, val10, val11, val12, val13, val14, val15, val16, val17, val18, val19, val20, val21, val22, val23, val24, val25, val26);
                }
            }
        }, world.arena());

        // This sets the run callback on the descriptor before build() reads it. Without it, the
        // system would have no callback to call.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
