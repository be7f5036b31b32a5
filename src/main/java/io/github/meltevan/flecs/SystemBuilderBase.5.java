package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base implementation of a system builder that configures and registers per-iteration callbacks.
 * <p>
 * It sets up the native run callback, looks up the components and dispatches each matched entity
 * to the user callback.
 *
 * @see SystemBuilder
 * @see FlecsSystem
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native descriptor for system configuration.
     */
    protected final MemorySegment desc;

    /**
     * Registers a 6-component system whose callback receives the iterator, the row index and a
     * component value read from native memory for each row.
     */
    public <A, B, C, D, E, F> FlecsSystem each(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC,
            final Class<D> componentClassD, final Class<E> componentClassE, final Class<F> componentClassF,
            final Component6WithIterCallback<A, B, C, D, E, F> callback) {
        // Component lookups and sizes are resolved once when the system is built. The lambda
        // captures them, so no registry lookup happens while the system runs.
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();

        // The run action drives iteration itself by calling ecs_iter_next until it returns false.
        // Each pass covers one batch of rows that share a table.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // A fresh Iter is built for each batch. The callback gets it together with the row
                // index i inside that batch.
                final Iter iter = this.iterFor(iterSegment);

                // The byte argument is the term index. Field 0 through 5 must line up with
                // componentClassA through componentClassF in the order the terms were declared, or
                // a row is read with the wrong size and type.
                final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);

                // The count can be 0, in which case this variant calls the callback zero times for
                // the batch.
                final int count = ecs_iter_t.count(iterSegment);
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                for (int i = 0; i < count; i++) {
                    // A field matched on another entity rather than on the matched entity itself
                    // (isSelf false) holds a single value shared by the whole batch, so every row
                    // reads element 0. For self fields the byte offset is row times size: with
                    // sizeA 16 and i 3 the read starts at byte 48. A field whose pointer is null
                    // is passed to the callback as null.
                    final A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    final B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    final C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    final D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    final E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    final F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);

                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF);
                }
            }
        }, this.world.arena());

        // Stores the stub as the run action in the native descriptor before build registers the
        // system. The stub is allocated in the world arena, so it stays valid as long as that
        // arena.
        ecs_system_desc_t.run(this.desc, callbackStub);

        // build registers the system with the descriptor as filled in at this point, including the
        // run action set just above.
        return this.build();
    }

    /**
     * Registers a 6-component system using reusable view accessors.
     *
     * <p>The views are taken from the stage's view cache and repositioned on each
     * entity before the callback is invoked.</p>
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView>
    FlecsSystem eachView(
            final Class<A> componentClassA, final Class<B> componentClassB,
            final Class<C> componentClassC, final Class<D> componentClassD,
            final Class<E> componentClassE, final Class<F> componentClassF,
            final ComponentView6Callback<VA, VB, VC, VD, VE, VF> callback) {
        // The components are held as wildcard types because only their sizes are used. Values are
        // reached through the views rather than read into objects.
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();

        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the world of the running iterator, not from this.world, so each
            // stage uses its own view cache.
            final World stageWorld = this.iterFor(iterSegment).world();
            // Every enterIteration is paired with the exitIteration in the finally block, so an
            // exception from the callback or from ecs_iter_next still leaves the cache balanced.
            stageWorld.viewCache().enterIteration();
            try {
                // The six views are acquired once per run and reused across all batches and rows.
                // Only their base address changes afterwards.
                final VA view1 = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB view2 = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC view3 = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD view4 = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE view5 = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF view6 = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Only the raw address is kept. The views are positioned by address, and
                    // cursors advance from these bases by plain long arithmetic.
                    final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    int count = ecs_iter_t.count(iterSegment);
                    // No table: run the callback once
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                        // Forcing count to 1 makes the callback run once. Each view then sits at
                        // the base address of its field.
                        count = 1;
                    }
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    // A non-self field has step 0, so its cursor never moves and its view is
                    // positioned once for the batch. For a self field with sizeA 12 and three
                    // rows, the view visits base, base + 12 and base + 24.
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A view for a shared field is set here, before the row loop, because its
                    // address is the same for every row of the batch.
                    if (!isSelfA) view1.setBaseAddress(baseA);
                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) view2.setBaseAddress(baseB);
                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) view3.setBaseAddress(baseC);
                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) view4.setBaseAddress(baseD);
                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) view5.setBaseAddress(baseE);
                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) view6.setBaseAddress(baseF);
                    for (int i = 0; i < count; i++) {
                        // The callback receives the same view objects on every row, so each self
                        // view must be moved to the current row before the call. A callback that
                        // keeps a view past its own call sees it move to later rows.
                        if (isSelfA) view1.setBaseAddress(cursorA);
                        if (isSelfB) view2.setBaseAddress(cursorB);
                        if (isSelfC) view3.setBaseAddress(cursorC);
                        if (isSelfD) view4.setBaseAddress(cursorD);
                        if (isSelfE) view5.setBaseAddress(cursorE);
                        if (isSelfF) view6.setBaseAddress(cursorF);
                        callback.accept(view1, view2, view3, view4, view5, view6);
                        // Cursors advance only after the callback returns, so the callback always
                        // sees the row at index i.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                    }
                }
            } finally {
                // Releasing here balances the enterIteration above, even when an exception is
                // thrown.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

    /**
     * Registers a 6-component system with entity context using reusable view accessors.
     *
     * <p>The views are taken from the stage's view cache and repositioned on each
     * entity before the callback is invoked.</p>
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView>
    FlecsSystem eachView(
            final Class<A> componentClassA, final Class<B> componentClassB,
            final Class<C> componentClassC, final Class<D> componentClassD,
            final Class<E> componentClassE, final Class<F> componentClassF,
            final ComponentView6WithEntityCallback<VA, VB, VC, VD, VE, VF> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();

        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            final World stageWorld = this.iterFor(iterSegment).world();
            stageWorld.viewCache().enterIteration();
            try {
                final VA view1 = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB view2 = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC view3 = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD view4 = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE view5 = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF view6 = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The entity ids of the batch are stored in row order, one 64-bit id per row.
                    final MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    // Unlike the plain eachView, this variant does not force a run when there is
                    // no table. A batch with count 0 invokes the callback zero times.
                    final int count = ecs_iter_t.count(iterSegment);
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) view1.setBaseAddress(baseA);
                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) view2.setBaseAddress(baseB);
                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) view3.setBaseAddress(baseC);
                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) view4.setBaseAddress(baseD);
                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) view5.setBaseAddress(baseE);
                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) view6.setBaseAddress(baseF);
                    for (int i = 0; i < count; i++) {
                        // Row i of the entity array matches row i of every self field, so the id
                        // and the views refer to the same entity.
                        final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (isSelfA) view1.setBaseAddress(cursorA);
                        if (isSelfB) view2.setBaseAddress(cursorB);
                        if (isSelfC) view3.setBaseAddress(cursorC);
                        if (isSelfD) view4.setBaseAddress(cursorD);
                        if (isSelfE) view5.setBaseAddress(cursorE);
                        if (isSelfF) view6.setBaseAddress(cursorF);
                        callback.accept(entityId, view1, view2, view3, view4, view5, view6);
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

    /**
     * Registers a 6-component system with iterator context using reusable view accessors.
     *
     * <p>The views are taken from the stage's view cache and repositioned on each
     * entity before the callback is invoked.</p>
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView>
    FlecsSystem eachView(
            final Class<A> componentClassA, final Class<B> componentClassB,
            final Class<C> componentClassC, final Class<D> componentClassD,
            final Class<E> componentClassE, final Class<F> componentClassF,
            final ComponentView6WithIterCallback<VA, VB, VC, VD, VE, VF> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();

        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            final World stageWorld = this.iterFor(iterSegment).world();
            stageWorld.viewCache().enterIteration();
            try {
                final VA view1 = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB view2 = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC view3 = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD view4 = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE view5 = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF view6 = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The Iter is rebuilt on each batch. The index passed with it is relative to
                    // the current batch, not to the whole run.
                    final Iter iter = this.iterFor(iterSegment);
                    final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    // As in the entity variant, a batch with count 0 and no table invokes the
                    // callback zero times.
                    final int count = ecs_iter_t.count(iterSegment);
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) view1.setBaseAddress(baseA);
                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) view2.setBaseAddress(baseB);
                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) view3.setBaseAddress(baseC);
                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) view4.setBaseAddress(baseD);
                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) view5.setBaseAddress(baseE);
                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) view6.setBaseAddress(baseF);
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) view1.setBaseAddress(cursorA);
                        if (isSelfB) view2.setBaseAddress(cursorB);
                        if (isSelfC) view3.setBaseAddress(cursorC);
                        if (isSelfD) view4.setBaseAddress(cursorD);
                        if (isSelfE) view5.setBaseAddress(cursorE);
                        if (isSelfF) view6.setBaseAddress(cursorF);
                        callback.accept(iter, i, view1, view2, view3, view4, view5, view6);
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }

}
