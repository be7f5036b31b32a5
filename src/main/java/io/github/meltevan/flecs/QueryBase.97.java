package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first entity whose 24 field values satisfy the predicate, or 0 when
     * none does. The nth class is read from query field n, so the classes must be passed in the
     * query's term order. The field count (24) must not exceed the query's field count.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> long find(
            Class<A> componentClassA,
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
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Class<V> componentClassV,
            Class<W> componentClassW,
            Class<X> componentClassX,
            Component24Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> predicate) {

        // Runs before any native call so that a destroyed query fails here instead of being handed
        // to flecs.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena, so it is freed when the try block ends
        // and is usable only from this thread. Neither the iterator nor the segments read from it
        // may outlive the call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and their sizes are resolved once, before iteration, rather than per
            // batch or per entity.
            Component<A> c0 = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> c1 = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> c2 = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> c3 = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> c4 = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> c5 = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> c6 = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> c7 = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> c8 = this.world.componentRegistry().getComponent(componentClassI);
            Component<J> c9 = this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> c10 = this.world.componentRegistry().getComponent(componentClassK);
            Component<L> c11 = this.world.componentRegistry().getComponent(componentClassL);
            Component<M> c12 = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> c13 = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> c14 = this.world.componentRegistry().getComponent(componentClassO);
            Component<P> c15 = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> c16 = this.world.componentRegistry().getComponent(componentClassQ);
            Component<R> c17 = this.world.componentRegistry().getComponent(componentClassR);
            Component<S> c18 = this.world.componentRegistry().getComponent(componentClassS);
            Component<T> c19 = this.world.componentRegistry().getComponent(componentClassT);
            Component<U> c20 = this.world.componentRegistry().getComponent(componentClassU);
            Component<V> c21 = this.world.componentRegistry().getComponent(componentClassV);
            Component<W> c22 = this.world.componentRegistry().getComponent(componentClassW);
            Component<X> c23 = this.world.componentRegistry().getComponent(componentClassX);

            // Each size is used twice: as the expected element size passed to ecs_field_w_size,
            // and as the byte stride between consecutive entities.
            long s0 = c0.size();
            long s1 = c1.size();
            long s2 = c2.size();
            long s3 = c3.size();
            long s4 = c4.size();
            long s5 = c5.size();
            long s6 = c6.size();
            long s7 = c7.size();
            long s8 = c8.size();
            long s9 = c9.size();
            long s10 = c10.size();
            long s11 = c11.size();
            long s12 = c12.size();
            long s13 = c13.size();
            long s14 = c14.size();
            long s15 = c15.size();
            long s16 = c16.size();
            long s17 = c17.size();
            long s18 = c18.size();
            long s19 = c19.size();
            long s20 = c20.size();
            long s21 = c21.size();
            long s22 = c22.size();
            long s23 = c23.size();

            // Each step yields one batch of entities that share a table. Field pointers and the
            // entity array are fetched again per batch because they change between tables.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment a0Seg = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment a1Seg = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment a2Seg = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment a3Seg = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);
                MemorySegment a4Seg = flecs_h.ecs_field_w_size(iterSeg, s4, (byte) 4);
                MemorySegment a5Seg = flecs_h.ecs_field_w_size(iterSeg, s5, (byte) 5);
                MemorySegment a6Seg = flecs_h.ecs_field_w_size(iterSeg, s6, (byte) 6);
                MemorySegment a7Seg = flecs_h.ecs_field_w_size(iterSeg, s7, (byte) 7);
                MemorySegment a8Seg = flecs_h.ecs_field_w_size(iterSeg, s8, (byte) 8);
                MemorySegment a9Seg = flecs_h.ecs_field_w_size(iterSeg, s9, (byte) 9);
                MemorySegment a10Seg = flecs_h.ecs_field_w_size(iterSeg, s10, (byte) 10);
                MemorySegment a11Seg = flecs_h.ecs_field_w_size(iterSeg, s11, (byte) 11);
                MemorySegment a12Seg = flecs_h.ecs_field_w_size(iterSeg, s12, (byte) 12);
                MemorySegment a13Seg = flecs_h.ecs_field_w_size(iterSeg, s13, (byte) 13);
                MemorySegment a14Seg = flecs_h.ecs_field_w_size(iterSeg, s14, (byte) 14);
                MemorySegment a15Seg = flecs_h.ecs_field_w_size(iterSeg, s15, (byte) 15);
                MemorySegment a16Seg = flecs_h.ecs_field_w_size(iterSeg, s16, (byte) 16);
                MemorySegment a17Seg = flecs_h.ecs_field_w_size(iterSeg, s17, (byte) 17);
                MemorySegment a18Seg = flecs_h.ecs_field_w_size(iterSeg, s18, (byte) 18);
                MemorySegment a19Seg = flecs_h.ecs_field_w_size(iterSeg, s19, (byte) 19);
                MemorySegment a20Seg = flecs_h.ecs_field_w_size(iterSeg, s20, (byte) 20);
                MemorySegment a21Seg = flecs_h.ecs_field_w_size(iterSeg, s21, (byte) 21);
                MemorySegment a22Seg = flecs_h.ecs_field_w_size(iterSeg, s22, (byte) 22);
                MemorySegment a23Seg = flecs_h.ecs_field_w_size(iterSeg, s23, (byte) 23);

                // The number of entities in this batch. It bounds the index into the entity array
                // and every self-owned field column.
                int count = ecs_iter_t.count(iterSeg);

                // A field that is not self-owned comes from another entity, and one value serves
                // the whole batch. Its offset is therefore always 0 rather than i times the size.
                boolean f0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean f1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean f2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean f3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean f4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean f5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean f6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean f7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean f8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean f9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean f10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean f11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean f12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean f13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean f14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean f15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean f16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean f17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean f18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean f19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean f20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean f21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean f22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean f23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);

                for (int i = 0; i < count; i++) {
                    // A null field pointer means this batch has no data for the field, and the
                    // predicate receives null for it. Offset example: for a self-owned 12-byte
                    // component at i = 3, the read starts at byte 36. For a shared field it starts
                    // at byte 0.
                    A c0Val = (a0Seg.address() == 0) ? null : c0.read(a0Seg, (f0 ? i : 0) * s0);
                    B c1Val = (a1Seg.address() == 0) ? null : c1.read(a1Seg, (f1 ? i : 0) * s1);
                    C c2Val = (a2Seg.address() == 0) ? null : c2.read(a2Seg, (f2 ? i : 0) * s2);
                    D c3Val = (a3Seg.address() == 0) ? null : c3.read(a3Seg, (f3 ? i : 0) * s3);
                    E c4Val = (a4Seg.address() == 0) ? null : c4.read(a4Seg, (f4 ? i : 0) * s4);
                    F c5Val = (a5Seg.address() == 0) ? null : c5.read(a5Seg, (f5 ? i : 0) * s5);
                    G c6Val = (a6Seg.address() == 0) ? null : c6.read(a6Seg, (f6 ? i : 0) * s6);
                    H c7Val = (a7Seg.address() == 0) ? null : c7.read(a7Seg, (f7 ? i : 0) * s7);
                    I c8Val = (a8Seg.address() == 0) ? null : c8.read(a8Seg, (f8 ? i : 0) * s8);
                    J c9Val = (a9Seg.address() == 0) ? null : c9.read(a9Seg, (f9 ? i : 0) * s9);
                    K c10Val = (a10Seg.address() == 0) ? null : c10.read(a10Seg, (f10 ? i : 0) * s10);
                    L c11Val = (a11Seg.address() == 0) ? null : c11.read(a11Seg, (f11 ? i : 0) * s11);
                    M c12Val = (a12Seg.address() == 0) ? null : c12.read(a12Seg, (f12 ? i : 0) * s12);
                    N c13Val = (a13Seg.address() == 0) ? null : c13.read(a13Seg, (f13 ? i : 0) * s13);
                    O c14Val = (a14Seg.address() == 0) ? null : c14.read(a14Seg, (f14 ? i : 0) * s14);
                    P c15Val = (a15Seg.address() == 0) ? null : c15.read(a15Seg, (f15 ? i : 0) * s15);
                    Q c16Val = (a16Seg.address() == 0) ? null : c16.read(a16Seg, (f16 ? i : 0) * s16);
                    R c17Val = (a17Seg.address() == 0) ? null : c17.read(a17Seg, (f17 ? i : 0) * s17);
                    S c18Val = (a18Seg.address() == 0) ? null : c18.read(a18Seg, (f18 ? i : 0) * s18);
                    T c19Val = (a19Seg.address() == 0) ? null : c19.read(a19Seg, (f19 ? i : 0) * s19);
                    U c20Val = (a20Seg.address() == 0) ? null : c20.read(a20Seg, (f20 ? i : 0) * s20);
                    V c21Val = (a21Seg.address() == 0) ? null : c21.read(a21Seg, (f21 ? i : 0) * s21);
                    W c22Val = (a22Seg.address() == 0) ? null : c22.read(a22Seg, (f22 ? i : 0) * s22);
                    X c23Val = (a23Seg.address() == 0) ? null : c23.read(a23Seg, (f23 ? i : 0) * s23);

                    // Evaluation stops at the first match, so which entity is returned depends on
                    // batch order and entity order within each batch.
                    if (predicate.test(c0Val, c1Val, c2Val, c3Val, c4Val, c5Val, c6Val, c7Val, c8Val, c9Val, c10Val, c11Val, c12Val, c13Val, c14Val, c15Val, c16Val, c17Val, c18Val, c19Val,
                            c20Val, c21Val, c22Val, c23Val)) {
                        // Leaving the loop early skips the remaining ecs_iter_next calls, so the
                        // iterator is finalized explicitly before returning. When no entity
                        // matches, the loop instead runs until ecs_iter_next returns false.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The entity array holds 64-bit ids, and index i lines up with the field
                        // offsets computed for i.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // 0 is the result when no entity matches. Flecs never uses 0 as a valid entity id, so
        // callers can check the result against 0.
        return 0;
    }

}
