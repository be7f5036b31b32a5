package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the shared base for system builders. It adds view-based run actions on top of the query
 * term building it inherits.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This is the native system descriptor that the run action stub is written into before build.
     */
    protected final MemorySegment desc;

    // Registers a run action that walks every matched entity and hands the callback
    // reusable views over the 25 given components.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY,
            ComponentView25WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback
    ) {
        // Components are resolved once, when the system is built, and the lambda below captures
        // them. Each lookup must find a registered component for its class, because its size
        // drives the pointer arithmetic for that field.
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

        // The sizes are read here, outside the run action, so the per-entity loop does no registry
        // or native size lookups.
        long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size();
        long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size();
        long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size();
        long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size();
        long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size();
        long sizeP = componentP.size(); long sizeQ = componentQ.size(); long sizeR = componentR.size();
        long sizeS = componentS.size(); long sizeT = componentT.size(); long sizeU = componentU.size();
        long sizeV = componentV.size(); long sizeW = componentW.size(); long sizeX = componentX.size();
        long sizeY = componentY.size();

        // The upcall stub is allocated in the world's arena, so it stays callable for as long as
        // that arena is open, not just for the duration of this builder call.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the world the iterator reports, not from the builder's
            // world, so each run reads and writes through the cache that belongs to that
            // iteration.
            World stageWorld = iterFor(iterSegment).world();
            // Every enterIteration is paired with the exitIteration in the finally block, so the
            // cache leaves iteration mode even if the callback or a native call throws.
            stageWorld.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO componentViewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP componentViewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ componentViewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR componentViewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS componentViewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT componentViewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU componentViewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV componentViewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked")
                VW componentViewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked")
                VX componentViewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked")
                VY componentViewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);

                // As a run action, this code drives the iterator itself. Each ecs_iter_next call
                // yields one batch of matched entities, and the loop ends when it returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    // Field indexes 0 through 24 follow the order of the class arguments, so that
                    // order must match the order of the query terms. Each size passed here is the
                    // one looked up for the same letter above.
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address(); long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address(); long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address(); long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address(); long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address(); long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address(); long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address(); long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address(); long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address(); long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address(); long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address(); long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address(); long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address(); long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address(); long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address(); long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address(); long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();

                    // When count is 0 the inner loop does not run and the callback is never
                    // called. Shared views may still have been repointed.
                    int count = ecs_iter_t.count(iterSegment);

                    // A self field is stored per entity as an array in the matched table. A
                    // non-self field is a single value taken from another source and shared by
                    // every entity in this batch.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13); boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15); boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16); boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18); boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19); boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21); boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22); boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);

                    // Shared fields get a step of 0 and are pointed at their single value once per
                    // batch. Self fields advance by one component size per entity. For example,
                    // with sizeA = 12 and baseA = 0x1000, entities 0, 1 and 2 see addresses
                    // 0x1000, 0x100C and 0x1018.
                    long stepA = isSelfA ? sizeA : 0L; long cursorA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0L; long cursorB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0L; long cursorC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0L; long cursorD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0L; long cursorE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0L; long cursorF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0L; long cursorG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0L; long cursorH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0L; long cursorI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0L; long cursorJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0L; long cursorK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0L; long cursorL = baseL; if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0L; long cursorM = baseM; if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0L; long cursorN = baseN; if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0L; long cursorO = baseO; if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0L; long cursorP = baseP; if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0L; long cursorQ = baseQ; if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0L; long cursorR = baseR; if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0L; long cursorS = baseS; if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    long stepT = isSelfT ? sizeT : 0L; long cursorT = baseT; if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0L; long cursorU = baseU; if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0L; long cursorV = baseV; if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0L; long cursorW = baseW; if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0L; long cursorX = baseX; if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0L; long cursorY = baseY; if (!isSelfY) componentViewY.setBaseAddress(baseY);

                    // The index i addresses both the entity id array and, through the cursors, the
                    // i-th element of every self field column.
                    for (int i = 0; i < count; i++) {
                        // The entity ids are stored as 64-bit values, so each one is read at index
                        // i with a JAVA_LONG layout.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Self views must be repointed before every accept, because the same view
                        // object is passed for each entity in the batch.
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

                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                                componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                                componentViewK, componentViewL, componentViewM, componentViewN, componentViewO,
                                componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT,
                                componentViewU, componentViewV, componentViewW, componentViewX, componentViewY);

                        // Cursors advance only after the callback returns, so entity i always sees
                        // element i. A zero step leaves shared fields on their single value.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE;
                        cursorF += stepF; cursorG += stepG; cursorH += stepH; cursorI += stepI; cursorJ += stepJ;
                        cursorK += stepK; cursorL += stepL; cursorM += stepM; cursorN += stepN; cursorO += stepO;
                        cursorP += stepP; cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT;
                        cursorU += stepU; cursorV += stepV; cursorW += stepW; cursorX += stepX; cursorY += stepY;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // This stores the stub as the descriptor's run action, replacing any run action set
        // earlier on the same descriptor, and build then creates the system from it.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
