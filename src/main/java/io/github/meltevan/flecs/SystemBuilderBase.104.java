package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds the system with a run callback over 29 components. c1..c29 map in order to query
     * fields 0..28, so they must follow the same order as the terms this builder declares. The
     * callback gets the Iter, the row index and one value per component, and a value is null when
     * its field has no data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC>
    FlecsSystem each(
            Class<A> c1,
            Class<B> c2,
            Class<C> c3,
            Class<D> c4,
            Class<E> c5,
            Class<F> c6,
            Class<G> c7,
            Class<H> c8,
            Class<I> c9,
            Class<J> c10,
            Class<K> c11,
            Class<L> c12,
            Class<M> c13,
            Class<N> c14,
            Class<O> c15,
            Class<P> c16,
            Class<Q> c17,
            Class<R> c18,
            Class<S> c19,
            Class<T> c20,
            Class<U> c21,
            Class<V> c22,
            Class<W> c23,
            Class<X> c24,
            Class<Y> c25,
            Class<Z> c26,
            Class<AA> c27,
            Class<AB> c28,
            Class<AC> c29,
            Component29WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback) {

        // Components are looked up once, when the system is built, so each run does not repeat the
        // registry lookups.
        Component<A> comp1 = this.world.componentRegistry().getComponent(c1);
        Component<B> comp2 = this.world.componentRegistry().getComponent(c2);
        Component<C> comp3 = this.world.componentRegistry().getComponent(c3);
        Component<D> comp4 = this.world.componentRegistry().getComponent(c4);
        Component<E> comp5 = this.world.componentRegistry().getComponent(c5);
        Component<F> comp6 = this.world.componentRegistry().getComponent(c6);
        Component<G> comp7 = this.world.componentRegistry().getComponent(c7);
        Component<H> comp8 = this.world.componentRegistry().getComponent(c8);
        Component<I> comp9 = this.world.componentRegistry().getComponent(c9);
        Component<J> comp10 = this.world.componentRegistry().getComponent(c10);
        Component<K> comp11 = this.world.componentRegistry().getComponent(c11);
        Component<L> comp12 = this.world.componentRegistry().getComponent(c12);
        Component<M> comp13 = this.world.componentRegistry().getComponent(c13);
        Component<N> comp14 = this.world.componentRegistry().getComponent(c14);
        Component<O> comp15 = this.world.componentRegistry().getComponent(c15);
        Component<P> comp16 = this.world.componentRegistry().getComponent(c16);
        Component<Q> comp17 = this.world.componentRegistry().getComponent(c17);
        Component<R> comp18 = this.world.componentRegistry().getComponent(c18);
        Component<S> comp19 = this.world.componentRegistry().getComponent(c19);
        Component<T> comp20 = this.world.componentRegistry().getComponent(c20);
        Component<U> comp21 = this.world.componentRegistry().getComponent(c21);
        Component<V> comp22 = this.world.componentRegistry().getComponent(c22);
        Component<W> comp23 = this.world.componentRegistry().getComponent(c23);
        Component<X> comp24 = this.world.componentRegistry().getComponent(c24);
        Component<Y> comp25 = this.world.componentRegistry().getComponent(c25);
        Component<Z> comp26 = this.world.componentRegistry().getComponent(c26);
        Component<AA> comp27 = this.world.componentRegistry().getComponent(c27);
        Component<AB> comp28 = this.world.componentRegistry().getComponent(c28);
        Component<AC> comp29 = this.world.componentRegistry().getComponent(c29);


        // Sizes are held in final locals so the lambda captures plain longs. They serve both as
        // the expected field size and as the row stride in the offset math.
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

        // The upcall stub is allocated in the world arena and can only be invoked while that arena
        // is open. It must therefore not outlive the world that runs the system.
        MemorySegment callbackStub = ecs_run_action_t.allocate((MemorySegment iterSeg) -> {
            // A run action drives iteration itself: each ecs_iter_next moves to the next matched
            // table and returns false when none remain. If this loop were dropped, only the raw
            // iterator would be seen and no rows would be visited.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The Iter wrapper is fetched per table because the iterator state it exposes
                // changes on each ecs_iter_next.
                Iter it = iterFor(iterSeg);
                // The field index is the zero-based term position passed as a byte, so fields
                // 0..28 fit easily. The size argument is the component size captured above.
                MemorySegment ptr1 = flecs_h.ecs_field_w_size(iterSeg, size1, (byte) 0);
                MemorySegment ptr2 = flecs_h.ecs_field_w_size(iterSeg, size2, (byte) 1);
                MemorySegment ptr3 = flecs_h.ecs_field_w_size(iterSeg, size3, (byte) 2);
                MemorySegment ptr4 = flecs_h.ecs_field_w_size(iterSeg, size4, (byte) 3);
                MemorySegment ptr5 = flecs_h.ecs_field_w_size(iterSeg, size5, (byte) 4);
                MemorySegment ptr6 = flecs_h.ecs_field_w_size(iterSeg, size6, (byte) 5);
                MemorySegment ptr7 = flecs_h.ecs_field_w_size(iterSeg, size7, (byte) 6);
                MemorySegment ptr8 = flecs_h.ecs_field_w_size(iterSeg, size8, (byte) 7);
                MemorySegment ptr9 = flecs_h.ecs_field_w_size(iterSeg, size9, (byte) 8);
                MemorySegment ptr10 = flecs_h.ecs_field_w_size(iterSeg, size10, (byte) 9);
                MemorySegment ptr11 = flecs_h.ecs_field_w_size(iterSeg, size11, (byte) 10);
                MemorySegment ptr12 = flecs_h.ecs_field_w_size(iterSeg, size12, (byte) 11);
                MemorySegment ptr13 = flecs_h.ecs_field_w_size(iterSeg, size13, (byte) 12);
                MemorySegment ptr14 = flecs_h.ecs_field_w_size(iterSeg, size14, (byte) 13);
                MemorySegment ptr15 = flecs_h.ecs_field_w_size(iterSeg, size15, (byte) 14);
                MemorySegment ptr16 = flecs_h.ecs_field_w_size(iterSeg, size16, (byte) 15);
                MemorySegment ptr17 = flecs_h.ecs_field_w_size(iterSeg, size17, (byte) 16);
                MemorySegment ptr18 = flecs_h.ecs_field_w_size(iterSeg, size18, (byte) 17);
                MemorySegment ptr19 = flecs_h.ecs_field_w_size(iterSeg, size19, (byte) 18);
                MemorySegment ptr20 = flecs_h.ecs_field_w_size(iterSeg, size20, (byte) 19);
                MemorySegment ptr21 = flecs_h.ecs_field_w_size(iterSeg, size21, (byte) 20);
                MemorySegment ptr22 = flecs_h.ecs_field_w_size(iterSeg, size22, (byte) 21);
                MemorySegment ptr23 = flecs_h.ecs_field_w_size(iterSeg, size23, (byte) 22);
                MemorySegment ptr24 = flecs_h.ecs_field_w_size(iterSeg, size24, (byte) 23);
                MemorySegment ptr25 = flecs_h.ecs_field_w_size(iterSeg, size25, (byte) 24);
                MemorySegment ptr26 = flecs_h.ecs_field_w_size(iterSeg, size26, (byte) 25);
                MemorySegment ptr27 = flecs_h.ecs_field_w_size(iterSeg, size27, (byte) 26);
                MemorySegment ptr28 = flecs_h.ecs_field_w_size(iterSeg, size28, (byte) 27);
                MemorySegment ptr29 = flecs_h.ecs_field_w_size(iterSeg, size29, (byte) 28);

                // Count is the number of rows in the current table only. It can differ on every
                // pass of the outer loop.
                int count = ecs_iter_t.count(iterSeg);

                // Self-ness is read once per table, not per row, because it depends on where the
                // field was matched for that table.
                final boolean s1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean s2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean s3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean s4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean s5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean s6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean s7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean s8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean s9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean s10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean s11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean s12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean s13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean s14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean s15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean s16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean s17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean s18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean s19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                final boolean s20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                final boolean s21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                final boolean s22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                final boolean s23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                final boolean s24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                final boolean s25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                final boolean s26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                final boolean s27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                final boolean s28 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                final boolean s29 = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                // When count is 0 this loop is skipped and the callback is not called for that
                // table.
                for (int i = 0; i < count; i++) {
                    // A null field pointer (address 0) yields a null value instead of a read. A
                    // self field holds one value per row, so row i starts at i * size. A field
                    // that is not self holds a single value shared by all rows, so the offset
                    // stays 0. For example, with size 8 and i = 3, a self field reads at offset 24
                    // and a shared field reads at offset 0.
                    A val1 = ptr1.address() == 0 ? null : comp1.read(ptr1, (s1 ? i : 0) * size1);
                    B val2 = ptr2.address() == 0 ? null : comp2.read(ptr2, (s2 ? i : 0) * size2);
                    C val3 = ptr3.address() == 0 ? null : comp3.read(ptr3, (s3 ? i : 0) * size3);
                    D val4 = ptr4.address() == 0 ? null : comp4.read(ptr4, (s4 ? i : 0) * size4);
                    E val5 = ptr5.address() == 0 ? null : comp5.read(ptr5, (s5 ? i : 0) * size5);
                    F val6 = ptr6.address() == 0 ? null : comp6.read(ptr6, (s6 ? i : 0) * size6);
                    G val7 = ptr7.address() == 0 ? null : comp7.read(ptr7, (s7 ? i : 0) * size7);
                    H val8 = ptr8.address() == 0 ? null : comp8.read(ptr8, (s8 ? i : 0) * size8);
                    I val9 = ptr9.address() == 0 ? null : comp9.read(ptr9, (s9 ? i : 0) * size9);
                    J val10 = ptr10.address() == 0 ? null : comp10.read(ptr10, (s10 ? i : 0) * size10);
                    K val11 = ptr11.address() == 0 ? null : comp11.read(ptr11, (s11 ? i : 0) * size11);
                    L val12 = ptr12.address() == 0 ? null : comp12.read(ptr12, (s12 ? i : 0) * size12);
                    M val13 = ptr13.address() == 0 ? null : comp13.read(ptr13, (s13 ? i : 0) * size13);
                    N val14 = ptr14.address() == 0 ? null : comp14.read(ptr14, (s14 ? i : 0) * size14);
                    O val15 = ptr15.address() == 0 ? null : comp15.read(ptr15, (s15 ? i : 0) * size15);
                    P val16 = ptr16.address() == 0 ? null : comp16.read(ptr16, (s16 ? i : 0) * size16);
                    Q val17 = ptr17.address() == 0 ? null : comp17.read(ptr17, (s17 ? i : 0) * size17);
                    R val18 = ptr18.address() == 0 ? null : comp18.read(ptr18, (s18 ? i : 0) * size18);
                    S val19 = ptr19.address() == 0 ? null : comp19.read(ptr19, (s19 ? i : 0) * size19);
                    T val20 = ptr20.address() == 0 ? null : comp20.read(ptr20, (s20 ? i : 0) * size20);
                    U val21 = ptr21.address() == 0 ? null : comp21.read(ptr21, (s21 ? i : 0) * size21);
                    V val22 = ptr22.address() == 0 ? null : comp22.read(ptr22, (s22 ? i : 0) * size22);
                    W val23 = ptr23.address() == 0 ? null : comp23.read(ptr23, (s23 ? i : 0) * size23);
                    X val24 = ptr24.address() == 0 ? null : comp24.read(ptr24, (s24 ? i : 0) * size24);
                    Y val25 = ptr25.address() == 0 ? null : comp25.read(ptr25, (s25 ? i : 0) * size25);
                    Z val26 = ptr26.address() == 0 ? null : comp26.read(ptr26, (s26 ? i : 0) * size26);
                    AA val27 = ptr27.address() == 0 ? null : comp27.read(ptr27, (s27 ? i : 0) * size27);
                    AB val28 = ptr28.address() == 0 ? null : comp28.read(ptr28, (s28 ? i : 0) * size28);
                    AC val29 = ptr29.address() == 0 ? null : comp29.read(ptr29, (s29 ? i : 0) * size29);

                    // The callback runs once per row with values already decoded, so any change it
                    // makes to a value reaches native memory only through what read returned.
                    callback.accept(it, i, val1, val2, val3, val4, val5, val6, val7, val8, val9, val10, val11, val12, val13, val14, val15, val16, val17, val18, val19, val20, val21, val22, val23, val24, val25, val26, val27, val28, val29);
                }
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build(), because build() creates
        // the system from the descriptor as it stands at that moment.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }

}
