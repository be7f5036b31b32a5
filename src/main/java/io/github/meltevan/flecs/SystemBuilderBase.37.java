package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

// Builds a system from its query terms.
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Descriptor of the system being built; eachView stores its run action here before building.
     */
    protected final MemorySegment desc;

    // Runs the callback once per matched entity with mutable views over seventeen components.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView>
    FlecsSystem eachView(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD,
            final Class<E> componentClassE, final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH,
            final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL,
            final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO, final Class<P> componentClassP,
            final Class<Q> componentClassQ,
            final ComponentView17Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> callback) {

        // Components are resolved once when the system is built, not on every run, so the callback
        // never touches the registry.
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        final Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        final Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        final Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        final Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        final Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);

        // Each size is both the element size checked by ecs_field_w_size and the per-entity stride
        // for owned fields.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();

        // The stub is allocated in the world's arena, so it stays valid for as long as that arena
        // does, which must cover the system's whole life.
        final MemorySegment callbackStub = ecs_run_action_t.allocate((final MemorySegment iterSegment) -> {
            final Iter iter = this.iterFor(iterSegment);

            // Views come from the iterator's world rather than this builder's world, so each run
            // uses the view cache of the world it runs in.
            final World stageWorld = iter.world();
            // Paired with exitIteration in the finally block, so the cache is left even if a view
            // lookup or the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every entity. The callback
                // must not keep a view past its call, because its base address is moved to the
                // next entity.
                final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                final VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                final VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                final VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                final VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                final VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                final VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                final VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                final VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);

                // Because the system has a run action, this callback drives iteration itself. Each
                // ecs_iter_next call moves to the next matched table until it returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Field indices 0 to 16 must follow the order of the query terms. A term order
                    // that differs from the class arguments would give a view the wrong
                    // component's memory.
                    final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();

                    // A table-less iteration still runs the callback once.
                    int count = ecs_iter_t.count(iterSegment);
                    // With no table there is still one logical match, for example a query whose
                    // terms are not on entities, so the callback runs once with count 1.
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                        count = 1;
                    }

                    // Ownership can differ between tables, so it is read again after every
                    // ecs_iter_next.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);

                    // Fields not owned by the entity (shared) keep one fixed address.
                    final long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A shared view is positioned once per table here and is not moved inside the
                    // entity loop.
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    final long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    final long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    final long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    final long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    final long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    final long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    final long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    final long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    final long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                    final long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) viewK.setBaseAddress(baseK);

                    final long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) viewL.setBaseAddress(baseL);

                    final long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) viewM.setBaseAddress(baseM);

                    final long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) viewN.setBaseAddress(baseN);

                    final long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) viewO.setBaseAddress(baseO);

                    final long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) viewP.setBaseAddress(baseP);

                    final long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                    // Runs count times. The callback is skipped for an empty table that still has
                    // a table pointer.
                    for (int i = 0; i < count; i++) {
                        // Only owned fields are moved per entity; shared views keep the address
                        // set before the loop.
                        if (isSelfA) viewA.setBaseAddress(cursorA);
                        if (isSelfB) viewB.setBaseAddress(cursorB);
                        if (isSelfC) viewC.setBaseAddress(cursorC);
                        if (isSelfD) viewD.setBaseAddress(cursorD);
                        if (isSelfE) viewE.setBaseAddress(cursorE);
                        if (isSelfF) viewF.setBaseAddress(cursorF);
                        if (isSelfG) viewG.setBaseAddress(cursorG);
                        if (isSelfH) viewH.setBaseAddress(cursorH);
                        if (isSelfI) viewI.setBaseAddress(cursorI);
                        if (isSelfJ) viewJ.setBaseAddress(cursorJ);
                        if (isSelfK) viewK.setBaseAddress(cursorK);
                        if (isSelfL) viewL.setBaseAddress(cursorL);
                        if (isSelfM) viewM.setBaseAddress(cursorM);
                        if (isSelfN) viewN.setBaseAddress(cursorN);
                        if (isSelfO) viewO.setBaseAddress(cursorO);
                        if (isSelfP) viewP.setBaseAddress(cursorP);
                        if (isSelfQ) viewQ.setBaseAddress(cursorQ);

                        // The same seventeen view objects are passed on every call. Writes through
                        // them go straight to component memory.
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ);

                        // Cursors advance only after the callback, so the first entity uses the
                        // base address. A zero step leaves a shared cursor unchanged.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                        cursorK += stepK;
                        cursorL += stepL;
                        cursorM += stepM;
                        cursorN += stepN;
                        cursorO += stepO;
                        cursorP += stepP;
                        cursorQ += stepQ;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // Set as the run action rather than a per-entity callback, which is why this stub calls
        // ecs_iter_next itself.
        ecs_system_desc_t.run(this.desc, callbackStub);
        // The run action must be in the descriptor before build reads it.
        return this.build();
    }

}
