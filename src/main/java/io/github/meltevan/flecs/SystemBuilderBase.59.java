package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. It holds the native system descriptor and adds an eachView overload
 * that hands every matched entity to a callback through 21 reusable component views.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that this builder fills in. eachView stores its run action here
     * before the system is built.
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback once per matched entity, passing 21 component views.
     * The classes must be given in query field order, because class N is read from field index N.
     * The view casts are unchecked. The type parameters erase to ComponentView, so a view of the
     * wrong type fails only where the callback uses it.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            ComponentView21WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback
    ) {

        // Components are looked up once, at build time, not on every run.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = world.componentRegistry().getComponent(componentClassP);
        Component<?> compQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> compR = world.componentRegistry().getComponent(componentClassR);
        Component<?> compS = world.componentRegistry().getComponent(componentClassS);
        Component<?> compT = world.componentRegistry().getComponent(componentClassT);
        Component<?> compU = world.componentRegistry().getComponent(componentClassU);

        // Element sizes are captured by the lambda. They are used both for the native field
        // lookups and as the per-entity stride of owned fields.
        long sA = compA.size(), sB = compB.size(), sC = compC.size(), sD = compD.size();
        long sE = compE.size(), sF = compF.size(), sG = compG.size(), sH = compH.size();
        long sI = compI.size(), sJ = compJ.size(), sK = compK.size(), sL = compL.size();
        long sM = compM.size(), sN = compN.size(), sO = compO.size(), sP = compP.size();
        long sQ = compQ.size(), sR = compR.size(), sS = compS.size(), sT = compT.size();
        long sU = compU.size();

        // The stub is allocated in the world arena, so it stays callable for as long as that arena
        // lives. As a run action, it drives ecs_iter_next itself instead of being called per
        // table.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            Iter iter = this.iterFor(iterSegment);
            // The world comes from the iterator rather than from the builder, so the view cache
            // used is the one of the iterating world.
            World iterWorld = iter.world();

            // Every enterIteration is paired with exitIteration in the finally block, so the cache
            // is left even when the callback throws.
            iterWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every entity and table. Only
                // their base address changes. A callback that keeps a view past its own call will
                // later see a different entity's data.
                VA viewA = (VA) iterWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) iterWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) iterWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) iterWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) iterWorld.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) iterWorld.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) iterWorld.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) iterWorld.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) iterWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) iterWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) iterWorld.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) iterWorld.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) iterWorld.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) iterWorld.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) iterWorld.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) iterWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) iterWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) iterWorld.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) iterWorld.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) iterWorld.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) iterWorld.viewCache().acquireComponentMutView(componentClassU);


                // Each pass covers one batch of matched entities that share the same field layout.
                // The loop ends when ecs_iter_next returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entitiesSegment = ecs_iter_t.entities(iterSegment);

                    // Field pointers are re-read for every batch, because each batch stores its
                    // columns at different addresses.
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSegment, sI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSegment, sK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSegment, sL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSegment, sM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSegment, sN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSegment, sO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSegment, sP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSegment, sQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSegment, sR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSegment, sS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSegment, sT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSegment, sU, (byte) 20).address();

                    // With a count of zero, the entity loop is skipped. Shared views still get
                    // their address set before the loop starts.
                    int entityCount = ecs_iter_t.count(iterSegment);

                    // A self field is stored on the entity itself, one element per row. A field
                    // that is not self points to a single value used by every entity in the batch.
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

                    // Owned fields advance per entity; shared fields keep a single address.
                    long strideA = isSelfA ? sA : 0;
                    long currAddrA = baseA;
                    long strideB = isSelfB ? sB : 0;
                    long currAddrB = baseB;
                    long strideC = isSelfC ? sC : 0;
                    long currAddrC = baseC;
                    long strideD = isSelfD ? sD : 0;
                    long currAddrD = baseD;
                    long strideE = isSelfE ? sE : 0;
                    long currAddrE = baseE;
                    long strideF = isSelfF ? sF : 0;
                    long currAddrF = baseF;
                    long strideG = isSelfG ? sG : 0;
                    long currAddrG = baseG;
                    long strideH = isSelfH ? sH : 0;
                    long currAddrH = baseH;
                    long strideI = isSelfI ? sI : 0;
                    long currAddrI = baseI;
                    long strideJ = isSelfJ ? sJ : 0;
                    long currAddrJ = baseJ;
                    long strideK = isSelfK ? sK : 0;
                    long currAddrK = baseK;
                    long strideL = isSelfL ? sL : 0;
                    long currAddrL = baseL;
                    long strideM = isSelfM ? sM : 0;
                    long currAddrM = baseM;
                    long strideN = isSelfN ? sN : 0;
                    long currAddrN = baseN;
                    long strideO = isSelfO ? sO : 0;
                    long currAddrO = baseO;
                    long strideP = isSelfP ? sP : 0;
                    long currAddrP = baseP;
                    long strideQ = isSelfQ ? sQ : 0;
                    long currAddrQ = baseQ;
                    long strideR = isSelfR ? sR : 0;
                    long currAddrR = baseR;
                    long strideS = isSelfS ? sS : 0;
                    long currAddrS = baseS;
                    long strideT = isSelfT ? sT : 0;
                    long currAddrT = baseT;
                    long strideU = isSelfU ? sU : 0;
                    long currAddrU = baseU;

                    // A shared field's address does not change within the batch, so it is set once
                    // here and not inside the entity loop.
                    if (!isSelfA) viewA.setBaseAddress(baseA);
                    if (!isSelfB) viewB.setBaseAddress(baseB);
                    if (!isSelfC) viewC.setBaseAddress(baseC);
                    if (!isSelfD) viewD.setBaseAddress(baseD);
                    if (!isSelfE) viewE.setBaseAddress(baseE);
                    if (!isSelfF) viewF.setBaseAddress(baseF);
                    if (!isSelfG) viewG.setBaseAddress(baseG);
                    if (!isSelfH) viewH.setBaseAddress(baseH);
                    if (!isSelfI) viewI.setBaseAddress(baseI);
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                    if (!isSelfK) viewK.setBaseAddress(baseK);
                    if (!isSelfL) viewL.setBaseAddress(baseL);
                    if (!isSelfM) viewM.setBaseAddress(baseM);
                    if (!isSelfN) viewN.setBaseAddress(baseN);
                    if (!isSelfO) viewO.setBaseAddress(baseO);
                    if (!isSelfP) viewP.setBaseAddress(baseP);
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                    if (!isSelfR) viewR.setBaseAddress(baseR);
                    if (!isSelfS) viewS.setBaseAddress(baseS);
                    if (!isSelfT) viewT.setBaseAddress(baseT);
                    if (!isSelfU) viewU.setBaseAddress(baseU);

                    for (int i = 0; i < entityCount; i++) {
                        // Entity i belongs to row i of every owned column, so it must be read with
                        // the same index the addresses are advanced by.
                        long entityId = entitiesSegment.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // An owned view is re-pointed before each callback. For example, with sA =
                        // 12 and baseA = 1000, entities 0, 1 and 2 read from 1000, 1012 and 1024.
                        if (isSelfA) viewA.setBaseAddress(currAddrA);
                        if (isSelfB) viewB.setBaseAddress(currAddrB);
                        if (isSelfC) viewC.setBaseAddress(currAddrC);
                        if (isSelfD) viewD.setBaseAddress(currAddrD);
                        if (isSelfE) viewE.setBaseAddress(currAddrE);
                        if (isSelfF) viewF.setBaseAddress(currAddrF);
                        if (isSelfG) viewG.setBaseAddress(currAddrG);
                        if (isSelfH) viewH.setBaseAddress(currAddrH);
                        if (isSelfI) viewI.setBaseAddress(currAddrI);
                        if (isSelfJ) viewJ.setBaseAddress(currAddrJ);
                        if (isSelfK) viewK.setBaseAddress(currAddrK);
                        if (isSelfL) viewL.setBaseAddress(currAddrL);
                        if (isSelfM) viewM.setBaseAddress(currAddrM);
                        if (isSelfN) viewN.setBaseAddress(currAddrN);
                        if (isSelfO) viewO.setBaseAddress(currAddrO);
                        if (isSelfP) viewP.setBaseAddress(currAddrP);
                        if (isSelfQ) viewQ.setBaseAddress(currAddrQ);
                        if (isSelfR) viewR.setBaseAddress(currAddrR);
                        if (isSelfS) viewS.setBaseAddress(currAddrS);
                        if (isSelfT) viewT.setBaseAddress(currAddrT);
                        if (isSelfU) viewU.setBaseAddress(currAddrU);

                        // The entity id comes first, followed by the views in the same order as
                        // the classes.
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF,
                                viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN,
                                viewO, viewP, viewQ, viewR, viewS, viewT, viewU);

                        // Addresses advance only after the callback, so the next entity starts at
                        // the following row. A shared field has a stride of 0, so its address
                        // stays at its base.
                        currAddrA += strideA;
                        currAddrB += strideB;
                        currAddrC += strideC;
                        currAddrD += strideD;
                        currAddrE += strideE;
                        currAddrF += strideF;
                        currAddrG += strideG;
                        currAddrH += strideH;
                        currAddrI += strideI;
                        currAddrJ += strideJ;
                        currAddrK += strideK;
                        currAddrL += strideL;
                        currAddrM += strideM;
                        currAddrN += strideN;
                        currAddrO += strideO;
                        currAddrP += strideP;
                        currAddrQ += strideQ;
                        currAddrR += strideR;
                        currAddrS += strideS;
                        currAddrT += strideT;
                        currAddrU += strideU;
                    }
                }
            } finally {
                // This runs even if ecs_iter_next or the callback throws.
                iterWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build(), because build() creates
        // the system from it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }

}
