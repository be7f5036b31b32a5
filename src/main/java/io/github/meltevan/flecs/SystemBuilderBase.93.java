package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

// Base class for system builders, providing common functionality to all system builder subclasses.
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action walks every matched table and calls the callback once per
     * row with all 27 component values. Field index k is read as the (k+1)th class, so the classes
     * must be given in the same order as the query's terms.
     */
    public <A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA> FlecsSystem each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
            Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
            Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT,
            Class<U> classU, Class<V> classV, Class<W> classW, Class<X> classX, Class<Y> classY,
            Class<Z> classZ, Class<AA> classAA,
            Component27WithIterCallback<A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA> callback
    ) {
        // Components are looked up once, when the system is built, not on every run; a failing
        // lookup surfaces here, before any native callback is allocated.
        final Component<A> c1 = world.componentRegistry().getComponent(classA);
        final Component<B> c2 = world.componentRegistry().getComponent(classB);
        final Component<C> c3 = world.componentRegistry().getComponent(classC);
        final Component<D> c4 = world.componentRegistry().getComponent(classD);
        final Component<E> c5 = world.componentRegistry().getComponent(classE);
        final Component<F> c6 = world.componentRegistry().getComponent(classF);
        final Component<G> c7 = world.componentRegistry().getComponent(classG);
        final Component<H> c8 = world.componentRegistry().getComponent(classH);
        final Component<I> c9 = world.componentRegistry().getComponent(classI);
        final Component<J> c10 = world.componentRegistry().getComponent(classJ);
        final Component<K> c11 = world.componentRegistry().getComponent(classK);
        final Component<L> c12 = world.componentRegistry().getComponent(classL);
        final Component<M> c13 = world.componentRegistry().getComponent(classM);
        final Component<N> c14 = world.componentRegistry().getComponent(classN);
        final Component<O> c15 = world.componentRegistry().getComponent(classO);
        final Component<P> c16 = world.componentRegistry().getComponent(classP);
        final Component<Q> c17 = world.componentRegistry().getComponent(classQ);
        final Component<R> c18 = world.componentRegistry().getComponent(classR);
        final Component<S> c19 = world.componentRegistry().getComponent(classS);
        final Component<T> c20 = world.componentRegistry().getComponent(classT);
        final Component<U> c21 = world.componentRegistry().getComponent(classU);
        final Component<V> c22 = world.componentRegistry().getComponent(classV);
        final Component<W> c23 = world.componentRegistry().getComponent(classW);
        final Component<X> c24 = world.componentRegistry().getComponent(classX);
        final Component<Y> c25 = world.componentRegistry().getComponent(classY);
        final Component<Z> c26 = world.componentRegistry().getComponent(classZ);
        final Component<AA> c27 = world.componentRegistry().getComponent(classAA);

        // Sizes are cached so the per-row offset math inside the callback does not call size()
        // again.
        final long size1 = c1.size();
        final long size2 = c2.size();
        final long size3 = c3.size();
        final long size4 = c4.size();
        final long size5 = c5.size();
        final long size6 = c6.size();
        final long size7 = c7.size();
        final long size8 = c8.size();
        final long size9 = c9.size();
        final long size10 = c10.size();
        final long size11 = c11.size();
        final long size12 = c12.size();
        final long size13 = c13.size();
        final long size14 = c14.size();
        final long size15 = c15.size();
        final long size16 = c16.size();
        final long size17 = c17.size();
        final long size18 = c18.size();
        final long size19 = c19.size();
        final long size20 = c20.size();
        final long size21 = c21.size();
        final long size22 = c22.size();
        final long size23 = c23.size();
        final long size24 = c24.size();
        final long size25 = c25.size();
        final long size26 = c26.size();
        final long size27 = c27.size();

        // The upcall stub is allocated in world.arena(), so it stays valid only as long as that
        // arena; the system must not run after the arena is closed.
        final MemorySegment executor = ecs_run_action_t.allocate(iterSeg -> {
            // A run action drives iteration itself: each pass of this loop handles one table,
            // until ecs_iter_next returns false.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // One Iter per table, shared by every row of that table.
                final Iter iter = iterFor(iterSeg);

                // Field indices are bytes counting from 0, so ptr1 is field 0. Passing the
                // component size lets the native side address the column with the expected element
                // size.
                final MemorySegment ptr1 = flecs_h.ecs_field_w_size(iterSeg, size1, (byte) 0);
                final MemorySegment ptr2 = flecs_h.ecs_field_w_size(iterSeg, size2, (byte) 1);
                final MemorySegment ptr3 = flecs_h.ecs_field_w_size(iterSeg, size3, (byte) 2);
                final MemorySegment ptr4 = flecs_h.ecs_field_w_size(iterSeg, size4, (byte) 3);
                final MemorySegment ptr5 = flecs_h.ecs_field_w_size(iterSeg, size5, (byte) 4);
                final MemorySegment ptr6 = flecs_h.ecs_field_w_size(iterSeg, size6, (byte) 5);
                final MemorySegment ptr7 = flecs_h.ecs_field_w_size(iterSeg, size7, (byte) 6);
                final MemorySegment ptr8 = flecs_h.ecs_field_w_size(iterSeg, size8, (byte) 7);
                final MemorySegment ptr9 = flecs_h.ecs_field_w_size(iterSeg, size9, (byte) 8);
                final MemorySegment ptr10 = flecs_h.ecs_field_w_size(iterSeg, size10, (byte) 9);
                final MemorySegment ptr11 = flecs_h.ecs_field_w_size(iterSeg, size11, (byte) 10);
                final MemorySegment ptr12 = flecs_h.ecs_field_w_size(iterSeg, size12, (byte) 11);
                final MemorySegment ptr13 = flecs_h.ecs_field_w_size(iterSeg, size13, (byte) 12);
                final MemorySegment ptr14 = flecs_h.ecs_field_w_size(iterSeg, size14, (byte) 13);
                final MemorySegment ptr15 = flecs_h.ecs_field_w_size(iterSeg, size15, (byte) 14);
                final MemorySegment ptr16 = flecs_h.ecs_field_w_size(iterSeg, size16, (byte) 15);
                final MemorySegment ptr17 = flecs_h.ecs_field_w_size(iterSeg, size17, (byte) 16);
                final MemorySegment ptr18 = flecs_h.ecs_field_w_size(iterSeg, size18, (byte) 17);
                final MemorySegment ptr19 = flecs_h.ecs_field_w_size(iterSeg, size19, (byte) 18);
                final MemorySegment ptr20 = flecs_h.ecs_field_w_size(iterSeg, size20, (byte) 19);
                final MemorySegment ptr21 = flecs_h.ecs_field_w_size(iterSeg, size21, (byte) 20);
                final MemorySegment ptr22 = flecs_h.ecs_field_w_size(iterSeg, size22, (byte) 21);
                final MemorySegment ptr23 = flecs_h.ecs_field_w_size(iterSeg, size23, (byte) 22);
                final MemorySegment ptr24 = flecs_h.ecs_field_w_size(iterSeg, size24, (byte) 23);
                final MemorySegment ptr25 = flecs_h.ecs_field_w_size(iterSeg, size25, (byte) 24);
                final MemorySegment ptr26 = flecs_h.ecs_field_w_size(iterSeg, size26, (byte) 25);
                final MemorySegment ptr27 = flecs_h.ecs_field_w_size(iterSeg, size27, (byte) 26);

                // Row count for this table; with 0 rows the callback is not called for this table.
                final int count = ecs_iter_t.count(iterSeg);

                // When a field is not owned by the matched entity, one value serves every row, so
                // its offset must stay at 0 rather than advance with i.
                final boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                final boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                final boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                final boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                final boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                final boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                final boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                final boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                final boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                final boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                final boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                final boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                final boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                final boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                final boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                final boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                final boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                final boolean self18 = flecs_h.ecs_field_is_self(iterSeg, (byte)17);
                final boolean self19 = flecs_h.ecs_field_is_self(iterSeg, (byte)18);
                final boolean self20 = flecs_h.ecs_field_is_self(iterSeg, (byte)19);
                final boolean self21 = flecs_h.ecs_field_is_self(iterSeg, (byte)20);
                final boolean self22 = flecs_h.ecs_field_is_self(iterSeg, (byte)21);
                final boolean self23 = flecs_h.ecs_field_is_self(iterSeg, (byte)22);
                final boolean self24 = flecs_h.ecs_field_is_self(iterSeg, (byte)23);
                final boolean self25 = flecs_h.ecs_field_is_self(iterSeg, (byte)24);
                final boolean self26 = flecs_h.ecs_field_is_self(iterSeg, (byte)25);
                final boolean self27 = flecs_h.ecs_field_is_self(iterSeg, (byte)26);

                // Offset example: with self true, row 3 and a size of 8 read at byte 24; with self
                // false every row reads at byte 0. The int row index is widened to long when
                // multiplied by the long size.
                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this table, so the callback
                    // receives null instead of a read from address 0.
                    final A arg1 = (ptr1.address() == 0) ? null : c1.read(ptr1, (self1 ? i : 0) * size1);
                    final B arg2 = (ptr2.address() == 0) ? null : c2.read(ptr2, (self2 ? i : 0) * size2);
                    final C arg3 = (ptr3.address() == 0) ? null : c3.read(ptr3, (self3 ? i : 0) * size3);
                    final D arg4 = (ptr4.address() == 0) ? null : c4.read(ptr4, (self4 ? i : 0) * size4);
                    final E arg5 = (ptr5.address() == 0) ? null : c5.read(ptr5, (self5 ? i : 0) * size5);
                    final F arg6 = (ptr6.address() == 0) ? null : c6.read(ptr6, (self6 ? i : 0) * size6);
                    final G arg7 = (ptr7.address() == 0) ? null : c7.read(ptr7, (self7 ? i : 0) * size7);
                    final H arg8 = (ptr8.address() == 0) ? null : c8.read(ptr8, (self8 ? i : 0) * size8);
                    final I arg9 = (ptr9.address() == 0) ? null : c9.read(ptr9, (self9 ? i : 0) * size9);
                    final J arg10 = (ptr10.address() == 0) ? null : c10.read(ptr10, (self10 ? i : 0) * size10);
                    final K arg11 = (ptr11.address() == 0) ? null : c11.read(ptr11, (self11 ? i : 0) * size11);
                    final L arg12 = (ptr12.address() == 0) ? null : c12.read(ptr12, (self12 ? i : 0) * size12);
                    final M arg13 = (ptr13.address() == 0) ? null : c13.read(ptr13, (self13 ? i : 0) * size13);
                    final N arg14 = (ptr14.address() == 0) ? null : c14.read(ptr14, (self14 ? i : 0) * size14);
                    final O arg15 = (ptr15.address() == 0) ? null : c15.read(ptr15, (self15 ? i : 0) * size15);
                    final P arg16 = (ptr16.address() == 0) ? null : c16.read(ptr16, (self16 ? i : 0) * size16);
                    final Q arg17 = (ptr17.address() == 0) ? null : c17.read(ptr17, (self17 ? i : 0) * size17);
                    final R arg18 = (ptr18.address() == 0) ? null : c18.read(ptr18, (self18 ? i : 0) * size18);
                    final S arg19 = (ptr19.address() == 0) ? null : c19.read(ptr19, (self19 ? i : 0) * size19);
                    final T arg20 = (ptr20.address() == 0) ? null : c20.read(ptr20, (self20 ? i : 0) * size20);
                    final U arg21 = (ptr21.address() == 0) ? null : c21.read(ptr21, (self21 ? i : 0) * size21);
                    final V arg22 = (ptr22.address() == 0) ? null : c22.read(ptr22, (self22 ? i : 0) * size22);
                    final W arg23 = (ptr23.address() == 0) ? null : c23.read(ptr23, (self23 ? i : 0) * size23);
                    final X arg24 = (ptr24.address() == 0) ? null : c24.read(ptr24, (self24 ? i : 0) * size24);
                    final Y arg25 = (ptr25.address() == 0) ? null : c25.read(ptr25, (self25 ? i : 0) * size25);
                    final Z arg26 = (ptr26.address() == 0) ? null : c26.read(ptr26, (self26 ? i : 0) * size26);
                    final AA arg27 = (ptr27.address() == 0) ? null : c27.read(ptr27, (self27 ? i : 0) * size27);

                    // The callback gets the table's Iter and the row index, so it can reach the
                    // entity or other iterator data for this row.
                    callback.accept(iter, i, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17, arg18, arg19, arg20, arg21, arg22, arg23, arg24, arg25, arg26, arg27);
                }
            }
        }, world.arena());

        // The executor must be stored as the run action in desc before build() so that the created
        // system uses it.
        ecs_system_desc_t.run(this.desc, executor);
        return this.build();
    }
}
