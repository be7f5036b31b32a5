package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder methods that turn typed Java callbacks into a native iteration action, store it in the
 * observer descriptor, then build the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a callback that receives the iterator, the row index and one view per component
     * class, in argument order. The same view objects are repointed at each row's memory instead
     * of being created per row. A view passed to the callback therefore describes that row only
     * until the next call.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    Observer eachView(Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5, Class<F> c6, Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10, Class<K> c11, Class<L> c12, ComponentView12WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {

        // Component lookups and sizes are resolved once, when the observer is built. Each native
        // invocation then only does pointer arithmetic and never touches the registry.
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

        // The stub is allocated in the world arena, so it stays callable only as long as that
        // arena is open.
        MemorySegment stub = ecs_iter_action_t.allocate((it) -> {
            // Views are acquired only after entering iteration. The finally block always exits, so
            // the cache stays balanced even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                VA view1 = (VA) this.world.viewCache().acquireComponentMutView(c1);
                VB view2 = (VB) this.world.viewCache().acquireComponentMutView(c2);
                VC view3 = (VC) this.world.viewCache().acquireComponentMutView(c3);
                VD view4 = (VD) this.world.viewCache().acquireComponentMutView(c4);
                VE view5 = (VE) this.world.viewCache().acquireComponentMutView(c5);
                VF view6 = (VF) this.world.viewCache().acquireComponentMutView(c6);
                VG view7 = (VG) this.world.viewCache().acquireComponentMutView(c7);
                VH view8 = (VH) this.world.viewCache().acquireComponentMutView(c8);
                VI view9 = (VI) this.world.viewCache().acquireComponentMutView(c9);
                VJ view10 = (VJ) this.world.viewCache().acquireComponentMutView(c10);
                VK view11 = (VK) this.world.viewCache().acquireComponentMutView(c11);
                VL view12 = (VL) this.world.viewCache().acquireComponentMutView(c12);

                Iter iter = iterFor(it);

                // Field index n-1 is read with the n-th class and its size. The observer's terms
                // must be in the same order as the class arguments, or a view would be pointed at
                // another component's column.
                long base1 = (long) flecs_h.ecs_field_w_size(it, size1, (byte) 0).address();
                long base2 = (long) flecs_h.ecs_field_w_size(it, size2, (byte) 1).address();
                long base3 = (long) flecs_h.ecs_field_w_size(it, size3, (byte) 2).address();
                long base4 = (long) flecs_h.ecs_field_w_size(it, size4, (byte) 3).address();
                long base5 = (long) flecs_h.ecs_field_w_size(it, size5, (byte) 4).address();
                long base6 = (long) flecs_h.ecs_field_w_size(it, size6, (byte) 5).address();
                long base7 = (long) flecs_h.ecs_field_w_size(it, size7, (byte) 6).address();
                long base8 = (long) flecs_h.ecs_field_w_size(it, size8, (byte) 7).address();
                long base9 = (long) flecs_h.ecs_field_w_size(it, size9, (byte) 8).address();
                long base10 = (long) flecs_h.ecs_field_w_size(it, size10, (byte) 9).address();
                long base11 = (long) flecs_h.ecs_field_w_size(it, size11, (byte) 10).address();
                long base12 = (long) flecs_h.ecs_field_w_size(it, size12, (byte) 11).address();

                // The native row count is narrowed to int for the loop index.
                int count = (int) ecs_iter_t.count(it);

                boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 11);

                // A self field holds one value per row and advances by the component size on each
                // row. A field that is not self points at one value shared by every row. Its step
                // is therefore zero, and its view is pointed once here, before the loop. Example:
                // with size 16, row 3 of a self field starts at base + 48.
                long step1 = self1 ? size1 : 0L;
                long current1 = base1;
                if (!self1) view1.setBaseAddress(base1);

                long step2 = self2 ? size2 : 0L;
                long current2 = base2;
                if (!self2) view2.setBaseAddress(base2);

                long step3 = self3 ? size3 : 0L;
                long current3 = base3;
                if (!self3) view3.setBaseAddress(base3);

                long step4 = self4 ? size4 : 0L;
                long current4 = base4;
                if (!self4) view4.setBaseAddress(base4);

                long step5 = self5 ? size5 : 0L;
                long current5 = base5;
                if (!self5) view5.setBaseAddress(base5);

                long step6 = self6 ? size6 : 0L;
                long current6 = base6;
                if (!self6) view6.setBaseAddress(base6);

                long step7 = self7 ? size7 : 0L;
                long current7 = base7;
                if (!self7) view7.setBaseAddress(base7);

                long step8 = self8 ? size8 : 0L;
                long current8 = base8;
                if (!self8) view8.setBaseAddress(base8);

                long step9 = self9 ? size9 : 0L;
                long current9 = base9;
                if (!self9) view9.setBaseAddress(base9);

                long step10 = self10 ? size10 : 0L;
                long current10 = base10;
                if (!self10) view10.setBaseAddress(base10);

                long step11 = self11 ? size11 : 0L;
                long current11 = base11;
                if (!self11) view11.setBaseAddress(base11);

                long step12 = self12 ? size12 : 0L;
                long current12 = base12;
                if (!self12) view12.setBaseAddress(base12);

                for (int i = 0; i < count; i++) {
                    // Only self fields need repointing on each row. Shared views already hold
                    // their fixed address from before the loop.
                    if (self1) view1.setBaseAddress(current1);
                    if (self2) view2.setBaseAddress(current2);
                    if (self3) view3.setBaseAddress(current3);
                    if (self4) view4.setBaseAddress(current4);
                    if (self5) view5.setBaseAddress(current5);
                    if (self6) view6.setBaseAddress(current6);
                    if (self7) view7.setBaseAddress(current7);
                    if (self8) view8.setBaseAddress(current8);
                    if (self9) view9.setBaseAddress(current9);
                    if (self10) view10.setBaseAddress(current10);
                    if (self11) view11.setBaseAddress(current11);
                    if (self12) view12.setBaseAddress(current12);

                    callback.accept(iter, i, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12);

                    // Adding a zero step leaves shared fields in place, so one update line serves
                    // both kinds of field.
                    current1 += step1;
                    current2 += step2;
                    current3 += step3;
                    current4 += step4;
                    current5 += step5;
                    current6 += step6;
                    current7 += step7;
                    current8 += step8;
                    current9 += step9;
                    current10 += step10;
                    current11 += step11;
                    current12 += step12;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback must be set on the descriptor before build(), which creates the observer
        // from that descriptor.
        ecs_observer_desc_t.callback(this.desc, stub);
        return build();
    }

    /**
     * Registers a callback that receives one component value per class for each row, in argument
     * order. It has no iterator or row index.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> Observer each(Class<A> c1, Class<B> c2, Class<C> c3, Class<D> c4, Class<E> c5, Class<F> c6,
                                                                        Class<G> c7, Class<H> c8, Class<I> c9, Class<J> c10, Class<K> c11, Class<L> c12, Class<M> c13,
                                                                        Component13Callback<A, B, C, D, E, F, G, H, I, J, K, L, M> callback) {
        // Lookups and sizes are resolved once at build time, as in eachView.
        Component<A> comp1 = this.world.componentRegistry().getComponent(c1);
        Component<B> comp2 = this.world.componentRegistry().getComponent(c2);
        Component<C> comp3 = this.world.componentRegistry().getComponent(c3);
        Component<D> comp4 = this.world.componentRegistry().getComponent(c4);
        Component<E> comp5 = this.world.componentRegistry().getComponent(c5);
        Component<F> comp6 = this.world.componentRegistry().getComponent(c6);
        Component<G> comp7 = this.world.componentRegistry().getComponent(c7);
        Component<H> comp8 = this.world.componentRegistry().getComponent(c8);
        Component<I> comp9 = this.world.componentRegistry().getComponent(c9);
        Component<J> comp10 = this.world.componentRegistry().getComponent(c10);
        Component<K> comp11 = this.world.componentRegistry().getComponent(c11);
        Component<L> comp12 = this.world.componentRegistry().getComponent(c12);
        Component<M> comp13 = this.world.componentRegistry().getComponent(c13);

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

        MemorySegment stub = ecs_iter_action_t.allocate((it) -> {
            // Pre-fetch all column pointers once per batch, not per row
            MemorySegment ptr1 = flecs_h.ecs_field_w_size(it, size1, (byte) 0);
            MemorySegment ptr2 = flecs_h.ecs_field_w_size(it, size2, (byte) 1);
            MemorySegment ptr3 = flecs_h.ecs_field_w_size(it, size3, (byte) 2);
            MemorySegment ptr4 = flecs_h.ecs_field_w_size(it, size4, (byte) 3);
            MemorySegment ptr5 = flecs_h.ecs_field_w_size(it, size5, (byte) 4);
            MemorySegment ptr6 = flecs_h.ecs_field_w_size(it, size6, (byte) 5);
            MemorySegment ptr7 = flecs_h.ecs_field_w_size(it, size7, (byte) 6);
            MemorySegment ptr8 = flecs_h.ecs_field_w_size(it, size8, (byte) 7);
            MemorySegment ptr9 = flecs_h.ecs_field_w_size(it, size9, (byte) 8);
            MemorySegment ptr10 = flecs_h.ecs_field_w_size(it, size10, (byte) 9);
            MemorySegment ptr11 = flecs_h.ecs_field_w_size(it, size11, (byte) 10);
            MemorySegment ptr12 = flecs_h.ecs_field_w_size(it, size12, (byte) 11);
            MemorySegment ptr13 = flecs_h.ecs_field_w_size(it, size13, (byte) 12);

            // The native row count is narrowed to int for the loop index.
            int count = (int) ecs_iter_t.count(it);
            // When there are no rows and the iterator has no table, the callback still runs once
            // with row 0 rather than being skipped. A zero count with a non-null table runs it
            // zero times.
            if (count == 0) {
                if (ecs_iter_t.table(it).address() == 0L) count = 1;
            }

            boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean self13 = flecs_h.ecs_field_is_self(it, (byte) 12);

            for (int i = 0; i < count; i++) {
                // A field whose pointer is zero has no data for this invocation and is passed as
                // null instead of being read. Self fields are read at offset i times the size, and
                // shared fields always at offset 0. Example: with size 8, row 2 of a self field
                // reads at offset 16.
                A val1 = (ptr1.address() == 0) ? null : comp1.read(ptr1, self1 ? i * size1 : 0);
                B val2 = (ptr2.address() == 0) ? null : comp2.read(ptr2, self2 ? i * size2 : 0);
                C val3 = (ptr3.address() == 0) ? null : comp3.read(ptr3, self3 ? i * size3 : 0);
                D val4 = (ptr4.address() == 0) ? null : comp4.read(ptr4, self4 ? i * size4 : 0);
                E val5 = (ptr5.address() == 0) ? null : comp5.read(ptr5, self5 ? i * size5 : 0);
                F val6 = (ptr6.address() == 0) ? null : comp6.read(ptr6, self6 ? i * size6 : 0);
                G val7 = (ptr7.address() == 0) ? null : comp7.read(ptr7, self7 ? i * size7 : 0);
                H val8 = (ptr8.address() == 0) ? null : comp8.read(ptr8, self8 ? i * size8 : 0);
                I val9 = (ptr9.address() == 0) ? null : comp9.read(ptr9, self9 ? i * size9 : 0);
                J val10 = (ptr10.address() == 0) ? null : comp10.read(ptr10, self10 ? i * size10 : 0);
                K val11 = (ptr11.address() == 0) ? null : comp11.read(ptr11, self11 ? i * size11 : 0);
                L val12 = (ptr12.address() == 0) ? null : comp12.read(ptr12, self12 ? i * size12 : 0);
                M val13 = (ptr13.address() == 0) ? null : comp13.read(ptr13, self13 ? i * size13 : 0);

                callback.accept(val1, val2, val3, val4, val5, val6, val7, val8, val9, val10, val11, val12, val13);
            }
        }, this.world.arena());

        // The callback must be set on the descriptor before build(), which creates the observer
        // from that descriptor.
        ecs_observer_desc_t.callback(this.desc, stub);
        return build();
    }
}
