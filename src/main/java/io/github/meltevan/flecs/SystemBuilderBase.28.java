package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * The casts of cached views to VA..VO are unchecked because the type variables are erased. A
 * mismatch between a class and its view type only fails with a ClassCastException once the
 * callback uses the view.
 */
@SuppressWarnings("unchecked")
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This is the system descriptor that build() consumes. eachView fills in its run action before
     * delegating to build().
     */
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback receives fifteen component views per matched entity.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView>
           FlecsSystem eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
            Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
            ComponentView15Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {
        // Component lookups and sizes are resolved once, when the system is built, not on every
        // run. The lambda captures the results.
        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        Component<?> compC = world.componentRegistry().getComponent(classC);
        Component<?> compD = world.componentRegistry().getComponent(classD);
        Component<?> compE = world.componentRegistry().getComponent(classE);
        Component<?> compF = world.componentRegistry().getComponent(classF);
        Component<?> compG = world.componentRegistry().getComponent(classG);
        Component<?> compH = world.componentRegistry().getComponent(classH);
        Component<?> compI = world.componentRegistry().getComponent(classI);
        Component<?> compJ = world.componentRegistry().getComponent(classJ);
        Component<?> compK = world.componentRegistry().getComponent(classK);
        Component<?> compL = world.componentRegistry().getComponent(classL);
        Component<?> compM = world.componentRegistry().getComponent(classM);
        Component<?> compN = world.componentRegistry().getComponent(classN);
        Component<?> compO = world.componentRegistry().getComponent(classO);

        long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(),
             sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(),
             sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(),
             sizeJ = compJ.size(), sizeK = compK.size(), sizeL = compL.size(),
             sizeM = compM.size(), sizeN = compN.size(), sizeO = compO.size();

        // This is a run action, not an each action, so the stub drives ecs_iter_next itself and
        // loops over every matched table. It is allocated in the world arena, so it lives as long
        // as that arena.
        var stub = io.github.meltevan.flecs.ecs_run_action_t.allocate(iterSegment -> {
            Iter iter = iterFor(iterSegment);
            World w = iter.world();

            // enterIteration must always be paired with exitIteration. The finally block keeps the
            // cache balanced even when the callback throws.
            w.viewCache().enterIteration();
            try {
                // Acquire the 15 reusable views from the view cache
                VA vA = (VA) w.viewCache().acquireComponentMutView(classA);
                // The views are acquired once per run and reused for every entity. A callback must
                // not keep a view past its call, because its base address moves to the next row.
                VB vB = (VB) w.viewCache().acquireComponentMutView(classB);
                VC vC = (VC) w.viewCache().acquireComponentMutView(classC);
                VD vD = (VD) w.viewCache().acquireComponentMutView(classD);
                VE vE = (VE) w.viewCache().acquireComponentMutView(classE);
                VF vF = (VF) w.viewCache().acquireComponentMutView(classF);
                VG vG = (VG) w.viewCache().acquireComponentMutView(classG);
                VH vH = (VH) w.viewCache().acquireComponentMutView(classH);
                VI vI = (VI) w.viewCache().acquireComponentMutView(classI);
                VJ vJ = (VJ) w.viewCache().acquireComponentMutView(classJ);
                VK vK = (VK) w.viewCache().acquireComponentMutView(classK);
                VL vL = (VL) w.viewCache().acquireComponentMutView(classL);
                VM vM = (VM) w.viewCache().acquireComponentMutView(classM);
                VN vN = (VN) w.viewCache().acquireComponentMutView(classN);
                VO vO = (VO) w.viewCache().acquireComponentMutView(classO);

                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Field indices 0 to 14 must follow the order of the query terms. The size
                    // passed here is the component size from the registry.
                    long rawA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long rawB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long rawC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long rawD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long rawE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long rawF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long rawG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long rawH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long rawI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long rawJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    long rawK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long rawL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long rawM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    long rawN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    long rawO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    // count is the number of rows in the current table batch.
                    int count = ecs_iter_t.count(iterSegment);

                    // An iteration without a table still invokes the callback once
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                        count = 1;
                    }

                    // A field that is not self holds a single value from another entity, which all
                    // rows of the batch share.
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

                    // A stride of zero keeps a non-self field pointing at its one shared value for
                    // every row. For example, with sizeA = 8 and A self, row 3 reads rawA + 24.
                    long strideA = isSelfA ? sizeA : 0,
                        strideB = isSelfB ? sizeB : 0,
                        strideC = isSelfC ? sizeC : 0,
                        strideD = isSelfD ? sizeD : 0,
                        strideE = isSelfE ? sizeE : 0,
                        strideF = isSelfF ? sizeF : 0,
                        strideG = isSelfG ? sizeG : 0,
                        strideH = isSelfH ? sizeH : 0,
                        strideI = isSelfI ? sizeI : 0,
                        strideJ = isSelfJ ? sizeJ : 0,
                        strideK = isSelfK ? sizeK : 0,
                        strideL = isSelfL ? sizeL : 0,
                        strideM = isSelfM ? sizeM : 0,
                        strideN = isSelfN ? sizeN : 0,
                        strideO = isSelfO ? sizeO : 0;

                    long addrA = rawA, addrB = rawB, addrC = rawC,
                         addrD = rawD, addrE = rawE, addrF = rawF,
                         addrG = rawG, addrH = rawH, addrI = rawI,
                         addrJ = rawJ, addrK = rawK, addrL = rawL,
                         addrM = rawM, addrN = rawN, addrO = rawO;

                    // Non-self views are positioned once per batch, before the row loop, because
                    // their address never changes within it.
                    if (!isSelfA) vA.setBaseAddress(rawA);
                    if (!isSelfB) vB.setBaseAddress(rawB);
                    if (!isSelfC) vC.setBaseAddress(rawC);
                    if (!isSelfD) vD.setBaseAddress(rawD);
                    if (!isSelfE) vE.setBaseAddress(rawE);
                    if (!isSelfF) vF.setBaseAddress(rawF);
                    if (!isSelfG) vG.setBaseAddress(rawG);
                    if (!isSelfH) vH.setBaseAddress(rawH);
                    if (!isSelfI) vI.setBaseAddress(rawI);
                    if (!isSelfJ) vJ.setBaseAddress(rawJ);
                    if (!isSelfK) vK.setBaseAddress(rawK);
                    if (!isSelfL) vL.setBaseAddress(rawL);
                    if (!isSelfM) vM.setBaseAddress(rawM);
                    if (!isSelfN) vN.setBaseAddress(rawN);
                    if (!isSelfO) vO.setBaseAddress(rawO);

                    // When there is no table, count was forced to 1, so the callback still runs
                    // once with the raw field addresses.
                    for (int i = 0; i < count; ++i) {
                        // Self views are repositioned before each callback, so the callback always
                        // sees the current row.
                        if (isSelfA) vA.setBaseAddress(addrA);
                        if (isSelfB) vB.setBaseAddress(addrB);
                        if (isSelfC) vC.setBaseAddress(addrC);
                        if (isSelfD) vD.setBaseAddress(addrD);
                        if (isSelfE) vE.setBaseAddress(addrE);
                        if (isSelfF) vF.setBaseAddress(addrF);
                        if (isSelfG) vG.setBaseAddress(addrG);
                        if (isSelfH) vH.setBaseAddress(addrH);
                        if (isSelfI) vI.setBaseAddress(addrI);
                        if (isSelfJ) vJ.setBaseAddress(addrJ);
                        if (isSelfK) vK.setBaseAddress(addrK);
                        if (isSelfL) vL.setBaseAddress(addrL);
                        if (isSelfM) vM.setBaseAddress(addrM);
                        if (isSelfN) vN.setBaseAddress(addrN);
                        if (isSelfO) vO.setBaseAddress(addrO);

                        callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ,
                                        vK, vL, vM, vN, vO);

                        // Addresses advance only after the callback returns. Moving this block
                        // before accept would skip row 0 and read past the last row.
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
                        addrK += strideK;
                        addrL += strideL;
                        addrM += strideM;
                        addrN += strideN;
                        addrO += strideO;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in desc before build() so that the created system uses
        // this stub.
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

}
