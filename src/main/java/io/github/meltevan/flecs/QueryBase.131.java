package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers: holds the owning world and the native query segment that every
 * iteration call runs against.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // Runs the query over 28 components and hands each matching row to the callback as mutable component views.
    @SuppressWarnings("unchecked")
    public <A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,AA,AB,
            VA extends ComponentView,VB extends ComponentView,VC extends ComponentView,VD extends ComponentView,
            VE extends ComponentView,VF extends ComponentView,VG extends ComponentView,VH extends ComponentView,
            VI extends ComponentView,VJ extends ComponentView,VK extends ComponentView,VL extends ComponentView,
            VM extends ComponentView,VN extends ComponentView,VO extends ComponentView,VP extends ComponentView,
            VQ extends ComponentView,VR extends ComponentView,VS extends ComponentView,VT extends ComponentView,
            VU extends ComponentView,VV extends ComponentView,VW extends ComponentView,VX extends ComponentView,
            VY extends ComponentView,VZ extends ComponentView,VAA extends ComponentView,VAB extends ComponentView>
    void eachView(Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5, Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10,
                  Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15, Class<P> c16, Class<Q> c17, Class<R> c18, Class<S> c19, Class<T> c20,
                  Class<U> c21, Class<V> c22, Class<W> c23, Class<X> c24, Class<Y> c25, Class<Z> c26, Class<AA> c27, Class<AB> c28,
                  ComponentView28WithIterCallback<VA,VB,VC,VD,VE,VF,VG,VH,VI,VJ,VK,VL,VM,VN,VO,VP,VQ,VR,VS,VT,VU,VV,VW,VX,VY,VZ,VAA,VAB> callback) {
        checkDestroyed();
        // The confined arena owns the iterator's native memory, so the iterator is freed when this
        // block exits and iteration must stay on the calling thread.
        try (Arena ta = Arena.ofConfined()) {
            MemorySegment itSeg = flecs_h.ecs_query_iter(ta, world.worldSeg(), querySeg);
            // A zero address means no iterator was created. Stop here before any view state is
            // touched.
            if (itSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            var cr = world.componentRegistry();
            Component<?> ia = cr.getComponent(c1), i2 = cr.getComponent(c2), i3 = cr.getComponent(c3), i4 = cr.getComponent(c4), i5 = cr.getComponent(c5), i6 = cr.getComponent(c6), i7 = cr.getComponent(c7), i8 = cr.getComponent(c8), i9 = cr.getComponent(c9), i10 = cr.getComponent(c10),
                    i11 = cr.getComponent(c11), i12 = cr.getComponent(c12), i13 = cr.getComponent(c13), i14 = cr.getComponent(c14), i15 = cr.getComponent(c15), i16 = cr.getComponent(c16), i17 = cr.getComponent(c17), i18 = cr.getComponent(c18), i19 = cr.getComponent(c19), i20 = cr.getComponent(c20),
                    i21 = cr.getComponent(c21), i22 = cr.getComponent(c22), i23 = cr.getComponent(c23), i24 = cr.getComponent(c24), i25 = cr.getComponent(c25), i26 = cr.getComponent(c26), i27 = cr.getComponent(c27), i28 = cr.getComponent(c28);

            // Component sizes are read once, before iteration starts. Each size is both the field
            // size passed to flecs and the per-row stride for owned fields.
            long s1 = ia.size(), s2 = i2.size(), s3 = i3.size(), s4 = i4.size(), s5 = i5.size(), s6 = i6.size(), s7 = i7.size(), s8 = i8.size(), s9 = i9.size(), s10 = i10.size();
            long s11 = i11.size(), s12 = i12.size(), s13 = i13.size(), s14 = i14.size(), s15 = i15.size(), s16 = i16.size(), s17 = i17.size(), s18 = i18.size(), s19 = i19.size(), s20 = i20.size();
            long s21 = i21.size(), s22 = i22.size(), s23 = i23.size(), s24 = i24.size(), s25 = i25.size(), s26 = i26.size(), s27 = i27.size(), s28 = i28.size();

            // Every exit from this block, including an exception thrown by the callback, must
            // reach the matching exitIteration in the finally below.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once and reused for every row of every table, and only its
                // base address changes. A view kept past one callback invocation points at
                // whatever row or table came later.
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
                VZ v26 = (VZ) world.viewCache().acquireComponentMutView(c26);
                VAA v27 = (VAA) world.viewCache().acquireComponentMutView(c27);
                VAB v28 = (VAB) world.viewCache().acquireComponentMutView(c28);

                // A single Iter helper serves the whole query and is re-pointed at the iterator
                // segment for each table.
                Iter helper = new Iter(itSeg, world);
                // Each successful ecs_iter_next moves the iterator to the next matching table. The
                // field pointers, the self flags and the row count below all belong to that table.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    helper.setIterSeg(itSeg);
                    // Field indexes 0 to 27 follow the order of c1 to c28. The query's terms must
                    // be declared in that same order, or a view reads memory with another
                    // component's layout.
                    long b1 = flecs_h.ecs_field_w_size(itSeg, s1, (byte) 0).address();
                    long b2 = flecs_h.ecs_field_w_size(itSeg, s2, (byte) 1).address();
                    long b3 = flecs_h.ecs_field_w_size(itSeg, s3, (byte) 2).address();
                    long b4 = flecs_h.ecs_field_w_size(itSeg, s4, (byte) 3).address();
                    long b5 = flecs_h.ecs_field_w_size(itSeg, s5, (byte) 4).address();
                    long b6 = flecs_h.ecs_field_w_size(itSeg, s6, (byte) 5).address();
                    long b7 = flecs_h.ecs_field_w_size(itSeg, s7, (byte) 6).address();
                    long b8 = flecs_h.ecs_field_w_size(itSeg, s8, (byte) 7).address();
                    long b9 = flecs_h.ecs_field_w_size(itSeg, s9, (byte) 8).address();
                    long b10 = flecs_h.ecs_field_w_size(itSeg, s10, (byte) 9).address();
                    long b11 = flecs_h.ecs_field_w_size(itSeg, s11, (byte) 10).address();
                    long b12 = flecs_h.ecs_field_w_size(itSeg, s12, (byte) 11).address();
                    long b13 = flecs_h.ecs_field_w_size(itSeg, s13, (byte) 12).address();
                    long b14 = flecs_h.ecs_field_w_size(itSeg, s14, (byte) 13).address();
                    long b15 = flecs_h.ecs_field_w_size(itSeg, s15, (byte) 14).address();
                    long b16 = flecs_h.ecs_field_w_size(itSeg, s16, (byte) 15).address();
                    long b17 = flecs_h.ecs_field_w_size(itSeg, s17, (byte) 16).address();
                    long b18 = flecs_h.ecs_field_w_size(itSeg, s18, (byte) 17).address();
                    long b19 = flecs_h.ecs_field_w_size(itSeg, s19, (byte) 18).address();
                    long b20 = flecs_h.ecs_field_w_size(itSeg, s20, (byte) 19).address();
                    long b21 = flecs_h.ecs_field_w_size(itSeg, s21, (byte) 20).address();
                    long b22 = flecs_h.ecs_field_w_size(itSeg, s22, (byte) 21).address();
                    long b23 = flecs_h.ecs_field_w_size(itSeg, s23, (byte) 22).address();
                    long b24 = flecs_h.ecs_field_w_size(itSeg, s24, (byte) 23).address();
                    long b25 = flecs_h.ecs_field_w_size(itSeg, s25, (byte) 24).address();
                    long b26 = flecs_h.ecs_field_w_size(itSeg, s26, (byte) 25).address();
                    long b27 = flecs_h.ecs_field_w_size(itSeg, s27, (byte) 26).address();
                    long b28 = flecs_h.ecs_field_w_size(itSeg, s28, (byte) 27).address();

                    // The row count can be zero. The row loop is then skipped, although shared
                    // fields have already been re-pointed.
                    int count = ecs_iter_t.count(itSeg);
                    // A field is self when the matched entities own it. Otherwise it is shared,
                    // and one value serves the whole table.
                    boolean self1 = flecs_h.ecs_field_is_self(itSeg, (byte) 0), self2 = flecs_h.ecs_field_is_self(itSeg, (byte) 1), self3 = flecs_h.ecs_field_is_self(itSeg, (byte) 2), self4 = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    boolean self5 = flecs_h.ecs_field_is_self(itSeg, (byte) 4), self6 = flecs_h.ecs_field_is_self(itSeg, (byte) 5), self7 = flecs_h.ecs_field_is_self(itSeg, (byte) 6), self8 = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    boolean self9 = flecs_h.ecs_field_is_self(itSeg, (byte) 8), self10 = flecs_h.ecs_field_is_self(itSeg, (byte) 9), self11 = flecs_h.ecs_field_is_self(itSeg, (byte) 10), self12 = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    boolean self13 = flecs_h.ecs_field_is_self(itSeg, (byte) 12), self14 = flecs_h.ecs_field_is_self(itSeg, (byte) 13), self15 = flecs_h.ecs_field_is_self(itSeg, (byte) 14), self16 = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    boolean self17 = flecs_h.ecs_field_is_self(itSeg, (byte) 16), self18 = flecs_h.ecs_field_is_self(itSeg, (byte) 17), self19 = flecs_h.ecs_field_is_self(itSeg, (byte) 18), self20 = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                    boolean self21 = flecs_h.ecs_field_is_self(itSeg, (byte) 20), self22 = flecs_h.ecs_field_is_self(itSeg, (byte) 21), self23 = flecs_h.ecs_field_is_self(itSeg, (byte) 22), self24 = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                    boolean self25 = flecs_h.ecs_field_is_self(itSeg, (byte) 24), self26 = flecs_h.ecs_field_is_self(itSeg, (byte) 25), self27 = flecs_h.ecs_field_is_self(itSeg, (byte) 26), self28 = flecs_h.ecs_field_is_self(itSeg, (byte) 27);

                    // Per-row step: fields owned by the matched entities advance by the component size,
                    // shared fields keep a single address for the whole table.
                    long cur1 = self1 ? s1 : 0, cur2 = self2 ? s2 : 0, cur3 = self3 ? s3 : 0, cur4 = self4 ? s4 : 0, cur5 = self5 ? s5 : 0, cur6 = self6 ? s6 : 0, cur7 = self7 ? s7 : 0, cur8 = self8 ? s8 : 0;
                    long cur9 = self9 ? s9 : 0, cur10 = self10 ? s10 : 0, cur11 = self11 ? s11 : 0, cur12 = self12 ? s12 : 0, cur13 = self13 ? s13 : 0, cur14 = self14 ? s14 : 0, cur15 = self15 ? s15 : 0, cur16 = self16 ? s16 : 0;
                    long cur17 = self17 ? s17 : 0, cur18 = self18 ? s18 : 0, cur19 = self19 ? s19 : 0, cur20 = self20 ? s20 : 0, cur21 = self21 ? s21 : 0, cur22 = self22 ? s22 : 0, cur23 = self23 ? s23 : 0, cur24 = self24 ? s24 : 0;
                    long cur25 = self25 ? s25 : 0, cur26 = self26 ? s26 : 0, cur27 = self27 ? s27 : 0, cur28 = self28 ? s28 : 0;

                    // These cursors start at each field's base address for this table and are
                    // advanced per row.
                    long br1 = b1, br2 = b2, br3 = b3, br4 = b4, br5 = b5, br6 = b6, br7 = b7, br8 = b8;
                    long br9 = b9, br10 = b10, br11 = b11, br12 = b12, br13 = b13, br14 = b14, br15 = b15, br16 = b16;
                    long br17 = b17, br18 = b18, br19 = b19, br20 = b20, br21 = b21, br22 = b22, br23 = b23, br24 = b24;
                    long br25 = b25, br26 = b26, br27 = b27, br28 = b28;

                    // Shared fields are pointed once per table, outside the row loop, because
                    // their address never changes between rows.
                    if (!self1) v1.setBaseAddress(br1); if (!self2) v2.setBaseAddress(br2); if (!self3) v3.setBaseAddress(br3); if (!self4) v4.setBaseAddress(br4);
                    if (!self5) v5.setBaseAddress(br5); if (!self6) v6.setBaseAddress(br6); if (!self7) v7.setBaseAddress(br7); if (!self8) v8.setBaseAddress(br8);
                    if (!self9) v9.setBaseAddress(br9); if (!self10) v10.setBaseAddress(br10); if (!self11) v11.setBaseAddress(br11); if (!self12) v12.setBaseAddress(br12);
                    if (!self13) v13.setBaseAddress(br13); if (!self14) v14.setBaseAddress(br14); if (!self15) v15.setBaseAddress(br15); if (!self16) v16.setBaseAddress(br16);
                    if (!self17) v17.setBaseAddress(br17); if (!self18) v18.setBaseAddress(br18); if (!self19) v19.setBaseAddress(br19); if (!self20) v20.setBaseAddress(br20);
                    if (!self21) v21.setBaseAddress(br21); if (!self22) v22.setBaseAddress(br22); if (!self23) v23.setBaseAddress(br23); if (!self24) v24.setBaseAddress(br24);
                    if (!self25) v25.setBaseAddress(br25); if (!self26) v26.setBaseAddress(br26); if (!self27) v27.setBaseAddress(br27); if (!self28) v28.setBaseAddress(br28);

                    // Owned fields are re-pointed on every row before the callback runs. Shared
                    // views keep the address set above.
                    for (int i = 0; i < count; i++) {
                        if (self1) v1.setBaseAddress(br1); if (self2) v2.setBaseAddress(br2); if (self3) v3.setBaseAddress(br3); if (self4) v4.setBaseAddress(br4);
                        if (self5) v5.setBaseAddress(br5); if (self6) v6.setBaseAddress(br6); if (self7) v7.setBaseAddress(br7); if (self8) v8.setBaseAddress(br8);
                        if (self9) v9.setBaseAddress(br9); if (self10) v10.setBaseAddress(br10); if (self11) v11.setBaseAddress(br11); if (self12) v12.setBaseAddress(br12);
                        if (self13) v13.setBaseAddress(br13); if (self14) v14.setBaseAddress(br14); if (self15) v15.setBaseAddress(br15); if (self16) v16.setBaseAddress(br16);
                        if (self17) v17.setBaseAddress(br17); if (self18) v18.setBaseAddress(br18); if (self19) v19.setBaseAddress(br19); if (self20) v20.setBaseAddress(br20);
                        if (self21) v21.setBaseAddress(br21); if (self22) v22.setBaseAddress(br22); if (self23) v23.setBaseAddress(br23); if (self24) v24.setBaseAddress(br24);
                        if (self25) v25.setBaseAddress(br25); if (self26) v26.setBaseAddress(br26); if (self27) v27.setBaseAddress(br27); if (self28) v28.setBaseAddress(br28);

                        // The index passed to the callback is the row within the current table,
                        // not a running count across the whole query.
                        callback.accept(helper, i, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14,
                                v15, v16, v17, v18, v19, v20, v21, v22, v23, v24, v25, v26, v27, v28);

                        // Advance only after the callback so that row i sees offset i times the
                        // size. For example, with size 12 and base 0x1000, rows 0, 1 and 2 read
                        // 0x1000, 0x100C and 0x1018. A stride of 0 keeps a shared field at the
                        // same address.
                        br1 += cur1; br2 += cur2; br3 += cur3; br4 += cur4; br5 += cur5; br6 += cur6; br7 += cur7; br8 += cur8;
                        br9 += cur9; br10 += cur10; br11 += cur11; br12 += cur12; br13 += cur13; br14 += cur14; br15 += cur15; br16 += cur16;
                        br17 += cur17; br18 += cur18; br19 += cur19; br20 += cur20; br21 += cur21; br22 += cur22; br23 += cur23; br24 += cur24;
                        br25 += cur25; br26 += cur26; br27 += cur27; br28 += cur28;
                    }
                }
            } finally {
                // Always paired with the enterIteration above, even when iteration ends early
                // through an exception.
                world.viewCache().exitIteration();
            }
        }
    }

}
