package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders that turn a typed callback into a run action on the system
 * descriptor held in desc.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor; eachView writes its run callback here before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * The casts from the view cache to VA..VS are unchecked: after erasure only ComponentView is
     * verified, so a view of the wrong type surfaces later, in the callback.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView> FlecsSystem eachView(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Class<D> componentClassD, final Class<E> componentClassE,
            final Class<F> componentClassF, final Class<G> componentClassG, final Class<H> componentClassH, final Class<I> componentClassI, final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL,
            final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO, final Class<P> componentClassP, final Class<Q> componentClassQ, final Class<R> componentClassR, final Class<S> componentClassS,
            final ComponentView19WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {
        // Components and their sizes are resolved once, when the system is built, not on each run.
        final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        final Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        final Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        final Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        final Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        final Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        final Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        final Component<?> componentS = world.componentRegistry().getComponent(componentClassS);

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
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena. As a run action it gets the raw iterator and must drive ecs_iter_next
        // itself.
        final MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // Views come from the world the iterator reports, which can differ from the builder's
            // world, so each run uses that world's view cache.
            final Iter it = this.iterFor(iterSegment);
            final World stageWorld = it.world();

            // The exitIteration in the finally block balances this call, even when the callback
            // throws or iteration stops early.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and then re-pointed for every row. A callback
                // that keeps a view past its own call sees whatever row it was last pointed at.
                final VA compA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB compB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC compC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD compD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE compE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF compF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                final VG compG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                final VH compH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                final VI compI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                final VJ compJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                final VK compK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                final VL compL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                final VM compM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                final VN compN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                final VO compO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                final VP compP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                final VQ compQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                final VR compR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                final VS compS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);

                // Each successful step moves to the next matched table. A run with no matches
                // never enters the body.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // A fresh Iter is built for each table and handed to the callback with the row
                    // index.
                    final Iter iter = this.iterFor(iterSegment);

                    // Field indexes follow argument order: class A is field 0 and class S is field
                    // 18. The system's query terms must be declared in that same order, or the
                    // sizes and views will not match the data.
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
                    final long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();

                    // Number of rows in this table. With zero rows the inner loop is skipped, and
                    // only shared views are re-pointed.
                    final int count = ecs_iter_t.count(iterSegment);

                    // A field that is not self-owned comes from another entity and holds a single
                    // value shared by every row of the table.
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
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);

                    // Self fields advance per entity; shared fields stay fixed at their base address.
                    final long stepA = isSelfA ? sizeA : 0L;
                    long pA = baseA;
                    // A shared field is pointed once per table. Inside the row loop only
                    // self-owned views are re-pointed.
                    if (!isSelfA) compA.setBaseAddress(baseA);

                    final long stepB = isSelfB ? sizeB : 0L;
                    long pB = baseB;
                    if (!isSelfB) compB.setBaseAddress(baseB);

                    final long stepC = isSelfC ? sizeC : 0L;
                    long pC = baseC;
                    if (!isSelfC) compC.setBaseAddress(baseC);

                    final long stepD = isSelfD ? sizeD : 0L;
                    long pD = baseD;
                    if (!isSelfD) compD.setBaseAddress(baseD);

                    final long stepE = isSelfE ? sizeE : 0L;
                    long pE = baseE;
                    if (!isSelfE) compE.setBaseAddress(baseE);

                    final long stepF = isSelfF ? sizeF : 0L;
                    long pF = baseF;
                    if (!isSelfF) compF.setBaseAddress(baseF);

                    final long stepG = isSelfG ? sizeG : 0L;
                    long pG = baseG;
                    if (!isSelfG) compG.setBaseAddress(baseG);

                    final long stepH = isSelfH ? sizeH : 0L;
                    long pH = baseH;
                    if (!isSelfH) compH.setBaseAddress(baseH);

                    final long stepI = isSelfI ? sizeI : 0L;
                    long pI = baseI;
                    if (!isSelfI) compI.setBaseAddress(baseI);

                    final long stepJ = isSelfJ ? sizeJ : 0L;
                    long pJ = baseJ;
                    if (!isSelfJ) compJ.setBaseAddress(baseJ);

                    final long stepK = isSelfK ? sizeK : 0L;
                    long pK = baseK;
                    if (!isSelfK) compK.setBaseAddress(baseK);

                    final long stepL = isSelfL ? sizeL : 0L;
                    long pL = baseL;
                    if (!isSelfL) compL.setBaseAddress(baseL);

                    final long stepM = isSelfM ? sizeM : 0L;
                    long pM = baseM;
                    if (!isSelfM) compM.setBaseAddress(baseM);

                    final long stepN = isSelfN ? sizeN : 0L;
                    long pN = baseN;
                    if (!isSelfN) compN.setBaseAddress(baseN);

                    final long stepO = isSelfO ? sizeO : 0L;
                    long pO = baseO;
                    if (!isSelfO) compO.setBaseAddress(baseO);

                    final long stepP = isSelfP ? sizeP : 0L;
                    long pP = baseP;
                    if (!isSelfP) compP.setBaseAddress(baseP);

                    final long stepQ = isSelfQ ? sizeQ : 0L;
                    long pQ = baseQ;
                    if (!isSelfQ) compQ.setBaseAddress(baseQ);

                    final long stepR = isSelfR ? sizeR : 0L;
                    long pR = baseR;
                    if (!isSelfR) compR.setBaseAddress(baseR);

                    final long stepS = isSelfS ? sizeS : 0L;
                    long pS = baseS;
                    if (!isSelfS) compS.setBaseAddress(baseS);

                    // Self-owned views are moved to the current row before the callback, so it
                    // always sees row i.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) compA.setBaseAddress(pA);
                        if (isSelfB) compB.setBaseAddress(pB);
                        if (isSelfC) compC.setBaseAddress(pC);
                        if (isSelfD) compD.setBaseAddress(pD);
                        if (isSelfE) compE.setBaseAddress(pE);
                        if (isSelfF) compF.setBaseAddress(pF);
                        if (isSelfG) compG.setBaseAddress(pG);
                        if (isSelfH) compH.setBaseAddress(pH);
                        if (isSelfI) compI.setBaseAddress(pI);
                        if (isSelfJ) compJ.setBaseAddress(pJ);
                        if (isSelfK) compK.setBaseAddress(pK);
                        if (isSelfL) compL.setBaseAddress(pL);
                        if (isSelfM) compM.setBaseAddress(pM);
                        if (isSelfN) compN.setBaseAddress(pN);
                        if (isSelfO) compO.setBaseAddress(pO);
                        if (isSelfP) compP.setBaseAddress(pP);
                        if (isSelfQ) compQ.setBaseAddress(pQ);
                        if (isSelfR) compR.setBaseAddress(pR);
                        if (isSelfS) compS.setBaseAddress(pS);

                        callback.accept(iter, i, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS);

                        // Pointers advance after the callback, so row i is at base + i * size. A
                        // shared field adds 0 and stays at its base.
                        pA += stepA;
                        pB += stepB;
                        pC += stepC;
                        pD += stepD;
                        pE += stepE;
                        pF += stepF;
                        pG += stepG;
                        pH += stepH;
                        pI += stepI;
                        pJ += stepJ;
                        pK += stepK;
                        pL += stepL;
                        pM += stepM;
                        pN += stepN;
                        pO += stepO;
                        pP += stepP;
                        pQ += stepQ;
                        pR += stepR;
                        pS += stepS;
                    }
                }
            } finally {
                // Runs once per run action, after all tables, not once per table.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub must be in the descriptor before build() so the created system calls it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }
}
