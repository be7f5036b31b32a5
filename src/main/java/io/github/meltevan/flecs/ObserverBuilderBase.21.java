package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

// Observer callbacks over thirteen component views (with the iterator) and over fourteen
// component values, invoked once per iterated row.
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. Both builders write their callback stub into it before calling
     * build().
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer that calls back once per row with the iterator and thirteen mutable
     * views, one view for each component class. The result of each class lookup is used without a
     * null check, so every class must already resolve in the component registry.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView>
    Observer eachView(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
                                     Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH,
                                     Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL,
                                     Class<M> classM,
                                     ComponentView13WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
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

        // The upcall stub lives in the world's arena, so it stays callable only while that arena
        // is open. The sizes and classes it captures are fixed here, when the observer is built,
        // not on each event.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // Every path out of the callback must reach exitIteration, so the acquires below run
            // inside the try and the matching exit sits in the finally.
            world.viewCache().enterIteration();
            try {
                // Each view object is acquired once per event and then repointed for every row. A
                // callback that keeps a view past its own call will see it point at a later row.
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);
                @SuppressWarnings("unchecked") VF viewF = (VF) world.viewCache().acquireComponentMutView(classF);
                @SuppressWarnings("unchecked") VG viewG = (VG) world.viewCache().acquireComponentMutView(classG);
                @SuppressWarnings("unchecked") VH viewH = (VH) world.viewCache().acquireComponentMutView(classH);
                @SuppressWarnings("unchecked") VI viewI = (VI) world.viewCache().acquireComponentMutView(classI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(classJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) world.viewCache().acquireComponentMutView(classK);
                @SuppressWarnings("unchecked") VL viewL = (VL) world.viewCache().acquireComponentMutView(classL);
                @SuppressWarnings("unchecked") VM viewM = (VM) world.viewCache().acquireComponentMutView(classM);
                
                Iter iter = iterFor(it);
                // Field indexes 0 to 12 follow the order of the class arguments. The observer's
                // terms must list the components in that same order, or the sizes will pair with
                // the wrong columns.
                long rawA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long rawB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                long rawC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                long rawD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                long rawE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                long rawF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                long rawG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                long rawH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                long rawI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                long rawJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                long rawK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                long rawL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                long rawM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                
                int count = ecs_iter_t.count(it);

                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);

                // A field that is not self gives a single shared value rather than one per row. A
                // stride of 0 keeps every row on that one value.
                long strideA = selfA ? sizeA : 0;
                long strideB = selfB ? sizeB : 0;
                long strideC = selfC ? sizeC : 0;
                long strideD = selfD ? sizeD : 0;
                long strideE = selfE ? sizeE : 0;
                long strideF = selfF ? sizeF : 0;
                long strideG = selfG ? sizeG : 0;
                long strideH = selfH ? sizeH : 0;
                long strideI = selfI ? sizeI : 0;
                long strideJ = selfJ ? sizeJ : 0;
                long strideK = selfK ? sizeK : 0;
                long strideL = selfL ? sizeL : 0;
                long strideM = selfM ? sizeM : 0;

                // Shared fields never move, so their base address is set once here and not inside
                // the row loop.
                if (!selfA) viewA.setBaseAddress(rawA);
                if (!selfB) viewB.setBaseAddress(rawB);
                if (!selfC) viewC.setBaseAddress(rawC);
                if (!selfD) viewD.setBaseAddress(rawD);
                if (!selfE) viewE.setBaseAddress(rawE);
                if (!selfF) viewF.setBaseAddress(rawF);
                if (!selfG) viewG.setBaseAddress(rawG);
                if (!selfH) viewH.setBaseAddress(rawH);
                if (!selfI) viewI.setBaseAddress(rawI);
                if (!selfJ) viewJ.setBaseAddress(rawJ);
                if (!selfK) viewK.setBaseAddress(rawK);
                if (!selfL) viewL.setBaseAddress(rawL);
                if (!selfM) viewM.setBaseAddress(rawM);

                for (int i = 0; i < count; i++) {
                    // Row i of a self field starts i * size bytes in. For example, with sizeA 8
                    // and i 3, the view points 24 bytes past rawA.
                    if (selfA) viewA.setBaseAddress(rawA + i * strideA);
                    if (selfB) viewB.setBaseAddress(rawB + i * strideB);
                    if (selfC) viewC.setBaseAddress(rawC + i * strideC);
                    if (selfD) viewD.setBaseAddress(rawD + i * strideD);
                    if (selfE) viewE.setBaseAddress(rawE + i * strideE);
                    if (selfF) viewF.setBaseAddress(rawF + i * strideF);
                    if (selfG) viewG.setBaseAddress(rawG + i * strideG);
                    if (selfH) viewH.setBaseAddress(rawH + i * strideH);
                    if (selfI) viewI.setBaseAddress(rawI + i * strideI);
                    if (selfJ) viewJ.setBaseAddress(rawJ + i * strideJ);
                    if (selfK) viewK.setBaseAddress(rawK + i * strideK);
                    if (selfL) viewL.setBaseAddress(rawL + i * strideL);
                    if (selfM) viewM.setBaseAddress(rawM + i * strideM);

                    // The iterator and the row index are passed with the views so the callback can
                    // look up the entity or other row data for row i.
                    callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM);
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

    /**
     * Builds an observer that calls back once per row with fourteen component values read out of
     * memory. A field whose pointer is null reaches the callback as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> Observer each(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
            Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH,
            Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL,
            Class<M> classM, Class<N> classN,
            Component14Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {
        Component<A> compA = world.componentRegistry().getComponent(classA);
        Component<B> compB = world.componentRegistry().getComponent(classB);
        Component<C> compC = world.componentRegistry().getComponent(classC);
        Component<D> compD = world.componentRegistry().getComponent(classD);
        Component<E> compE = world.componentRegistry().getComponent(classE);
        Component<F> compF = world.componentRegistry().getComponent(classF);
        Component<G> compG = world.componentRegistry().getComponent(classG);
        Component<H> compH = world.componentRegistry().getComponent(classH);
        Component<I> compI = world.componentRegistry().getComponent(classI);
        Component<J> compJ = world.componentRegistry().getComponent(classJ);
        Component<K> compK = world.componentRegistry().getComponent(classK);
        Component<L> compL = world.componentRegistry().getComponent(classL);
        Component<M> compM = world.componentRegistry().getComponent(classM);
        Component<N> compN = world.componentRegistry().getComponent(classN);

        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size();
        long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
        long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size();
        long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
        long sizeM = compM.size(); long sizeN = compN.size();

        // Unlike eachView, this callback does not enter the view cache. Values are copied out
        // through Component.read, so no view is shared between rows.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment ptrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment ptrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment ptrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment ptrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            
            int count = ecs_iter_t.count(it);
            // An event without a table still delivers one row
            if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                count = 1;
            }

            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);

            for (int i = 0; i < count; i++) {
                // A zero address means the field has no data for this event, so the value stays
                // null instead of being read. A self field is read at offset i * size, for example
                // 2 * 12 = 24 for row 2 when the size is 12. A shared field is always read at
                // offset 0.
                A valA = ptrA.address() == 0 ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                B valB = ptrB.address() == 0 ? null : compB.read(ptrB, (selfB ? i : 0) * sizeB);
                C valC = ptrC.address() == 0 ? null : compC.read(ptrC, (selfC ? i : 0) * sizeC);
                D valD = ptrD.address() == 0 ? null : compD.read(ptrD, (selfD ? i : 0) * sizeD);
                E valE = ptrE.address() == 0 ? null : compE.read(ptrE, (selfE ? i : 0) * sizeE);
                F valF = ptrF.address() == 0 ? null : compF.read(ptrF, (selfF ? i : 0) * sizeF);
                G valG = ptrG.address() == 0 ? null : compG.read(ptrG, (selfG ? i : 0) * sizeG);
                H valH = ptrH.address() == 0 ? null : compH.read(ptrH, (selfH ? i : 0) * sizeH);
                I valI = ptrI.address() == 0 ? null : compI.read(ptrI, (selfI ? i : 0) * sizeI);
                J valJ = ptrJ.address() == 0 ? null : compJ.read(ptrJ, (selfJ ? i : 0) * sizeJ);
                K valK = ptrK.address() == 0 ? null : compK.read(ptrK, (selfK ? i : 0) * sizeK);
                L valL = ptrL.address() == 0 ? null : compL.read(ptrL, (selfL ? i : 0) * sizeL);
                M valM = ptrM.address() == 0 ? null : compM.read(ptrM, (selfM ? i : 0) * sizeM);
                N valN = ptrN.address() == 0 ? null : compN.read(ptrN, (selfN ? i : 0) * sizeN);
                
                callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

}
