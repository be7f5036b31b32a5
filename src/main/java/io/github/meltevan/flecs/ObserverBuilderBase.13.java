package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Runs the callback once per matched row and passes ten reused views instead of new objects.
     * The class order sets the field order: clsA is read as field 0 and clsJ as field 9, so the
     * classes must follow the order of the observer's terms.
     */
    public <A, B, C, D, E, F, G, H, I, J, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView> Observer eachView(
            Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE,
            Class<F> clsF, Class<G> clsG, Class<H> clsH, Class<I> clsI, Class<J> clsJ,
            ComponentView10WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {

        Component<?> compA = world.componentRegistry().getComponent(clsA);
        Component<?> compB = world.componentRegistry().getComponent(clsB);
        Component<?> compC = world.componentRegistry().getComponent(clsC);
        Component<?> compD = world.componentRegistry().getComponent(clsD);
        Component<?> compE = world.componentRegistry().getComponent(clsE);
        Component<?> compF = world.componentRegistry().getComponent(clsF);
        Component<?> compG = world.componentRegistry().getComponent(clsG);
        Component<?> compH = world.componentRegistry().getComponent(clsH);
        Component<?> compI = world.componentRegistry().getComponent(clsI);
        Component<?> compJ = world.componentRegistry().getComponent(clsJ);

        // Sizes are read once at registration, and every native call reuses them.
        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size();
        long sizeE = compE.size(); long sizeF = compF.size(); long sizeG = compG.size(); long sizeH = compH.size();
        long sizeI = compI.size(); long sizeJ = compJ.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open.
        MemorySegment fnStub = ecs_iter_action_t.allocate((itPtr) -> {
            // Paired with exitIteration in the finally block, so an exception from the callback
            // still leaves the view cache balanced.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once per native call and then re-pointed for every row. A
                // view kept after accept returns will show whatever row it was last pointed at.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(clsA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(clsB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(clsC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(clsD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(clsE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(clsF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(clsG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(clsH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(clsI);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(clsJ);

                Iter iter = iterFor(itPtr);
                int count = ecs_iter_t.count(itPtr);
                
                // Each address is the start of that field's data for this batch, fetched with the
                // size the component was registered with.
                long baseA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9).address();

                // A field that is not self is not stored per matched row, so the same value serves
                // every row of the batch.
                boolean selfA = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(itPtr, (byte) 9);

                // Stride 0 keeps a shared field on its single value. For a self field of size 16,
                // row 3 is read at base + 48.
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

                // Curseur d'adresses — s'incrémente de stride à chaque entité
                long curA = baseA; long curB = baseB; long curC = baseC; long curD = baseD;
                long curE = baseE; long curF = baseF; long curG = baseG; long curH = baseH;
                long curI = baseI; long curJ = baseJ;

                // Shared fields are pointed once here and are never moved inside the loop.
                if (!selfA) viewA.setBaseAddress(baseA);
                if (!selfB) viewB.setBaseAddress(baseB);
                if (!selfC) viewC.setBaseAddress(baseC);
                if (!selfD) viewD.setBaseAddress(baseD);
                if (!selfE) viewE.setBaseAddress(baseE);
                if (!selfF) viewF.setBaseAddress(baseF);
                if (!selfG) viewG.setBaseAddress(baseG);
                if (!selfH) viewH.setBaseAddress(baseH);
                if (!selfI) viewI.setBaseAddress(baseI);
                if (!selfJ) viewJ.setBaseAddress(baseJ);

                for (int i = 0; i < count; i++) {
                    // Avancer les adresses AVANT l'appel du callback
                    if (selfA) viewA.setBaseAddress(curA);
                    if (selfB) viewB.setBaseAddress(curB);
                    if (selfC) viewC.setBaseAddress(curC);
                    if (selfD) viewD.setBaseAddress(curD);
                    if (selfE) viewE.setBaseAddress(curE);
                    if (selfF) viewF.setBaseAddress(curF);
                    if (selfG) viewG.setBaseAddress(curG);
                    if (selfH) viewH.setBaseAddress(curH);
                    if (selfI) viewI.setBaseAddress(curI);
                    if (selfJ) viewJ.setBaseAddress(curJ);

                    // i is the row index inside this batch, not an entity id.
                    callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);

                    // Advancing after the call means row 0 is always read at the base address.
                    curA += strideA; curB += strideB; curC += strideC; curD += strideD;
                    curE += strideE; curF += strideF; curG += strideG; curH += strideH;
                    curI += strideI; curJ += strideJ;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub is stored in the descriptor before build(), so the observer is created with
        // this callback attached.
        ecs_observer_desc_t.callback(desc, fnStub);
        return build();
    }

    /**
     * Registers a callback over 11 terms using clean Java objects.
     */
    public <A, B, C, D, E, F, G, H, I, J, K> Observer each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
            Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK,
            Component11Callback<A, B, C, D, E, F, G, H, I, J, K> callback) {

        // Same lookup as the view variant, but every row is turned into Java values through
        // Component.read.
        Component<A> compA = world.componentRegistry().getComponent(cA);
        Component<B> compB = world.componentRegistry().getComponent(cB);
        Component<C> compC = world.componentRegistry().getComponent(cC);
        Component<D> compD = world.componentRegistry().getComponent(cD);
        Component<E> compE = world.componentRegistry().getComponent(cE);
        Component<F> compF = world.componentRegistry().getComponent(cF);
        Component<G> compG = world.componentRegistry().getComponent(cG);
        Component<H> compH = world.componentRegistry().getComponent(cH);
        Component<I> compI = world.componentRegistry().getComponent(cI);
        Component<J> compJ = world.componentRegistry().getComponent(cJ);
        Component<K> compK = world.componentRegistry().getComponent(cK);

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

        MemorySegment fnStub = ecs_iter_action_t.allocate((itPtr) -> {
            // A field whose address is 0 has no data for this batch. The loop passes null for it
            // instead of reading.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(itPtr, sizeK, (byte) 10);

            int count = ecs_iter_t.count(itPtr);

            // Without a table (e.g. a single-entity event) still run the callback once
            if (count == 0) {
                MemorySegment table = ecs_iter_t.table(itPtr);
                if (table.address() == 0) {
                    // With a count of 1 and no table, self fields are read only at offset 0. A
                    // zero count with a table present still runs nothing.
                    count = 1;
                }
            }

            boolean aIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
            boolean bIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
            boolean cIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
            boolean dIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
            boolean eIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
            boolean fIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
            boolean gIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
            boolean hIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
            boolean iIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
            boolean jIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 9);
            boolean kIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 10);

            for (int i = 0; i < count; i++) {
                // The offset is row times size for self fields and always 0 for shared ones. With
                // size 8, row 5 is read at byte 40.
                A valA = fieldA.address() == 0 ? null : compA.read(fieldA, (aIsSelf ? i : 0) * sizeA);
                B valB = fieldB.address() == 0 ? null : compB.read(fieldB, (bIsSelf ? i : 0) * sizeB);
                C valC = fieldC.address() == 0 ? null : compC.read(fieldC, (cIsSelf ? i : 0) * sizeC);
                D valD = fieldD.address() == 0 ? null : compD.read(fieldD, (dIsSelf ? i : 0) * sizeD);
                E valE = fieldE.address() == 0 ? null : compE.read(fieldE, (eIsSelf ? i : 0) * sizeE);
                F valF = fieldF.address() == 0 ? null : compF.read(fieldF, (fIsSelf ? i : 0) * sizeF);
                G valG = fieldG.address() == 0 ? null : compG.read(fieldG, (gIsSelf ? i : 0) * sizeG);
                H valH = fieldH.address() == 0 ? null : compH.read(fieldH, (hIsSelf ? i : 0) * sizeH);
                I valI = fieldI.address() == 0 ? null : compI.read(fieldI, (iIsSelf ? i : 0) * sizeI);
                J valJ = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (jIsSelf ? i : 0) * sizeJ);
                K valK = fieldK.address() == 0 ? null : compK.read(fieldK, (kIsSelf ? i : 0) * sizeK);

                // Values reach the callback in the same order as the classes were given.
                callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, fnStub);
        return build();
    }

    /**
     * Registers a callback over 11 terms that also receives the entity id as the first argument.
     */
    public <A, B, C, D, E, F, G, H, I, J, K> Observer each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
            Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK,
            Component11WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K> callback) {

        Component<A> compA = world.componentRegistry().getComponent(cA);
        Component<B> compB = world.componentRegistry().getComponent(cB);
        Component<C> compC = world.componentRegistry().getComponent(cC);
        Component<D> compD = world.componentRegistry().getComponent(cD);
        Component<E> compE = world.componentRegistry().getComponent(cE);
        Component<F> compF = world.componentRegistry().getComponent(cF);
        Component<G> compG = world.componentRegistry().getComponent(cG);
        Component<H> compH = world.componentRegistry().getComponent(cH);
        Component<I> compI = world.componentRegistry().getComponent(cI);
        Component<J> compJ = world.componentRegistry().getComponent(cJ);
        Component<K> compK = world.componentRegistry().getComponent(cK);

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

        MemorySegment fnStub = ecs_iter_action_t.allocate((itPtr) -> {
            // Holds one 64-bit entity id per row, indexed the same way as the self fields.
            MemorySegment entities = ecs_iter_t.entities(itPtr);
            MemorySegment fieldA = flecs_h.ecs_field_w_size(itPtr, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(itPtr, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(itPtr, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(itPtr, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(itPtr, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(itPtr, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(itPtr, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(itPtr, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(itPtr, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(itPtr, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(itPtr, sizeK, (byte) 10);

            // There is no zero-row fallback here, so an event with count 0 makes no calls.
            int count = ecs_iter_t.count(itPtr);

            boolean aIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 0);
            boolean bIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 1);
            boolean cIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 2);
            boolean dIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 3);
            boolean eIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 4);
            boolean fIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 5);
            boolean gIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 6);
            boolean hIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 7);
            boolean iIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 8);
            boolean jIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 9);
            boolean kIsSelf = flecs_h.ecs_field_is_self(itPtr, (byte) 10);

            for (int i = 0; i < count; i++) {
                // entityId belongs to row i, so it matches the values read with the same i below.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                A valA = fieldA.address() == 0 ? null : compA.read(fieldA, (aIsSelf ? i : 0) * sizeA);
                B valB = fieldB.address() == 0 ? null : compB.read(fieldB, (bIsSelf ? i : 0) * sizeB);
                C valC = fieldC.address() == 0 ? null : compC.read(fieldC, (cIsSelf ? i : 0) * sizeC);
                D valD = fieldD.address() == 0 ? null : compD.read(fieldD, (dIsSelf ? i : 0) * sizeD);
                E valE = fieldE.address() == 0 ? null : compE.read(fieldE, (eIsSelf ? i : 0) * sizeE);
                F valF = fieldF.address() == 0 ? null : compF.read(fieldF, (fIsSelf ? i : 0) * sizeF);
                G valG = fieldG.address() == 0 ? null : compG.read(fieldG, (gIsSelf ? i : 0) * sizeG);
                H valH = fieldH.address() == 0 ? null : compH.read(fieldH, (hIsSelf ? i : 0) * sizeH);
                I valI = fieldI.address() == 0 ? null : compI.read(fieldI, (iIsSelf ? i : 0) * sizeI);
                J valJ = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (jIsSelf ? i : 0) * sizeJ);
                K valK = fieldK.address() == 0 ? null : compK.read(fieldK, (kIsSelf ? i : 0) * sizeK);

                callback.accept(entityId, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK);
            }
        }, world.arena());

        ecs_observer_desc_t.callback(desc, fnStub);
        return build();
    }
}
