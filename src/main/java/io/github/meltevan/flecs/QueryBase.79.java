package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once for each matched entity, passing the entity id and 22 component
     * values read through each Component.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> void each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
            Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj,
            Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
            Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct,
            Class<U> cu, Class<V> cv,
            Component22WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        // This runs first so that a destroyed query's native handle is never passed to flecs.
        this.checkDestroyed();
        MemorySegment iterSeg;
        int count;
        // The confined arena holds the native iterator struct. Closing it frees that struct,
        // including when the callback throws, so iterSeg must not escape this block.
        try (Arena tmpArena = Arena.ofConfined()) {
            iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // Without this check, a zero iterator address would reach ecs_iter_next.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once, before iteration, rather than once per batch or per
            // entity.
            Component<A> c0 = world.componentRegistry().getComponent(ca);
            Component<B> c1 = world.componentRegistry().getComponent(cb);
            Component<C> c2 = world.componentRegistry().getComponent(cc);
            Component<D> c3 = world.componentRegistry().getComponent(cd);
            Component<E> c4 = world.componentRegistry().getComponent(ce);
            Component<F> c5 = world.componentRegistry().getComponent(cf);
            Component<G> c6 = world.componentRegistry().getComponent(cg);
            Component<H> c7 = world.componentRegistry().getComponent(ch);
            Component<I> c8 = world.componentRegistry().getComponent(ci);
            Component<J> c9 = world.componentRegistry().getComponent(cj);
            Component<K> c10 = world.componentRegistry().getComponent(ck);
            Component<L> c11 = world.componentRegistry().getComponent(cl);
            Component<M> c12 = world.componentRegistry().getComponent(cm);
            Component<N> c13 = world.componentRegistry().getComponent(cn);
            Component<O> c14 = world.componentRegistry().getComponent(co);
            Component<P> c15 = world.componentRegistry().getComponent(cp);
            Component<Q> c16 = world.componentRegistry().getComponent(cq);
            Component<R> c17 = world.componentRegistry().getComponent(cr);
            Component<S> c18 = world.componentRegistry().getComponent(cs);
            Component<T> c19 = world.componentRegistry().getComponent(ct);
            Component<U> c20 = world.componentRegistry().getComponent(cu);
            Component<V> c21 = world.componentRegistry().getComponent(cv);

            // Sizes depend only on the component, so they are read once. ecs_field_w_size needs
            // them, and they are also the stride between entities in a column.
            long s0 = c0.size(), s1 = c1.size(), s2 = c2.size(), s3 = c3.size();
            long s4 = c4.size(), s5 = c5.size(), s6 = c6.size(), s7 = c7.size();
            long s8 = c8.size(), s9 = c9.size(), s10 = c10.size(), s11 = c11.size();
            long s12 = c12.size(), s13 = c13.size(), s14 = c14.size(), s15 = c15.size();
            long s16 = c16.size(), s17 = c17.size(), s18 = c18.size(), s19 = c19.size();
            long s20 = c20.size(), s21 = c21.size();

            // Each call moves to the next matched batch, whose column arrays and count differ from
            // the previous one. Column pointers, counts and self flags are therefore fetched again
            // on every pass and must not be hoisted out of this loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field index n is paired with the nth class argument and the nth callback
                // parameter. The class order must follow the query's term order, or columns are
                // decoded with the wrong component's layout and size.
                MemorySegment col0 = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment col1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment col2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment col3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);
                MemorySegment col4 = flecs_h.ecs_field_w_size(iterSeg, s4, (byte) 4);
                MemorySegment col5 = flecs_h.ecs_field_w_size(iterSeg, s5, (byte) 5);
                MemorySegment col6 = flecs_h.ecs_field_w_size(iterSeg, s6, (byte) 6);
                MemorySegment col7 = flecs_h.ecs_field_w_size(iterSeg, s7, (byte) 7);
                MemorySegment col8 = flecs_h.ecs_field_w_size(iterSeg, s8, (byte) 8);
                MemorySegment col9 = flecs_h.ecs_field_w_size(iterSeg, s9, (byte) 9);
                MemorySegment col10 = flecs_h.ecs_field_w_size(iterSeg, s10, (byte) 10);
                MemorySegment col11 = flecs_h.ecs_field_w_size(iterSeg, s11, (byte) 11);
                MemorySegment col12 = flecs_h.ecs_field_w_size(iterSeg, s12, (byte) 12);
                MemorySegment col13 = flecs_h.ecs_field_w_size(iterSeg, s13, (byte) 13);
                MemorySegment col14 = flecs_h.ecs_field_w_size(iterSeg, s14, (byte) 14);
                MemorySegment col15 = flecs_h.ecs_field_w_size(iterSeg, s15, (byte) 15);
                MemorySegment col16 = flecs_h.ecs_field_w_size(iterSeg, s16, (byte) 16);
                MemorySegment col17 = flecs_h.ecs_field_w_size(iterSeg, s17, (byte) 17);
                MemorySegment col18 = flecs_h.ecs_field_w_size(iterSeg, s18, (byte) 18);
                MemorySegment col19 = flecs_h.ecs_field_w_size(iterSeg, s19, (byte) 19);
                MemorySegment col20 = flecs_h.ecs_field_w_size(iterSeg, s20, (byte) 20);
                MemorySegment col21 = flecs_h.ecs_field_w_size(iterSeg, s21, (byte) 21);
                // A batch with count 0 skips the inner loop and calls the callback for no entity.
                count = ecs_iter_t.count(iterSeg);

                // A field that is not owned by the entity holds a single shared value
                boolean self0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                // Ownership can change from one batch to the next, so every field's flag is read
                // again for each batch.
                boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean self18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean self19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean self20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean self21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);

                for (int i = 0; i < count; i++) {
                    // Entity ids are read as 64-bit values from the batch's entity array, at the
                    // same index i used for the owned columns.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // The byte offset is (self ? i : 0) * size. With size 12, entity 3 of an owned
                    // field is read at offset 36, while a shared field is read at offset 0 for
                    // every entity in the batch. A zero column address means the field has no data
                    // for this batch, and the callback gets null in that position.
                    A a = col0.address() == 0 ? null : c0.read(col0, (self0 ? i : 0) * s0);
                    B b = col1.address() == 0 ? null : c1.read(col1, (self1 ? i : 0) * s1);
                    C cc2 = col2.address() == 0 ? null : c2.read(col2, (self2 ? i : 0) * s2);
                    D d = col3.address() == 0 ? null : c3.read(col3, (self3 ? i : 0) * s3);
                    E e = col4.address() == 0 ? null : c4.read(col4, (self4 ? i : 0) * s4);
                    F f = col5.address() == 0 ? null : c5.read(col5, (self5 ? i : 0) * s5);
                    G g = col6.address() == 0 ? null : c6.read(col6, (self6 ? i : 0) * s6);
                    H h = col7.address() == 0 ? null : c7.read(col7, (self7 ? i : 0) * s7);
                    I ii = col8.address() == 0 ? null : c8.read(col8, (self8 ? i : 0) * s8);
                    J j = col9.address() == 0 ? null : c9.read(col9, (self9 ? i : 0) * s9);
                    K k = col10.address() == 0 ? null : c10.read(col10, (self10 ? i : 0) * s10);
                    L l = col11.address() == 0 ? null : c11.read(col11, (self11 ? i : 0) * s11);
                    M m = col12.address() == 0 ? null : c12.read(col12, (self12 ? i : 0) * s12);
                    N n = col13.address() == 0 ? null : c13.read(col13, (self13 ? i : 0) * s13);
                    O o = col14.address() == 0 ? null : c14.read(col14, (self14 ? i : 0) * s14);
                    P p = col15.address() == 0 ? null : c15.read(col15, (self15 ? i : 0) * s15);
                    Q q = col16.address() == 0 ? null : c16.read(col16, (self16 ? i : 0) * s16);
                    R r = col17.address() == 0 ? null : c17.read(col17, (self17 ? i : 0) * s17);
                    S s = col18.address() == 0 ? null : c18.read(col18, (self18 ? i : 0) * s18);
                    T t = col19.address() == 0 ? null : c19.read(col19, (self19 ? i : 0) * s19);
                    U u = col20.address() == 0 ? null : c20.read(col20, (self20 ? i : 0) * s20);
                    V v = col21.address() == 0 ? null : c21.read(col21, (self21 ? i : 0) * s21);
                    callback.accept(entityId, a, b, cc2, d, e, f, g, h, ii, j, k, l, m, n, o, p, q, r, s, t, u, v);
                }
            }
        }
    }
}
