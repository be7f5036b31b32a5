package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for queries: holds the owning world and the native query handle that iterators are created
 * from.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates the query results over 25 component types and passes a view of each
     * matched component to the callback, once per entity.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView> void eachView(
            Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5, Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9,
            Class<J> c10, Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15, Class<P> c16,
            Class<Q> c17, Class<R> c18, Class<S> c19, Class<T> c20, Class<U> c21, Class<V> c22, Class<W> c23, Class<X> c24,
            Class<Y> c25,
            ComponentView25WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the method returns or
        // throws. Neither itSeg nor the Iter wrapping it may be used after this call or from
        // another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment itSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Stopping here keeps the field reads
            // below from dereferencing address 0.
            if (itSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Registry lookups and sizes are resolved once per call rather than once per batch or
            // entity.
            Component<?> comp1 = world.componentRegistry().getComponent(c1);
            Component<?> comp2 = world.componentRegistry().getComponent(c2);
            Component<?> comp3 = world.componentRegistry().getComponent(c3);
            Component<?> comp4 = world.componentRegistry().getComponent(c4);
            Component<?> comp5 = world.componentRegistry().getComponent(c5);
            Component<?> comp6 = world.componentRegistry().getComponent(c6);
            Component<?> comp7 = world.componentRegistry().getComponent(c7);
            Component<?> comp8 = world.componentRegistry().getComponent(c8);
            Component<?> comp9 = world.componentRegistry().getComponent(c9);
            Component<?> comp10 = world.componentRegistry().getComponent(c10);
            Component<?> comp11 = world.componentRegistry().getComponent(c11);
            Component<?> comp12 = world.componentRegistry().getComponent(c12);
            Component<?> comp13 = world.componentRegistry().getComponent(c13);
            Component<?> comp14 = world.componentRegistry().getComponent(c14);
            Component<?> comp15 = world.componentRegistry().getComponent(c15);
            Component<?> comp16 = world.componentRegistry().getComponent(c16);
            Component<?> comp17 = world.componentRegistry().getComponent(c17);
            Component<?> comp18 = world.componentRegistry().getComponent(c18);
            Component<?> comp19 = world.componentRegistry().getComponent(c19);
            Component<?> comp20 = world.componentRegistry().getComponent(c20);
            Component<?> comp21 = world.componentRegistry().getComponent(c21);
            Component<?> comp22 = world.componentRegistry().getComponent(c22);
            Component<?> comp23 = world.componentRegistry().getComponent(c23);
            Component<?> comp24 = world.componentRegistry().getComponent(c24);
            Component<?> comp25 = world.componentRegistry().getComponent(c25);
            // Each size is used both to fetch the field column and as the stride between
            // consecutive entities in a self-owned field.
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

            // Views are acquired only between enterIteration and exitIteration. The finally below
            // keeps the pair balanced even when the callback or a native call throws.
            world.viewCache().enterIteration();
            try {
                // The same view objects are reused for every entity and only rebased, so a view
                // kept after accept returns will show whatever entity was rebased onto it later.
                // The cast is unchecked: VA erases to ComponentView, so a view type that does not
                // match c1 is only caught, as a ClassCastException, where the callback uses it.
                VA v1 = (VA) world.viewCache().acquireComponentMutView(c1);
                VB v2 = (VB) world.viewCache().acquireComponentMutView(c2);
                VC v3 = (VC) world.viewCache().acquireComponentMutView(c3);
                VD v4 = (VD) world.viewCache().acquireComponentMutView(c4);
                VE v5 = (VE) world.viewCache().acquireComponentMutView(c5);
                VF v6 = (VF) world.viewCache().acquireComponentMutView(c6);
                VG v7 = (VG) world.viewCache().acquireComponentMutView(c7);
                VH v8 = (VH) world.viewCache().acquireComponentMutView(c8);
                VI v9 = (VI) world.viewCache().acquireComponentMutView(c9);
                VJ v10 = (VJ) world.viewCache().acquireComponentMutView(c10);
                VK v11 = (VK) world.viewCache().acquireComponentMutView(c11);
                VL v12 = (VL) world.viewCache().acquireComponentMutView(c12);
                VM v13 = (VM) world.viewCache().acquireComponentMutView(c13);
                VN v14 = (VN) world.viewCache().acquireComponentMutView(c14);
                VO v15 = (VO) world.viewCache().acquireComponentMutView(c15);
                VP v16 = (VP) world.viewCache().acquireComponentMutView(c16);
                VQ v17 = (VQ) world.viewCache().acquireComponentMutView(c17);
                VR v18 = (VR) world.viewCache().acquireComponentMutView(c18);
                VS v19 = (VS) world.viewCache().acquireComponentMutView(c19);
                VT v20 = (VT) world.viewCache().acquireComponentMutView(c20);
                VU v21 = (VU) world.viewCache().acquireComponentMutView(c21);
                VV v22 = (VV) world.viewCache().acquireComponentMutView(c22);
                VW v23 = (VW) world.viewCache().acquireComponentMutView(c23);
                VX v24 = (VX) world.viewCache().acquireComponentMutView(c24);
                VY v25 = (VY) world.viewCache().acquireComponentMutView(c25);

                // One Iter serves the whole query. setIterSeg below refreshes it for each batch
                // before any callback sees it.
                Iter iter = new Iter(itSeg, this.world);

                // Each pass yields one batch of entities that share a table. The loop ends when
                // ecs_iter_next returns false.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    iter.setIterSeg(itSeg);
                    // Field indices 0 to 24 follow the order of c1 to c25, so the query's terms
                    // must be declared in that same order. The size passed must be the registered
                    // size of that component.
                    long b1 = flecs_h.ecs_field_w_size(itSeg, size1, (byte) 0).address();
                    long b2 = flecs_h.ecs_field_w_size(itSeg, size2, (byte) 1).address();
                    long b3 = flecs_h.ecs_field_w_size(itSeg, size3, (byte) 2).address();
                    long b4 = flecs_h.ecs_field_w_size(itSeg, size4, (byte) 3).address();
                    long b5 = flecs_h.ecs_field_w_size(itSeg, size5, (byte) 4).address();
                    long b6 = flecs_h.ecs_field_w_size(itSeg, size6, (byte) 5).address();
                    long b7 = flecs_h.ecs_field_w_size(itSeg, size7, (byte) 6).address();
                    long b8 = flecs_h.ecs_field_w_size(itSeg, size8, (byte) 7).address();
                    long b9 = flecs_h.ecs_field_w_size(itSeg, size9, (byte) 8).address();
                    long b10 = flecs_h.ecs_field_w_size(itSeg, size10, (byte) 9).address();
                    long b11 = flecs_h.ecs_field_w_size(itSeg, size11, (byte) 10).address();
                    long b12 = flecs_h.ecs_field_w_size(itSeg, size12, (byte) 11).address();
                    long b13 = flecs_h.ecs_field_w_size(itSeg, size13, (byte) 12).address();
                    long b14 = flecs_h.ecs_field_w_size(itSeg, size14, (byte) 13).address();
                    long b15 = flecs_h.ecs_field_w_size(itSeg, size15, (byte) 14).address();
                    long b16 = flecs_h.ecs_field_w_size(itSeg, size16, (byte) 15).address();
                    long b17 = flecs_h.ecs_field_w_size(itSeg, size17, (byte) 16).address();
                    long b18 = flecs_h.ecs_field_w_size(itSeg, size18, (byte) 17).address();
                    long b19 = flecs_h.ecs_field_w_size(itSeg, size19, (byte) 18).address();
                    long b20 = flecs_h.ecs_field_w_size(itSeg, size20, (byte) 19).address();
                    long b21 = flecs_h.ecs_field_w_size(itSeg, size21, (byte) 20).address();
                    long b22 = flecs_h.ecs_field_w_size(itSeg, size22, (byte) 21).address();
                    long b23 = flecs_h.ecs_field_w_size(itSeg, size23, (byte) 22).address();
                    long b24 = flecs_h.ecs_field_w_size(itSeg, size24, (byte) 23).address();
                    long b25 = flecs_h.ecs_field_w_size(itSeg, size25, (byte) 24).address();

                    // A batch with count 0 skips the inner loop, so the callback is not called for
                    // it.
                    int count = ecs_iter_t.count(itSeg);

                    // A field is not self when its value comes from an entity other than the one
                    // being iterated, so one value is shared by the whole batch.
                    boolean s1 = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                    boolean s2 = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                    boolean s3 = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                    boolean s4 = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    boolean s5 = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                    boolean s6 = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                    boolean s7 = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                    boolean s8 = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    boolean s9 = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                    boolean s10 = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                    boolean s11 = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                    boolean s12 = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    boolean s13 = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                    boolean s14 = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                    boolean s15 = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                    boolean s16 = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    boolean s17 = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                    boolean s18 = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                    boolean s19 = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                    boolean s20 = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                    boolean s21 = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                    boolean s22 = flecs_h.ecs_field_is_self(itSeg, (byte) 21);
                    boolean s23 = flecs_h.ecs_field_is_self(itSeg, (byte) 22);
                    boolean s24 = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                    boolean s25 = flecs_h.ecs_field_is_self(itSeg, (byte) 24);

                    // Fields not owned by the entity itself share one value, so their view stays fixed
                    long stp1 = s1 ? size1 : 0;
                    // For a self field of size 12 starting at 0x1000, entity 0 reads 0x1000,
                    // entity 1 reads 0x100C and entity 3 reads 0x1024. A shared field has stride
                    // 0, so every entity reads the single value at b1.
                    long cur1 = b1;
                    // Shared fields are based once per batch here, so the inner loop only rebases
                    // the self-owned ones.
                    if (!s1) v1.setBaseAddress(b1);

                    long stp2 = s2 ? size2 : 0;
                    long cur2 = b2;
                    if (!s2) v2.setBaseAddress(b2);

                    long stp3 = s3 ? size3 : 0;
                    long cur3 = b3;
                    if (!s3) v3.setBaseAddress(b3);

                    long stp4 = s4 ? size4 : 0;
                    long cur4 = b4;
                    if (!s4) v4.setBaseAddress(b4);

                    long stp5 = s5 ? size5 : 0;
                    long cur5 = b5;
                    if (!s5) v5.setBaseAddress(b5);

                    long stp6 = s6 ? size6 : 0;
                    long cur6 = b6;
                    if (!s6) v6.setBaseAddress(b6);

                    long stp7 = s7 ? size7 : 0;
                    long cur7 = b7;
                    if (!s7) v7.setBaseAddress(b7);

                    long stp8 = s8 ? size8 : 0;
                    long cur8 = b8;
                    if (!s8) v8.setBaseAddress(b8);

                    long stp9 = s9 ? size9 : 0;
                    long cur9 = b9;
                    if (!s9) v9.setBaseAddress(b9);

                    long stp10 = s10 ? size10 : 0;
                    long cur10 = b10;
                    if (!s10) v10.setBaseAddress(b10);

                    long stp11 = s11 ? size11 : 0;
                    long cur11 = b11;
                    if (!s11) v11.setBaseAddress(b11);

                    long stp12 = s12 ? size12 : 0;
                    long cur12 = b12;
                    if (!s12) v12.setBaseAddress(b12);

                    long stp13 = s13 ? size13 : 0;
                    long cur13 = b13;
                    if (!s13) v13.setBaseAddress(b13);

                    long stp14 = s14 ? size14 : 0;
                    long cur14 = b14;
                    if (!s14) v14.setBaseAddress(b14);

                    long stp15 = s15 ? size15 : 0;
                    long cur15 = b15;
                    if (!s15) v15.setBaseAddress(b15);

                    long stp16 = s16 ? size16 : 0;
                    long cur16 = b16;
                    if (!s16) v16.setBaseAddress(b16);

                    long stp17 = s17 ? size17 : 0;
                    long cur17 = b17;
                    if (!s17) v17.setBaseAddress(b17);

                    long stp18 = s18 ? size18 : 0;
                    long cur18 = b18;
                    if (!s18) v18.setBaseAddress(b18);

                    long stp19 = s19 ? size19 : 0;
                    long cur19 = b19;
                    if (!s19) v19.setBaseAddress(b19);

                    long stp20 = s20 ? size20 : 0;
                    long cur20 = b20;
                    if (!s20) v20.setBaseAddress(b20);

                    long stp21 = s21 ? size21 : 0;
                    long cur21 = b21;
                    if (!s21) v21.setBaseAddress(b21);

                    long stp22 = s22 ? size22 : 0;
                    long cur22 = b22;
                    if (!s22) v22.setBaseAddress(b22);

                    long stp23 = s23 ? size23 : 0;
                    long cur23 = b23;
                    if (!s23) v23.setBaseAddress(b23);

                    long stp24 = s24 ? size24 : 0;
                    long cur24 = b24;
                    if (!s24) v24.setBaseAddress(b24);

                    long stp25 = s25 ? size25 : 0;
                    long cur25 = b25;
                    if (!s25) v25.setBaseAddress(b25);

                    for (int i = 0; i < count; i++) {
                        if (s1) v1.setBaseAddress(cur1);
                        if (s2) v2.setBaseAddress(cur2);
                        if (s3) v3.setBaseAddress(cur3);
                        if (s4) v4.setBaseAddress(cur4);
                        if (s5) v5.setBaseAddress(cur5);
                        if (s6) v6.setBaseAddress(cur6);
                        if (s7) v7.setBaseAddress(cur7);
                        if (s8) v8.setBaseAddress(cur8);
                        if (s9) v9.setBaseAddress(cur9);
                        if (s10) v10.setBaseAddress(cur10);
                        if (s11) v11.setBaseAddress(cur11);
                        if (s12) v12.setBaseAddress(cur12);
                        if (s13) v13.setBaseAddress(cur13);
                        if (s14) v14.setBaseAddress(cur14);
                        if (s15) v15.setBaseAddress(cur15);
                        if (s16) v16.setBaseAddress(cur16);
                        if (s17) v17.setBaseAddress(cur17);
                        if (s18) v18.setBaseAddress(cur18);
                        if (s19) v19.setBaseAddress(cur19);
                        if (s20) v20.setBaseAddress(cur20);
                        if (s21) v21.setBaseAddress(cur21);
                        if (s22) v22.setBaseAddress(cur22);
                        if (s23) v23.setBaseAddress(cur23);
                        if (s24) v24.setBaseAddress(cur24);
                        if (s25) v25.setBaseAddress(cur25);

                        callback.accept(iter, i, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23, v24, v25);

                        // Advancing after the callback leaves each cur at the next entity's value,
                        // ready for the rebasing at the top of the loop. Shared fields add 0 and
                        // stay put.
                        cur1 += stp1;
                        cur2 += stp2;
                        cur3 += stp3;
                        cur4 += stp4;
                        cur5 += stp5;
                        cur6 += stp6;
                        cur7 += stp7;
                        cur8 += stp8;
                        cur9 += stp9;
                        cur10 += stp10;
                        cur11 += stp11;
                        cur12 += stp12;
                        cur13 += stp13;
                        cur14 += stp14;
                        cur15 += stp15;
                        cur16 += stp16;
                        cur17 += stp17;
                        cur18 += stp18;
                        cur19 += stp19;
                        cur20 += stp20;
                        cur21 += stp21;
                        cur22 += stp22;
                        cur23 += stp23;
                        cur24 += stp24;
                        cur25 += stp25;
                    }
                }
            } finally {
                // Runs even when iteration stops early through an exception from the callback.
                world.viewCache().exitIteration();
            }
        }
    }

}
