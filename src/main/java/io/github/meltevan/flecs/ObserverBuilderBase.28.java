package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base builder for observers.
 * It extends {@link QueryTermBuilder} to reuse query logic.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * This is the native observer descriptor that eachView fills in. It is shared by every setter
     * that runs before build().
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer that invokes the callback for each matched entity with
     * mutable views over fifteen components.
     *
     * <p>The views are taken from the world's view cache. For fields matched on the
     * entity itself each view is moved to the current row's data; for other fields the
     * view stays on the single shared value for all rows.</p>
     *
     * @param <A> the type of the first component
     * @param <B> the type of the second component
     * @param <C> the type of the third component
     * @param <D> the type of the fourth component
     * @param <E> the type of the fifth component
     * @param <F> the type of the sixth component
     * @param <G> the type of the seventh component
     * @param <H> the type of the eighth component
     * @param <I> the type of the ninth component
     * @param <J> the type of the tenth component
     * @param <K> the type of the eleventh component
     * @param <L> the type of the twelfth component
     * @param <M> the type of the thirteenth component
     * @param <N> the type of the fourteenth component
     * @param <O> the type of the fifteenth component
     * @param <VA>  the component view type (must implement {@link ComponentView})
     * @param <VB>  the component view type (must implement {@link ComponentView})
     * @param <VC>  the component view type (must implement {@link ComponentView})
     * @param <VD>  the component view type (must implement {@link ComponentView})
     * @param <VE>  the component view type (must implement {@link ComponentView})
     * @param <VF>  the component view type (must implement {@link ComponentView})
     * @param <VG>  the component view type (must implement {@link ComponentView})
     * @param <VH>  the component view type (must implement {@link ComponentView})
     * @param <VI>  the component view type (must implement {@link ComponentView})
     * @param <VJ>  the component view type (must implement {@link ComponentView})
     * @param <VK>  the component view type (must implement {@link ComponentView})
     * @param <VL>  the component view type (must implement {@link ComponentView})
     * @param <VM>  the component view type (must implement {@link ComponentView})
     * @param <VN>  the component view type (must implement {@link ComponentView})
     * @param <VO>  the component view type (must implement {@link ComponentView})
     * @param componentClassA the first component class
     * @param componentClassB the second component class
     * @param componentClassC the third component class
     * @param componentClassD the fourth component class
     * @param componentClassE the fifth component class
     * @param componentClassF the sixth component class
     * @param componentClassG the seventh component class
     * @param componentClassH the eighth component class
     * @param componentClassI the ninth component class
     * @param componentClassJ the tenth component class
     * @param componentClassK the eleventh component class
     * @param componentClassL the twelfth component class
     * @param componentClassM the thirteenth component class
     * @param componentClassN the fourteenth component class
     * @param componentClassO the fifteenth component class
     * @param callback invoked once per matched entity
     * @return the built observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            ComponentView15WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {


        // Components are resolved once at build time. The callback captures only the classes and
        // the sizes taken from these.
        Component<?> cA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> cB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> cC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> cD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> cE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> cF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> cG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> cH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> cI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> cJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> cK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> cL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> cM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> cN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> cO = this.world.componentRegistry().getComponent(componentClassO);





        // Sizes are read once when the observer is built, not on every invocation. They give both
        // the expected field size for ecs_field_w_size and the per-row stride.
        final long size0 = cA.size();
        final long size1 = cB.size();
        final long size2 = cC.size();
        final long size3 = cD.size();
        final long size4 = cE.size();
        final long size5 = cF.size();
        final long size6 = cG.size();
        final long size7 = cH.size();
        final long size8 = cI.size();
        final long size9 = cJ.size();
        final long size10 = cK.size();
        final long size11 = cL.size();
        final long size12 = cM.size();
        final long size13 = cN.size();
        final long size14 = cO.size();




        // Hot path: inline the loop without using Iter wrapper
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // Every invocation from native code brackets its view use with
            // enterIteration/exitIteration. The finally block guarantees the exit runs even when
            // the callback throws or count is zero.
            this.world.viewCache().enterIteration();
            try {
                // The cast to a type variable is unchecked and erased to ComponentView. A wrong
                // view type for a class fails only later, inside the callback, not here.
                final VA view0 = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                final VB view1 = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                final VC view2 = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                final VD view3 = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                final VE view4 = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                final VF view5 = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                final VG view6 = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                final VH view7 = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                final VI view8 = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                final VJ view9 = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                final VK view10 = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                final VL view11 = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                final VM view12 = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                final VN view13 = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                final VO view14 = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);

                MemorySegment entities = ecs_iter_t.entities(it);
                // Field indices 0..14 pair positionally with componentClassA..O and their sizes.
                // The observer's terms must be declared in the same order, or a field is read with
                // another component's size.
                long baseAddr0 = flecs_h.ecs_field_w_size(it, size0, (byte) 0).address();
                long baseAddr1 = flecs_h.ecs_field_w_size(it, size1, (byte) 1).address();
                long baseAddr2 = flecs_h.ecs_field_w_size(it, size2, (byte) 2).address();
                long baseAddr3 = flecs_h.ecs_field_w_size(it, size3, (byte) 3).address();
                long baseAddr4 = flecs_h.ecs_field_w_size(it, size4, (byte) 4).address();
                long baseAddr5 = flecs_h.ecs_field_w_size(it, size5, (byte) 5).address();
                long baseAddr6 = flecs_h.ecs_field_w_size(it, size6, (byte) 6).address();
                long baseAddr7 = flecs_h.ecs_field_w_size(it, size7, (byte) 7).address();
                long baseAddr8 = flecs_h.ecs_field_w_size(it, size8, (byte) 8).address();
                long baseAddr9 = flecs_h.ecs_field_w_size(it, size9, (byte) 9).address();
                long baseAddr10 = flecs_h.ecs_field_w_size(it, size10, (byte) 10).address();
                long baseAddr11 = flecs_h.ecs_field_w_size(it, size11, (byte) 11).address();
                long baseAddr12 = flecs_h.ecs_field_w_size(it, size12, (byte) 12).address();
                long baseAddr13 = flecs_h.ecs_field_w_size(it, size13, (byte) 13).address();
                long baseAddr14 = flecs_h.ecs_field_w_size(it, size14, (byte) 14).address();
                // The row count bounds the entities array and every self field column walked
                // below.
                int count = ecs_iter_t.count(it);
                boolean isSelf0 = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelf1 = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelf2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelf3 = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelf4 = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelf5 = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelf6 = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelf7 = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean isSelf8 = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean isSelf9 = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean isSelf10 = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean isSelf11 = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean isSelf12 = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean isSelf13 = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean isSelf14 = flecs_h.ecs_field_is_self(it, (byte) 14);

                // Precompute strides; fields not matched on the entity itself keep one address for all rows
                final long stride0 = isSelf0 ? size0 : 0L;
                long addr0 = baseAddr0;
                // Fields not matched on the entity itself get their address once, here. The loop
                // only repositions self views, so this must stay before the loop.
                if (!isSelf0) view0.setBaseAddress(baseAddr0);
                final long stride1 = isSelf1 ? size1 : 0L;
                long addr1 = baseAddr1;
                if (!isSelf1) view1.setBaseAddress(baseAddr1);
                final long stride2 = isSelf2 ? size2 : 0L;
                long addr2 = baseAddr2;
                if (!isSelf2) view2.setBaseAddress(baseAddr2);
                final long stride3 = isSelf3 ? size3 : 0L;
                long addr3 = baseAddr3;
                if (!isSelf3) view3.setBaseAddress(baseAddr3);
                final long stride4 = isSelf4 ? size4 : 0L;
                long addr4 = baseAddr4;
                if (!isSelf4) view4.setBaseAddress(baseAddr4);
                final long stride5 = isSelf5 ? size5 : 0L;
                long addr5 = baseAddr5;
                if (!isSelf5) view5.setBaseAddress(baseAddr5);
                final long stride6 = isSelf6 ? size6 : 0L;
                long addr6 = baseAddr6;
                if (!isSelf6) view6.setBaseAddress(baseAddr6);
                final long stride7 = isSelf7 ? size7 : 0L;
                long addr7 = baseAddr7;
                if (!isSelf7) view7.setBaseAddress(baseAddr7);
                final long stride8 = isSelf8 ? size8 : 0L;
                long addr8 = baseAddr8;
                if (!isSelf8) view8.setBaseAddress(baseAddr8);
                final long stride9 = isSelf9 ? size9 : 0L;
                long addr9 = baseAddr9;
                if (!isSelf9) view9.setBaseAddress(baseAddr9);
                final long stride10 = isSelf10 ? size10 : 0L;
                long addr10 = baseAddr10;
                if (!isSelf10) view10.setBaseAddress(baseAddr10);
                final long stride11 = isSelf11 ? size11 : 0L;
                long addr11 = baseAddr11;
                if (!isSelf11) view11.setBaseAddress(baseAddr11);
                final long stride12 = isSelf12 ? size12 : 0L;
                long addr12 = baseAddr12;
                if (!isSelf12) view12.setBaseAddress(baseAddr12);
                final long stride13 = isSelf13 ? size13 : 0L;
                long addr13 = baseAddr13;
                if (!isSelf13) view13.setBaseAddress(baseAddr13);
                final long stride14 = isSelf14 ? size14 : 0L;
                long addr14 = baseAddr14;
                if (!isSelf14) view14.setBaseAddress(baseAddr14);


                // With count 0 the callback is never called, but views are still acquired and
                // released.
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values read from the iterator's entities array, one
                    // per row.
                    long e = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // The view is moved before the callback so it addresses the current row. The
                    // matching stride is added only after the callback returns.
                    if (isSelf0) {
                        view0.setBaseAddress(addr0);
                    }

                    if (isSelf1) {
                        view1.setBaseAddress(addr1);
                    }

                    if (isSelf2) {
                        view2.setBaseAddress(addr2);
                    }

                    if (isSelf3) {
                        view3.setBaseAddress(addr3);
                    }

                    if (isSelf4) {
                        view4.setBaseAddress(addr4);
                    }

                    if (isSelf5) {
                        view5.setBaseAddress(addr5);
                    }

                    if (isSelf6) {
                        view6.setBaseAddress(addr6);
                    }

                    if (isSelf7) {
                        view7.setBaseAddress(addr7);
                    }

                    if (isSelf8) {
                        view8.setBaseAddress(addr8);
                    }

                    if (isSelf9) {
                        view9.setBaseAddress(addr9);
                    }

                    if (isSelf10) {
                        view10.setBaseAddress(addr10);
                    }

                    if (isSelf11) {
                        view11.setBaseAddress(addr11);
                    }

                    if (isSelf12) {
                        view12.setBaseAddress(addr12);
                    }

                    if (isSelf13) {
                        view13.setBaseAddress(addr13);
                    }

                    if (isSelf14) {
                        view14.setBaseAddress(addr14);
                    }
                    // The same view objects are passed for every row, and only their base address
                    // changes. A view kept after accept returns will show a later row's data, or
                    // stale data once the iteration ends.
                    callback.accept(e, view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12, view13, view14
                    );
                    // Addresses advance after the callback so the next row starts at the next
                    // element. For shared fields the stride is 0, so the address stays fixed.
                    addr0 += stride0;
                    addr1 += stride1;
                    addr2 += stride2;
                    addr3 += stride3;
                    addr4 += stride4;
                    addr5 += stride5;
                    addr6 += stride6;
                    addr7 += stride7;
                    addr8 += stride8;
                    addr9 += stride9;
                    addr10 += stride10;
                    addr11 += stride11;
                    addr12 += stride12;
                    addr13 += stride13;
                    addr14 += stride14;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before build(), which creates the observer
        // from this descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

}
