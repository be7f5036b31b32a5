package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders; the run action registered by each() is stored in desc before
 * build() is called.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that each() writes its run action into; build() is called only
     * after that write.
     */
    protected final MemorySegment desc;

    /**
     * Registers a run action that reads twenty-three components for every matched row and passes them,
     * together with the iterator and row index, to the callback. A missing field yields null; a field
     * that is not owned by the entity is read from its first element.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> FlecsSystem each(
            Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5, Class<F> c6, Class<G> c7, Class<H> c8,
            Class<I> c9, Class<J> c10, Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15,
            Class<P> c16, Class<Q> c17, Class<R> c18, Class<S> c19, Class<T> c20, Class<U> c21,
            Class<V> c22, Class<W> c23,
            Component23WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {
        // Component handles are looked up once, when the system is built, and are captured by the
        // run action; no registry lookup happens per row.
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

        // Sizes are copied into locals so the per-row offset math reads a captured long. Because
        // the size is a long, the product (i or 0) * size is computed in long arithmetic and
        // cannot wrap as an int.
        final long s1 = comp1.size();
        final long s2 = comp2.size();
        final long s3 = comp3.size();
        final long s4 = comp4.size();
        final long s5 = comp5.size();
        final long s6 = comp6.size();
        final long s7 = comp7.size();
        final long s8 = comp8.size();
        final long s9 = comp9.size();
        final long s10 = comp10.size();
        final long s11 = comp11.size();
        final long s12 = comp12.size();
        final long s13 = comp13.size();
        final long s14 = comp14.size();
        final long s15 = comp15.size();
        final long s16 = comp16.size();
        final long s17 = comp17.size();
        final long s18 = comp18.size();
        final long s19 = comp19.size();
        final long s20 = comp20.size();
        final long s21 = comp21.size();
        final long s22 = comp22.size();
        final long s23 = comp23.size();

        // The run action drives iteration itself: each ecs_iter_next call advances to the next
        // matched batch, and the loop ends when it returns false. The stub is allocated in the
        // world's arena, so it stays valid for as long as the world does.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // One Iter is made per batch and handed to every row callback of that batch.
                Iter iter = iterFor(iterSegment);

                // Field indexes 0 to 22 follow the order of c1 to c23. They must match the term
                // order of the query, or each size and reader is applied to the wrong column.
                MemorySegment ptr1 = flecs_h.ecs_field_w_size(iterSegment, s1, (byte) 0);
                MemorySegment ptr2 = flecs_h.ecs_field_w_size(iterSegment, s2, (byte) 1);
                MemorySegment ptr3 = flecs_h.ecs_field_w_size(iterSegment, s3, (byte) 2);
                MemorySegment ptr4 = flecs_h.ecs_field_w_size(iterSegment, s4, (byte) 3);
                MemorySegment ptr5 = flecs_h.ecs_field_w_size(iterSegment, s5, (byte) 4);
                MemorySegment ptr6 = flecs_h.ecs_field_w_size(iterSegment, s6, (byte) 5);
                MemorySegment ptr7 = flecs_h.ecs_field_w_size(iterSegment, s7, (byte) 6);
                MemorySegment ptr8 = flecs_h.ecs_field_w_size(iterSegment, s8, (byte) 7);
                MemorySegment ptr9 = flecs_h.ecs_field_w_size(iterSegment, s9, (byte) 8);
                MemorySegment ptr10 = flecs_h.ecs_field_w_size(iterSegment, s10, (byte) 9);
                MemorySegment ptr11 = flecs_h.ecs_field_w_size(iterSegment, s11, (byte) 10);
                MemorySegment ptr12 = flecs_h.ecs_field_w_size(iterSegment, s12, (byte) 11);
                MemorySegment ptr13 = flecs_h.ecs_field_w_size(iterSegment, s13, (byte) 12);
                MemorySegment ptr14 = flecs_h.ecs_field_w_size(iterSegment, s14, (byte) 13);
                MemorySegment ptr15 = flecs_h.ecs_field_w_size(iterSegment, s15, (byte) 14);
                MemorySegment ptr16 = flecs_h.ecs_field_w_size(iterSegment, s16, (byte) 15);
                MemorySegment ptr17 = flecs_h.ecs_field_w_size(iterSegment, s17, (byte) 16);
                MemorySegment ptr18 = flecs_h.ecs_field_w_size(iterSegment, s18, (byte) 17);
                MemorySegment ptr19 = flecs_h.ecs_field_w_size(iterSegment, s19, (byte) 18);
                MemorySegment ptr20 = flecs_h.ecs_field_w_size(iterSegment, s20, (byte) 19);
                MemorySegment ptr21 = flecs_h.ecs_field_w_size(iterSegment, s21, (byte) 20);
                MemorySegment ptr22 = flecs_h.ecs_field_w_size(iterSegment, s22, (byte) 21);
                MemorySegment ptr23 = flecs_h.ecs_field_w_size(iterSegment, s23, (byte) 22);

                // The row count is read per batch; a batch with zero rows makes no callback calls.
                int count = ecs_iter_t.count(iterSegment);

                // Ownership is checked once per batch, because it holds for the whole field, not
                // per row.
                boolean self1 = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean self2 = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean self3 = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean self4 = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean self5 = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean self6 = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean self7 = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean self8 = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean self9 = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean self10 = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean self11 = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean self12 = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean self13 = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean self14 = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean self15 = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean self16 = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean self17 = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean self18 = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean self19 = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean self20 = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean self21 = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean self22 = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean self23 = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);

                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this batch, so the callback
                    // gets null. For an owned field, row i starts at i * size: with size 8, row 5
                    // is read at offset 40. For a field that is not owned, every row reads offset
                    // 0.
                    A c1Val = (ptr1.address() == 0) ? null : comp1.read(ptr1, (self1 ? i : 0) * s1);
                    B c2Val = (ptr2.address() == 0) ? null : comp2.read(ptr2, (self2 ? i : 0) * s2);
                    C c3Val = (ptr3.address() == 0) ? null : comp3.read(ptr3, (self3 ? i : 0) * s3);
                    D c4Val = (ptr4.address() == 0) ? null : comp4.read(ptr4, (self4 ? i : 0) * s4);
                    E c5Val = (ptr5.address() == 0) ? null : comp5.read(ptr5, (self5 ? i : 0) * s5);
                    F c6Val = (ptr6.address() == 0) ? null : comp6.read(ptr6, (self6 ? i : 0) * s6);
                    G c7Val = (ptr7.address() == 0) ? null : comp7.read(ptr7, (self7 ? i : 0) * s7);
                    H c8Val = (ptr8.address() == 0) ? null : comp8.read(ptr8, (self8 ? i : 0) * s8);
                    I c9Val = (ptr9.address() == 0) ? null : comp9.read(ptr9, (self9 ? i : 0) * s9);
                    J c10Val = (ptr10.address() == 0) ? null : comp10.read(ptr10, (self10 ? i : 0) * s10);
                    K c11Val = (ptr11.address() == 0) ? null : comp11.read(ptr11, (self11 ? i : 0) * s11);
                    L c12Val = (ptr12.address() == 0) ? null : comp12.read(ptr12, (self12 ? i : 0) * s12);
                    M c13Val = (ptr13.address() == 0) ? null : comp13.read(ptr13, (self13 ? i : 0) * s13);
                    N c14Val = (ptr14.address() == 0) ? null : comp14.read(ptr14, (self14 ? i : 0) * s14);
                    O c15Val = (ptr15.address() == 0) ? null : comp15.read(ptr15, (self15 ? i : 0) * s15);
                    P c16Val = (ptr16.address() == 0) ? null : comp16.read(ptr16, (self16 ? i : 0) * s16);
                    Q c17Val = (ptr17.address() == 0) ? null : comp17.read(ptr17, (self17 ? i : 0) * s17);
                    R c18Val = (ptr18.address() == 0) ? null : comp18.read(ptr18, (self18 ? i : 0) * s18);
                    S c19Val = (ptr19.address() == 0) ? null : comp19.read(ptr19, (self19 ? i : 0) * s19);
                    T c20Val = (ptr20.address() == 0) ? null : comp20.read(ptr20, (self20 ? i : 0) * s20);
                    U c21Val = (ptr21.address() == 0) ? null : comp21.read(ptr21, (self21 ? i : 0) * s21);
                    V c22Val = (ptr22.address() == 0) ? null : comp22.read(ptr22, (self22 ? i : 0) * s22);
                    W c23Val = (ptr23.address() == 0) ? null : comp23.read(ptr23, (self23 ? i : 0) * s23);

                    // The row index i is passed along with the values, so the callback can address
                    // the same row through iter.
                    callback.accept(iter, i, c1Val, c2Val, c3Val, c4Val, c5Val, c6Val, c7Val, c8Val, c9Val,
                            c10Val, c11Val, c12Val, c13Val, c14Val, c15Val, c16Val, c17Val, c18Val,
                            c19Val, c20Val, c21Val, c22Val, c23Val);
                }
            }
        }, world.arena());

        // The run action is set on the descriptor before build(), so the built system uses it.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
