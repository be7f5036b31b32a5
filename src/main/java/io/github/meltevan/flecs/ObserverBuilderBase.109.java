package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for observer builders. Term-building comes from QueryTermBuilder, and the native
 * descriptor is completed here before the observer is built.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. each() writes its callback field, then build() uses it.
     */
    protected final MemorySegment desc;

    // Builds an observer over thirty components, reads each component for every
    // matched entity, and passes them to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, A2, B2, C2, D2>
            Observer each(
                    Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5,
                    Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10,
                    Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15,
                    Class<P> c16, Class<Q> c17, Class<R> c18, Class<S> c19, Class<T> c20,
                    Class<U> c21, Class<V> c22, Class<W> c23, Class<X> c24, Class<Y> c25,
                    Class<Z> c26, Class<A2> c27, Class<B2> c28, Class<C2> c29, Class<D2> c30,
                    Component30WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, A2, B2, C2, D2> cb) {
        // Components are resolved once, when each() is called, and captured by the callback.
        // Lookups are therefore not repeated for every event.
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
        Component<A2> comp27 = world.componentRegistry().getComponent(c27);
        Component<B2> comp28 = world.componentRegistry().getComponent(c28);
        Component<C2> comp29 = world.componentRegistry().getComponent(c29);
        Component<D2> comp30 = world.componentRegistry().getComponent(c30);

        // Sizes are read into locals up front, so the callback captures plain longs and does no
        // per-row size call.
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
        long size27 = comp27.size();
        long size28 = comp28.size();
        long size29 = comp29.size();
        long size30 = comp30.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena and is not released when the observer is built. Each call to each() allocates a
        // new stub. An exception that escapes this lambda leaves a native upcall, which the FFM
        // API handles by terminating the JVM, so the callback must not throw.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((it) -> {
            // One Iter wrapper is created per native invocation and passed unchanged to the
            // callback for every row of that invocation.
            Iter observerIter = iterFor(it);

            // Field indexes 0 to 29 follow the order of the terms, so c1 must describe the first
            // term and c30 the thirtieth. The component size is both the element size requested
            // here and the stride used when reading below.
            MemorySegment p1 = flecs_h.ecs_field_w_size(it, size1, (byte) 0);
            MemorySegment p2 = flecs_h.ecs_field_w_size(it, size2, (byte) 1);
            MemorySegment p3 = flecs_h.ecs_field_w_size(it, size3, (byte) 2);
            MemorySegment p4 = flecs_h.ecs_field_w_size(it, size4, (byte) 3);
            MemorySegment p5 = flecs_h.ecs_field_w_size(it, size5, (byte) 4);
            MemorySegment p6 = flecs_h.ecs_field_w_size(it, size6, (byte) 5);
            MemorySegment p7 = flecs_h.ecs_field_w_size(it, size7, (byte) 6);
            MemorySegment p8 = flecs_h.ecs_field_w_size(it, size8, (byte) 7);
            MemorySegment p9 = flecs_h.ecs_field_w_size(it, size9, (byte) 8);
            MemorySegment p10 = flecs_h.ecs_field_w_size(it, size10, (byte) 9);
            MemorySegment p11 = flecs_h.ecs_field_w_size(it, size11, (byte) 10);
            MemorySegment p12 = flecs_h.ecs_field_w_size(it, size12, (byte) 11);
            MemorySegment p13 = flecs_h.ecs_field_w_size(it, size13, (byte) 12);
            MemorySegment p14 = flecs_h.ecs_field_w_size(it, size14, (byte) 13);
            MemorySegment p15 = flecs_h.ecs_field_w_size(it, size15, (byte) 14);
            MemorySegment p16 = flecs_h.ecs_field_w_size(it, size16, (byte) 15);
            MemorySegment p17 = flecs_h.ecs_field_w_size(it, size17, (byte) 16);
            MemorySegment p18 = flecs_h.ecs_field_w_size(it, size18, (byte) 17);
            MemorySegment p19 = flecs_h.ecs_field_w_size(it, size19, (byte) 18);
            MemorySegment p20 = flecs_h.ecs_field_w_size(it, size20, (byte) 19);
            MemorySegment p21 = flecs_h.ecs_field_w_size(it, size21, (byte) 20);
            MemorySegment p22 = flecs_h.ecs_field_w_size(it, size22, (byte) 21);
            MemorySegment p23 = flecs_h.ecs_field_w_size(it, size23, (byte) 22);
            MemorySegment p24 = flecs_h.ecs_field_w_size(it, size24, (byte) 23);
            MemorySegment p25 = flecs_h.ecs_field_w_size(it, size25, (byte) 24);
            MemorySegment p26 = flecs_h.ecs_field_w_size(it, size26, (byte) 25);
            MemorySegment p27 = flecs_h.ecs_field_w_size(it, size27, (byte) 26);
            MemorySegment p28 = flecs_h.ecs_field_w_size(it, size28, (byte) 27);
            MemorySegment p29 = flecs_h.ecs_field_w_size(it, size29, (byte) 28);
            MemorySegment p30 = flecs_h.ecs_field_w_size(it, size30, (byte) 29);

            // count is the number of rows in this invocation. When it is zero the loop does not
            // run and the callback is never called.
            int count = ecs_iter_t.count(it);
            // A field that is not self-owned comes from another source, such as a shared or
            // inherited component. It holds one value for all rows, so such fields are read at
            // offset 0 instead of at offset i * size.
            boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean self13 = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean self14 = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean self15 = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean self16 = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean self17 = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean self18 = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean self19 = flecs_h.ecs_field_is_self(it, (byte) 18);
            boolean self20 = flecs_h.ecs_field_is_self(it, (byte) 19);
            boolean self21 = flecs_h.ecs_field_is_self(it, (byte) 20);
            boolean self22 = flecs_h.ecs_field_is_self(it, (byte) 21);
            boolean self23 = flecs_h.ecs_field_is_self(it, (byte) 22);
            boolean self24 = flecs_h.ecs_field_is_self(it, (byte) 23);
            boolean self25 = flecs_h.ecs_field_is_self(it, (byte) 24);
            boolean self26 = flecs_h.ecs_field_is_self(it, (byte) 25);
            boolean self27 = flecs_h.ecs_field_is_self(it, (byte) 26);
            boolean self28 = flecs_h.ecs_field_is_self(it, (byte) 27);
            boolean self29 = flecs_h.ecs_field_is_self(it, (byte) 28);
            boolean self30 = flecs_h.ecs_field_is_self(it, (byte) 29);

            for (int i = 0; i < count; i++) {
                // A zero address means the field has no data for this invocation, for example an
                // optional term that did not match. The callback then receives null in that
                // position. For example, with size 12 and row 3, a self field is read at offset 36
                // and a non-self field at offset 0.
                A v0 = p1.address() == 0 ? null : comp1.read(p1, (self1 ? i : 0) * size1);
                B v1 = p2.address() == 0 ? null : comp2.read(p2, (self2 ? i : 0) * size2);
                C v2 = p3.address() == 0 ? null : comp3.read(p3, (self3 ? i : 0) * size3);
                D v3 = p4.address() == 0 ? null : comp4.read(p4, (self4 ? i : 0) * size4);
                E v4 = p5.address() == 0 ? null : comp5.read(p5, (self5 ? i : 0) * size5);
                F v5 = p6.address() == 0 ? null : comp6.read(p6, (self6 ? i : 0) * size6);
                G v6 = p7.address() == 0 ? null : comp7.read(p7, (self7 ? i : 0) * size7);
                H v7 = p8.address() == 0 ? null : comp8.read(p8, (self8 ? i : 0) * size8);
                I v8 = p9.address() == 0 ? null : comp9.read(p9, (self9 ? i : 0) * size9);
                J v9 = p10.address() == 0 ? null : comp10.read(p10, (self10 ? i : 0) * size10);
                K v10 = p11.address() == 0 ? null : comp11.read(p11, (self11 ? i : 0) * size11);
                L v11 = p12.address() == 0 ? null : comp12.read(p12, (self12 ? i : 0) * size12);
                M v12 = p13.address() == 0 ? null : comp13.read(p13, (self13 ? i : 0) * size13);
                N v13 = p14.address() == 0 ? null : comp14.read(p14, (self14 ? i : 0) * size14);
                O v14 = p15.address() == 0 ? null : comp15.read(p15, (self15 ? i : 0) * size15);
                P v15 = p16.address() == 0 ? null : comp16.read(p16, (self16 ? i : 0) * size16);
                Q v16 = p17.address() == 0 ? null : comp17.read(p17, (self17 ? i : 0) * size17);
                R v17 = p18.address() == 0 ? null : comp18.read(p18, (self18 ? i : 0) * size18);
                S v18 = p19.address() == 0 ? null : comp19.read(p19, (self19 ? i : 0) * size19);
                T v19 = p20.address() == 0 ? null : comp20.read(p20, (self20 ? i : 0) * size20);
                U v20 = p21.address() == 0 ? null : comp21.read(p21, (self21 ? i : 0) * size21);
                V v21 = p22.address() == 0 ? null : comp22.read(p22, (self22 ? i : 0) * size22);
                W v22 = p23.address() == 0 ? null : comp23.read(p23, (self23 ? i : 0) * size23);
                X v23 = p24.address() == 0 ? null : comp24.read(p24, (self24 ? i : 0) * size24);
                Y v24 = p25.address() == 0 ? null : comp25.read(p25, (self25 ? i : 0) * size25);
                Z v25 = p26.address() == 0 ? null : comp26.read(p26, (self26 ? i : 0) * size26);
                A2 v26 = p27.address() == 0 ? null : comp27.read(p27, (self27 ? i : 0) * size27);
                B2 v27 = p28.address() == 0 ? null : comp28.read(p28, (self28 ? i : 0) * size28);
                C2 v28 = p29.address() == 0 ? null : comp29.read(p29, (self29 ? i : 0) * size29);
                D2 v29 = p30.address() == 0 ? null : comp30.read(p30, (self30 ? i : 0) * size30);

                // The callback runs once per row. i is the row index within this invocation, not
                // an entity id, and stays below count.
                cb.accept(observerIter, i, v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23, v24, v25, v26, v27, v28, v29);
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build() creates the observer from
        // it, otherwise the observer is built without this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
