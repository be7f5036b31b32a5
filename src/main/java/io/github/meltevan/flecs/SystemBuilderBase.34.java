package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action walks the matches itself and passes one reusable view per
     * component to the callback for each row. Field index 0 is read with A's size, 1 with B's and
     * so on up to 15, so the query's terms must list these sixteen components in that order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, ComponentView16WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {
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
        // Sizes are read once here, outside the run action, so each run and table uses them
        // without another registry lookup.
        final long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size(), sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size(), sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size(), sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size(), sizeP = componentP.size();

        // The action lives in the world's arena, so it stays valid as long as that arena does. It
        // drives ecs_iter_next itself rather than being called per row.
        MemorySegment call = ecs_run_action_t.allocate(itPtr -> {
            // Views come from the world the iterator reports, not from this.world, so each run
            // uses that world's view cache.
            World stageWorld = this.iterFor(itPtr).world();
            // Paired with exitIteration in the finally block, so an exception thrown by the
            // callback still leaves the cache's iteration state balanced.
            stageWorld.viewCache().enterIteration();
            try {
                // One view per component is acquired per run and reused for every table and row.
                // The cast is unchecked under erasure, so a VA that does not match the cached view
                // type only fails when the view is used.
                VA vA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH vH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI vI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ vJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK vK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL vL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM vM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN vN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO vO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP vP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);

                while (flecs_h.ecs_iter_next(itPtr)) {
                    // Rebuilt after every ecs_iter_next so the callback sees the current table's
                    // iterator state.
                    Iter it = this.iterFor(itPtr);
                    // Field pointers belong to the current table and must be re-read after each
                    // ecs_iter_next.
                    long baseA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(itPtr, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(itPtr, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(itPtr, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(itPtr, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(itPtr, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(itPtr, sizeP, (byte) 15).address();
                    // With a count of 0 the row loop is skipped, but shared views below are still
                    // re-pointed.
                    int count = ecs_iter_t.count(itPtr);

                    // A self field has one value per row. A non-self field has a single value
                    // shared by every row of the table.
                    boolean selfA = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(itPtr, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(itPtr, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(itPtr, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(itPtr, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(itPtr, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(itPtr, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(itPtr, (byte) 15);

                    // Shared (non-self) fields point at a single value for the whole table
                    long strideA = selfA ? sizeA : 0, address0A = baseA;
                    // A shared field gets stride 0 and its view is pointed once per table. A self
                    // field with sizeA 12 puts row 3 at baseA + 36.
                    if (!selfA) vA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0, address0B = baseB;
                    if (!selfB) vB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0, address0C = baseC;
                    if (!selfC) vC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0, address0D = baseD;
                    if (!selfD) vD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0, address0E = baseE;
                    if (!selfE) vE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0, address0F = baseF;
                    if (!selfF) vF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0, address0G = baseG;
                    if (!selfG) vG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0, address0H = baseH;
                    if (!selfH) vH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0, address0I = baseI;
                    if (!selfI) vI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0, address0J = baseJ;
                    if (!selfJ) vJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0, address0K = baseK;
                    if (!selfK) vK.setBaseAddress(baseK);
                    long strideL = selfL ? sizeL : 0, address0L = baseL;
                    if (!selfL) vL.setBaseAddress(baseL);
                    long strideM = selfM ? sizeM : 0, address0M = baseM;
                    if (!selfM) vM.setBaseAddress(baseM);
                    long strideN = selfN ? sizeN : 0, address0N = baseN;
                    if (!selfN) vN.setBaseAddress(baseN);
                    long strideO = selfO ? sizeO : 0, address0O = baseO;
                    if (!selfO) vO.setBaseAddress(baseO);
                    long strideP = selfP ? sizeP : 0, address0P = baseP;
                    if (!selfP) vP.setBaseAddress(baseP);
                    // Running cursors start at the table's base and advance by each stride after
                    // every row.
                    long addressA = address0A, addressB = address0B, addressC = address0C, addressD = address0D, addressE = address0E, addressF = address0F, addressG = address0G, addressH = address0H, addressI = address0I, addressJ = address0J, addressK = address0K, addressL = address0L, addressM = address0M, addressN = address0N, addressO = address0O, addressP = address0P;

                    for (int i = 0; i < count; i++) {
                        // Only self fields are re-pointed per row. Shared views keep the address
                        // set before the loop.
                        if (selfA) vA.setBaseAddress(addressA);
                        if (selfB) vB.setBaseAddress(addressB);
                        if (selfC) vC.setBaseAddress(addressC);
                        if (selfD) vD.setBaseAddress(addressD);
                        if (selfE) vE.setBaseAddress(addressE);
                        if (selfF) vF.setBaseAddress(addressF);
                        if (selfG) vG.setBaseAddress(addressG);
                        if (selfH) vH.setBaseAddress(addressH);
                        if (selfI) vI.setBaseAddress(addressI);
                        if (selfJ) vJ.setBaseAddress(addressJ);
                        if (selfK) vK.setBaseAddress(addressK);
                        if (selfL) vL.setBaseAddress(addressL);
                        if (selfM) vM.setBaseAddress(addressM);
                        if (selfN) vN.setBaseAddress(addressN);
                        if (selfO) vO.setBaseAddress(addressO);
                        if (selfP) vP.setBaseAddress(addressP);
                        // The same view objects are passed for every row. A view kept past this
                        // call will point at a later row.
                        callback.accept(it, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP);
                        // Advanced after the callback so row i sees base + i * size. Shared fields
                        // add 0 and stay put.
                        addressA += strideA;
                        addressB += strideB;
                        addressC += strideC;
                        addressD += strideD;
                        addressE += strideE;
                        addressF += strideF;
                        addressG += strideG;
                        addressH += strideH;
                        addressI += strideI;
                        addressJ += strideJ;
                        addressK += strideK;
                        addressL += strideL;
                        addressM += strideM;
                        addressN += strideN;
                        addressO += strideO;
                        addressP += strideP;
                    }
                }
            } finally {
                // Always runs, whether the loop ends normally or through an exception.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The run action must be stored in the descriptor before build registers the system.
        ecs_system_desc_t.run(this.desc, call);
        return this.build();
    }

}
