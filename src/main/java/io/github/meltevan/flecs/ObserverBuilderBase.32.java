package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the base for observer builders. It holds the native descriptor that the typed each
 * methods fill in before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * This is the native observer descriptor. eachView writes its callback field into it.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives the entity and a mutable view of each of the
     * sixteen components. The views are taken from the world's view cache and repositioned for
     * every entity.
     *
     * @param callback callback receiving 16 component views + entity
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView>
    Observer eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Class<I> componentClassI,
            Class<J> componentClassJ,
            Class<K> componentClassK,
            Class<L> componentClassL,
            Class<M> componentClassM,
            Class<N> componentClassN,
            Class<O> componentClassO,
            Class<P> componentClassP,
            ComponentView16WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {
        // Components are resolved once, while the observer is being built, and not on every
        // invocation of the callback.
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

        // Sizes are captured as final locals for the lambda. Each one is both the element size
        // given to flecs and the stride between consecutive rows.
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

        // The stub is allocated in the world's arena, so it stays callable for as long as that
        // arena is open. Flecs invokes it once per batch of matched entities.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Views are acquired only after enterIteration, and the finally block always calls
            // exitIteration, so the cache stays balanced even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // This is an unchecked cast. VA must be the view type the cache returns for
                // componentClassA, because a mismatch only shows up where the callback uses the
                // view.
                VA dA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB dB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC dC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD dD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE dE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF dF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG dG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH dH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI dI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ dJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK dK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL dL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM dM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN dN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO dO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP dP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);

                MemorySegment entities = ecs_iter_t.entities(iterSegment);
                // Field indexes 0 to 15 pair componentClassA through componentClassP with the
                // iterator's fields in argument order. Each size is passed with its own index.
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
                // count is the number of rows in this batch and may be 0.
                int count = ecs_iter_t.count(iterSegment);

                // A field that is not self comes from another entity than the one being iterated,
                // so it has one value shared by all rows instead of one per row.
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

                // Per-field step: stride for self fields, 0 for fields not owned by the entity
                // (their view is positioned once here and not moved in the loop)
                long stepA = isSelfA ? sizeA : 0L; long curA = baseA;
                // Non-self views are positioned once, before the loop, because their address never
                // changes within this batch.
                if (!isSelfA) dA.setBaseAddress(baseA);
                long stepB = isSelfB ? sizeB : 0L; long curB = baseB;
                if (!isSelfB) dB.setBaseAddress(baseB);
                long stepC = isSelfC ? sizeC : 0L; long curC = baseC;
                if (!isSelfC) dC.setBaseAddress(baseC);
                long stepD = isSelfD ? sizeD : 0L; long curD = baseD;
                if (!isSelfD) dD.setBaseAddress(baseD);
                long stepE = isSelfE ? sizeE : 0L; long curE = baseE;
                if (!isSelfE) dE.setBaseAddress(baseE);
                long stepF = isSelfF ? sizeF : 0L; long curF = baseF;
                if (!isSelfF) dF.setBaseAddress(baseF);
                long stepG = isSelfG ? sizeG : 0L; long curG = baseG;
                if (!isSelfG) dG.setBaseAddress(baseG);
                long stepH = isSelfH ? sizeH : 0L; long curH = baseH;
                if (!isSelfH) dH.setBaseAddress(baseH);
                long stepI = isSelfI ? sizeI : 0L; long curI = baseI;
                if (!isSelfI) dI.setBaseAddress(baseI);
                long stepJ = isSelfJ ? sizeJ : 0L; long curJ = baseJ;
                if (!isSelfJ) dJ.setBaseAddress(baseJ);
                long stepK = isSelfK ? sizeK : 0L; long curK = baseK;
                if (!isSelfK) dK.setBaseAddress(baseK);
                long stepL = isSelfL ? sizeL : 0L; long curL = baseL;
                if (!isSelfL) dL.setBaseAddress(baseL);
                long stepM = isSelfM ? sizeM : 0L; long curM = baseM;
                if (!isSelfM) dM.setBaseAddress(baseM);
                long stepN = isSelfN ? sizeN : 0L; long curN = baseN;
                if (!isSelfN) dN.setBaseAddress(baseN);
                long stepO = isSelfO ? sizeO : 0L; long curO = baseO;
                if (!isSelfO) dO.setBaseAddress(baseO);
                long stepP = isSelfP ? sizeP : 0L; long curP = baseP;
                if (!isSelfP) dP.setBaseAddress(baseP);

                // Cursor example: with sizeA = 12 and baseA = 0x1000, entity 0 sees A at 0x1000,
                // entity 1 at 0x100C and entity 2 at 0x1018. A non-self field has step 0, so every
                // entity sees the same address. When count is 0 the loop does not run and no
                // callback is made.
                for (int i = 0; i < count; i++) {
                    // Entity ids are read as 64-bit values from the iterator's entity array, one
                    // per row.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (isSelfA) dA.setBaseAddress(curA);
                    if (isSelfB) dB.setBaseAddress(curB);
                    if (isSelfC) dC.setBaseAddress(curC);
                    if (isSelfD) dD.setBaseAddress(curD);
                    if (isSelfE) dE.setBaseAddress(curE);
                    if (isSelfF) dF.setBaseAddress(curF);
                    if (isSelfG) dG.setBaseAddress(curG);
                    if (isSelfH) dH.setBaseAddress(curH);
                    if (isSelfI) dI.setBaseAddress(curI);
                    if (isSelfJ) dJ.setBaseAddress(curJ);
                    if (isSelfK) dK.setBaseAddress(curK);
                    if (isSelfL) dL.setBaseAddress(curL);
                    if (isSelfM) dM.setBaseAddress(curM);
                    if (isSelfN) dN.setBaseAddress(curN);
                    if (isSelfO) dO.setBaseAddress(curO);
                    if (isSelfP) dP.setBaseAddress(curP);
                    // The same view objects are repositioned for every entity, so a view passed
                    // here is only valid for this call and must not be kept after accept returns.
                    callback.accept(entityId, dA, dB, dC, dD, dE, dF, dG, dH, dI, dJ, dK, dL, dM, dN, dO, dP);
                    // Cursors advance after the callback, so row 0 reads the base address itself.
                    curA += stepA;
                    curB += stepB;
                    curC += stepC;
                    curD += stepD;
                    curE += stepE;
                    curF += stepF;
                    curG += stepG;
                    curH += stepH;
                    curI += stepI;
                    curJ += stepJ;
                    curK += stepK;
                    curL += stepL;
                    curM += stepM;
                    curN += stepN;
                    curO += stepO;
                    curP += stepP;
                }
            } finally {
                // Runs on both normal exit and exception, pairing with enterIteration above.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback has to be stored in the descriptor before build(), which creates the
        // observer from desc.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

}
