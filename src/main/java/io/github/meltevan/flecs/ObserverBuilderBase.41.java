package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. It holds the native observer descriptor that eachView fills with its
 * callback before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * The native observer descriptor that receives the callback stub before build() is called.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives, for each matched entity, its id and 18 mutable
     * component views in argument order. Self-owned fields advance by their component size per
     * entity, and shared fields keep one address for the whole batch.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView> Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, ComponentView18WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {
        // Each class must already be registered with the world's component registry, because its
        // size is needed for field access and stride.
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
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);

        // Sizes are read once here, outside the native callback, so each invocation avoids
        // repeated registry lookups. The same size both sizes the field access and sets the
        // per-entity stride.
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
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();

        // The native stub is allocated in the world's arena, so it stays valid as long as that
        // arena, and each call to this method allocates another one.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSegment) -> {
            // Every entry is paired with the exitIteration call in the finally block, so the view
            // cache stays balanced even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
            @SuppressWarnings("unchecked")
            VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
            @SuppressWarnings("unchecked")
            VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
            @SuppressWarnings("unchecked")
            VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);

            @SuppressWarnings("unchecked")
            VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);

            @SuppressWarnings("unchecked")
            VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);

            @SuppressWarnings("unchecked")
            VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);

            @SuppressWarnings("unchecked")
            VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);

            @SuppressWarnings("unchecked")
            VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);

            @SuppressWarnings("unchecked")
            VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);

            @SuppressWarnings("unchecked")
            VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);

            @SuppressWarnings("unchecked")
            VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);

            @SuppressWarnings("unchecked")
            VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);

            @SuppressWarnings("unchecked")
            VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);

            @SuppressWarnings("unchecked")
            VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);

            @SuppressWarnings("unchecked")
            VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);

            @SuppressWarnings("unchecked")
            VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);

            @SuppressWarnings("unchecked")
            VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);

            @SuppressWarnings("unchecked")
            VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);

            MemorySegment entitySegment = ecs_iter_t.entities(iterSegment);
            // Field indexes 0 to 17 follow the argument order A to R, which must match the order
            // in which the terms were added to this builder.
            MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            MemorySegment ptrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            MemorySegment ptrE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
            MemorySegment ptrF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
            MemorySegment ptrG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
            MemorySegment ptrH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
            MemorySegment ptrI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
            MemorySegment ptrJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
            MemorySegment ptrK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
            MemorySegment ptrL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
            MemorySegment ptrM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
            MemorySegment ptrN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
            MemorySegment ptrO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
            MemorySegment ptrP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
            MemorySegment ptrQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
            MemorySegment ptrR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);

            // When count is 0 the loop does not run and the callback is not called, although the
            // views have already been acquired.
            int count = ecs_iter_t.count(iterSegment);
            boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);

            // Fields not owned by the entity itself point at one shared value, so they do not advance
            long strideA = selfA ? sizeA : 0;
            // Worked example: a self-owned field of size 8 that starts at 0x1000 gives 0x1000 for
            // entity 0 and 0x1008 for entity 1. A shared field has stride 0 and stays at its first
            // address.
            long currentA = ptrA.address();
            // A shared field's address never changes within this invocation, so its view is
            // pointed there once, before the loop.
            if (!selfA) viewA.setBaseAddress(currentA);

            long strideB = selfB ? sizeB : 0;
            long currentB = ptrB.address();
            if (!selfB) viewB.setBaseAddress(currentB);

            long strideC = selfC ? sizeC : 0;
            long currentC = ptrC.address();
            if (!selfC) viewC.setBaseAddress(currentC);

            long strideD = selfD ? sizeD : 0;
            long currentD = ptrD.address();
            if (!selfD) viewD.setBaseAddress(currentD);

            long strideE = selfE ? sizeE : 0;
            long currentE = ptrE.address();
            if (!selfE) viewE.setBaseAddress(currentE);

            long strideF = selfF ? sizeF : 0;
            long currentF = ptrF.address();
            if (!selfF) viewF.setBaseAddress(currentF);

            long strideG = selfG ? sizeG : 0;
            long currentG = ptrG.address();
            if (!selfG) viewG.setBaseAddress(currentG);

            long strideH = selfH ? sizeH : 0;
            long currentH = ptrH.address();
            if (!selfH) viewH.setBaseAddress(currentH);

            long strideI = selfI ? sizeI : 0;
            long currentI = ptrI.address();
            if (!selfI) viewI.setBaseAddress(currentI);

            long strideJ = selfJ ? sizeJ : 0;
            long currentJ = ptrJ.address();
            if (!selfJ) viewJ.setBaseAddress(currentJ);

            long strideK = selfK ? sizeK : 0;
            long currentK = ptrK.address();
            if (!selfK) viewK.setBaseAddress(currentK);

            long strideL = selfL ? sizeL : 0;
            long currentL = ptrL.address();
            if (!selfL) viewL.setBaseAddress(currentL);

            long strideM = selfM ? sizeM : 0;
            long currentM = ptrM.address();
            if (!selfM) viewM.setBaseAddress(currentM);

            long strideN = selfN ? sizeN : 0;
            long currentN = ptrN.address();
            if (!selfN) viewN.setBaseAddress(currentN);

            long strideO = selfO ? sizeO : 0;
            long currentO = ptrO.address();
            if (!selfO) viewO.setBaseAddress(currentO);

            long strideP = selfP ? sizeP : 0;
            long currentP = ptrP.address();
            if (!selfP) viewP.setBaseAddress(currentP);

            long strideQ = selfQ ? sizeQ : 0;
            long currentQ = ptrQ.address();
            if (!selfQ) viewQ.setBaseAddress(currentQ);

            long strideR = selfR ? sizeR : 0;
            long currentR = ptrR.address();
            if (!selfR) viewR.setBaseAddress(currentR);

            for (int i = 0; i < count; i++) {
                // Entity ids are read as 64-bit values, one for each row in the batch.
                long entityId = entitySegment.getAtIndex(ValueLayout.JAVA_LONG, i);
                // The same view object is re-pointed for each entity, so the callback must not
                // keep a view past its own call and expect it to still show that entity.
                if (selfA) viewA.setBaseAddress(currentA);
                if (selfB) viewB.setBaseAddress(currentB);
                if (selfC) viewC.setBaseAddress(currentC);
                if (selfD) viewD.setBaseAddress(currentD);
                if (selfE) viewE.setBaseAddress(currentE);
                if (selfF) viewF.setBaseAddress(currentF);
                if (selfG) viewG.setBaseAddress(currentG);
                if (selfH) viewH.setBaseAddress(currentH);
                if (selfI) viewI.setBaseAddress(currentI);
                if (selfJ) viewJ.setBaseAddress(currentJ);
                if (selfK) viewK.setBaseAddress(currentK);
                if (selfL) viewL.setBaseAddress(currentL);
                if (selfM) viewM.setBaseAddress(currentM);
                if (selfN) viewN.setBaseAddress(currentN);
                if (selfO) viewO.setBaseAddress(currentO);
                if (selfP) viewP.setBaseAddress(currentP);
                if (selfQ) viewQ.setBaseAddress(currentQ);
                if (selfR) viewR.setBaseAddress(currentR);

                callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR);

                // The pointers advance only after the callback, so the first entity uses the
                // field's base address.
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
                currentP += strideP;
                currentQ += strideQ;
                currentR += strideR;
            }
            } finally {
                // This runs on every exit from the callback stub, including exceptions thrown by
                // the user callback.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The callback is stored in the descriptor before build(), which creates the observer from
        // that descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
