package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that adds eachView overloads, which turn an eleven-component query into
 * one callback per matched row.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor; eachView writes its run action here before the system is built.
     */
    protected final MemorySegment desc;
    /**
     * Builds a system whose run action walks every matched table and calls the callback once per
     * row, with one reused view per component. A table iteration that reports no table still gets
     * one call.
     */
    public <A, B, C, D, E, F, G, H, I, J, K,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK,
            ComponentView11Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {

        // Lookups and sizes are resolved once at build time and captured by the run action, so the
        // registry is not queried on each run.
        Component<?> componentMetaA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentMetaB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentMetaC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentMetaD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentMetaE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentMetaF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentMetaG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentMetaH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentMetaI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentMetaJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentMetaK = this.world.componentRegistry().getComponent(componentClassK);

        long sizeA = componentMetaA.size();
        long sizeB = componentMetaB.size();
        long sizeC = componentMetaC.size();
        long sizeD = componentMetaD.size();
        long sizeE = componentMetaE.size();
        long sizeF = componentMetaF.size();
        long sizeG = componentMetaG.size();
        long sizeH = componentMetaH.size();
        long sizeI = componentMetaI.size();
        long sizeJ = componentMetaJ.size();
        long sizeK = componentMetaK.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena does.
        var runHandler = ecs_run_action_t.allocate(iterPtr -> {
            // Views come from the world that owns this iterator, not from the builder's world, so
            // each run uses that world's view cache.
            var stageWorld = this.iterFor(iterPtr).world();
            // Paired with exitIteration in the finally block, so the cache is released even when
            // the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view object is acquired once per run and re-pointed at every row. A
                // callback that keeps a view after returning sees whatever row it was last pointed
                // at.
                @SuppressWarnings("unchecked") VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);

                // This run action drives iteration itself: every ecs_iter_next call yields one
                // table's batch of rows until it returns false.
                while (flecs_h.ecs_iter_next(iterPtr)) {
                    // Field indices 0 to 10 follow the argument order A to K, so the query's terms
                    // must be declared in that same order. Passing the size lets the native side
                    // check it against the field's element size.
                    long baseA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10).address();

                    int count = ecs_iter_t.count(iterPtr);
                    // Without a table, the callback still runs once
                    boolean isTableless = count == 0 && ecs_iter_t.table(iterPtr).address() == 0L;
                    if (isTableless) count = 1;

                    // A field that is not self is matched on another entity rather than on each
                    // iterated row, so it holds one value for the whole batch.
                    boolean selfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);

                    // Self fields step by the component size per row; shared fields use stride 0
                    // and get their address set once here. For example, with sizeA = 8 and base
                    // 0x1000, a self field gives rows at 0x1000, 0x1008 and 0x1010, while a shared
                    // field stays at 0x1000 for every row.
                    long strideA = selfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);

                    // Only self views are re-pointed per row, because shared views already hold
                    // their single address.
                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(cursorA);
                        if (selfB) viewB.setBaseAddress(cursorB);
                        if (selfC) viewC.setBaseAddress(cursorC);
                        if (selfD) viewD.setBaseAddress(cursorD);
                        if (selfE) viewE.setBaseAddress(cursorE);
                        if (selfF) viewF.setBaseAddress(cursorF);
                        if (selfG) viewG.setBaseAddress(cursorG);
                        if (selfH) viewH.setBaseAddress(cursorH);
                        if (selfI) viewI.setBaseAddress(cursorI);
                        if (selfJ) viewJ.setBaseAddress(cursorJ);
                        if (selfK) viewK.setBaseAddress(cursorK);

                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK);

                        // Adding a zero stride leaves shared cursors unchanged, so every field is
                        // advanced the same way.
                        cursorA += strideA;
                        cursorB += strideB;
                        cursorC += strideC;
                        cursorD += strideD;
                        cursorE += strideE;
                        cursorF += strideF;
                        cursorG += strideG;
                        cursorH += strideH;
                        cursorI += strideI;
                        cursorJ += strideJ;
                        cursorK += strideK;
                    }
                }
            } finally {
                // Runs on both normal completion and exceptions, so the enter and exit calls stay
                // balanced.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build() so the system is created
        // with it.
        ecs_system_desc_t.run(this.desc, runHandler);
        return this.build();
    }

    /**
     * Same as the overload above, but also passes each row's entity id to the callback.
     */
    public <A, B, C, D, E, F, G, H, I, J, K,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK,
            ComponentView11WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {

        // Resolved once at build time, as in the overload above.
        Component<?> componentMetaA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentMetaB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentMetaC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentMetaD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentMetaE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentMetaF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentMetaG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentMetaH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentMetaI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentMetaJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentMetaK = this.world.componentRegistry().getComponent(componentClassK);

        long sizeA = componentMetaA.size();
        long sizeB = componentMetaB.size();
        long sizeC = componentMetaC.size();
        long sizeD = componentMetaD.size();
        long sizeE = componentMetaE.size();
        long sizeF = componentMetaF.size();
        long sizeG = componentMetaG.size();
        long sizeH = componentMetaH.size();
        long sizeI = componentMetaI.size();
        long sizeJ = componentMetaJ.size();
        long sizeK = componentMetaK.size();

        // As above, the stub's lifetime is tied to the world's arena.
        var runHandler = ecs_run_action_t.allocate(iterPtr -> {
            // Views come from the world that owns this iterator.
            var stageWorld = this.iterFor(iterPtr).world();
            // Balanced by exitIteration in the finally block.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are reused across rows, so the callback must not keep them past the call.
                @SuppressWarnings("unchecked") VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);

                // Each call yields one table's batch of rows.
                while (flecs_h.ecs_iter_next(iterPtr)) {
                    // Row ids are 64-bit values read by row index, in the same order as the
                    // component cursors.
                    MemorySegment entities = ecs_iter_t.entities(iterPtr);

                    // Field indices 0 to 10 follow the argument order A to K.
                    long baseA = flecs_h.ecs_field_w_size(iterPtr, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterPtr, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterPtr, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterPtr, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterPtr, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterPtr, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterPtr, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterPtr, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterPtr, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterPtr, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterPtr, sizeK, (byte) 10).address();

                    // Count is used as reported, so a batch with zero rows makes no calls here.
                    int count = ecs_iter_t.count(iterPtr);

                    // A non-self field is shared by every row in this batch.
                    boolean selfA = flecs_h.ecs_field_is_self(iterPtr, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterPtr, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterPtr, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterPtr, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterPtr, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterPtr, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterPtr, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterPtr, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterPtr, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterPtr, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterPtr, (byte) 10);

                    // Shared fields get stride 0 and a single address set once. Self fields step
                    // by the component size.
                    long strideA = selfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);

                    // The entity id at index i and each self cursor refer to the same row.
                    for (int i = 0; i < count; i++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        if (selfA) viewA.setBaseAddress(cursorA);
                        if (selfB) viewB.setBaseAddress(cursorB);
                        if (selfC) viewC.setBaseAddress(cursorC);
                        if (selfD) viewD.setBaseAddress(cursorD);
                        if (selfE) viewE.setBaseAddress(cursorE);
                        if (selfF) viewF.setBaseAddress(cursorF);
                        if (selfG) viewG.setBaseAddress(cursorG);
                        if (selfH) viewH.setBaseAddress(cursorH);
                        if (selfI) viewI.setBaseAddress(cursorI);
                        if (selfJ) viewJ.setBaseAddress(cursorJ);
                        if (selfK) viewK.setBaseAddress(cursorK);

                        // The entity id is passed first, followed by the views in argument order.
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK);

                        // Zero-stride cursors for shared fields do not move.
                        cursorA += strideA;
                        cursorB += strideB;
                        cursorC += strideC;
                        cursorD += strideD;
                        cursorE += strideE;
                        cursorF += strideF;
                        cursorG += strideG;
                        cursorH += strideH;
                        cursorI += strideI;
                        cursorJ += strideJ;
                        cursorK += strideK;
                    }
                }
            } finally {
                // Keeps enter and exit balanced even when the callback throws.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // Must be set before build() so the built system uses this run action.
        ecs_system_desc_t.run(this.desc, runHandler);
        return this.build();
    }
}
