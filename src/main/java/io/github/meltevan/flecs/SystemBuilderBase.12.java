package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders: the each variants install a native run callback on desc and then build
 * the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;
    
    /**
     * Runs the callback once per matched entity with A to J read as values from fields 0 to 9. The
     * classes must be given in the same order as the first ten query terms.
     */
    public <A, B, C, D, E, F, G, H, I, J> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ,
            Component10WithIterCallback<A, B, C, D, E, F, G, H, I, J> callback) {
        Component<A> ca = world.componentRegistry().getComponent(componentClassA);
        Component<B> cb = world.componentRegistry().getComponent(componentClassB);
        Component<C> cc = world.componentRegistry().getComponent(componentClassC);
        Component<D> cd = world.componentRegistry().getComponent(componentClassD);
        Component<E> ce = world.componentRegistry().getComponent(componentClassE);
        Component<F> cf = world.componentRegistry().getComponent(componentClassF);
        Component<G> cg = world.componentRegistry().getComponent(componentClassG);
        Component<H> ch = world.componentRegistry().getComponent(componentClassH);
        Component<I> ci = world.componentRegistry().getComponent(componentClassI);
        Component<J> cj = world.componentRegistry().getComponent(componentClassJ);
        // Sizes are resolved once here, so the native callback does no registry lookups per
        // result.
        long sizeA = ca.size();
        long sizeB = cb.size();
        long sizeC = cc.size();
        long sizeD = cd.size();
        long sizeE = ce.size();
        long sizeF = cf.size();
        long sizeG = cg.size();
        long sizeH = ch.size();
        long sizeI = ci.size();
        long sizeJ = cj.size();
        // The stub is allocated in the world arena, so it stays callable for as long as that arena
        // is open.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // A run action drives the iteration itself, so every result must be pulled with
            // ecs_iter_next.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                Iter iter = iterFor(iterSegment);
                MemorySegment colA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment colB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment colC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment colD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment colE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment colF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment colG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment colH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment colI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment colJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                // A result with count 0 calls the callback no times here.
                int count = ecs_iter_t.count(iterSegment);
                boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data in this result and the component
                    // is passed as null. A field that is not self is shared by every row, so it is
                    // always read at offset 0. For example, with sizeA 8 and self, row 3 is read
                    // at offset 24.
                    A a = colA.address() == 0L ? null : ca.read(colA, selfA ? i * sizeA : 0);
                    B b = colB.address() == 0L ? null : cb.read(colB, selfB ? i * sizeB : 0);
                    C c = colC.address() == 0L ? null : cc.read(colC, selfC ? i * sizeC : 0);
                    D d = colD.address() == 0L ? null : cd.read(colD, selfD ? i * sizeD : 0);
                    E e = colE.address() == 0L ? null : ce.read(colE, selfE ? i * sizeE : 0);
                    F f = colF.address() == 0L ? null : cf.read(colF, selfF ? i * sizeF : 0);
                    G g = colG.address() == 0L ? null : cg.read(colG, selfG ? i * sizeG : 0);
                    H h = colH.address() == 0L ? null : ch.read(colH, selfH ? i * sizeH : 0);
                    I ic = colI.address() == 0L ? null : ci.read(colI, selfI ? i * sizeI : 0);
                    J j = colJ.address() == 0L ? null : cj.read(colJ, selfJ ? i * sizeJ : 0);
                    callback.accept(iter, i, a, b, c, d, e, f, g, h, ic, j);
                }
            }
        }, this.world.arena());
        // The run callback must be on desc before build() creates the system.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * The views from the cache are cast to VA to VJ without a check. A view type that does not
     * match its class fails where the callback uses it, not here.
     */
    @SuppressWarnings("unchecked")
    public <A,
            B,
            C,
            D,
            E,
            F,
            G,
            H,
            I,
            J,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB,
            Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ,
            ComponentView10Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        // Same matching as each(), but passes reusable views pointed at component memory instead
        // of copied values. The callback must not keep a view past its call, because the next
        // entity moves its base address.
        Component<?> ca = world.componentRegistry().getComponent(componentClassA);
        Component<?> cb = world.componentRegistry().getComponent(componentClassB);
        Component<?> cc = world.componentRegistry().getComponent(componentClassC);
        Component<?> cd = world.componentRegistry().getComponent(componentClassD);
        Component<?> ce = world.componentRegistry().getComponent(componentClassE);
        Component<?> cf = world.componentRegistry().getComponent(componentClassF);
        Component<?> cg = world.componentRegistry().getComponent(componentClassG);
        Component<?> ch = world.componentRegistry().getComponent(componentClassH);
        Component<?> ci = world.componentRegistry().getComponent(componentClassI);
        Component<?> cj = world.componentRegistry().getComponent(componentClassJ);
        long sizeA = ca.size();
        long sizeB = cb.size();
        long sizeC = cc.size();
        long sizeD = cd.size();
        long sizeE = ce.size();
        long sizeF = cf.size();
        long sizeG = cg.size();
        long sizeH = ch.size();
        long sizeI = ci.size();
        long sizeJ = cj.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // The cache comes from the iterator's world, not this.world, so the views belong to
            // the stage that runs the system.
            Iter preIter = iterFor(iterSegment);
            World stageWorld = preIter.world();
            // exitIteration sits in finally, so it runs even when the callback or the iteration
            // throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every result and entity.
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
                // Field addresses and the self flags can change between results, so they are read
                // again for each one.
                while (flecs_h.ecs_iter_next(iterSegment)) { 
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    int count = ecs_iter_t.count(iterSegment);
                    // A result without a table still runs the callback once
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                        count = 1;
                    }
                    boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    // Self fields advance per entity; other fields keep one fixed address
                    long strideA = selfA ? sizeA : 0L;
                    long strideB = selfB ? sizeB : 0L;
                    long strideC = selfC ? sizeC : 0L;
                    long strideD = selfD ? sizeD : 0L;
                    long strideE = selfE ? sizeE : 0L;
                    long strideF = selfF ? sizeF : 0L;
                    long strideG = selfG ? sizeG : 0L;
                    long strideH = selfH ? sizeH : 0L;
                    long strideI = selfI ? sizeI : 0L;
                    long strideJ = selfJ ? sizeJ : 0L;
                    // For example, with sizeA 16 and self, entity 0 sees baseA, entity 1 sees
                    // baseA+16 and entity 2 sees baseA+32. A field that is not self keeps baseA
                    // for every entity.
                    long addrA = baseA;
                    long addrB = baseB;
                    long addrC = baseC;
                    long addrD = baseD;
                    long addrE = baseE;
                    long addrF = baseF;
                    long addrG = baseG;
                    long addrH = baseH;
                    long addrI = baseI;
                    long addrJ = baseJ;
                    // A shared field's address does not change within a result, so it is set once
                    // before the loop.
                    if (!selfA) viewA.setBaseAddress(baseA);
                    if (!selfB) viewB.setBaseAddress(baseB);
                    if (!selfC) viewC.setBaseAddress(baseC);
                    if (!selfD) viewD.setBaseAddress(baseD);
                    if (!selfE) viewE.setBaseAddress(baseE);
                    if (!selfF) viewF.setBaseAddress(baseF);
                    if (!selfG) viewG.setBaseAddress(baseG);
                    if (!selfH) viewH.setBaseAddress(baseH);
                    if (!selfI) viewI.setBaseAddress(baseI);
                    if (!selfJ) viewJ.setBaseAddress(baseJ);
                    for (int i = 0; i < count; i++) {
                        // Only self fields are repointed per entity. The others keep the address
                        // set above.
                        if (selfA) viewA.setBaseAddress(addrA);
                        if (selfB) viewB.setBaseAddress(addrB);
                        if (selfC) viewC.setBaseAddress(addrC);
                        if (selfD) viewD.setBaseAddress(addrD);
                        if (selfE) viewE.setBaseAddress(addrE);
                        if (selfF) viewF.setBaseAddress(addrF);
                        if (selfG) viewG.setBaseAddress(addrG);
                        if (selfH) viewH.setBaseAddress(addrH);
                        if (selfI) viewI.setBaseAddress(addrI);
                        if (selfJ) viewJ.setBaseAddress(addrJ);
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);
                        // Addresses advance after the callback, so entity i sees base + i * size.
                        addrA += strideA;
                        addrB += strideB;
                        addrC += strideC;
                        addrD += strideD;
                        addrE += strideE;
                        addrF += strideF;
                        addrG += strideG;
                        addrH += strideH;
                        addrI += strideI;
                        addrJ += strideJ;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
