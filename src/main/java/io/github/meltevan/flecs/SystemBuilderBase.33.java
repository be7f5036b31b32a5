package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the base for system builders. It writes the system callback into a native descriptor and
 * then builds the system from it.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * This is the native system descriptor that build() consumes. The eachView methods store their
     * run action here.
     */
    protected final MemorySegment desc;

    /**
     * Registers a system callback that provides one view per component and passes the current entity.
     *
     * @param componentClassA     the type of the first component
     * @param callback            callback receiving entityId and sixteen component views
     * @param <A>                 the type of the first component
     * @param <VA>                the type of the first view
     * @return the built system
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView>
    FlecsSystem eachView(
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

        // The component lookups and sizes are resolved once, when the system is built, so the
        // per-entity loop does no registry work.
        Component<?> compA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = this.world.componentRegistry().getComponent(componentClassP);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();
        long sizeL = compL.size();
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();

        // The stub is a run action, so it is invoked once per system run and steps through every
        // matched table itself via ecs_iter_next. It is allocated in the world arena, so it must
        // not outlive that arena.
        MemorySegment callbackStub = ecs_run_action_t.allocate((itPtr) -> {
            Iter it = iterFor(itPtr);
            World w = it.world();
            // Every enterIteration is paired with the exitIteration in the finally block, so the
            // view cache is restored even when the callback throws.
            w.viewCache().enterIteration();
            try {
                // Views are acquired once per run and re-pointed for every entity. A view kept by
                // the callback after it returns will later point at another entity's data. These
                // casts are unchecked: the compiler does not tie VA..VP to the component classes.
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) w.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) w.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) w.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) w.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) w.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) w.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) w.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) w.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) w.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) w.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) w.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) w.viewCache().acquireComponentMutView(componentClassP);
                // Each call moves to the next batch of matching entities. The loop ends when it
                // returns false.
                while (flecs_h.ecs_iter_next(itPtr)) {
                    MemorySegment entities = ecs_iter_t.entities(itPtr);
                    // Field indices 0 to 15 follow the order of the component class arguments, so
                    // reordering the arguments or the query terms changes which column each view
                    // reads. The sizes come from values captured when the system was built, not
                    // looked up per batch.
                    long rawAddressA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0).address();
                    long rawAddressB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1).address();
                    long rawAddressC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2).address();
                    long rawAddressD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3).address();
                    long rawAddressE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4).address();
                    long rawAddressF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5).address();
                    long rawAddressG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6).address();
                    long rawAddressH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7).address();
                    long rawAddressI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8).address();
                    long rawAddressJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9).address();
                    long rawAddressK = flecs_h.ecs_field_w_size(itPtr, sizeK, (byte) 10).address();
                    long rawAddressL = flecs_h.ecs_field_w_size(itPtr, sizeL, (byte) 11).address();
                    long rawAddressM = flecs_h.ecs_field_w_size(itPtr, sizeM, (byte) 12).address();
                    long rawAddressN = flecs_h.ecs_field_w_size(itPtr, sizeN, (byte) 13).address();
                    long rawAddressO = flecs_h.ecs_field_w_size(itPtr, sizeO, (byte) 14).address();
                    long rawAddressP = flecs_h.ecs_field_w_size(itPtr, sizeP, (byte) 15).address();
                    // This is the number of entities in the current batch. When it is 0, the inner
                    // loop does not run, but the views of non-self fields are still re-pointed.
                    int count = ecs_iter_t.count(itPtr);
                    // A field that is not self is matched on another entity, such as a shared or
                    // inherited source. Its pointer refers to a single value for the whole batch,
                    // not to an array with one slot per entity.
                    boolean isSelfA = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(itPtr, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(itPtr, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(itPtr, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(itPtr, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(itPtr, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(itPtr, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(itPtr, (byte) 15);
                    // A self field advances by the component size for each entity, and a shared
                    // field keeps a stride of 0. For example, with sizeA = 8 and rawAddressA =
                    // 0x1000, entity 2 reads at 0x1010. If the field is shared, every entity reads
                    // at 0x1000.
                    long strideA = isSelfA ? sizeA : 0;
                    long currentAddressA = rawAddressA;
                    // A shared field's view is pointed once per batch here, so the inner loop only
                    // re-points the self fields.
                    if (!isSelfA) {
                        viewA.setBaseAddress(rawAddressA);
                    }
                    long strideB = isSelfB ? sizeB : 0;
                    long currentAddressB = rawAddressB;
                    if (!isSelfB) {
                        viewB.setBaseAddress(rawAddressB);
                    }
                    long strideC = isSelfC ? sizeC : 0;
                    long currentAddressC = rawAddressC;
                    if (!isSelfC) {
                        viewC.setBaseAddress(rawAddressC);
                    }
                    long strideD = isSelfD ? sizeD : 0;
                    long currentAddressD = rawAddressD;
                    if (!isSelfD) {
                        viewD.setBaseAddress(rawAddressD);
                    }
                    long strideE = isSelfE ? sizeE : 0;
                    long currentAddressE = rawAddressE;
                    if (!isSelfE) {
                        viewE.setBaseAddress(rawAddressE);
                    }
                    long strideF = isSelfF ? sizeF : 0;
                    long currentAddressF = rawAddressF;
                    if (!isSelfF) {
                        viewF.setBaseAddress(rawAddressF);
                    }
                    long strideG = isSelfG ? sizeG : 0;
                    long currentAddressG = rawAddressG;
                    if (!isSelfG) {
                        viewG.setBaseAddress(rawAddressG);
                    }
                    long strideH = isSelfH ? sizeH : 0;
                    long currentAddressH = rawAddressH;
                    if (!isSelfH) {
                        viewH.setBaseAddress(rawAddressH);
                    }
                    long strideI = isSelfI ? sizeI : 0;
                    long currentAddressI = rawAddressI;
                    if (!isSelfI) {
                        viewI.setBaseAddress(rawAddressI);
                    }
                    long strideJ = isSelfJ ? sizeJ : 0;
                    long currentAddressJ = rawAddressJ;
                    if (!isSelfJ) {
                        viewJ.setBaseAddress(rawAddressJ);
                    }
                    long strideK = isSelfK ? sizeK : 0;
                    long currentAddressK = rawAddressK;
                    if (!isSelfK) {
                        viewK.setBaseAddress(rawAddressK);
                    }
                    long strideL = isSelfL ? sizeL : 0;
                    long currentAddressL = rawAddressL;
                    if (!isSelfL) {
                        viewL.setBaseAddress(rawAddressL);
                    }
                    long strideM = isSelfM ? sizeM : 0;
                    long currentAddressM = rawAddressM;
                    if (!isSelfM) {
                        viewM.setBaseAddress(rawAddressM);
                    }
                    long strideN = isSelfN ? sizeN : 0;
                    long currentAddressN = rawAddressN;
                    if (!isSelfN) {
                        viewN.setBaseAddress(rawAddressN);
                    }
                    long strideO = isSelfO ? sizeO : 0;
                    long currentAddressO = rawAddressO;
                    if (!isSelfO) {
                        viewO.setBaseAddress(rawAddressO);
                    }
                    long strideP = isSelfP ? sizeP : 0;
                    long currentAddressP = rawAddressP;
                    if (!isSelfP) {
                        viewP.setBaseAddress(rawAddressP);
                    }
                    for (int i = 0; i < count; i++) {
                        // The entity ids form a contiguous array of 64-bit values, and index i
                        // lines up with slot i of every self field.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // The views must be re-pointed before the callback is called, so that each
                        // view reads the current entity's row and not the previous one.
                        if (isSelfA) {
                            viewA.setBaseAddress(currentAddressA);
                        }
                        if (isSelfB) {
                            viewB.setBaseAddress(currentAddressB);
                        }
                        if (isSelfC) {
                            viewC.setBaseAddress(currentAddressC);
                        }
                        if (isSelfD) {
                            viewD.setBaseAddress(currentAddressD);
                        }
                        if (isSelfE) {
                            viewE.setBaseAddress(currentAddressE);
                        }
                        if (isSelfF) {
                            viewF.setBaseAddress(currentAddressF);
                        }
                        if (isSelfG) {
                            viewG.setBaseAddress(currentAddressG);
                        }
                        if (isSelfH) {
                            viewH.setBaseAddress(currentAddressH);
                        }
                        if (isSelfI) {
                            viewI.setBaseAddress(currentAddressI);
                        }
                        if (isSelfJ) {
                            viewJ.setBaseAddress(currentAddressJ);
                        }
                        if (isSelfK) {
                            viewK.setBaseAddress(currentAddressK);
                        }
                        if (isSelfL) {
                            viewL.setBaseAddress(currentAddressL);
                        }
                        if (isSelfM) {
                            viewM.setBaseAddress(currentAddressM);
                        }
                        if (isSelfN) {
                            viewN.setBaseAddress(currentAddressN);
                        }
                        if (isSelfO) {
                            viewO.setBaseAddress(currentAddressO);
                        }
                        if (isSelfP) {
                            viewP.setBaseAddress(currentAddressP);
                        }
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                                        viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP);
                        // The addresses advance only after the callback returns. A stride of 0
                        // keeps shared fields on their single value.
                        currentAddressA += strideA;
                        currentAddressB += strideB;
                        currentAddressC += strideC;
                        currentAddressD += strideD;
                        currentAddressE += strideE;
                        currentAddressF += strideF;
                        currentAddressG += strideG;
                        currentAddressH += strideH;
                        currentAddressI += strideI;
                        currentAddressJ += strideJ;
                        currentAddressK += strideK;
                        currentAddressL += strideL;
                        currentAddressM += strideM;
                        currentAddressN += strideN;
                        currentAddressO += strideO;
                        currentAddressP += strideP;
                    }
                }
            } finally {
                // This releases the iteration state entered above, whether the callback completed
                // or threw.
                w.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build(), because build() creates
        // the system from this descriptor.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
