package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. Every overload here installs its own run action on desc, reads the
 * seven fields of each batch by index, and then builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor. Each overload writes its run action here before building.
     */
    protected final MemorySegment desc;

    /**
     * Sets a callback to be executed by the system with seven components. The system iterates over all entities that have all seven components.
     *
     * @param componentClassA The first component type
     * @param componentClassB The second component type
     * @param componentClassC The third component type
     * @param componentClassD The fourth component type
     * @param componentClassE The fifth component type
     * @param componentClassF The sixth component type
     * @param componentClassG The seventh component type
     * @param callback The callback to execute (7-arity: a, b, c, d, e, f, g)
     * @param <A> The first component type
     * @param <B> The second component type
     * @param <C> The third component type
     * @param <D> The fourth component type
     * @param <E> The fifth component type
     * @param <F> The sixth component type
     * @param <G> The seventh component type
     * @return The built system
     */
    public <A, B, C, D, E, F, G> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Component7Callback<A, B, C, D, E, F, G> callback) {
        Component<A> aComponent = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> bComponent = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cComponent = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> dComponent = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> eComponent = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> fComponent = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> gComponent = this.world.componentRegistry().getComponent(componentClassG);

        // Sizes are read once, outside the callback, and captured by it. They serve both as the
        // expected field size and as the byte stride between rows.
        long aSize = aComponent.size();
        long bSize = bComponent.size();
        long cSize = cComponent.size();
        long dSize = dComponent.size();
        long eSize = eComponent.size();
        long fSize = fComponent.size();
        long gSize = gComponent.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does.
        MemorySegment callbackStub = ecs_run_action_t.allocate(
            iterPointer -> {
                // Registered as a run action, this callback receives the iterator and must advance
                // it itself. Each true result is one batch of rows, usually one table.
                while (flecs_h.ecs_iter_next(iterPointer)) {
                    // Field indexes 0 to 6 must match the order of the seven terms, with
                    // componentClassA as term 0. The size passed here is the same one used as the
                    // row stride when reading.
                    MemorySegment aSegment = flecs_h.ecs_field_w_size(iterPointer, aSize, (byte) 0);
                    MemorySegment bSegment = flecs_h.ecs_field_w_size(iterPointer, bSize, (byte) 1);
                    MemorySegment cSegment = flecs_h.ecs_field_w_size(iterPointer, cSize, (byte) 2);
                    MemorySegment dSegment = flecs_h.ecs_field_w_size(iterPointer, dSize, (byte) 3);
                    MemorySegment eSegment = flecs_h.ecs_field_w_size(iterPointer, eSize, (byte) 4);
                    MemorySegment fSegment = flecs_h.ecs_field_w_size(iterPointer, fSize, (byte) 5);
                    MemorySegment gSegment = flecs_h.ecs_field_w_size(iterPointer, gSize, (byte) 6);

                    int count = ecs_iter_t.count(iterPointer);
                    // An iterator without a table and without a count still yields a single match.
                    if (count == 0 && ecs_iter_t.table(iterPointer).address() == 0) {
                        count = 1;
                    }

                    // A field that is not self is shared: one value serves every row of the batch.
                    // The read offset and view stepping below depend on this flag.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterPointer, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterPointer, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterPointer, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterPointer, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterPointer, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterPointer, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterPointer, (byte) 6);

                    for (int i = 0; i < count; i++) {
                        // A zero address means the field has no data for this batch, and the
                        // callback gets null in that slot. A self field reads row i at i * size,
                        // so row 3 of a 16-byte component is at offset 48. A shared field has one
                        // value, read at offset 0 for every row.
                        A componentA = aSegment.address() == 0 ? null : aComponent.read(aSegment, (isSelfA ? i : 0) * aSize);
                        B componentB = bSegment.address() == 0 ? null : bComponent.read(bSegment, (isSelfB ? i : 0) * bSize);
                        C componentC = cSegment.address() == 0 ? null : cComponent.read(cSegment, (isSelfC ? i : 0) * cSize);
                        D componentD = dSegment.address() == 0 ? null : dComponent.read(dSegment, (isSelfD ? i : 0) * dSize);
                        E componentE = eSegment.address() == 0 ? null : eComponent.read(eSegment, (isSelfE ? i : 0) * eSize);
                        F componentF = fSegment.address() == 0 ? null : fComponent.read(fSegment, (isSelfF ? i : 0) * fSize);
                        G componentG = gSegment.address() == 0 ? null : gComponent.read(gSegment, (isSelfG ? i : 0) * gSize);

                        callback.accept(componentA, componentB, componentC, componentD, componentE, componentF, componentG);
                    }
                }
            },
            this.world.arena()
        );

        // The run action must be stored in the descriptor before build, which creates the system
        // from it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }

    /**
     * Sets a callback to be executed by the system with seven components. The system iterates over all entities that have all seven components.
     *
     * @param componentClassA The first component type
     * @param componentClassB The second component type
     * @param componentClassC The third component type
     * @param componentClassD The fourth component type
     * @param componentClassE The fifth component type
     * @param componentClassF The sixth component type
     * @param componentClassG The seventh component type
     * @param callback The callback to execute with entity ID (8-arity: entity, a, b, c, d, e, f, g)
     * @param <A> The first component type
     * @param <B> The second component type
     * @param <C> The third component type
     * @param <D> The fourth component type
     * @param <E> The fifth component type
     * @param <F> The sixth component type
     * @param <G> The seventh component type
     * @return The built system
     */
    public <A, B, C, D, E, F, G> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Component7WithEntityCallback<A, B, C, D, E, F, G> callback) {
        // Same setup as the plain overload above. The callback additionally receives the id of the
        // entity in each row.
        Component<A> aComponent = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> bComponent = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cComponent = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> dComponent = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> eComponent = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> fComponent = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> gComponent = this.world.componentRegistry().getComponent(componentClassG);

        long aSize = aComponent.size();
        long bSize = bComponent.size();
        long cSize = cComponent.size();
        long dSize = dComponent.size();
        long eSize = eComponent.size();
        long fSize = fComponent.size();
        long gSize = gComponent.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(
            iterPointer -> {
                while (flecs_h.ecs_iter_next(iterPointer)) {
                    // The entities array holds one 64-bit id per row, in the same row order as the
                    // self fields.
                    MemorySegment entities = ecs_iter_t.entities(iterPointer);

                    MemorySegment aSegment = flecs_h.ecs_field_w_size(iterPointer, aSize, (byte) 0);
                    MemorySegment bSegment = flecs_h.ecs_field_w_size(iterPointer, bSize, (byte) 1);
                    MemorySegment cSegment = flecs_h.ecs_field_w_size(iterPointer, cSize, (byte) 2);
                    MemorySegment dSegment = flecs_h.ecs_field_w_size(iterPointer, dSize, (byte) 3);
                    MemorySegment eSegment = flecs_h.ecs_field_w_size(iterPointer, eSize, (byte) 4);
                    MemorySegment fSegment = flecs_h.ecs_field_w_size(iterPointer, fSize, (byte) 5);
                    MemorySegment gSegment = flecs_h.ecs_field_w_size(iterPointer, gSize, (byte) 6);

                    // The count is used as is here. A result with a count of 0 produces no
                    // callback calls.
                    int count = ecs_iter_t.count(iterPointer);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterPointer, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterPointer, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterPointer, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterPointer, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterPointer, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterPointer, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterPointer, (byte) 6);

                    for (int i = 0; i < count; i++) {
                        // Ids are 8 bytes each, so row i is at byte offset i * 8.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        A componentA = aSegment.address() == 0 ? null : aComponent.read(aSegment, (isSelfA ? i : 0) * aSize);
                        B componentB = bSegment.address() == 0 ? null : bComponent.read(bSegment, (isSelfB ? i : 0) * bSize);
                        C componentC = cSegment.address() == 0 ? null : cComponent.read(cSegment, (isSelfC ? i : 0) * cSize);
                        D componentD = dSegment.address() == 0 ? null : dComponent.read(dSegment, (isSelfD ? i : 0) * dSize);
                        E componentE = eSegment.address() == 0 ? null : eComponent.read(eSegment, (isSelfE ? i : 0) * eSize);
                        F componentF = fSegment.address() == 0 ? null : fComponent.read(fSegment, (isSelfF ? i : 0) * fSize);
                        G componentG = gSegment.address() == 0 ? null : gComponent.read(gSegment, (isSelfG ? i : 0) * gSize);

                        callback.accept(entityId, componentA, componentB, componentC, componentD, componentE, componentF, componentG);
                    }
                }
            },
            this.world.arena()
        );

        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }

    /**
     * Sets a callback to be executed by the system with seven components and iterator metadata. The system iterates over all entities that have all seven components.
     *
     * @param componentClassA The first component type
     * @param componentClassB The second component type
     * @param componentClassC The third component type
     * @param componentClassD The fourth component type
     * @param componentClassE The fifth component type
     * @param componentClassF The sixth component type
     * @param componentClassG The seventh component type
     * @param callback The callback to execute with iterator metadata (9-arity: iter, row, a, b, c, d, e, f, g)
     * @param <A> The first component type
     * @param <B> The second component type
     * @param <C> The third component type
     * @param <D> The fourth component type
     * @param <E> The fifth component type
     * @param <F> The sixth component type
     * @param <G> The seventh component type
     * @return The built system
     */
    public <A, B, C, D, E, F, G> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Component7WithIterCallback<A, B, C, D, E, F, G> callback) {
        // Same setup as the plain overload above. The callback additionally receives the batch
        // iterator and the row index.
        Component<A> aComponent = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> bComponent = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cComponent = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> dComponent = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> eComponent = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> fComponent = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> gComponent = this.world.componentRegistry().getComponent(componentClassG);

        long aSize = aComponent.size();
        long bSize = bComponent.size();
        long cSize = cComponent.size();
        long dSize = dComponent.size();
        long eSize = eComponent.size();
        long fSize = fComponent.size();
        long gSize = gComponent.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(
            iterPointer -> {
                while (flecs_h.ecs_iter_next(iterPointer)) {
                    // One Iter wrapper is made per batch and shared by all its rows. The row index
                    // i is passed beside it.
                    Iter iter = this.iterFor(iterPointer);

                    MemorySegment aSegment = flecs_h.ecs_field_w_size(iterPointer, aSize, (byte) 0);
                    MemorySegment bSegment = flecs_h.ecs_field_w_size(iterPointer, bSize, (byte) 1);
                    MemorySegment cSegment = flecs_h.ecs_field_w_size(iterPointer, cSize, (byte) 2);
                    MemorySegment dSegment = flecs_h.ecs_field_w_size(iterPointer, dSize, (byte) 3);
                    MemorySegment eSegment = flecs_h.ecs_field_w_size(iterPointer, eSize, (byte) 4);
                    MemorySegment fSegment = flecs_h.ecs_field_w_size(iterPointer, fSize, (byte) 5);
                    MemorySegment gSegment = flecs_h.ecs_field_w_size(iterPointer, gSize, (byte) 6);

                    int count = ecs_iter_t.count(iterPointer);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterPointer, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterPointer, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterPointer, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterPointer, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterPointer, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterPointer, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterPointer, (byte) 6);

                    for (int i = 0; i < count; i++) {
                        A componentA = aSegment.address() == 0 ? null : aComponent.read(aSegment, (isSelfA ? i : 0) * aSize);
                        B componentB = bSegment.address() == 0 ? null : bComponent.read(bSegment, (isSelfB ? i : 0) * bSize);
                        C componentC = cSegment.address() == 0 ? null : cComponent.read(cSegment, (isSelfC ? i : 0) * cSize);
                        D componentD = dSegment.address() == 0 ? null : dComponent.read(dSegment, (isSelfD ? i : 0) * dSize);
                        E componentE = eSegment.address() == 0 ? null : eComponent.read(eSegment, (isSelfE ? i : 0) * eSize);
                        F componentF = fSegment.address() == 0 ? null : fComponent.read(fSegment, (isSelfF ? i : 0) * fSize);
                        G componentG = gSegment.address() == 0 ? null : gComponent.read(gSegment, (isSelfG ? i : 0) * gSize);

                        // i is the row within the current batch, not a running index across
                        // batches.
                        callback.accept(iter, i, componentA, componentB, componentC, componentD, componentE, componentF, componentG);
                    }
                }
            },
            this.world.arena()
        );

        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }

    /**
     * Sets a callback to be executed by the system with seven component views. The system iterates over all entities that have all seven components.
     *
     * @param componentClassA The first component type
     * @param componentClassB The second component type
     * @param componentClassC The third component type
     * @param componentClassD The fourth component type
     * @param componentClassE The fifth component type
     * @param componentClassF The sixth component type
     * @param componentClassG The seventh component type
     * @param callback The callback to execute (7-arity: a, b, c, d, e, f, g)
     * @param <A> The first component type
     * @param <B> The second component type
     * @param <C> The third component type
     * @param <D> The fourth component type
     * @param <E> The fifth component type
     * @param <F> The sixth component type
     * @param <G> The seventh component type
     * @param <VA> The first component view type
     * @param <VB> The second component view type
     * @param <VC> The third component view type
     * @param <VD> The fourth component view type
     * @param <VE> The fifth component view type
     * @param <VF> The sixth component view type
     * @param <VG> The seventh component view type
     * @return The built system
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                         Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG,
                         ComponentView7Callback<VA, VB, VC, VD, VE, VF, VG> callback) {
        // Only the sizes of these components are used here. The views themselves are looked up by
        // class through the view cache.
        Component<?> aComponent = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> bComponent = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> cComponent = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> dComponent = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> eComponent = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> fComponent = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> gComponent = this.world.componentRegistry().getComponent(componentClassG);

        long aSize = aComponent.size();
        long bSize = bComponent.size();
        long cSize = cComponent.size();
        long dSize = dComponent.size();
        long eSize = eComponent.size();
        long fSize = fComponent.size();
        long gSize = gComponent.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(
            iterPointer -> {
                // Views come from the cache of the world the iterator reports, not from
                // this.world. When the system runs on a stage, its views then belong to that
                // stage.
                World stageWorld = this.iterFor(iterPointer).world();
                // Enter the cache's iteration state before any view is acquired. The matching exit
                // sits in the finally block, so the state is restored even when the callback or a
                // native call throws.
                stageWorld.viewCache().enterIteration();
                try {
                    // Each view is acquired once per run and reused for every batch and row. The
                    // callback always receives these same objects, repositioned for each row, so a
                    // view kept past the call reads later rows. The cast is unchecked: a VA that
                    // differs from the view type the cache returns fails only when the callback
                    // uses it.
                    VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                    VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                    VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                    VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                    VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                    VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                    VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);

                    while (flecs_h.ecs_iter_next(iterPointer)) {
                        // Only raw addresses are kept, because the views read the data through a
                        // base address.
                        long baseA = flecs_h.ecs_field_w_size(iterPointer, aSize, (byte) 0).address();
                        long baseB = flecs_h.ecs_field_w_size(iterPointer, bSize, (byte) 1).address();
                        long baseC = flecs_h.ecs_field_w_size(iterPointer, cSize, (byte) 2).address();
                        long baseD = flecs_h.ecs_field_w_size(iterPointer, dSize, (byte) 3).address();
                        long baseE = flecs_h.ecs_field_w_size(iterPointer, eSize, (byte) 4).address();
                        long baseF = flecs_h.ecs_field_w_size(iterPointer, fSize, (byte) 5).address();
                        long baseG = flecs_h.ecs_field_w_size(iterPointer, gSize, (byte) 6).address();
                        int count = ecs_iter_t.count(iterPointer);
                        // An iterator without a table and without a count still yields a single match.
                        if (count == 0 && ecs_iter_t.table(iterPointer).address() == 0) {
                            count = 1;
                        }

                        boolean isSelfA = flecs_h.ecs_field_is_self(iterPointer, (byte) 0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(iterPointer, (byte) 1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(iterPointer, (byte) 2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(iterPointer, (byte) 3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(iterPointer, (byte) 4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(iterPointer, (byte) 5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(iterPointer, (byte) 6);

                        // Self fields advance by one component size per row; shared fields step 0
                        // and stay on their single value. For example, with size 12, rows 0, 1 and
                        // 2 sit at base, base + 12 and base + 24.
                        long stepA = isSelfA ? aSize : 0L;
                        long posA = baseA;
                        // A shared field never moves within a batch, so its view is positioned
                        // once here instead of on every row.
                        if (!isSelfA) componentViewA.setBaseAddress(baseA);

                        long stepB = isSelfB ? bSize : 0L;
                        long posB = baseB;
                        if (!isSelfB) componentViewB.setBaseAddress(baseB);

                        long stepC = isSelfC ? cSize : 0L;
                        long posC = baseC;
                        if (!isSelfC) componentViewC.setBaseAddress(baseC);

                        long stepD = isSelfD ? dSize : 0L;
                        long posD = baseD;
                        if (!isSelfD) componentViewD.setBaseAddress(baseD);

                        long stepE = isSelfE ? eSize : 0L;
                        long posE = baseE;
                        if (!isSelfE) componentViewE.setBaseAddress(baseE);

                        long stepF = isSelfF ? fSize : 0L;
                        long posF = baseF;
                        if (!isSelfF) componentViewF.setBaseAddress(baseF);

                        long stepG = isSelfG ? gSize : 0L;
                        long posG = baseG;
                        if (!isSelfG) componentViewG.setBaseAddress(baseG);

                        for (int i = 0; i < count; i++) {
                            // Only self fields are repositioned per row, and this must happen
                            // before the callback, so that call sees row i.
                            if (isSelfA) componentViewA.setBaseAddress(posA);
                            if (isSelfB) componentViewB.setBaseAddress(posB);
                            if (isSelfC) componentViewC.setBaseAddress(posC);
                            if (isSelfD) componentViewD.setBaseAddress(posD);
                            if (isSelfE) componentViewE.setBaseAddress(posE);
                            if (isSelfF) componentViewF.setBaseAddress(posF);
                            if (isSelfG) componentViewG.setBaseAddress(posG);
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG);
                            // Positions advance after the callback, so row 0 reads at the base
                            // address itself.
                            posA += stepA;
                            posB += stepB;
                            posC += stepC;
                            posD += stepD;
                            posE += stepE;
                            posF += stepF;
                            posG += stepG;
                        }
                    }
                } finally {
                    // Runs on every exit path, paired with enterIteration above.
                    stageWorld.viewCache().exitIteration();
                }
            },
            this.world.arena()
        );

        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }

}
