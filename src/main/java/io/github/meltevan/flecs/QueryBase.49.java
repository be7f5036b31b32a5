package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This holds the owning world and the native query handle that every iteration is run against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Walks the query's matching entities and hands each one, with mutable views
     * over seventeen components, to the callback.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView> void eachView(
            Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5, Class<F> c6, Class<G> c7, Class<H> c8,
            Class<I> c9, Class<J> c10, Class<K> c11, Class<L> c12, Class<M> c13, Class<N> c14, Class<O> c15, Class<P> c16, Class<Q> c17,
            ComponentView17WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> callback
    ) {
        // This fails early on a destroyed query, before any native memory is touched.
        checkDestroyed();

        // The iterator lives in this confined arena. It is released when the try block ends and
        // can only be used from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Stopping here avoids passing a null
            // pointer into ecs_iter_next.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once, before any table is visited. The registry is not
            // consulted per table or per row.
            Component<?> comp1 = this.world.componentRegistry().getComponent(c1);
            Component<?> comp2 = this.world.componentRegistry().getComponent(c2);
            Component<?> comp3 = this.world.componentRegistry().getComponent(c3);
            Component<?> comp4 = this.world.componentRegistry().getComponent(c4);
            Component<?> comp5 = this.world.componentRegistry().getComponent(c5);
            Component<?> comp6 = this.world.componentRegistry().getComponent(c6);
            Component<?> comp7 = this.world.componentRegistry().getComponent(c7);
            Component<?> comp8 = this.world.componentRegistry().getComponent(c8);
            Component<?> comp9 = this.world.componentRegistry().getComponent(c9);
            Component<?> comp10 = this.world.componentRegistry().getComponent(c10);
            Component<?> comp11 = this.world.componentRegistry().getComponent(c11);
            Component<?> comp12 = this.world.componentRegistry().getComponent(c12);
            Component<?> comp13 = this.world.componentRegistry().getComponent(c13);
            Component<?> comp14 = this.world.componentRegistry().getComponent(c14);
            Component<?> comp15 = this.world.componentRegistry().getComponent(c15);
            Component<?> comp16 = this.world.componentRegistry().getComponent(c16);
            Component<?> comp17 = this.world.componentRegistry().getComponent(c17);

            // Sizes are cached so the per-table field lookup and the per-row stride both reuse one
            // value for each component.
            long sz1 = comp1.size();
            long sz2 = comp2.size();
            long sz3 = comp3.size();
            long sz4 = comp4.size();
            long sz5 = comp5.size();
            long sz6 = comp6.size();
            long sz7 = comp7.size();
            long sz8 = comp8.size();
            long sz9 = comp9.size();
            long sz10 = comp10.size();
            long sz11 = comp11.size();
            long sz12 = comp12.size();
            long sz13 = comp13.size();
            long sz14 = comp14.size();
            long sz15 = comp15.size();
            long sz16 = comp16.size();
            long sz17 = comp17.size();

            // The view cache is told an iteration is active before any views are acquired. The
            // matching exit sits in a finally block so that a throwing callback still restores the
            // cache.
            this.world.viewCache().enterIteration();
            try {
                VA v1 = (VA) this.world.viewCache().acquireComponentMutView(c1);
                VB v2 = (VB) this.world.viewCache().acquireComponentMutView(c2);
                VC v3 = (VC) this.world.viewCache().acquireComponentMutView(c3);
                VD v4 = (VD) this.world.viewCache().acquireComponentMutView(c4);
                VE v5 = (VE) this.world.viewCache().acquireComponentMutView(c5);
                VF v6 = (VF) this.world.viewCache().acquireComponentMutView(c6);
                VG v7 = (VG) this.world.viewCache().acquireComponentMutView(c7);
                VH v8 = (VH) this.world.viewCache().acquireComponentMutView(c8);
                VI v9 = (VI) this.world.viewCache().acquireComponentMutView(c9);
                VJ v10 = (VJ) this.world.viewCache().acquireComponentMutView(c10);
                VK v11 = (VK) this.world.viewCache().acquireComponentMutView(c11);
                VL v12 = (VL) this.world.viewCache().acquireComponentMutView(c12);
                VM v13 = (VM) this.world.viewCache().acquireComponentMutView(c13);
                VN v14 = (VN) this.world.viewCache().acquireComponentMutView(c14);
                VO v15 = (VO) this.world.viewCache().acquireComponentMutView(c15);
                VP v16 = (VP) this.world.viewCache().acquireComponentMutView(c16);
                VQ v17 = (VQ) this.world.viewCache().acquireComponentMutView(c17);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                    // Field indexes 0 to 16 follow the order of the class arguments, so c1 must
                    // match the query's first term, c2 the second, and so on. The size passed must
                    // be the registered size of that component, since it is also the row stride.
                    long base1 = flecs_h.ecs_field_w_size(iterSeg, sz1, (byte) 0).address();
                    long base2 = flecs_h.ecs_field_w_size(iterSeg, sz2, (byte) 1).address();
                    long base3 = flecs_h.ecs_field_w_size(iterSeg, sz3, (byte) 2).address();
                    long base4 = flecs_h.ecs_field_w_size(iterSeg, sz4, (byte) 3).address();
                    long base5 = flecs_h.ecs_field_w_size(iterSeg, sz5, (byte) 4).address();
                    long base6 = flecs_h.ecs_field_w_size(iterSeg, sz6, (byte) 5).address();
                    long base7 = flecs_h.ecs_field_w_size(iterSeg, sz7, (byte) 6).address();
                    long base8 = flecs_h.ecs_field_w_size(iterSeg, sz8, (byte) 7).address();
                    long base9 = flecs_h.ecs_field_w_size(iterSeg, sz9, (byte) 8).address();
                    long base10 = flecs_h.ecs_field_w_size(iterSeg, sz10, (byte) 9).address();
                    long base11 = flecs_h.ecs_field_w_size(iterSeg, sz11, (byte) 10).address();
                    long base12 = flecs_h.ecs_field_w_size(iterSeg, sz12, (byte) 11).address();
                    long base13 = flecs_h.ecs_field_w_size(iterSeg, sz13, (byte) 12).address();
                    long base14 = flecs_h.ecs_field_w_size(iterSeg, sz14, (byte) 13).address();
                    long base15 = flecs_h.ecs_field_w_size(iterSeg, sz15, (byte) 14).address();
                    long base16 = flecs_h.ecs_field_w_size(iterSeg, sz16, (byte) 15).address();
                    long base17 = flecs_h.ecs_field_w_size(iterSeg, sz17, (byte) 16).address();
                    // A table may report zero rows. In that case the inner loop does nothing, and
                    // no callback runs for that table.
                    int count = ecs_iter_t.count(iterSeg);

                    // This is read per table, not per query, because the same term can be owned in
                    // one matched table and shared in the next.
                    boolean self1 = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean self9 = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean self10 = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean self11 = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean self12 = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean self13 = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean self14 = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean self15 = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean self16 = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean self17 = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);

                    // Non-self fields (e.g. shared or inherited) point at one value for the whole table.
                    long step1 = self1 ? sz1 : 0L, ptr1 = base1;
                    // Shared fields are bound once per table because their address does not change
                    // between rows. They are not rebound inside the row loop.
                    if (!self1) v1.setBaseAddress(base1);
                    long step2 = self2 ? sz2 : 0L, ptr2 = base2;
                    if (!self2) v2.setBaseAddress(base2);
                    long step3 = self3 ? sz3 : 0L, ptr3 = base3;
                    if (!self3) v3.setBaseAddress(base3);
                    long step4 = self4 ? sz4 : 0L, ptr4 = base4;
                    if (!self4) v4.setBaseAddress(base4);
                    long step5 = self5 ? sz5 : 0L, ptr5 = base5;
                    if (!self5) v5.setBaseAddress(base5);
                    long step6 = self6 ? sz6 : 0L, ptr6 = base6;
                    if (!self6) v6.setBaseAddress(base6);
                    long step7 = self7 ? sz7 : 0L, ptr7 = base7;
                    if (!self7) v7.setBaseAddress(base7);
                    long step8 = self8 ? sz8 : 0L, ptr8 = base8;
                    if (!self8) v8.setBaseAddress(base8);
                    long step9 = self9 ? sz9 : 0L, ptr9 = base9;
                    if (!self9) v9.setBaseAddress(base9);
                    long step10 = self10 ? sz10 : 0L, ptr10 = base10;
                    if (!self10) v10.setBaseAddress(base10);
                    long step11 = self11 ? sz11 : 0L, ptr11 = base11;
                    if (!self11) v11.setBaseAddress(base11);
                    long step12 = self12 ? sz12 : 0L, ptr12 = base12;
                    if (!self12) v12.setBaseAddress(base12);
                    long step13 = self13 ? sz13 : 0L, ptr13 = base13;
                    if (!self13) v13.setBaseAddress(base13);
                    long step14 = self14 ? sz14 : 0L, ptr14 = base14;
                    if (!self14) v14.setBaseAddress(base14);
                    long step15 = self15 ? sz15 : 0L, ptr15 = base15;
                    if (!self15) v15.setBaseAddress(base15);
                    long step16 = self16 ? sz16 : 0L, ptr16 = base16;
                    if (!self16) v16.setBaseAddress(base16);
                    long step17 = self17 ? sz17 : 0L, ptr17 = base17;
                    if (!self17) v17.setBaseAddress(base17);

                    for (int i = 0; i < count; i++) {
                        // The entity array lines up row for row with the field columns. Index i
                        // here and ptr after i steps refer to the same entity.
                        long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // The same view objects are handed out for every entity and only rebased
                        // here. A callback that keeps a view past its own call will see later
                        // rows, not the entity it was given.
                        if (self1) v1.setBaseAddress(ptr1);
                        if (self2) v2.setBaseAddress(ptr2);
                        if (self3) v3.setBaseAddress(ptr3);
                        if (self4) v4.setBaseAddress(ptr4);
                        if (self5) v5.setBaseAddress(ptr5);
                        if (self6) v6.setBaseAddress(ptr6);
                        if (self7) v7.setBaseAddress(ptr7);
                        if (self8) v8.setBaseAddress(ptr8);
                        if (self9) v9.setBaseAddress(ptr9);
                        if (self10) v10.setBaseAddress(ptr10);
                        if (self11) v11.setBaseAddress(ptr11);
                        if (self12) v12.setBaseAddress(ptr12);
                        if (self13) v13.setBaseAddress(ptr13);
                        if (self14) v14.setBaseAddress(ptr14);
                        if (self15) v15.setBaseAddress(ptr15);
                        if (self16) v16.setBaseAddress(ptr16);
                        if (self17) v17.setBaseAddress(ptr17);
                        callback.accept(entityId, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17);
                        // Advancing after the callback keeps row i at base + i * size. For
                        // example, a 12-byte owned component visits base, base+12, base+24. Shared
                        // fields have step 0, so their pointer never moves.
                        ptr1 += step1; ptr2 += step2; ptr3 += step3; ptr4 += step4; ptr5 += step5; ptr6 += step6;
                        ptr7 += step7; ptr8 += step8; ptr9 += step9; ptr10 += step10; ptr11 += step11; ptr12 += step12;
                        ptr13 += step13; ptr14 += step14; ptr15 += step15; ptr16 += step16; ptr17 += step17;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }
}
