package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for query types. It holds the world and the native query used to build iterators.
 */
public abstract class QueryBase {

    protected final World world;
    /**
     * Native query handle. It is passed to ecs_query_iter on every iteration call.
     */
    protected final MemorySegment querySeg;

    // Sixteen-component iteration: sets up the component views and runs the callback once per query row.
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
        VA extends ComponentView, VB extends ComponentView,
        VC extends ComponentView, VD extends ComponentView,
        VE extends ComponentView, VF extends ComponentView,
        VG extends ComponentView, VH extends ComponentView,
        VI extends ComponentView, VJ extends ComponentView,
        VK extends ComponentView, VL extends ComponentView,
        VM extends ComponentView, VN extends ComponentView,
        VO extends ComponentView, VP extends ComponentView>
        void eachView(
        final Class<A> t1, final Class<B> t2, final Class<C> t3, final Class<D> t4,
        final Class<E> t5, final Class<F> t6, final Class<G> t7, final Class<H> t8,
        final Class<I> t9, final Class<J> t10, final Class<K> t11, final Class<L> t12,
        final Class<M> t13, final Class<N> t14, final Class<O> t15, final Class<P> t16,
        final ComponentView16Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {
        // This check must run before any native call so that a destroyed query segment is never
        // handed to flecs.
        this.checkDestroyed();

        // The iterator lives in this confined arena and is freed when the method returns.
        // Iteration and every callback therefore run on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iter = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // The address is checked first, so a null iterator fails here rather than inside
            // ecs_iter_next.
            if (iter.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // The registry lookups and sizes are resolved once per call, not once per table or
            // row. Every class must already be registered.
            final Component<?> c1 = this.world.componentRegistry().getComponent(t1);
            final Component<?> c2 = this.world.componentRegistry().getComponent(t2);
            final Component<?> c3 = this.world.componentRegistry().getComponent(t3);
            final Component<?> c4 = this.world.componentRegistry().getComponent(t4);
            final Component<?> c5 = this.world.componentRegistry().getComponent(t5);
            final Component<?> c6 = this.world.componentRegistry().getComponent(t6);
            final Component<?> c7 = this.world.componentRegistry().getComponent(t7);
            final Component<?> c8 = this.world.componentRegistry().getComponent(t8);
            final Component<?> c9 = this.world.componentRegistry().getComponent(t9);
            final Component<?> c10 = this.world.componentRegistry().getComponent(t10);
            final Component<?> c11 = this.world.componentRegistry().getComponent(t11);
            final Component<?> c12 = this.world.componentRegistry().getComponent(t12);
            final Component<?> c13 = this.world.componentRegistry().getComponent(t13);
            final Component<?> c14 = this.world.componentRegistry().getComponent(t14);
            final Component<?> c15 = this.world.componentRegistry().getComponent(t15);
            final Component<?> c16 = this.world.componentRegistry().getComponent(t16);

            // Each size is the row stride for an owned field and is also passed to
            // ecs_field_w_size for that column.
            final long s1 = c1.size(); final long s2 = c2.size(); final long s3 = c3.size();
            final long s4 = c4.size(); final long s5 = c5.size(); final long s6 = c6.size();
            final long s7 = c7.size(); final long s8 = c8.size(); final long s9 = c9.size();
            final long s10 = c10.size(); final long s11 = c11.size(); final long s12 = c12.size();
            final long s13 = c13.size(); final long s14 = c14.size(); final long s15 = c15.size();
            final long s16 = c16.size();

            // This must pair with exitIteration in the finally below, so the cache leaves
            // iteration mode even when the callback throws. Views are acquired only after
            // entering.
            this.world.viewCache().enterIteration();
            try {
                // The unchecked cast is what binds the caller's view types to the acquired views.
                // A view class that does not match the callback's parameter type fails with
                // ClassCastException only when the callback uses that view.
                final VA v1 = (VA) this.world.viewCache().acquireComponentMutView(t1);
                final VB v2 = (VB) this.world.viewCache().acquireComponentMutView(t2);
                final VC v3 = (VC) this.world.viewCache().acquireComponentMutView(t3);
                final VD v4 = (VD) this.world.viewCache().acquireComponentMutView(t4);
                final VE v5 = (VE) this.world.viewCache().acquireComponentMutView(t5);
                final VF v6 = (VF) this.world.viewCache().acquireComponentMutView(t6);
                final VG v7 = (VG) this.world.viewCache().acquireComponentMutView(t7);
                final VH v8 = (VH) this.world.viewCache().acquireComponentMutView(t8);
                final VI v9 = (VI) this.world.viewCache().acquireComponentMutView(t9);
                final VJ v10 = (VJ) this.world.viewCache().acquireComponentMutView(t10);
                final VK v11 = (VK) this.world.viewCache().acquireComponentMutView(t11);
                final VL v12 = (VL) this.world.viewCache().acquireComponentMutView(t12);
                final VM v13 = (VM) this.world.viewCache().acquireComponentMutView(t13);
                final VN v14 = (VN) this.world.viewCache().acquireComponentMutView(t14);
                final VO v15 = (VO) this.world.viewCache().acquireComponentMutView(t15);
                final VP v16 = (VP) this.world.viewCache().acquireComponentMutView(t16);

                while (flecs_h.ecs_iter_next(iter)) {
                    // The field index is the argument position minus one. The classes must follow
                    // the query's term order, or each size and view is paired with the wrong
                    // column.
                    final long base1 = flecs_h.ecs_field_w_size(iter, s1, (byte) 0).address();
                    final long base2 = flecs_h.ecs_field_w_size(iter, s2, (byte) 1).address();
                    final long base3 = flecs_h.ecs_field_w_size(iter, s3, (byte) 2).address();
                    final long base4 = flecs_h.ecs_field_w_size(iter, s4, (byte) 3).address();
                    final long base5 = flecs_h.ecs_field_w_size(iter, s5, (byte) 4).address();
                    final long base6 = flecs_h.ecs_field_w_size(iter, s6, (byte) 5).address();
                    final long base7 = flecs_h.ecs_field_w_size(iter, s7, (byte) 6).address();
                    final long base8 = flecs_h.ecs_field_w_size(iter, s8, (byte) 7).address();
                    final long base9 = flecs_h.ecs_field_w_size(iter, s9, (byte) 8).address();
                    final long base10 = flecs_h.ecs_field_w_size(iter, s10, (byte) 9).address();
                    final long base11 = flecs_h.ecs_field_w_size(iter, s11, (byte) 10).address();
                    final long base12 = flecs_h.ecs_field_w_size(iter, s12, (byte) 11).address();
                    final long base13 = flecs_h.ecs_field_w_size(iter, s13, (byte) 12).address();
                    final long base14 = flecs_h.ecs_field_w_size(iter, s14, (byte) 13).address();
                    final long base15 = flecs_h.ecs_field_w_size(iter, s15, (byte) 14).address();
                    final long base16 = flecs_h.ecs_field_w_size(iter, s16, (byte) 15).address();

                    // The row count for the current table. When it is 0 and a table is present,
                    // the inner loop is skipped.
                    int count = ecs_iter_t.count(iter);
                    // A result with zero rows and no table still runs the callback once. This
                    // covers a result that matches no table but can still return field data.
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                        count = 1;
                    }

                    final boolean isSelf1 = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    final boolean isSelf2 = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    final boolean isSelf3 = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    final boolean isSelf4 = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    final boolean isSelf5 = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    final boolean isSelf6 = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    final boolean isSelf7 = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    final boolean isSelf8 = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    final boolean isSelf9 = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    final boolean isSelf10 = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    final boolean isSelf11 = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    final boolean isSelf12 = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    final boolean isSelf13 = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    final boolean isSelf14 = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    final boolean isSelf15 = flecs_h.ecs_field_is_self(iter, (byte) 14);
                    final boolean isSelf16 = flecs_h.ecs_field_is_self(iter, (byte) 15);

                    // A field not owned by the row's entity (ecs_field_is_self false) has one
                    // shared value for the whole result. Its stride is 0 and its view is pointed
                    // at it once here, so every row sees the same address.
                    final long stride1 = isSelf1 ? s1 : 0L; long cur1 = base1; if (!isSelf1) v1.setBaseAddress(base1);
                    final long stride2 = isSelf2 ? s2 : 0L; long cur2 = base2; if (!isSelf2) v2.setBaseAddress(base2);
                    final long stride3 = isSelf3 ? s3 : 0L; long cur3 = base3; if (!isSelf3) v3.setBaseAddress(base3);
                    final long stride4 = isSelf4 ? s4 : 0L; long cur4 = base4; if (!isSelf4) v4.setBaseAddress(base4);
                    final long stride5 = isSelf5 ? s5 : 0L; long cur5 = base5; if (!isSelf5) v5.setBaseAddress(base5);
                    final long stride6 = isSelf6 ? s6 : 0L; long cur6 = base6; if (!isSelf6) v6.setBaseAddress(base6);
                    final long stride7 = isSelf7 ? s7 : 0L; long cur7 = base7; if (!isSelf7) v7.setBaseAddress(base7);
                    final long stride8 = isSelf8 ? s8 : 0L; long cur8 = base8; if (!isSelf8) v8.setBaseAddress(base8);
                    final long stride9 = isSelf9 ? s9 : 0L; long cur9 = base9; if (!isSelf9) v9.setBaseAddress(base9);
                    final long stride10 = isSelf10 ? s10 : 0L; long cur10 = base10; if (!isSelf10) v10.setBaseAddress(base10);
                    final long stride11 = isSelf11 ? s11 : 0L; long cur11 = base11; if (!isSelf11) v11.setBaseAddress(base11);
                    final long stride12 = isSelf12 ? s12 : 0L; long cur12 = base12; if (!isSelf12) v12.setBaseAddress(base12);
                    final long stride13 = isSelf13 ? s13 : 0L; long cur13 = base13; if (!isSelf13) v13.setBaseAddress(base13);
                    final long stride14 = isSelf14 ? s14 : 0L; long cur14 = base14; if (!isSelf14) v14.setBaseAddress(base14);
                    final long stride15 = isSelf15 ? s15 : 0L; long cur15 = base15; if (!isSelf15) v15.setBaseAddress(base15);
                    final long stride16 = isSelf16 ? s16 : 0L; long cur16 = base16; if (!isSelf16) v16.setBaseAddress(base16);

                    for (int i = 0; i < count; i++) {
                        // Only owned fields are re-pointed per row. With s1 = 12 and base1 =
                        // 0x1000, row 0 reads 0x1000, row 1 reads 0x100C and row 2 reads 0x1018.
                        if (isSelf1) v1.setBaseAddress(cur1);
                        if (isSelf2) v2.setBaseAddress(cur2);
                        if (isSelf3) v3.setBaseAddress(cur3);
                        if (isSelf4) v4.setBaseAddress(cur4);
                        if (isSelf5) v5.setBaseAddress(cur5);
                        if (isSelf6) v6.setBaseAddress(cur6);
                        if (isSelf7) v7.setBaseAddress(cur7);
                        if (isSelf8) v8.setBaseAddress(cur8);
                        if (isSelf9) v9.setBaseAddress(cur9);
                        if (isSelf10) v10.setBaseAddress(cur10);
                        if (isSelf11) v11.setBaseAddress(cur11);
                        if (isSelf12) v12.setBaseAddress(cur12);
                        if (isSelf13) v13.setBaseAddress(cur13);
                        if (isSelf14) v14.setBaseAddress(cur14);
                        if (isSelf15) v15.setBaseAddress(cur15);
                        if (isSelf16) v16.setBaseAddress(cur16);

                        // The same sixteen view objects are passed on every call and re-pointed
                        // afterwards. A view kept past this call reads whatever row it was last
                        // pointed at.
                        callback.accept(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16);

                        // Shared fields add 0 here, so they never move off the address set before
                        // the loop.
                        cur1 += stride1; cur2 += stride2; cur3 += stride3; cur4 += stride4;
                        cur5 += stride5; cur6 += stride6; cur7 += stride7; cur8 += stride8;
                        cur9 += stride9; cur10 += stride10; cur11 += stride11; cur12 += stride12;
                        cur13 += stride13; cur14 += stride14; cur15 += stride15; cur16 += stride16;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }
}
