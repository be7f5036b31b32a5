package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders; the observer descriptor it holds is filled in before build is
 * called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Registers a callback over seventeen components, invoked once per matched entity with
    // views positioned on that entity's data, then builds the observer.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ,
            ComponentView17WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI,
                    VJ, VK, VL, VM, VN, VO, VP, VQ> callback) {

        // Components are resolved once here, when the observer is built, not on every event; only
        // the sizes and class objects are captured by the callback.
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

        // Sizes are copied into locals so the native callback never queries the registry, and each
        // size doubles as the per-entity stride for owned fields.
        long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size();
        long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size();
        long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size();
        long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size();
        long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size();
        long sizeP = componentP.size(); long sizeQ = componentQ.size();

        // The upcall stub is allocated in the world's arena, so it stays callable as long as that
        // arena is open, not just for the length of this method.
        MemorySegment stub = ecs_iter_action_t.allocate(iterSegment -> {
            // Entering iteration is paired with exitIteration in the finally block, so the view
            // cache leaves the iteration state even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once per callback invocation and then moved from entity to
                // entity, so a view kept by the callback after accept returns will later point at
                // another entity's data.
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP viewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);

                MemorySegment entitiesPtr = ecs_iter_t.entities(iterSegment);

                // Field index N pairs with the Nth class argument, A at 0 through Q at 16, and the
                // component size is passed so each field pointer is typed by that size.
                MemorySegment pA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0); MemorySegment pB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2); MemorySegment pD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4); MemorySegment pF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6); MemorySegment pH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8); MemorySegment pJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment pK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10); MemorySegment pL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment pM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12); MemorySegment pN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                MemorySegment pO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14); MemorySegment pP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                MemorySegment pQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);

                // When count is 0 the loop body never runs and the callback is not called, though
                // shared views still get their base address set.
                int count = ecs_iter_t.count(iterSegment);

                // A field that is not self comes from another source and holds one value shared by
                // every entity in this batch, not one value per entity.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14); boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);

                // Raw addresses let the entity loop position views with plain long arithmetic,
                // with no segment slicing per entity.
                long addrA = pA.address(); long addrB = pB.address(); long addrC = pC.address(); long addrD = pD.address();
                long addrE = pE.address(); long addrF = pF.address(); long addrG = pG.address(); long addrH = pH.address();
                long addrI = pI.address(); long addrJ = pJ.address(); long addrK = pK.address(); long addrL = pL.address();
                long addrM = pM.address(); long addrN = pN.address(); long addrO = pO.address(); long addrP = pP.address();
                long addrQ = pQ.address();

                // Owned fields advance per entity; shared fields keep one fixed address.
                long startA = addrA; long stepA = isSelfA ? sizeA : 0L; if (!isSelfA) viewA.setBaseAddress(addrA);
                long startB = addrB; long stepB = isSelfB ? sizeB : 0L; if (!isSelfB) viewB.setBaseAddress(addrB);
                long startC = addrC; long stepC = isSelfC ? sizeC : 0L; if (!isSelfC) viewC.setBaseAddress(addrC);
                long startD = addrD; long stepD = isSelfD ? sizeD : 0L; if (!isSelfD) viewD.setBaseAddress(addrD);
                long startE = addrE; long stepE = isSelfE ? sizeE : 0L; if (!isSelfE) viewE.setBaseAddress(addrE);
                long startF = addrF; long stepF = isSelfF ? sizeF : 0L; if (!isSelfF) viewF.setBaseAddress(addrF);
                long startG = addrG; long stepG = isSelfG ? sizeG : 0L; if (!isSelfG) viewG.setBaseAddress(addrG);
                long startH = addrH; long stepH = isSelfH ? sizeH : 0L; if (!isSelfH) viewH.setBaseAddress(addrH);
                long startI = addrI; long stepI = isSelfI ? sizeI : 0L; if (!isSelfI) viewI.setBaseAddress(addrI);
                long startJ = addrJ; long stepJ = isSelfJ ? sizeJ : 0L; if (!isSelfJ) viewJ.setBaseAddress(addrJ);
                long startK = addrK; long stepK = isSelfK ? sizeK : 0L; if (!isSelfK) viewK.setBaseAddress(addrK);
                long startL = addrL; long stepL = isSelfL ? sizeL : 0L; if (!isSelfL) viewL.setBaseAddress(addrL);
                long startM = addrM; long stepM = isSelfM ? sizeM : 0L; if (!isSelfM) viewM.setBaseAddress(addrM);
                long startN = addrN; long stepN = isSelfN ? sizeN : 0L; if (!isSelfN) viewN.setBaseAddress(addrN);
                long startO = addrO; long stepO = isSelfO ? sizeO : 0L; if (!isSelfO) viewO.setBaseAddress(addrO);
                long startP = addrP; long stepP = isSelfP ? sizeP : 0L; if (!isSelfP) viewP.setBaseAddress(addrP);
                long startQ = addrQ; long stepQ = isSelfQ ? sizeQ : 0L; if (!isSelfQ) viewQ.setBaseAddress(addrQ);

                // Worked example: with sizeA = 8 and field A owned, entity 3 sees viewA at addrA +
                // 24; with field A shared, stepA is 0 and every entity sees addrA.
                for (int i = 0; i < count; i++) {
                    // The entities array holds count ids, read in the same order as the owned
                    // component rows.
                    long entity = entitiesPtr.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Only owned views are moved here; shared views were positioned once before
                    // the loop and stay fixed.
                    if (isSelfA) viewA.setBaseAddress(startA); if (isSelfB) viewB.setBaseAddress(startB); if (isSelfC) viewC.setBaseAddress(startC); if (isSelfD) viewD.setBaseAddress(startD);
                    if (isSelfE) viewE.setBaseAddress(startE); if (isSelfF) viewF.setBaseAddress(startF); if (isSelfG) viewG.setBaseAddress(startG); if (isSelfH) viewH.setBaseAddress(startH);
                    if (isSelfI) viewI.setBaseAddress(startI); if (isSelfJ) viewJ.setBaseAddress(startJ); if (isSelfK) viewK.setBaseAddress(startK); if (isSelfL) viewL.setBaseAddress(startL);
                    if (isSelfM) viewM.setBaseAddress(startM); if (isSelfN) viewN.setBaseAddress(startN); if (isSelfO) viewO.setBaseAddress(startO); if (isSelfP) viewP.setBaseAddress(startP);
                    if (isSelfQ) viewQ.setBaseAddress(startQ);

                    callback.accept(entity, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ);

                    // Addresses advance only after the callback, so the first entity always reads
                    // the field's start address.
                    startA += stepA; startB += stepB; startC += stepC; startD += stepD;
                    startE += stepE; startF += stepF; startG += stepG; startH += stepH;
                    startI += stepI; startJ += stepJ; startK += stepK; startL += stepL;
                    startM += stepM; startN += stepN; startO += stepO; startP += stepP;
                    startQ += stepQ;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub must be written into the descriptor before build, which reads the descriptor to
        // create the observer.
        ecs_observer_desc_t.callback(this.desc, stub);
        return build();
    }

}
