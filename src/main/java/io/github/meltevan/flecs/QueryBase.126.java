package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the world and the native query handle shared by query types. Iteration methods take the
 * world's segment and this handle together.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback once per matched entity with that entity's id and 28
     * component values. The n-th Class argument is read from query field n, so the classes must be
     * passed in the query's term order. A field whose data pointer is null is passed to the
     * callback as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, A1, B1> void
    each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
         Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj,
         Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
         Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct,
         Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx, Class<Y> cy,
         Class<Z> cz, Class<A1> ca1, Class<B1> cb1,
         Component28WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, A1, B1> callback) {
        // Fails before any native call if this query has already been destroyed.
        checkDestroyed();
        // The iterator lives in this confined arena, so it is freed when the try block exits,
        // including when the callback throws. It can only be used from this thread.
        try (Arena tempArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tempArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was created. The method throws rather than passing
            // it to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Registry lookups and sizes do not change during iteration, so they are resolved
            // once, before the batch loop, rather than per batch or per entity.
            var c0 = world.componentRegistry().getComponent(ca);
            var c1 = world.componentRegistry().getComponent(cb);
            var c2 = world.componentRegistry().getComponent(cc);
            var c3 = world.componentRegistry().getComponent(cd);
            var c4 = world.componentRegistry().getComponent(ce);
            var c5 = world.componentRegistry().getComponent(cf);
            var c6 = world.componentRegistry().getComponent(cg);
            var c7 = world.componentRegistry().getComponent(ch);
            var c8 = world.componentRegistry().getComponent(ci);
            var c9 = world.componentRegistry().getComponent(cj);
            var c10 = world.componentRegistry().getComponent(ck);
            var c11 = world.componentRegistry().getComponent(cl);
            var c12 = world.componentRegistry().getComponent(cm);
            var c13 = world.componentRegistry().getComponent(cn);
            var c14 = world.componentRegistry().getComponent(co);
            var c15 = world.componentRegistry().getComponent(cp);
            var c16 = world.componentRegistry().getComponent(cq);
            var c17 = world.componentRegistry().getComponent(cr);
            var c18 = world.componentRegistry().getComponent(cs);
            var c19 = world.componentRegistry().getComponent(ct);
            var c20 = world.componentRegistry().getComponent(cu);
            var c21 = world.componentRegistry().getComponent(cv);
            var c22 = world.componentRegistry().getComponent(cw);
            var c23 = world.componentRegistry().getComponent(cx);
            var c24 = world.componentRegistry().getComponent(cy);
            var c25 = world.componentRegistry().getComponent(cz);
            var c26 = world.componentRegistry().getComponent(ca1);
            var c27 = world.componentRegistry().getComponent(cb1);

            long s0 = c0.size(), s1 = c1.size(), s2 = c2.size(), s3 = c3.size(), s4 = c4.size();
            long s5 = c5.size(), s6 = c6.size(), s7 = c7.size(), s8 = c8.size(), s9 = c9.size();
            long s10 = c10.size(), s11 = c11.size(), s12 = c12.size(), s13 = c13.size(), s14 = c14.size();
            long s15 = c15.size(), s16 = c16.size(), s17 = c17.size(), s18 = c18.size(), s19 = c19.size();
            long s20 = c20.size(), s21 = c21.size(), s22 = c22.size(), s23 = c23.size(), s24 = c24.size();
            long s25 = c25.size(), s26 = c26.size(), s27 = c27.size();

            // Each successful ecs_iter_next moves to the next batch of matched entities, and the
            // loop ends when it returns false. Field pointers, counts and self flags differ per
            // batch, so they are all re-read inside this loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                // The size passed must be the registered size of the field's component, because
                // the same value is used below as the per-entity stride.
                MemorySegment data0 = flecs_h.ecs_field_w_size(iterSeg, s0, (byte) 0);
                MemorySegment data1 = flecs_h.ecs_field_w_size(iterSeg, s1, (byte) 1);
                MemorySegment data2 = flecs_h.ecs_field_w_size(iterSeg, s2, (byte) 2);
                MemorySegment data3 = flecs_h.ecs_field_w_size(iterSeg, s3, (byte) 3);
                MemorySegment data4 = flecs_h.ecs_field_w_size(iterSeg, s4, (byte) 4);
                MemorySegment data5 = flecs_h.ecs_field_w_size(iterSeg, s5, (byte) 5);
                MemorySegment data6 = flecs_h.ecs_field_w_size(iterSeg, s6, (byte) 6);
                MemorySegment data7 = flecs_h.ecs_field_w_size(iterSeg, s7, (byte) 7);
                MemorySegment data8 = flecs_h.ecs_field_w_size(iterSeg, s8, (byte) 8);
                MemorySegment data9 = flecs_h.ecs_field_w_size(iterSeg, s9, (byte) 9);
                MemorySegment data10 = flecs_h.ecs_field_w_size(iterSeg, s10, (byte) 10);
                MemorySegment data11 = flecs_h.ecs_field_w_size(iterSeg, s11, (byte) 11);
                MemorySegment data12 = flecs_h.ecs_field_w_size(iterSeg, s12, (byte) 12);
                MemorySegment data13 = flecs_h.ecs_field_w_size(iterSeg, s13, (byte) 13);
                MemorySegment data14 = flecs_h.ecs_field_w_size(iterSeg, s14, (byte) 14);
                MemorySegment data15 = flecs_h.ecs_field_w_size(iterSeg, s15, (byte) 15);
                MemorySegment data16 = flecs_h.ecs_field_w_size(iterSeg, s16, (byte) 16);
                MemorySegment data17 = flecs_h.ecs_field_w_size(iterSeg, s17, (byte) 17);
                MemorySegment data18 = flecs_h.ecs_field_w_size(iterSeg, s18, (byte) 18);
                MemorySegment data19 = flecs_h.ecs_field_w_size(iterSeg, s19, (byte) 19);
                MemorySegment data20 = flecs_h.ecs_field_w_size(iterSeg, s20, (byte) 20);
                MemorySegment data21 = flecs_h.ecs_field_w_size(iterSeg, s21, (byte) 21);
                MemorySegment data22 = flecs_h.ecs_field_w_size(iterSeg, s22, (byte) 22);
                MemorySegment data23 = flecs_h.ecs_field_w_size(iterSeg, s23, (byte) 23);
                MemorySegment data24 = flecs_h.ecs_field_w_size(iterSeg, s24, (byte) 24);
                MemorySegment data25 = flecs_h.ecs_field_w_size(iterSeg, s25, (byte) 25);
                MemorySegment data26 = flecs_h.ecs_field_w_size(iterSeg, s26, (byte) 26);
                MemorySegment data27 = flecs_h.ecs_field_w_size(iterSeg, s27, (byte) 27);

                // Number of entities in this batch. It bounds both the entity array and every
                // owned field array.
                int count = ecs_iter_t.count(iterSeg);

                // Tells whether each field is stored per entity or resolved from elsewhere. This
                // picks between indexed and fixed-offset reads below.
                boolean iss0 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean iss1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean iss2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean iss3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean iss4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean iss5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean iss6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean iss7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean iss8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean iss9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean iss10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean iss11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean iss12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean iss13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean iss14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean iss15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean iss16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean iss17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean iss18 = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean iss19 = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean iss20 = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean iss21 = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean iss22 = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean iss23 = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean iss24 = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean iss25 = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean iss26 = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                boolean iss27 = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored contiguously, one per row of the batch.
                    long entity = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Fields not owned by the entity itself hold one shared value at offset 0
                    A cA = (data0.address() == 0) ? null : c0.read(data0, i * (iss0 ? 1 : 0) * s0);
                    // Offset example: i = 3 with a 12-byte component gives 36 when the field is
                    // owned, 0 when shared. Because the size is a long, the product is computed in
                    // long arithmetic and cannot overflow int. A null data pointer yields null
                    // instead of a read.
                    B cB = (data1.address() == 0) ? null : c1.read(data1, i * (iss1 ? 1 : 0) * s1);
                    C cC = (data2.address() == 0) ? null : c2.read(data2, i * (iss2 ? 1 : 0) * s2);
                    D cD = (data3.address() == 0) ? null : c3.read(data3, i * (iss3 ? 1 : 0) * s3);
                    E cE = (data4.address() == 0) ? null : c4.read(data4, i * (iss4 ? 1 : 0) * s4);
                    F cF = (data5.address() == 0) ? null : c5.read(data5, i * (iss5 ? 1 : 0) * s5);
                    G cG = (data6.address() == 0) ? null : c6.read(data6, i * (iss6 ? 1 : 0) * s6);
                    H cH = (data7.address() == 0) ? null : c7.read(data7, i * (iss7 ? 1 : 0) * s7);
                    I cI = (data8.address() == 0) ? null : c8.read(data8, i * (iss8 ? 1 : 0) * s8);
                    J cJ = (data9.address() == 0) ? null : c9.read(data9, i * (iss9 ? 1 : 0) * s9);
                    K cK = (data10.address() == 0) ? null : c10.read(data10, i * (iss10 ? 1 : 0) * s10);
                    L cL = (data11.address() == 0) ? null : c11.read(data11, i * (iss11 ? 1 : 0) * s11);
                    M cM = (data12.address() == 0) ? null : c12.read(data12, i * (iss12 ? 1 : 0) * s12);
                    N cN = (data13.address() == 0) ? null : c13.read(data13, i * (iss13 ? 1 : 0) * s13);
                    O cO = (data14.address() == 0) ? null : c14.read(data14, i * (iss14 ? 1 : 0) * s14);
                    P cP = (data15.address() == 0) ? null : c15.read(data15, i * (iss15 ? 1 : 0) * s15);
                    Q cQ = (data16.address() == 0) ? null : c16.read(data16, i * (iss16 ? 1 : 0) * s16);
                    R cR = (data17.address() == 0) ? null : c17.read(data17, i * (iss17 ? 1 : 0) * s17);
                    S cS = (data18.address() == 0) ? null : c18.read(data18, i * (iss18 ? 1 : 0) * s18);
                    T cT = (data19.address() == 0) ? null : c19.read(data19, i * (iss19 ? 1 : 0) * s19);
                    U cU = (data20.address() == 0) ? null : c20.read(data20, i * (iss20 ? 1 : 0) * s20);
                    V cV = (data21.address() == 0) ? null : c21.read(data21, i * (iss21 ? 1 : 0) * s21);
                    W cW = (data22.address() == 0) ? null : c22.read(data22, i * (iss22 ? 1 : 0) * s22);
                    X cX = (data23.address() == 0) ? null : c23.read(data23, i * (iss23 ? 1 : 0) * s23);
                    Y cY = (data24.address() == 0) ? null : c24.read(data24, i * (iss24 ? 1 : 0) * s24);
                    Z cZ = (data25.address() == 0) ? null : c25.read(data25, i * (iss25 ? 1 : 0) * s25);
                    A1 cA1 = (data26.address() == 0) ? null : c26.read(data26, i * (iss26 ? 1 : 0) * s26);
                    B1 cB1 = (data27.address() == 0) ? null : c27.read(data27, i * (iss27 ? 1 : 0) * s27);

                    // This runs inside the live iteration and the confined arena, so the callback
                    // is invoked on the calling thread, once per entity, in batch order.
                    callback.accept(entity, cA, cB, cC, cD, cE, cF, cG, cH, cI, cJ, cK, cL, cM, cN, cO, cP, cQ, cR, cS, cT, cU, cV, cW, cX, cY, cZ, cA1, cB1);
                }
            }
        }
    }

}
