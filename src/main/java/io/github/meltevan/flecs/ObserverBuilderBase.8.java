package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. The each and eachView overloads install a native iteration callback
 * into desc and then build the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer that reads eight components as Java values for every matched row. Each
     * call to callback gets the shared Iter, the row index and one decoded value per field.
     */
    public <A, B, C, D, E, F, G, H> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Component8WithIterCallback<A, B, C, D, E, F, G, H> callback) {
        Component<A> reg0 = world.componentRegistry().getComponent(componentClassA);
        Component<B> reg1 = world.componentRegistry().getComponent(componentClassB);
        Component<C> reg2 = world.componentRegistry().getComponent(componentClassC);
        Component<D> reg3 = world.componentRegistry().getComponent(componentClassD);
        Component<E> reg4 = world.componentRegistry().getComponent(componentClassE);
        Component<F> reg5 = world.componentRegistry().getComponent(componentClassF);
        Component<G> reg6 = world.componentRegistry().getComponent(componentClassG);
        Component<H> reg7 = world.componentRegistry().getComponent(componentClassH);

        // Sizes are read once at build time and captured by the lambda. This keeps each native
        // call free of registry lookups.
        long size0 = reg0.size();
        long size1 = reg1.size();
        long size2 = reg2.size();
        long size3 = reg3.size();
        long size4 = reg4.size();
        long size5 = reg5.size();
        long size6 = reg6.size();
        long size7 = reg7.size();

        // The upcall stub is allocated in the world's arena and stays callable only as long as
        // that arena is open.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it ->
        {
            // One Iter wrapper is made per native invocation and shared by every row passed to the
            // callback.
            Iter iter = this.iterFor(it);
            // Field indices 0 to 7 follow term order. The eight classes must match the first eight
            // terms of the query in the same order, or each field is fetched with the wrong size.
            MemorySegment f0 = flecs_h.ecs_field_w_size(it, size0, (byte) 0);
            MemorySegment f1 = flecs_h.ecs_field_w_size(it, size1, (byte) 1);
            MemorySegment f2 = flecs_h.ecs_field_w_size(it, size2, (byte) 2);
            MemorySegment f3 = flecs_h.ecs_field_w_size(it, size3, (byte) 3);
            MemorySegment f4 = flecs_h.ecs_field_w_size(it, size4, (byte) 4);
            MemorySegment f5 = flecs_h.ecs_field_w_size(it, size5, (byte) 5);
            MemorySegment f6 = flecs_h.ecs_field_w_size(it, size6, (byte) 6);
            MemorySegment f7 = flecs_h.ecs_field_w_size(it, size7, (byte) 7);
            // When count is 0 this overload never calls the callback, even if the iterator has no
            // table.
            int count = ecs_iter_t.count(it);
            boolean isSelf0 = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean isSelf1 = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelf2 = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelf3 = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelf4 = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelf5 = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelf6 = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelf7 = flecs_h.ecs_field_is_self(it, (byte) 7);
            for (int i = 0; i < count; i++) {
                // A field that is not matched on the entity itself holds a single shared value, so
                // its stride is 0 and every row reads element 0. A field with a null address, such
                // as an optional term that did not match, is passed to the callback as null.
                A ca = f0.address() == 0 ? null : reg0.read(f0, i * (isSelf0 ? size0 : 0));
                B cb = f1.address() == 0 ? null : reg1.read(f1, i * (isSelf1 ? size1 : 0));
                C cc = f2.address() == 0 ? null : reg2.read(f2, i * (isSelf2 ? size2 : 0));
                D cd = f3.address() == 0 ? null : reg3.read(f3, i * (isSelf3 ? size3 : 0));
                E ce = f4.address() == 0 ? null : reg4.read(f4, i * (isSelf4 ? size4 : 0));
                F cf = f5.address() == 0 ? null : reg5.read(f5, i * (isSelf5 ? size5 : 0));
                G cg = f6.address() == 0 ? null : reg6.read(f6, i * (isSelf6 ? size6 : 0));
                H ch = f7.address() == 0 ? null : reg7.read(f7, i * (isSelf7 ? size7 : 0));
                callback.accept(iter, i, ca, cb, cc, cd, ce, cf, cg, ch);
            }
        }, world.arena());

        // The callback must be written into desc before build() reads the descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

    /**
     * Builds an observer that exposes eight components through views over native memory instead of
     * decoded copies. Writes through a view land directly in the component storage.
     */
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, ComponentView8Callback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        Component<?> reg0 = world.componentRegistry().getComponent(componentClassA);
        Component<?> reg1 = world.componentRegistry().getComponent(componentClassB);
        Component<?> reg2 = world.componentRegistry().getComponent(componentClassC);
        Component<?> reg3 = world.componentRegistry().getComponent(componentClassD);
        Component<?> reg4 = world.componentRegistry().getComponent(componentClassE);
        Component<?> reg5 = world.componentRegistry().getComponent(componentClassF);
        Component<?> reg6 = world.componentRegistry().getComponent(componentClassG);
        Component<?> reg7 = world.componentRegistry().getComponent(componentClassH);
        long size0 = reg0.size();
        long size1 = reg1.size();
        long size2 = reg2.size();
        long size3 = reg3.size();
        long size4 = reg4.size();
        long size5 = reg5.size();
        long size6 = reg6.size();
        long size7 = reg7.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(it ->
        {
            // enterIteration and exitIteration must stay paired. The finally block keeps the view
            // cache balanced even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view is one object per component class, taken once per native invocation
                // and re-pointed for every row. A reference kept after callback.accept returns
                // will show a later row, or memory the iterator no longer covers.
                VA v0 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB v1 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC v2 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD v3 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE v4 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF v5 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG v6 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH v7 = (VH) world.viewCache().acquireComponentMutView(componentClassH);

                // Only raw addresses are kept here. The views are pointed at them directly rather
                // than wrapping them in segments.
                long addr0 = flecs_h.ecs_field_w_size(it, size0, (byte) 0).address();
                long addr1 = flecs_h.ecs_field_w_size(it, size1, (byte) 1).address();
                long addr2 = flecs_h.ecs_field_w_size(it, size2, (byte) 2).address();
                long addr3 = flecs_h.ecs_field_w_size(it, size3, (byte) 3).address();
                long addr4 = flecs_h.ecs_field_w_size(it, size4, (byte) 4).address();
                long addr5 = flecs_h.ecs_field_w_size(it, size5, (byte) 5).address();
                long addr6 = flecs_h.ecs_field_w_size(it, size6, (byte) 6).address();
                long addr7 = flecs_h.ecs_field_w_size(it, size7, (byte) 7).address();
                int count = ecs_iter_t.count(it);
                // Without a table the callback still runs once.
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) count = 1;

                boolean isSelf0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelf1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelf2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelf3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelf4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelf5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelf6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelf7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                // For a shared field the stride is 0 and the base is set here once. The loop then
                // never touches it again.
                long stride0 = isSelf0 ? size0 : 0;
                long currentAddr0 = addr0;
                if (!isSelf0) v0.setBaseAddress(addr0);
                long stride1 = isSelf1 ? size1 : 0;
                long currentAddr1 = addr1;
                if (!isSelf1) v1.setBaseAddress(addr1);
                long stride2 = isSelf2 ? size2 : 0;
                long currentAddr2 = addr2;
                if (!isSelf2) v2.setBaseAddress(addr2);
                long stride3 = isSelf3 ? size3 : 0;
                long currentAddr3 = addr3;
                if (!isSelf3) v3.setBaseAddress(addr3);
                long stride4 = isSelf4 ? size4 : 0;
                long currentAddr4 = addr4;
                if (!isSelf4) v4.setBaseAddress(addr4);
                long stride5 = isSelf5 ? size5 : 0;
                long currentAddr5 = addr5;
                if (!isSelf5) v5.setBaseAddress(addr5);
                long stride6 = isSelf6 ? size6 : 0;
                long currentAddr6 = addr6;
                if (!isSelf6) v6.setBaseAddress(addr6);
                long stride7 = isSelf7 ? size7 : 0;
                long currentAddr7 = addr7;
                if (!isSelf7) v7.setBaseAddress(addr7);

                for (int i = 0; i < count; i++) {
                    // Only self fields move per row. Shared fields were pointed once before the
                    // loop and keep that address for all rows.
                    if (isSelf0) v0.setBaseAddress(currentAddr0);
                    if (isSelf1) v1.setBaseAddress(currentAddr1);
                    if (isSelf2) v2.setBaseAddress(currentAddr2);
                    if (isSelf3) v3.setBaseAddress(currentAddr3);
                    if (isSelf4) v4.setBaseAddress(currentAddr4);
                    if (isSelf5) v5.setBaseAddress(currentAddr5);
                    if (isSelf6) v6.setBaseAddress(currentAddr6);
                    if (isSelf7) v7.setBaseAddress(currentAddr7);
                    callback.accept(v0, v1, v2, v3, v4, v5, v6, v7);
                    // Strides are added after the callback, so row i sees addr + i * size. For
                    // example, base 1000 and size 12 give rows at 1000, 1012 and 1024; a shared
                    // field with stride 0 stays at 1000.
                    currentAddr0 += stride0;
                    currentAddr1 += stride1;
                    currentAddr2 += stride2;
                    currentAddr3 += stride3;
                    currentAddr4 += stride4;
                    currentAddr5 += stride5;
                    currentAddr6 += stride6;
                    currentAddr7 += stride7;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }


    /**
     * Same as the view overload without an entity. Here each row also passes its entity id, and no
     * run is forced when there is no table.
     */
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, ComponentView8WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        Component<?> reg0 = world.componentRegistry().getComponent(componentClassA);
        Component<?> reg1 = world.componentRegistry().getComponent(componentClassB);
        Component<?> reg2 = world.componentRegistry().getComponent(componentClassC);
        Component<?> reg3 = world.componentRegistry().getComponent(componentClassD);
        Component<?> reg4 = world.componentRegistry().getComponent(componentClassE);
        Component<?> reg5 = world.componentRegistry().getComponent(componentClassF);
        Component<?> reg6 = world.componentRegistry().getComponent(componentClassG);
        Component<?> reg7 = world.componentRegistry().getComponent(componentClassH);
        long size0 = reg0.size();
        long size1 = reg1.size();
        long size2 = reg2.size();
        long size3 = reg3.size();
        long size4 = reg4.size();
        long size5 = reg5.size();
        long size6 = reg6.size();
        long size7 = reg7.size();

        MemorySegment callbackStub = ecs_iter_action_t.allocate(it ->
        {
            world.viewCache().enterIteration();
            try {
                VA v0 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB v1 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC v2 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD v3 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE v4 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF v5 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG v6 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH v7 = (VH) world.viewCache().acquireComponentMutView(componentClassH);

                // Entity ids are read from this array by row index. The loop relies on it holding
                // at least count entries.
                MemorySegment entities = ecs_iter_t.entities(it);
                long addr0 = flecs_h.ecs_field_w_size(it, size0, (byte) 0).address();
                long addr1 = flecs_h.ecs_field_w_size(it, size1, (byte) 1).address();
                long addr2 = flecs_h.ecs_field_w_size(it, size2, (byte) 2).address();
                long addr3 = flecs_h.ecs_field_w_size(it, size3, (byte) 3).address();
                long addr4 = flecs_h.ecs_field_w_size(it, size4, (byte) 4).address();
                long addr5 = flecs_h.ecs_field_w_size(it, size5, (byte) 5).address();
                long addr6 = flecs_h.ecs_field_w_size(it, size6, (byte) 6).address();
                long addr7 = flecs_h.ecs_field_w_size(it, size7, (byte) 7).address();
                int count = ecs_iter_t.count(it);
                boolean isSelf0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelf1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelf2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelf3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelf4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelf5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelf6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelf7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                long stride0 = isSelf0 ? size0 : 0;
                long currentAddr0 = addr0;
                if (!isSelf0) v0.setBaseAddress(addr0);
                long stride1 = isSelf1 ? size1 : 0;
                long currentAddr1 = addr1;
                if (!isSelf1) v1.setBaseAddress(addr1);
                long stride2 = isSelf2 ? size2 : 0;
                long currentAddr2 = addr2;
                if (!isSelf2) v2.setBaseAddress(addr2);
                long stride3 = isSelf3 ? size3 : 0;
                long currentAddr3 = addr3;
                if (!isSelf3) v3.setBaseAddress(addr3);
                long stride4 = isSelf4 ? size4 : 0;
                long currentAddr4 = addr4;
                if (!isSelf4) v4.setBaseAddress(addr4);
                long stride5 = isSelf5 ? size5 : 0;
                long currentAddr5 = addr5;
                if (!isSelf5) v5.setBaseAddress(addr5);
                long stride6 = isSelf6 ? size6 : 0;
                long currentAddr6 = addr6;
                if (!isSelf6) v6.setBaseAddress(addr6);
                long stride7 = isSelf7 ? size7 : 0;
                long currentAddr7 = addr7;
                if (!isSelf7) v7.setBaseAddress(addr7);

                for (int i = 0; i < count; i++) {
                    // The id is passed first, ahead of the eight views.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (isSelf0) v0.setBaseAddress(currentAddr0);
                    if (isSelf1) v1.setBaseAddress(currentAddr1);
                    if (isSelf2) v2.setBaseAddress(currentAddr2);
                    if (isSelf3) v3.setBaseAddress(currentAddr3);
                    if (isSelf4) v4.setBaseAddress(currentAddr4);
                    if (isSelf5) v5.setBaseAddress(currentAddr5);
                    if (isSelf6) v6.setBaseAddress(currentAddr6);
                    if (isSelf7) v7.setBaseAddress(currentAddr7);
                    callback.accept(entityId, v0, v1, v2, v3, v4, v5, v6, v7);
                    currentAddr0 += stride0;
                    currentAddr1 += stride1;
                    currentAddr2 += stride2;
                    currentAddr3 += stride3;
                    currentAddr4 += stride4;
                    currentAddr5 += stride5;
                    currentAddr6 += stride6;
                    currentAddr7 += stride7;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

}
