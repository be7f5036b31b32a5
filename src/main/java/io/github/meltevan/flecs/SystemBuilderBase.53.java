package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the native system descriptor that the builder methods fill in before build() creates the
 * system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback receives the entity id and one component view per class,
     * for each matched entity.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                      ComponentView20WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {
        // Components are looked up once, when the system is built, so each run does no registry
        // lookups. The stub captures only the classes and the sizes.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);

        // Each size serves two purposes: ecs_field_w_size uses it to fetch the field, and the
        // per-row cursors advance by it.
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
        final long sizeT = componentT.size();

        // The stub is registered as the system's run action rather than a per-entity callback, so
        // it drives iteration itself through the ecs_iter_next loop. It is allocated in the
        // world's arena and stays valid only as long as that arena does.
        MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {
            // Views come from the cache of the world the iterator belongs to, which can differ
            // from this.world.
            World stageWorld = this.iterFor(it).world();
            // Every enterIteration is matched by the exitIteration in the finally block, so the
            // cache is released even if the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every entity. A callback that
                // keeps a view after it returns will see whatever entity the view was rebased to
                // later. The casts are unchecked, so a view type that does not fit surfaces only
                // where it is used, not here.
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
                VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);

                // Each step yields one batch of entities that share storage. The field pointers
                // below are valid only for the current batch.
                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entities = ecs_iter_t.entities(it);

                    // Field indices 0 to 19 follow the order of the class parameters. They must
                    // stay in the same order as the terms of the query this builder produced, or a
                    // view will read another component's memory with the wrong size.
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19).address();

                    // If count is 0, the row loop is skipped and only the shared views are
                    // rebased.
                    int count = ecs_iter_t.count(it);

                    // A field is "self" when its data belongs to each matched entity. Otherwise
                    // one value serves the whole batch.
                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);

                    // Non-self fields (e.g. shared or inherited) point at a single value that is not advanced
                    long stepA = selfA ? sizeA : 0L;
                    // The cursor starts at the field base for every batch, because pointers from a
                    // previous batch are no longer valid.
                    long cursorA = baseA;
                    // A shared field is bound once per batch and never moved inside the row loop.
                    if (!selfA) viewA.setBaseAddress(baseA);

                    long stepB = selfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);

                    long stepC = selfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);

                    long stepD = selfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);

                    long stepE = selfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);

                    long stepF = selfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);

                    long stepG = selfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);

                    long stepH = selfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);

                    long stepI = selfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);

                    long stepJ = selfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);

                    long stepK = selfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);

                    long stepL = selfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!selfL) viewL.setBaseAddress(baseL);

                    long stepM = selfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!selfM) viewM.setBaseAddress(baseM);

                    long stepN = selfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!selfN) viewN.setBaseAddress(baseN);

                    long stepO = selfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!selfO) viewO.setBaseAddress(baseO);

                    long stepP = selfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!selfP) viewP.setBaseAddress(baseP);

                    long stepQ = selfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!selfQ) viewQ.setBaseAddress(baseQ);

                    long stepR = selfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!selfR) viewR.setBaseAddress(baseR);

                    long stepS = selfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!selfS) viewS.setBaseAddress(baseS);

                    long stepT = selfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!selfT) viewT.setBaseAddress(baseT);

                    // Row i reads a self field at base + i * size. For example, with sizeA = 12
                    // and count = 3, viewA points at baseA, then baseA + 12, then baseA + 24. A
                    // shared field stays at baseA because its step is 0.
                    for (int i = 0; i < count; i++) {
                        // The entities array holds one 64-bit id per row, in the same order as the
                        // component columns.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self views are rebased per row. Shared views keep the address set
                        // before the loop.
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
                        if (selfM) viewM.setBaseAddress(cursorM);
                        if (selfN) viewN.setBaseAddress(cursorN);
                        if (selfO) viewO.setBaseAddress(cursorO);
                        if (selfP) viewP.setBaseAddress(cursorP);
                        if (selfQ) viewQ.setBaseAddress(cursorQ);
                        if (selfR) viewR.setBaseAddress(cursorR);
                        if (selfS) viewS.setBaseAddress(cursorS);
                        if (selfT) viewT.setBaseAddress(cursorT);

                        // All twenty views are passed on every call, in the same order as the
                        // class parameters.
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT);

                        // Cursors advance only after the callback returns, so during the call each
                        // view points at the current row.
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
                        cursorR += stepR;
                        cursorS += stepS;
                        cursorT += stepT;
                    }
                }
            } finally {
                // This runs after the last batch or on an exception. It must stay in the finally
                // block to keep enter and exit paired.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action has to be written into the descriptor before build() reads it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }
}
