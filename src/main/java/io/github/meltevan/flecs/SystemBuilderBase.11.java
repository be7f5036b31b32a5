package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that install a run action on the native system descriptor and then
 * register the system. Every overload here follows the same order: resolve components, install the
 * callback as the descriptor's run action, then call build().
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Runs the callback once per matched row with ten component values. Field index n (0 to 9)
     * reads the n-th term of the query, so the classes must be passed in the same order the terms
     * were added. Otherwise a field is read with the wrong size.
     */
    public <A, B, C, D, E, F, G, H, I, J> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                                                           Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                                                           Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                                                           Class<J> componentClassJ, Component10Callback<A, B, C, D, E, F, G, H, I, J> callback) {
        // Component lookups and sizes are resolved once, when the system is built, so the native
        // callback does no registry lookups per row.
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = world.componentRegistry().getComponent(componentClassJ);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();

        // The upcall stub is allocated in the world's arena, so it stays callable exactly as long
        // as that arena is open. Systems must not run after the world's arena is closed.
        MemorySegment callbackStub = ecs_run_action_t.allocate(
                (it) -> {
                    // A run action drives the iterator itself. Each ecs_iter_next call moves to
                    // the next matching table, and the field pointers below are only valid until
                    // the following call.
                    while (flecs_h.ecs_iter_next(it)) {
                        // A field whose pointer address is 0 has no data for this result, for
                        // example an optional term that did not match. Its value is passed to the
                        // callback as null.
                        MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                        MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                        MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                        MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                        MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                        MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                        MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                        MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                        MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                        MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);

                        int count = ecs_iter_t.count(it);
                        // No table in this result: still invoke the callback once
                        if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                            count = 1;
                        }

                        // A field that is not self-owned, such as one matched on another entity,
                        // has a single value shared by every row. It is always read at offset 0
                        // instead of advancing.
                        boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                        boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                        boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                        boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);

                        for (int k = 0; k < count; k++) {
                            // The row offset is k times the component size for self-owned fields.
                            // For example, with sizeA 12 and k 3, compA reads at byte 36.
                            A compVal1 = ptrA.address() == 0 ? null : compA.read(ptrA, (isSelfA ? k : 0) * sizeA);
                            B compVal2 = ptrB.address() == 0 ? null : compB.read(ptrB, (isSelfB ? k : 0) * sizeB);
                            C compVal3 = ptrC.address() == 0 ? null : compC.read(ptrC, (isSelfC ? k : 0) * sizeC);
                            D compVal4 = ptrD.address() == 0 ? null : compD.read(ptrD, (isSelfD ? k : 0) * sizeD);
                            E compVal5 = ptrE.address() == 0 ? null : compE.read(ptrE, (isSelfE ? k : 0) * sizeE);
                            F compVal6 = ptrF.address() == 0 ? null : compF.read(ptrF, (isSelfF ? k : 0) * sizeF);
                            G compVal7 = ptrG.address() == 0 ? null : compG.read(ptrG, (isSelfG ? k : 0) * sizeG);
                            H compVal8 = ptrH.address() == 0 ? null : compH.read(ptrH, (isSelfH ? k : 0) * sizeH);
                            I compVal9 = ptrI.address() == 0 ? null : compI.read(ptrI, (isSelfI ? k : 0) * sizeI);
                            J compVal10 = ptrJ.address() == 0 ? null : compJ.read(ptrJ, (isSelfJ ? k : 0) * sizeJ);

                            callback.accept(compVal1, compVal2, compVal3, compVal4, compVal5, compVal6, compVal7, compVal8, compVal9, compVal10);
                        }
                    }
                },
                world.arena()
        );

        // The run action must be on the descriptor before build() registers the system, because
        // build() reads desc.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Same as the plain ten-component overload, but also passes each row's entity id. This
     * overload does not force count to 1 when there is no table. A result with count 0 invokes
     * nothing.
     */
    public <A, B, C, D, E, F, G, H, I, J>
    FlecsSystem each(Class<A> componentClassA,
                     Class<B> componentClassB,
                     Class<C> componentClassC,
                     Class<D> componentClassD,
                     Class<E> componentClassE,
                     Class<F> componentClassF,
                     Class<G> componentClassG,
                     Class<H> componentClassH,
                     Class<I> componentClassI,
                     Class<J> componentClassJ,
                     Component10WithEntityCallback<A, B, C, D, E, F, G, H, I, J> callback) {

        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = world.componentRegistry().getComponent(componentClassJ);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(
                it -> {
                    while (flecs_h.ecs_iter_next(it)) {
                        // Entity ids are read as 64-bit values at row index k. There is one id per
                        // row of the current result.
                        MemorySegment entitiesArray = ecs_iter_t.entities(it);

                        MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                        MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                        MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                        MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                        MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                        MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                        MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                        MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                        MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                        MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);

                        int count = ecs_iter_t.count(it);

                        boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                        boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                        boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                        boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);

                        for (int k = 0; k < count; k++) {
                            // The entity at index k always corresponds to row k, even when some
                            // component fields are shared and read at offset 0.
                            long entity = entitiesArray.getAtIndex(ValueLayout.JAVA_LONG, k);

                            A compVal1 = ptrA.address() == 0 ? null : compA.read(ptrA, (isSelfA ? k : 0) * sizeA);
                            B compVal2 = ptrB.address() == 0 ? null : compB.read(ptrB, (isSelfB ? k : 0) * sizeB);
                            C compVal3 = ptrC.address() == 0 ? null : compC.read(ptrC, (isSelfC ? k : 0) * sizeC);
                            D compVal4 = ptrD.address() == 0 ? null : compD.read(ptrD, (isSelfD ? k : 0) * sizeD);
                            E compVal5 = ptrE.address() == 0 ? null : compE.read(ptrE, (isSelfE ? k : 0) * sizeE);
                            F compVal6 = ptrF.address() == 0 ? null : compF.read(ptrF, (isSelfF ? k : 0) * sizeF);
                            G compVal7 = ptrG.address() == 0 ? null : compG.read(ptrG, (isSelfG ? k : 0) * sizeG);
                            H compVal8 = ptrH.address() == 0 ? null : compH.read(ptrH, (isSelfH ? k : 0) * sizeH);
                            I compVal9 = ptrI.address() == 0 ? null : compI.read(ptrI, (isSelfI ? k : 0) * sizeI);
                            J compVal10 = ptrJ.address() == 0 ? null : compJ.read(ptrJ, (isSelfJ ? k : 0) * sizeJ);

                            callback.accept(entity, compVal1, compVal2, compVal3, compVal4, compVal5, compVal6, compVal7, compVal8, compVal9, compVal10);
                        }
                    }
                },
                world.arena()
        );

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Passes reusable views instead of read values. Each view is re-pointed at the current row's
     * memory before the callback. A view is only meaningful during that call and must not be kept,
     * because its base address keeps moving. The casts to VA through VI are unchecked, so each
     * view type must match the view the cache returns for the corresponding component class.
     */
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            ComponentView9WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {

        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = world.componentRegistry().getComponent(componentClassI);

        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(
                (it) -> {
                    // Views come from the cache of the world the iterator belongs to, not from the
                    // builder's world. This means each stage uses its own set of views.
                    World stageWorld = iterFor(it).world();

                    // enterIteration is paired with exitIteration in the finally block. The cache
                    // is therefore released even if the callback throws.
                    stageWorld.viewCache().enterIteration();
                    try {

                        // The views are acquired once per run, not per table or row. The same view
                        // objects are then re-pointed for every table and row.
                        VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                        VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                        VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                        VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                        VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                        VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                        VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);


                        while (flecs_h.ecs_iter_next(it)) {
                            Iter wrapperIt = iterFor(it);

                            // Only raw addresses are kept. Views are positioned by address, and
                            // the stride arithmetic below works on plain longs.
                            long addrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                            long addrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                            long addrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                            long addrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                            long addrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                            long addrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                            long addrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                            long addrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                            long addrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();

                            int count = ecs_iter_t.count(it);

                            boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                            boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                            boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                            boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                            boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                            boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                            boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                            boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                            boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);

                            // A self-owned field advances by one component size per row. A shared
                            // field has stride 0 and stays on its single value. For example, with
                            // sizeA 8 and curA starting at addr, row 2 sees addr + 16.
                            long strideA = isSelfA ? sizeA : 0;
                            long curA = addrA;
                            // A shared field's view is pointed once per table. Only self-owned
                            // views are re-pointed inside the row loop.
                            if (!isSelfA) {
                                viewA.setBaseAddress(addrA);
                            }

                            long strideB = isSelfB ? sizeB : 0;
                            long curB = addrB;
                            if (!isSelfB) {
                                viewB.setBaseAddress(addrB);
                            }

                            long strideC = isSelfC ? sizeC : 0;
                            long curC = addrC;
                            if (!isSelfC) {
                                viewC.setBaseAddress(addrC);
                            }

                            long strideD = isSelfD ? sizeD : 0;
                            long curD = addrD;
                            if (!isSelfD) {
                                viewD.setBaseAddress(addrD);
                            }

                            long strideE = isSelfE ? sizeE : 0;
                            long curE = addrE;
                            if (!isSelfE) {
                                viewE.setBaseAddress(addrE);
                            }

                            long strideF = isSelfF ? sizeF : 0;
                            long curF = addrF;
                            if (!isSelfF) {
                                viewF.setBaseAddress(addrF);
                            }

                            long strideG = isSelfG ? sizeG : 0;
                            long curG = addrG;
                            if (!isSelfG) {
                                viewG.setBaseAddress(addrG);
                            }

                            long strideH = isSelfH ? sizeH : 0;
                            long curH = addrH;
                            if (!isSelfH) {
                                viewH.setBaseAddress(addrH);
                            }

                            long strideI = isSelfI ? sizeI : 0;
                            long curI = addrI;
                            if (!isSelfI) {
                                viewI.setBaseAddress(addrI);
                            }

                            // Every self-owned view is re-pointed before the callback. Otherwise
                            // the callback would see the previous row's data.
                            for (int k = 0; k < count; k++) {
                                if (isSelfA) {
                                    viewA.setBaseAddress(curA);
                                }
                                if (isSelfB) {
                                    viewB.setBaseAddress(curB);
                                }
                                if (isSelfC) {
                                    viewC.setBaseAddress(curC);
                                }
                                if (isSelfD) {
                                    viewD.setBaseAddress(curD);
                                }
                                if (isSelfE) {
                                    viewE.setBaseAddress(curE);
                                }
                                if (isSelfF) {
                                    viewF.setBaseAddress(curF);
                                }
                                if (isSelfG) {
                                    viewG.setBaseAddress(curG);
                                }
                                if (isSelfH) {
                                    viewH.setBaseAddress(curH);
                                }
                                if (isSelfI) {
                                    viewI.setBaseAddress(curI);
                                }

                                // The callback receives the wrapper iterator and row index k. This
                                // gives it access to the entity and other per-row data that the
                                // views do not carry.
                                callback.accept(wrapperIt, k, viewA, viewB, viewC,
                                        viewD, viewE, viewF,
                                        viewG, viewH, viewI);

                                // Cursors advance after the callback, so row 0 uses the field's
                                // base address unchanged.
                                curA += strideA;
                                curB += strideB;
                                curC += strideC;
                                curD += strideD;
                                curE += strideE;
                                curF += strideF;
                                curG += strideG;
                                curH += strideH;
                                curI += strideI;
                            }
                            // Fin du chunk (L'itérateur passe au prochain chunk via ecs_iter_next)
                        }

                    } finally {
                        stageWorld.viewCache().exitIteration();
                    }
                },
                world.arena()
        );

        // As in the other overloads, the run action must be set on desc before build() registers
        // the system.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
