package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base class for {@link ObserverBuilder}.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Observer descriptor filled in by the builder; eachView writes the callback into it just
     * before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Builds the observer with a callback that receives mutable component views
     * for all fifteen specified components, once per matched entity.
     *
     * <p>The components are read from the first fifteen query fields, in order.
     * View instances are taken from the world's view cache.
     *
     * @param <A> Type of the first component class
     * @param <B> Type of the second component class
     * @param <C> Type of the third component class
     * @param <D> Type of the fourth component class
     * @param <E> Type of the fifth component class
     * @param <F> Type of the sixth component class
     * @param <G> Type of the seventh component class
     * @param <H> Type of the eighth component class
     * @param <I> Type of the ninth component class
     * @param <J> Type of the tenth component class
     * @param <K> Type of the eleventh component class
     * @param <L> Type of the twelfth component class
     * @param <M> Type of the thirteenth component class
     * @param <N> Type of the fourteenth component class
     * @param <O> Type of the fifteenth component class
     * @param <VA> Type of the first component view (extends ComponentView)
     * @param <VB> Type of the second component view
     * @param <VC> Type of the third component view
     * @param <VD> Type of the fourth component view
     * @param <VE> Type of the fifth component view
     * @param <VF> Type of the sixth component view
     * @param <VG> Type of the seventh component view
     * @param <VH> Type of the eighth component view
     * @param <VI> Type of the ninth component view
     * @param <VJ> Type of the tenth component view
     * @param <VK> Type of the eleventh component view
     * @param <VL> Type of the twelfth component view
     * @param <VM> Type of the thirteenth component view
     * @param <VN> Type of the fourteenth component view
     * @param <VO> Type of the fifteenth component view
     * @param componentClassA Class of the first component
     * @param componentClassB Class of the second component
     * @param componentClassC Class of the third component
     * @param componentClassD Class of the fourth component
     * @param componentClassE Class of the fifth component
     * @param componentClassF Class of the sixth component
     * @param componentClassG Class of the seventh component
     * @param componentClassH Class of the eighth component
     * @param componentClassI Class of the ninth component
     * @param componentClassJ Class of the tenth component
     * @param componentClassK Class of the eleventh component
     * @param componentClassL Class of the twelfth component
     * @param componentClassM Class of the thirteenth component
     * @param componentClassN Class of the fourteenth component
     * @param componentClassO Class of the fifteenth component
     * @param callback Callback receiving all fifteen component views
     * @return The configured Observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                      Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                      Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                      Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                      Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                      ComponentView15Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {
        // Components are resolved once, when the observer is built, not on every event. The
        // registry must already know each class by the time eachView is called.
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
        // Sizes are captured as final locals so the native callback can use them without a
        // registry lookup. Each size serves twice: as the expected element size for
        // ecs_field_w_size and as the per-entity stride.
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        final long sizeN = compN.size();
        final long sizeO = compO.size();

        // The upcall stub is allocated in the world's arena, so it lives exactly as long as that
        // arena. The observer must not fire after the arena is closed.
        MemorySegment cb = ecs_iter_action_t.allocate((iterSeg) -> {
            // Marks the cache as in use before any view is acquired. The matching exitIteration
            // sits in finally, so an exception thrown by the callback still leaves the cache
            // balanced.
            world.viewCache().enterIteration();

            try {
                // One view per component is acquired for each callback run and reused for every
                // entity in it; only its base address moves. A view kept after accept returns will
                // point at a later entity or stale memory. The cast is unchecked, so the view type
                // asked for must match what the cache returns for that class.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);

                // The field index is the term position: component A must be the first query term,
                // O the fifteenth. Passing a size that differs from the field's real element size
                // misreads the column.
                long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();

                // An iteration without a table (e.g. a singleton event) still runs the callback once
                int count = ecs_iter_t.count(iterSeg);
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);

                // Non-self fields point to a single shared value, so their view stays fixed
                long strideA = isSelfA ? sizeA : 0;
                // For a self field, entity i lies at base + i * size. With sizeA = 8 and count =
                // 3, the view moves to base, base + 8 and base + 16. With stride 0, the address
                // never changes.
                long currentA = baseA;
                // A shared field's address is set once here, and the loop does not touch it again.
                if (!isSelfA) viewA.setBaseAddress(baseA);

                long strideB = isSelfB ? sizeB : 0;
                long currentB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);

                long strideC = isSelfC ? sizeC : 0;
                long currentC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);

                long strideD = isSelfD ? sizeD : 0;
                long currentD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);

                long strideE = isSelfE ? sizeE : 0;
                long currentE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                long strideF = isSelfF ? sizeF : 0;
                long currentF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);

                long strideG = isSelfG ? sizeG : 0;
                long currentG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);

                long strideH = isSelfH ? sizeH : 0;
                long currentH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);

                long strideI = isSelfI ? sizeI : 0;
                long currentI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);

                long strideJ = isSelfJ ? sizeJ : 0;
                long currentJ = baseJ;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                long strideK = isSelfK ? sizeK : 0;
                long currentK = baseK;
                if (!isSelfK) viewK.setBaseAddress(baseK);

                long strideL = isSelfL ? sizeL : 0;
                long currentL = baseL;
                if (!isSelfL) viewL.setBaseAddress(baseL);

                long strideM = isSelfM ? sizeM : 0;
                long currentM = baseM;
                if (!isSelfM) viewM.setBaseAddress(baseM);

                long strideN = isSelfN ? sizeN : 0;
                long currentN = baseN;
                if (!isSelfN) viewN.setBaseAddress(baseN);

                long strideO = isSelfO ? sizeO : 0;
                long currentO = baseO;
                if (!isSelfO) viewO.setBaseAddress(baseO);

                // When count is 1 because there is no table, the callback runs once with each
                // field's base address as returned.
                for (int i = 0; i < count; i++) {
                    // The address must be set before accept, so the callback sees the current
                    // entity's data. Writes through a view land directly in that native storage.
                    if (isSelfA) viewA.setBaseAddress(currentA);
                    if (isSelfB) viewB.setBaseAddress(currentB);
                    if (isSelfC) viewC.setBaseAddress(currentC);
                    if (isSelfD) viewD.setBaseAddress(currentD);
                    if (isSelfE) viewE.setBaseAddress(currentE);
                    if (isSelfF) viewF.setBaseAddress(currentF);
                    if (isSelfG) viewG.setBaseAddress(currentG);
                    if (isSelfH) viewH.setBaseAddress(currentH);
                    if (isSelfI) viewI.setBaseAddress(currentI);
                    if (isSelfJ) viewJ.setBaseAddress(currentJ);
                    if (isSelfK) viewK.setBaseAddress(currentK);
                    if (isSelfL) viewL.setBaseAddress(currentL);
                    if (isSelfM) viewM.setBaseAddress(currentM);
                    if (isSelfN) viewN.setBaseAddress(currentN);
                    if (isSelfO) viewO.setBaseAddress(currentO);

                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO);

                    // Advancing after the call keeps index i and the view in step. Non-self fields
                    // add 0 and stay on their shared value.
                    currentA += strideA;
                    currentB += strideB;
                    currentC += strideC;
                    currentD += strideD;
                    currentE += strideE;
                    currentF += strideF;
                    currentG += strideG;
                    currentH += strideH;
                    currentI += strideI;
                    currentJ += strideJ;
                    currentK += strideK;
                    currentL += strideL;
                    currentM += strideM;
                    currentN += strideN;
                    currentO += strideO;
                }
            } finally {
                // Runs on both normal and exceptional exit, pairing every enterIteration with
                // exactly one exit.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build(). Calling build() first
        // would create the observer without this callback.
        ecs_observer_desc_t.callback(desc, cb);
        return build();
    }
}
