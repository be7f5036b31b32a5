package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for system builders. Both twelve-component eachView overloads install a run action
 * on desc that walks the query itself, then build the system from that descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native pointer to the underlying {@code ecs_system_desc_t} descriptor
     * managed by this builder. Used to configure the system before instantiation.
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback once per matched entity with twelve component views.
     * Classes A through L are bound to query fields 0 through 11 in argument order, so the query's
     * terms must be declared in that same order. Otherwise a view would be laid over another
     * component's data with the wrong size.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            ComponentView12Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {

        // Components are resolved once, when the system is built, not on every run. The lambda
        // below captures only the classes and the sizes.
        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = world.componentRegistry().getComponent(componentClassL);

        // Per-component byte sizes. They serve both as the element size passed to ecs_field_w_size
        // and as the stride for walking a self-owned column.
        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size();
        long sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size();
        long sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();

        // The upcall stub is allocated in the world's arena. It therefore stays valid as long as
        // that arena does, which has to cover every run of the system.
        MemorySegment callbackStub = ecs_run_action_t.allocate((iter) -> {
            // Views come from the iterator's own world, which may be a stage rather than the
            // builder's world. Each stage then works on its own view cache.
            World stageWorld = iterFor(iter).world();
            // Every enterIteration is paired with the exitIteration in the finally block. The
            // cache's iteration state stays balanced even if ecs_iter_next or the callback throws.
            stageWorld.viewCache().enterIteration();

            try {
                // Each view is acquired once per run and reused for every entity by moving its
                // base address. A callback must not keep a view past its own call, because the
                // next entity overwrites it. The cast is unchecked, so a VA that does not match
                // the cache's view type is only caught where the view is used.
                VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);

                // As a run action, this code drives the iterator itself. Every matched table or
                // batch is one ecs_iter_next step.
                while (flecs_h.ecs_iter_next(iter)) {
                    // The index is a byte because ecs_field_w_size takes an 8-bit field index.
                    // That also limits the field index to 0 through 127.
                    long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();

                    int count = ecs_iter_t.count(iter);
                    // No table and no entities: the system still runs once
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0) count = 1;

                    // A field that is not self-owned, such as one matched on another source,
                    // points at a single value shared by every entity in this batch. It is not a
                    // column with one entry per entity.
                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iter, (byte) 11);

                    // Self-owned fields advance by their component size per entity, while shared
                    // fields keep stride 0. For example, with sizeA = 8, baseA = 0x1000 and count
                    // = 3, viewA sees 0x1000, 0x1008 and 0x1010. A shared field stays at its base
                    // for all three.
                    long strideA = selfA ? sizeA : 0;
                    long cursorA = baseA;
                    // A shared field's view is positioned once per batch, outside the entity loop.
                    // Only self-owned views are rebased inside the loop.
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);
                    long strideL = selfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!selfL) viewL.setBaseAddress(baseL);

                    for (int i = 0; i < count; i++) {
                        // Rebasing happens before the callback so that each view points at entity
                        // i's data for this call.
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
                        if (selfL) viewL.setBaseAddress(cursorL);

                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL);

                        // Cursors advance after the callback, so the first entity uses the
                        // unmodified base address.
                        cursorA += strideA; cursorB += strideB; cursorC += strideC;
                        cursorD += strideD; cursorE += strideE; cursorF += strideF;
                        cursorG += strideG; cursorH += strideH; cursorI += strideI;
                        cursorJ += strideJ; cursorK += strideK; cursorL += strideL;
                    }
                }
            } finally {
                // Runs whether the loop ends normally or by an exception.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub is set as the descriptor's run action before build(), which creates the system
        // from desc.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Same as the overload above, but the callback also receives each entity's id as its first
     * argument.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            ComponentView12WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL> callback) {

        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = world.componentRegistry().getComponent(componentClassL);

        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size();
        long sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size();
        long sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate((iter) -> {
            World stageWorld = iterFor(iter).world();
            stageWorld.viewCache().enterIteration();

            try {
                VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);

                while (flecs_h.ecs_iter_next(iter)) {
                    // The entity ids for the current batch, read as 64-bit values by index below.
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iter);

                    long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();

                    // This overload keeps count as reported. An iteration with no table and no
                    // entities therefore never calls the callback, unlike the overload without
                    // entity ids. Keeping count this way also keeps every index within
                    // entitiesSeg.
                    int count = ecs_iter_t.count(iter);

                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iter, (byte) 11);

                    long strideA = selfA ? sizeA : 0;
                    long cursorA = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);
                    long strideL = selfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!selfL) viewL.setBaseAddress(baseL);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit, so the i-th id sits at byte offset i * 8 in
                        // entitiesSeg.
                        long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);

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
                        if (selfL) viewL.setBaseAddress(cursorL);

                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL);

                        cursorA += strideA; cursorB += strideB; cursorC += strideC;
                        cursorD += strideD; cursorE += strideE; cursorF += strideF;
                        cursorG += strideG; cursorH += strideH; cursorI += strideI;
                        cursorJ += strideJ; cursorK += strideK; cursorL += strideL;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
