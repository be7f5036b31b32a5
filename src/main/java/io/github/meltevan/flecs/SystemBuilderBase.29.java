package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Abstract base class for system builders.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            ComponentView15WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback
    ) {
        var componentA = world.componentRegistry().getComponent(componentClassA);
        var componentB = world.componentRegistry().getComponent(componentClassB);
        var componentC = world.componentRegistry().getComponent(componentClassC);
        var componentD = world.componentRegistry().getComponent(componentClassD);
        var componentE = world.componentRegistry().getComponent(componentClassE);
        var componentF = world.componentRegistry().getComponent(componentClassF);
        var componentG = world.componentRegistry().getComponent(componentClassG);
        var componentH = world.componentRegistry().getComponent(componentClassH);
        var componentI = world.componentRegistry().getComponent(componentClassI);
        var componentJ = world.componentRegistry().getComponent(componentClassJ);
        var componentK = world.componentRegistry().getComponent(componentClassK);
        var componentL = world.componentRegistry().getComponent(componentClassL);
        var componentM = world.componentRegistry().getComponent(componentClassM);
        var componentN = world.componentRegistry().getComponent(componentClassN);
        var componentO = world.componentRegistry().getComponent(componentClassO);

        // Sizes are read once when the system is built and captured by the callback, so no
        // per-table lookup is made through the registry.
        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size();
        long sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size();
        long sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();
        long sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size();

        // The upcall stub is allocated in the world's arena, so it stays callable as long as that
        // arena is open.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the world that owns this iterator, which may be a stage rather than
            // the builder's world, so each stage uses its own view cache.
            Iter stageIter = iterFor(iterSegment);
            World stageWorld = stageIter.world();

            // Every enterIteration is paired with the exitIteration in the finally block. This
            // keeps the cache balanced even when a callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run, before any table is visited, and reused for all
                // tables and rows. The unchecked cast relies on the cache returning the view type
                // the callback declares for each component class.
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

                // A run action drives the iterator itself. Each call to ecs_iter_next moves to the
                // next matched table, and nothing is visited until it has been called.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);

                    // Field indexes 0 to 14 must match the order in which the terms were added to
                    // the builder. The size passed with each index must match that term's
                    // component.
                    long baseAddrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseAddrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseAddrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseAddrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseAddrE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseAddrF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseAddrG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseAddrH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long baseAddrI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long baseAddrJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    long baseAddrK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long baseAddrL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long baseAddrM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    long baseAddrN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    long baseAddrO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();

                    // A table with count 0 skips the row loop, though the shared views above have
                    // already been re-pointed.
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

                    // A field that is not "self" was matched on some entity other than the rows
                    // being iterated, so every row shares one value. Its stride is 0 and its view
                    // is pointed at it once here. A self field advances by its component size per
                    // row. For example, with sizeA = 12 and baseAddrA = 0x1000, row 2 reads 0x1000
                    // + 2 * 12 = 0x1018, while a shared field reads 0x1000 for every row.
                    long strideA = isSelfA ? sizeA : 0, currentAddrA = baseAddrA;
                    if (!isSelfA) viewA.setBaseAddress(baseAddrA);
                    long strideB = isSelfB ? sizeB : 0, currentAddrB = baseAddrB;
                    if (!isSelfB) viewB.setBaseAddress(baseAddrB);
                    long strideC = isSelfC ? sizeC : 0, currentAddrC = baseAddrC;
                    if (!isSelfC) viewC.setBaseAddress(baseAddrC);
                    long strideD = isSelfD ? sizeD : 0, currentAddrD = baseAddrD;
                    if (!isSelfD) viewD.setBaseAddress(baseAddrD);
                    long strideE = isSelfE ? sizeE : 0, currentAddrE = baseAddrE;
                    if (!isSelfE) viewE.setBaseAddress(baseAddrE);
                    long strideF = isSelfF ? sizeF : 0, currentAddrF = baseAddrF;
                    if (!isSelfF) viewF.setBaseAddress(baseAddrF);
                    long strideG = isSelfG ? sizeG : 0, currentAddrG = baseAddrG;
                    if (!isSelfG) viewG.setBaseAddress(baseAddrG);
                    long strideH = isSelfH ? sizeH : 0, currentAddrH = baseAddrH;
                    if (!isSelfH) viewH.setBaseAddress(baseAddrH);
                    long strideI = isSelfI ? sizeI : 0, currentAddrI = baseAddrI;
                    if (!isSelfI) viewI.setBaseAddress(baseAddrI);
                    long strideJ = isSelfJ ? sizeJ : 0, currentAddrJ = baseAddrJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseAddrJ);
                    long strideK = isSelfK ? sizeK : 0, currentAddrK = baseAddrK;
                    if (!isSelfK) viewK.setBaseAddress(baseAddrK);
                    long strideL = isSelfL ? sizeL : 0, currentAddrL = baseAddrL;
                    if (!isSelfL) viewL.setBaseAddress(baseAddrL);
                    long strideM = isSelfM ? sizeM : 0, currentAddrM = baseAddrM;
                    if (!isSelfM) viewM.setBaseAddress(baseAddrM);
                    long strideN = isSelfN ? sizeN : 0, currentAddrN = baseAddrN;
                    if (!isSelfN) viewN.setBaseAddress(baseAddrN);
                    long strideO = isSelfO ? sizeO : 0, currentAddrO = baseAddrO;
                    if (!isSelfO) viewO.setBaseAddress(baseAddrO);

                    for (int i = 0; i < count; i++) {
                        long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self views are re-pointed for each row. The same view object is
                        // handed to every callback, so a view kept after the callback returns
                        // points at whatever row was last set.
                        if (isSelfA) viewA.setBaseAddress(currentAddrA);
                        if (isSelfB) viewB.setBaseAddress(currentAddrB);
                        if (isSelfC) viewC.setBaseAddress(currentAddrC);
                        if (isSelfD) viewD.setBaseAddress(currentAddrD);
                        if (isSelfE) viewE.setBaseAddress(currentAddrE);
                        if (isSelfF) viewF.setBaseAddress(currentAddrF);
                        if (isSelfG) viewG.setBaseAddress(currentAddrG);
                        if (isSelfH) viewH.setBaseAddress(currentAddrH);
                        if (isSelfI) viewI.setBaseAddress(currentAddrI);
                        if (isSelfJ) viewJ.setBaseAddress(currentAddrJ);
                        if (isSelfK) viewK.setBaseAddress(currentAddrK);
                        if (isSelfL) viewL.setBaseAddress(currentAddrL);
                        if (isSelfM) viewM.setBaseAddress(currentAddrM);
                        if (isSelfN) viewN.setBaseAddress(currentAddrN);
                        if (isSelfO) viewO.setBaseAddress(currentAddrO);

                        callback.accept(entity, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO);

                        // Strides are added after the callback, so row i + 1 starts at base + (i +
                        // 1) * stride.
                        currentAddrA += strideA; currentAddrB += strideB; currentAddrC += strideC;
                        currentAddrD += strideD; currentAddrE += strideE; currentAddrF += strideF;
                        currentAddrG += strideG; currentAddrH += strideH; currentAddrI += strideI;
                        currentAddrJ += strideJ; currentAddrK += strideK; currentAddrL += strideL;
                        currentAddrM += strideM; currentAddrN += strideN; currentAddrO += strideO;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build() creates the system from
        // it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
