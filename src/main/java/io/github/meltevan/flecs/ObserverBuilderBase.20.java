package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. The eachView overloads turn 13 component classes and a view callback
 * into a native iterator callback, store it in desc and build the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. eachView writes the callback stub into it before calling build.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer whose callback gets one mutable view per component, once per matched
     * row. The classes give field indices 0 to 12 in the order passed, so that order must match
     * the query's term order. Every class must resolve in the component registry when this method
     * runs, not when the observer fires.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView> Observer eachView(
            Class<A> ccA,
            Class<B> ccB,
            Class<C> ccC,
            Class<D> ccD,
            Class<E> ccE,
            Class<F> ccF,
            Class<G> ccG,
            Class<H> ccH,
            Class<I> ccI,
            Class<J> ccJ,
            Class<K> ccK,
            Class<L> ccL,
            Class<M> ccM,
            ComponentView13Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {

        // Registry lookups and sizes are resolved once here, outside the lambda, so each native
        // invocation only reads captured values.
        Component<?> componentA = world.componentRegistry().getComponent(ccA);
        Component<?> componentB = world.componentRegistry().getComponent(ccB);
        Component<?> componentC = world.componentRegistry().getComponent(ccC);
        Component<?> componentD = world.componentRegistry().getComponent(ccD);
        Component<?> componentE = world.componentRegistry().getComponent(ccE);
        Component<?> componentF = world.componentRegistry().getComponent(ccF);
        Component<?> componentG = world.componentRegistry().getComponent(ccG);
        Component<?> componentH = world.componentRegistry().getComponent(ccH);
        Component<?> componentI = world.componentRegistry().getComponent(ccI);
        Component<?> componentJ = world.componentRegistry().getComponent(ccJ);
        Component<?> componentK = world.componentRegistry().getComponent(ccK);
        Component<?> componentL = world.componentRegistry().getComponent(ccL);
        Component<?> componentM = world.componentRegistry().getComponent(ccM);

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

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena does.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((MemorySegment itSeg) -> {
            // Paired with exitIteration in the finally block, so the view cache is left balanced
            // even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // One view per field is reused for every row and only re-pointed with
                // setBaseAddress. A callback that keeps a view past its call will see later rows
                // or stale memory. The casts are unchecked, so each V type must match what the
                // cache returns for its class.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(ccA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(ccB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(ccC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(ccD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(ccE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(ccF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(ccG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(ccH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(ccI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(ccJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(ccK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(ccL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(ccM);

                // Field index i reads the i-th query term. Passing the registered size lets the
                // native side check it against the column's element size.
                long baseA_prepass = flecs_h.ecs_field_w_size(itSeg, sizeA, (byte) 0).address();
                long baseB_prepass = flecs_h.ecs_field_w_size(itSeg, sizeB, (byte) 1).address();
                long baseC_prepass = flecs_h.ecs_field_w_size(itSeg, sizeC, (byte) 2).address();
                long baseD_prepass = flecs_h.ecs_field_w_size(itSeg, sizeD, (byte) 3).address();
                long baseE_prepass = flecs_h.ecs_field_w_size(itSeg, sizeE, (byte) 4).address();
                long baseF_prepass = flecs_h.ecs_field_w_size(itSeg, sizeF, (byte) 5).address();
                long baseG_prepass = flecs_h.ecs_field_w_size(itSeg, sizeG, (byte) 6).address();
                long baseH_prepass = flecs_h.ecs_field_w_size(itSeg, sizeH, (byte) 7).address();
                long baseI_prepass = flecs_h.ecs_field_w_size(itSeg, sizeI, (byte) 8).address();
                long baseJ_prepass = flecs_h.ecs_field_w_size(itSeg, sizeJ, (byte) 9).address();
                long baseK_prepass = flecs_h.ecs_field_w_size(itSeg, sizeK, (byte) 10).address();
                long baseL_prepass = flecs_h.ecs_field_w_size(itSeg, sizeL, (byte) 11).address();
                long baseM_prepass = flecs_h.ecs_field_w_size(itSeg, sizeM, (byte) 12).address();

                // A zero count together with a null table means the event has no table to iterate.
                // Treating it as one row still runs the callback once, with every self view at its
                // field base address.
                int rowCount = ecs_iter_t.count(itSeg);
                if (rowCount == 0 && ecs_iter_t.table(itSeg).address() == 0) {
                    rowCount = 1;
                }

                // A self field points at a column with one element per row. A non-self field
                // points at a single value taken from another entity, and that value is shared by
                // all rows.
                boolean isSelfA = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(itSeg, (byte) 12);

                // Stride 0 keeps a non-self field on its single value. For example, a self field
                // of size 12 over 3 rows is read at base, base+12 and base+24, while a non-self
                // field stays at base.
                long strideA = isSelfA ? sizeA : 0L;
                long currentAddrA = baseA_prepass;
                // A non-self view is pointed once here and never moved inside the loop.
                if (!isSelfA) viewA.setBaseAddress(baseA_prepass);

                long strideB = isSelfB ? sizeB : 0L;
                long currentAddrB = baseB_prepass;
                if (!isSelfB) viewB.setBaseAddress(baseB_prepass);

                long strideC = isSelfC ? sizeC : 0L;
                long currentAddrC = baseC_prepass;
                if (!isSelfC) viewC.setBaseAddress(baseC_prepass);

                long strideD = isSelfD ? sizeD : 0L;
                long currentAddrD = baseD_prepass;
                if (!isSelfD) viewD.setBaseAddress(baseD_prepass);

                long strideE = isSelfE ? sizeE : 0L;
                long currentAddrE = baseE_prepass;
                if (!isSelfE) viewE.setBaseAddress(baseE_prepass);

                long strideF = isSelfF ? sizeF : 0L;
                long currentAddrF = baseF_prepass;
                if (!isSelfF) viewF.setBaseAddress(baseF_prepass);

                long strideG = isSelfG ? sizeG : 0L;
                long currentAddrG = baseG_prepass;
                if (!isSelfG) viewG.setBaseAddress(baseG_prepass);

                long strideH = isSelfH ? sizeH : 0L;
                long currentAddrH = baseH_prepass;
                if (!isSelfH) viewH.setBaseAddress(baseH_prepass);

                long strideI = isSelfI ? sizeI : 0L;
                long currentAddrI = baseI_prepass;
                if (!isSelfI) viewI.setBaseAddress(baseI_prepass);

                long strideJ = isSelfJ ? sizeJ : 0L;
                long currentAddrJ = baseJ_prepass;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ_prepass);

                long strideK = isSelfK ? sizeK : 0L;
                long currentAddrK = baseK_prepass;
                if (!isSelfK) viewK.setBaseAddress(baseK_prepass);

                long strideL = isSelfL ? sizeL : 0L;
                long currentAddrL = baseL_prepass;
                if (!isSelfL) viewL.setBaseAddress(baseL_prepass);

                long strideM = isSelfM ? sizeM : 0L;
                long currentAddrM = baseM_prepass;
                if (!isSelfM) viewM.setBaseAddress(baseM_prepass);

                for (int row = 0; row < rowCount; row++) {
                    // Only self views advance per row. Non-self views keep the address set before
                    // the loop.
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

                    callback.accept(
                            viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                            viewI, viewJ, viewK, viewL, viewM
                    );

                    // Advancing after the callback keeps row r at base + r * stride.
                    currentAddrA += strideA;
                    currentAddrB += strideB;
                    currentAddrC += strideC;
                    currentAddrD += strideD;
                    currentAddrE += strideE;
                    currentAddrF += strideF;
                    currentAddrG += strideG;
                    currentAddrH += strideH;
                    currentAddrI += strideI;
                    currentAddrJ += strideJ;
                    currentAddrK += strideK;
                    currentAddrL += strideL;
                    currentAddrM += strideM;
                }
            } finally {
                // Runs whether the loop finishes or the callback throws.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback must be in desc before build, which reads the descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }


    /**
     * Same as the other overload, but the callback also receives the entity id of each row. Field
     * order, view reuse and the arena lifetime of the stub follow the same rules.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView> Observer eachView(
            Class<A> ccA,
            Class<B> ccB,
            Class<C> ccC,
            Class<D> ccD,
            Class<E> ccE,
            Class<F> ccF,
            Class<G> ccG,
            Class<H> ccH,
            Class<I> ccI,
            Class<J> ccJ,
            Class<K> ccK,
            Class<L> ccL,
            Class<M> ccM,
            ComponentView13WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {

        // Resolved once at build time. Each class must already be registered.
        Component<?> componentA = world.componentRegistry().getComponent(ccA);
        Component<?> componentB = world.componentRegistry().getComponent(ccB);
        Component<?> componentC = world.componentRegistry().getComponent(ccC);
        Component<?> componentD = world.componentRegistry().getComponent(ccD);
        Component<?> componentE = world.componentRegistry().getComponent(ccE);
        Component<?> componentF = world.componentRegistry().getComponent(ccF);
        Component<?> componentG = world.componentRegistry().getComponent(ccG);
        Component<?> componentH = world.componentRegistry().getComponent(ccH);
        Component<?> componentI = world.componentRegistry().getComponent(ccI);
        Component<?> componentJ = world.componentRegistry().getComponent(ccJ);
        Component<?> componentK = world.componentRegistry().getComponent(ccK);
        Component<?> componentL = world.componentRegistry().getComponent(ccL);
        Component<?> componentM = world.componentRegistry().getComponent(ccM);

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

        // The stub lives in the world's arena. Each invocation gets one native iterator.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((MemorySegment itSeg) -> {
            // Balanced by exitIteration in the finally block, even if the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // Views are shared across rows and re-pointed each row, so they must not be kept
                // after the callback returns.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(ccA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(ccB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(ccC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(ccD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(ccE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(ccF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(ccG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(ccH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(ccI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(ccJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(ccK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(ccL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(ccM);

                // One 64-bit entity id per row, read by row index inside the loop.
                MemorySegment entityArray = ecs_iter_t.entities(itSeg);

                long baseA_prepass = flecs_h.ecs_field_w_size(itSeg, sizeA, (byte) 0).address();
                long baseB_prepass = flecs_h.ecs_field_w_size(itSeg, sizeB, (byte) 1).address();
                long baseC_prepass = flecs_h.ecs_field_w_size(itSeg, sizeC, (byte) 2).address();
                long baseD_prepass = flecs_h.ecs_field_w_size(itSeg, sizeD, (byte) 3).address();
                long baseE_prepass = flecs_h.ecs_field_w_size(itSeg, sizeE, (byte) 4).address();
                long baseF_prepass = flecs_h.ecs_field_w_size(itSeg, sizeF, (byte) 5).address();
                long baseG_prepass = flecs_h.ecs_field_w_size(itSeg, sizeG, (byte) 6).address();
                long baseH_prepass = flecs_h.ecs_field_w_size(itSeg, sizeH, (byte) 7).address();
                long baseI_prepass = flecs_h.ecs_field_w_size(itSeg, sizeI, (byte) 8).address();
                long baseJ_prepass = flecs_h.ecs_field_w_size(itSeg, sizeJ, (byte) 9).address();
                long baseK_prepass = flecs_h.ecs_field_w_size(itSeg, sizeK, (byte) 10).address();
                long baseL_prepass = flecs_h.ecs_field_w_size(itSeg, sizeL, (byte) 11).address();
                long baseM_prepass = flecs_h.ecs_field_w_size(itSeg, sizeM, (byte) 12).address();

                // The loop runs exactly count times. No row is added when count is zero, so an
                // event without rows calls nothing here.
                int count = ecs_iter_t.count(itSeg);

                // Self fields step through a per-row column. Non-self fields stay on one shared
                // value.
                boolean isSelfA = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(itSeg, (byte) 12);

                // With stride 0 a non-self field keeps the same address for every row. For a self
                // field of size 8, row 2 is read at base+16.
                long strideA = isSelfA ? sizeA : 0L;
                long currentAddrA = baseA_prepass;
                if (!isSelfA) viewA.setBaseAddress(baseA_prepass);

                long strideB = isSelfB ? sizeB : 0L;
                long currentAddrB = baseB_prepass;
                if (!isSelfB) viewB.setBaseAddress(baseB_prepass);

                long strideC = isSelfC ? sizeC : 0L;
                long currentAddrC = baseC_prepass;
                if (!isSelfC) viewC.setBaseAddress(baseC_prepass);

                long strideD = isSelfD ? sizeD : 0L;
                long currentAddrD = baseD_prepass;
                if (!isSelfD) viewD.setBaseAddress(baseD_prepass);

                long strideE = isSelfE ? sizeE : 0L;
                long currentAddrE = baseE_prepass;
                if (!isSelfE) viewE.setBaseAddress(baseE_prepass);

                long strideF = isSelfF ? sizeF : 0L;
                long currentAddrF = baseF_prepass;
                if (!isSelfF) viewF.setBaseAddress(baseF_prepass);

                long strideG = isSelfG ? sizeG : 0L;
                long currentAddrG = baseG_prepass;
                if (!isSelfG) viewG.setBaseAddress(baseG_prepass);

                long strideH = isSelfH ? sizeH : 0L;
                long currentAddrH = baseH_prepass;
                if (!isSelfH) viewH.setBaseAddress(baseH_prepass);

                long strideI = isSelfI ? sizeI : 0L;
                long currentAddrI = baseI_prepass;
                if (!isSelfI) viewI.setBaseAddress(baseI_prepass);

                long strideJ = isSelfJ ? sizeJ : 0L;
                long currentAddrJ = baseJ_prepass;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ_prepass);

                long strideK = isSelfK ? sizeK : 0L;
                long currentAddrK = baseK_prepass;
                if (!isSelfK) viewK.setBaseAddress(baseK_prepass);

                long strideL = isSelfL ? sizeL : 0L;
                long currentAddrL = baseL_prepass;
                if (!isSelfL) viewL.setBaseAddress(baseL_prepass);

                long strideM = isSelfM ? sizeM : 0L;
                long currentAddrM = baseM_prepass;
                if (!isSelfM) viewM.setBaseAddress(baseM_prepass);

                for (int row = 0; row < count; row++) {
                    // The entity at index row belongs to the same row whose component addresses
                    // are set just below.
                    long e = entityArray.getAtIndex(ValueLayout.JAVA_LONG, row);

                    // Only self views move per row. Non-self views were pointed before the loop.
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

                    callback.accept(
                            e,
                            viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                            viewI, viewJ, viewK, viewL, viewM
                    );

                    // Stepping after the callback keeps row r at base + r * stride.
                    currentAddrA += strideA;
                    currentAddrB += strideB;
                    currentAddrC += strideC;
                    currentAddrD += strideD;
                    currentAddrE += strideE;
                    currentAddrF += strideF;
                    currentAddrG += strideG;
                    currentAddrH += strideH;
                    currentAddrI += strideI;
                    currentAddrJ += strideJ;
                    currentAddrK += strideK;
                    currentAddrL += strideL;
                    currentAddrM += strideM;
                }
            } finally {
                // Runs on both normal exit and exception.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // Must be set before build, which reads desc.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

}
