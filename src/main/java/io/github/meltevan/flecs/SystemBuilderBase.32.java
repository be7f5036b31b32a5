package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base for system builders; subclasses supply the native system descriptor in desc and
 * the build step.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Registers a run action that calls the callback once per matched row, passing one view per
     * field in argument order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView>
    FlecsSystem eachView(
            Class<A> t0, Class<B> t1, Class<C> t2, Class<D> t3,
            Class<E> t4, Class<F> t5, Class<G> t6, Class<H> t7,
            Class<I> t8, Class<J> t9, Class<K> t10, Class<L> t11,
            Class<M> t12, Class<N> t13, Class<O> t14, Class<P> t15,
            ComponentView16Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {

        // Components are resolved once, when the system is built, so the run action never looks
        // them up per table or row.
        final var c0 = this.world.componentRegistry().getComponent(t0);
        final var c1 = this.world.componentRegistry().getComponent(t1);
        final var c2 = this.world.componentRegistry().getComponent(t2);
        final var c3 = this.world.componentRegistry().getComponent(t3);
        final var c4 = this.world.componentRegistry().getComponent(t4);
        final var c5 = this.world.componentRegistry().getComponent(t5);
        final var c6 = this.world.componentRegistry().getComponent(t6);
        final var c7 = this.world.componentRegistry().getComponent(t7);
        final var c8 = this.world.componentRegistry().getComponent(t8);
        final var c9 = this.world.componentRegistry().getComponent(t9);
        final var c10 = this.world.componentRegistry().getComponent(t10);
        final var c11 = this.world.componentRegistry().getComponent(t11);
        final var c12 = this.world.componentRegistry().getComponent(t12);
        final var c13 = this.world.componentRegistry().getComponent(t13);
        final var c14 = this.world.componentRegistry().getComponent(t14);
        final var c15 = this.world.componentRegistry().getComponent(t15);

        // Each field's size is captured as a primitive, so the native callback reads no Java
        // registry objects while iterating.
        final long size0 = c0.size(), size1 = c1.size(), size2 = c2.size(), size3 = c3.size();
        final long size4 = c4.size(), size5 = c5.size(), size6 = c6.size(), size7 = c7.size();
        final long size8 = c8.size(), size9 = c9.size(), size10 = c10.size(), size11 = c11.size();
        final long size12 = c12.size(), size13 = c13.size(), size14 = c14.size(), size15 = c15.size();

        // The upcall stub lives in the world's arena, so it stays valid only as long as that arena
        // is open.
        MemorySegment actionStub = ecs_run_action_t.allocate((sIter) -> {
            Iter impl = iterFor(sIter);
            // Views come from the world the iterator runs in, not from the builder's world.
            World stageWorld = impl.world();
            // This is paired with the exitIteration call in finally, so the cache is left even if
            // the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is fetched once per run and repointed for every row. The callback must
                // not keep a view past its call, because its base address changes afterwards.
                final VA v0 = (VA) stageWorld.viewCache().acquireComponentMutView(t0);
                final VB v1 = (VB) stageWorld.viewCache().acquireComponentMutView(t1);
                final VC v2 = (VC) stageWorld.viewCache().acquireComponentMutView(t2);
                final VD v3 = (VD) stageWorld.viewCache().acquireComponentMutView(t3);
                final VE v4 = (VE) stageWorld.viewCache().acquireComponentMutView(t4);
                final VF v5 = (VF) stageWorld.viewCache().acquireComponentMutView(t5);
                final VG v6 = (VG) stageWorld.viewCache().acquireComponentMutView(t6);
                final VH v7 = (VH) stageWorld.viewCache().acquireComponentMutView(t7);
                final VI v8 = (VI) stageWorld.viewCache().acquireComponentMutView(t8);
                final VJ v9 = (VJ) stageWorld.viewCache().acquireComponentMutView(t9);
                final VK v10 = (VK) stageWorld.viewCache().acquireComponentMutView(t10);
                final VL v11 = (VL) stageWorld.viewCache().acquireComponentMutView(t11);
                final VM v12 = (VM) stageWorld.viewCache().acquireComponentMutView(t12);
                final VN v13 = (VN) stageWorld.viewCache().acquireComponentMutView(t13);
                final VO v14 = (VO) stageWorld.viewCache().acquireComponentMutView(t14);
                final VP v15 = (VP) stageWorld.viewCache().acquireComponentMutView(t15);

                // Each pass covers one batch of matched rows. Field pointers and ownership flags
                // can differ between batches, so they are read again here.
                while (flecs_h.ecs_iter_next(sIter)) {
                    // Field index k must match the k-th term of the query, and sizeK is that
                    // component's byte size.
                    long ptr0 = flecs_h.ecs_field_w_size(sIter, size0, (byte) 0).address();
                    long ptr1 = flecs_h.ecs_field_w_size(sIter, size1, (byte) 1).address();
                    long ptr2 = flecs_h.ecs_field_w_size(sIter, size2, (byte) 2).address();
                    long ptr3 = flecs_h.ecs_field_w_size(sIter, size3, (byte) 3).address();
                    long ptr4 = flecs_h.ecs_field_w_size(sIter, size4, (byte) 4).address();
                    long ptr5 = flecs_h.ecs_field_w_size(sIter, size5, (byte) 5).address();
                    long ptr6 = flecs_h.ecs_field_w_size(sIter, size6, (byte) 6).address();
                    long ptr7 = flecs_h.ecs_field_w_size(sIter, size7, (byte) 7).address();
                    long ptr8 = flecs_h.ecs_field_w_size(sIter, size8, (byte) 8).address();
                    long ptr9 = flecs_h.ecs_field_w_size(sIter, size9, (byte) 9).address();
                    long ptr10 = flecs_h.ecs_field_w_size(sIter, size10, (byte) 10).address();
                    long ptr11 = flecs_h.ecs_field_w_size(sIter, size11, (byte) 11).address();
                    long ptr12 = flecs_h.ecs_field_w_size(sIter, size12, (byte) 12).address();
                    long ptr13 = flecs_h.ecs_field_w_size(sIter, size13, (byte) 13).address();
                    long ptr14 = flecs_h.ecs_field_w_size(sIter, size14, (byte) 14).address();
                    long ptr15 = flecs_h.ecs_field_w_size(sIter, size15, (byte) 15).address();

                    // Without a table the iterator reports no rows; run the callback once anyway.
                    int n = ecs_iter_t.count(sIter);
                    if (n == 0 && ecs_iter_t.table(sIter).address() == 0) {
                        n = 1;
                    }

                    final boolean self0 = flecs_h.ecs_field_is_self(sIter, (byte) 0);
                    final boolean self1 = flecs_h.ecs_field_is_self(sIter, (byte) 1);
                    final boolean self2 = flecs_h.ecs_field_is_self(sIter, (byte) 2);
                    final boolean self3 = flecs_h.ecs_field_is_self(sIter, (byte) 3);
                    final boolean self4 = flecs_h.ecs_field_is_self(sIter, (byte) 4);
                    final boolean self5 = flecs_h.ecs_field_is_self(sIter, (byte) 5);
                    final boolean self6 = flecs_h.ecs_field_is_self(sIter, (byte) 6);
                    final boolean self7 = flecs_h.ecs_field_is_self(sIter, (byte) 7);
                    final boolean self8 = flecs_h.ecs_field_is_self(sIter, (byte) 8);
                    final boolean self9 = flecs_h.ecs_field_is_self(sIter, (byte) 9);
                    final boolean self10 = flecs_h.ecs_field_is_self(sIter, (byte) 10);
                    final boolean self11 = flecs_h.ecs_field_is_self(sIter, (byte) 11);
                    final boolean self12 = flecs_h.ecs_field_is_self(sIter, (byte) 12);
                    final boolean self13 = flecs_h.ecs_field_is_self(sIter, (byte) 13);
                    final boolean self14 = flecs_h.ecs_field_is_self(sIter, (byte) 14);
                    final boolean self15 = flecs_h.ecs_field_is_self(sIter, (byte) 15);

                    // Fields not owned by the matched entities point at a single shared value, so they don't advance.
                    final long s0 = self0 ? size0 : 0, s1 = self1 ? size1 : 0, s2 = self2 ? size2 : 0, s3 = self3 ? size3 : 0;
                    final long s4 = self4 ? size4 : 0, s5 = self5 ? size5 : 0, s6 = self6 ? size6 : 0, s7 = self7 ? size7 : 0;
                    final long s8 = self8 ? size8 : 0, s9 = self9 ? size9 : 0, s10 = self10 ? size10 : 0, s11 = self11 ? size11 : 0;
                    final long s12 = self12 ? size12 : 0, s13 = self13 ? size13 : 0, s14 = self14 ? size14 : 0, s15 = self15 ? size15 : 0;

                    long cur0 = ptr0, cur1 = ptr1, cur2 = ptr2, cur3 = ptr3;
                    long cur4 = ptr4, cur5 = ptr5, cur6 = ptr6, cur7 = ptr7;
                    long cur8 = ptr8, cur9 = ptr9, cur10 = ptr10, cur11 = ptr11;
                    long cur12 = ptr12, cur13 = ptr13, cur14 = ptr14, cur15 = ptr15;

                    // A shared field has one address for the whole batch, so it is set once here
                    // and not inside the row loop.
                    if (!self0) v0.setBaseAddress(ptr0);
                    if (!self1) v1.setBaseAddress(ptr1);
                    if (!self2) v2.setBaseAddress(ptr2);
                    if (!self3) v3.setBaseAddress(ptr3);
                    if (!self4) v4.setBaseAddress(ptr4);
                    if (!self5) v5.setBaseAddress(ptr5);
                    if (!self6) v6.setBaseAddress(ptr6);
                    if (!self7) v7.setBaseAddress(ptr7);
                    if (!self8) v8.setBaseAddress(ptr8);
                    if (!self9) v9.setBaseAddress(ptr9);
                    if (!self10) v10.setBaseAddress(ptr10);
                    if (!self11) v11.setBaseAddress(ptr11);
                    if (!self12) v12.setBaseAddress(ptr12);
                    if (!self13) v13.setBaseAddress(ptr13);
                    if (!self14) v14.setBaseAddress(ptr14);
                    if (!self15) v15.setBaseAddress(ptr15);

                    // For an owned field with size 12, row 0 reads ptr, and row 3 reads ptr + 36.
                    for (int i = 0; i < n; i++) {
                        if (self0) v0.setBaseAddress(cur0);
                        if (self1) v1.setBaseAddress(cur1);
                        if (self2) v2.setBaseAddress(cur2);
                        if (self3) v3.setBaseAddress(cur3);
                        if (self4) v4.setBaseAddress(cur4);
                        if (self5) v5.setBaseAddress(cur5);
                        if (self6) v6.setBaseAddress(cur6);
                        if (self7) v7.setBaseAddress(cur7);
                        if (self8) v8.setBaseAddress(cur8);
                        if (self9) v9.setBaseAddress(cur9);
                        if (self10) v10.setBaseAddress(cur10);
                        if (self11) v11.setBaseAddress(cur11);
                        if (self12) v12.setBaseAddress(cur12);
                        if (self13) v13.setBaseAddress(cur13);
                        if (self14) v14.setBaseAddress(cur14);
                        if (self15) v15.setBaseAddress(cur15);

                        callback.accept(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15);

                        // The cursors move only after the callback, so the first row uses the
                        // field's start address. Shared fields add 0 and stay fixed.
                        cur0 += s0; cur1 += s1; cur2 += s2; cur3 += s3;
                        cur4 += s4; cur5 += s5; cur6 += s6; cur7 += s7;
                        cur8 += s8; cur9 += s9; cur10 += s10; cur11 += s11;
                        cur12 += s12; cur13 += s13; cur14 += s14; cur15 += s15;
                    }
                }
            } finally {
                // This always runs, also after an exception from ecs_iter_next or the callback.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The run action has to be stored in the descriptor before build() creates the system from
        // it.
        ecs_system_desc_t.run(this.desc, actionStub);

        return build();
    }
}
