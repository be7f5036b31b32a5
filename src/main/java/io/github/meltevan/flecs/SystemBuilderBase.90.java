package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders. It adds term methods from QueryTermBuilder and connects typed Java
 * callbacks to the native system descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that the builder fills in. eachView writes its run callback here
     * before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Run every entity with explicit view callback for 26 components.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ,
            ComponentView26WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO,
                                            VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {
        // Registry lookups happen once, when the system is built. The callback only captures the
        // classes and the sizes derived from them.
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
        Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
        // Sizes are read once when the system is built and captured by the callback, so no
        // registry lookups happen during iteration.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();
        long sizeX = componentX.size();
        long sizeY = componentY.size();
        long sizeZ = componentZ.size();

        // The upcall stub is allocated in the world's arena and stays callable only while that
        // arena is open. Native code calls it on every run of the system, so it must not live in a
        // shorter-lived arena.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the world of the iterator handed to this run, not from this.world,
            // so each stage reads from its own view cache.
            World stageWorld = this.iterFor(iterSegment).world();
            stageWorld.viewCache().enterIteration();
            // enterIteration is paired with exitIteration in the finally block, so an exception
            // from the callback or from native iteration still closes the cache's iteration state.
            try {
                // Views are fetched once per run, not per entity, and re-aimed by address in the
                // loop below. The callback receives the same view objects for every entity, so a
                // view it keeps past its call will later point at another entity's data. The cast
                // is unchecked: VA must be the view class the cache returns for componentClassA,
                // or the failure only shows up where the callback uses it.
                VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);

                // As a run action this callback drives iteration itself. Each ecs_iter_next moves
                // to the next batch of matching entities, and the loop ends when it returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // A fresh Iter is taken per batch and handed to every callback in that batch.
                    Iter iter = this.iterFor(iterSegment);
                    // Field k is read for the k-th class argument, so the query's terms must be in
                    // the same A..Z order. Each size passed is the one captured at build time, and
                    // indices 0..25 fit in the byte the call takes.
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
                    long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                    // count may be 0. Then no callback runs for this batch, although views of
                    // shared fields are still aimed at their value.
                    int count = ecs_iter_t.count(iterSegment);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                    // For an owned field, entity i's value sits at base + i * size. With sizeA =
                    // 16 and three entities the view is aimed at base, base + 16 and base + 32. A
                    // field that is not owned by the entity gets step 0, so every entity sees the
                    // value at base.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A field that is not self holds one value for the whole batch, so its view is
                    // aimed once here and the per-entity loop leaves it alone.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    long stepT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0L;
                    long cursorV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0L;
                    long cursorW = baseW;
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0L;
                    long cursorX = baseX;
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0L;
                    long cursorY = baseY;
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);
                    long stepZ = isSelfZ ? sizeZ : 0L;
                    long cursorZ = baseZ;
                    if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);

                    // i is the row within the current batch and is passed to the callback together
                    // with the Iter.
                    for (int i = 0; i < count; i++) {
                        // Owned fields are re-aimed before every call because their cursor moved
                        // after the previous entity.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);
                        if (isSelfM) componentViewM.setBaseAddress(cursorM);
                        if (isSelfN) componentViewN.setBaseAddress(cursorN);
                        if (isSelfO) componentViewO.setBaseAddress(cursorO);
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);
                        if (isSelfZ) componentViewZ.setBaseAddress(cursorZ);
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC,
                                componentViewD, componentViewE, componentViewF, componentViewG,
                                componentViewH, componentViewI, componentViewJ, componentViewK,
                                componentViewL, componentViewM, componentViewN, componentViewO,
                                componentViewP, componentViewQ, componentViewR, componentViewS,
                                componentViewT, componentViewU, componentViewV, componentViewW,
                                componentViewX, componentViewY, componentViewZ);
                        // Cursors advance only after the callback returns, so entity i is handed
                        // base + i * step. For shared fields step is 0 and the cursor never moves.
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
                        cursorU += stepU;
                        cursorV += stepV;
                        cursorW += stepW;
                        cursorX += stepX;
                        cursorY += stepY;
                        cursorZ += stepZ;
                    }
                }
            } finally {
                // Runs on every exit path, including exceptions, so the cache is never left marked
                // as iterating.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // Installs the stub as the descriptor's run callback. build() creates the system from
        // this.desc, so this write must come before it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }

}
