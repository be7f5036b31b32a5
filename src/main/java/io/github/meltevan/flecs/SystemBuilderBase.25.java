package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. The descriptor collects the settings for the system, and build() turns
 * it into a FlecsSystem.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Registers a callback that receives a component view per component type and the entity id.
     *
     * @param componentClassA  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassB  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassC  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassD  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassE  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassF  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassG  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassH  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassI  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassJ  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassK  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassL  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassM  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param componentClassN  the component class; callbacks passed to {@code eachView} receive views in the same order
     * @param callback         the callback invoked per entity with the entity ID and the views
     * @return the created {@link FlecsSystem}
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> FlecsSystem eachView(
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
        ComponentView14WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback
    ) {
        // Components are looked up once, when the system is built, not on each run. The captured
        // sizes are reused for every batch.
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
        // Each size serves both as the element size passed to ecs_field_w_size and as the step
        // between consecutive entities of an owned field.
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

        // Installed as the run action, so this stub gets the whole iterator once per system run
        // and drives ecs_iter_next itself. The stub is allocated in the world's arena, so it stays
        // valid only as long as that arena.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the world the iterator reports, which can differ from this.world.
            // Each stage therefore uses its own view cache.
            Iter iter = iterFor(iterSegment);
            World stageWorld = iter.world();
            // enterIteration must come before any view is acquired. The matching exitIteration
            // sits in finally, so an exception thrown by the callback still leaves the cache
            // balanced.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every entity in every batch.
                // Its base address is rewritten before each callback, so a callback must not keep
                // a view and read it after returning.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentViewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentViewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentViewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                // Each call moves to the next matched batch. The loop ends when ecs_iter_next
                // returns false, and a run with no matches skips the body entirely.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    // Field index k is read with the size of the k-th class argument, so the class
                    // arguments must follow the query's field order. A mismatch gives wrong
                    // strides and views over the wrong data.
                    MemorySegment pA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte)0);
                    MemorySegment pB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte)1);
                    MemorySegment pC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte)2);
                    MemorySegment pD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte)3);
                    MemorySegment pE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte)4);
                    MemorySegment pF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte)5);
                    MemorySegment pG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte)6);
                    MemorySegment pH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte)7);
                    MemorySegment pI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte)8);
                    MemorySegment pJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte)9);
                    MemorySegment pK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte)10);
                    MemorySegment pL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte)11);
                    MemorySegment pM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte)12);
                    MemorySegment pN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte)13);
                    // The count may be zero, in which case the per-entity loop does nothing for
                    // this batch.
                    int count = ecs_iter_t.count(iterSegment);
                    // Self or shared is checked again for every batch, because a field can be
                    // owned in one batch and shared in the next.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte)0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte)1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte)2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte)3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte)4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte)5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte)6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte)7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte)8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte)9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte)10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte)11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte)12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte)13);
                    // Shared (non-self) fields point at one value for the whole batch, so their stride is 0
                    long strideA = isSelfA ? sizeA : 0;
                    // For an owned field this is the first entity's element, and it moves forward
                    // by the stride after each callback.
                    long addrA = pA.address();
                    // A shared view is pointed at its single value once per batch, and the
                    // per-entity loop never moves it.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(pA.address());
                    }
                    long strideB = isSelfB ? sizeB : 0;
                    long addrB = pB.address();
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(pB.address());
                    }
                    long strideC = isSelfC ? sizeC : 0;
                    long addrC = pC.address();
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(pC.address());
                    }
                    long strideD = isSelfD ? sizeD : 0;
                    long addrD = pD.address();
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(pD.address());
                    }
                    long strideE = isSelfE ? sizeE : 0;
                    long addrE = pE.address();
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(pE.address());
                    }
                    long strideF = isSelfF ? sizeF : 0;
                    long addrF = pF.address();
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(pF.address());
                    }
                    long strideG = isSelfG ? sizeG : 0;
                    long addrG = pG.address();
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(pG.address());
                    }
                    long strideH = isSelfH ? sizeH : 0;
                    long addrH = pH.address();
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(pH.address());
                    }
                    long strideI = isSelfI ? sizeI : 0;
                    long addrI = pI.address();
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(pI.address());
                    }
                    long strideJ = isSelfJ ? sizeJ : 0;
                    long addrJ = pJ.address();
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(pJ.address());
                    }
                    long strideK = isSelfK ? sizeK : 0;
                    long addrK = pK.address();
                    if (!isSelfK) {
                        componentViewK.setBaseAddress(pK.address());
                    }
                    long strideL = isSelfL ? sizeL : 0;
                    long addrL = pL.address();
                    if (!isSelfL) {
                        componentViewL.setBaseAddress(pL.address());
                    }
                    long strideM = isSelfM ? sizeM : 0;
                    long addrM = pM.address();
                    if (!isSelfM) {
                        componentViewM.setBaseAddress(pM.address());
                    }
                    long strideN = isSelfN ? sizeN : 0;
                    long addrN = pN.address();
                    if (!isSelfN) {
                        componentViewN.setBaseAddress(pN.address());
                    }
                    // Worked example: with sizeA = 8 and A owned, entity i sees address pA + 8 *
                    // i, so entity 3 reads pA + 24. If A is shared, the stride is 0 and every
                    // entity sees pA.
                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values, and index i here lines up with element i
                        // of every owned field.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Owned views are repositioned before each callback. The same view object
                        // was left pointing at the previous entity.
                        if (isSelfA) {
                            componentViewA.setBaseAddress(addrA);
                        }
                        if (isSelfB) {
                            componentViewB.setBaseAddress(addrB);
                        }
                        if (isSelfC) {
                            componentViewC.setBaseAddress(addrC);
                        }
                        if (isSelfD) {
                            componentViewD.setBaseAddress(addrD);
                        }
                        if (isSelfE) {
                            componentViewE.setBaseAddress(addrE);
                        }
                        if (isSelfF) {
                            componentViewF.setBaseAddress(addrF);
                        }
                        if (isSelfG) {
                            componentViewG.setBaseAddress(addrG);
                        }
                        if (isSelfH) {
                            componentViewH.setBaseAddress(addrH);
                        }
                        if (isSelfI) {
                            componentViewI.setBaseAddress(addrI);
                        }
                        if (isSelfJ) {
                            componentViewJ.setBaseAddress(addrJ);
                        }
                        if (isSelfK) {
                            componentViewK.setBaseAddress(addrK);
                        }
                        if (isSelfL) {
                            componentViewL.setBaseAddress(addrL);
                        }
                        if (isSelfM) {
                            componentViewM.setBaseAddress(addrM);
                        }
                        if (isSelfN) {
                            componentViewN.setBaseAddress(addrN);
                        }
                        // Views point straight into component storage for the current entity, so
                        // writes made through them change that entity's data.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN);
                        // Addresses advance only after the callback, so the first entity of the
                        // batch uses the field's base address. For shared fields the stride is 0
                        // and nothing moves.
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
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());
        // Setting the run slot makes this stub the one that drives iteration. It replaces any run
        // action set earlier on the same descriptor.
        ecs_system_desc_t.run(this.desc, callbackStub);
        // The system is created from the descriptor as it stands now. Settings made on the builder
        // after this call do not reach the returned system.
        return this.build();
    }
}
