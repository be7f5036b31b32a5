package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types. It holds the owning world and the native query segment, and offers typed
 * per-entity iteration over that query.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback once per matched entity with its id and eleven
     * component views. The classes must be given in the same order as the query's terms, because
     * class A is read from field 0, class B from field 1, and so on up to K at field 10. The views
     * are reused: each call gets the same eleven objects, rebound to the current entity's data. A
     * view kept after the callback returns will show whatever entity it is rebound to next.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView> void eachView(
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
            ComponentView11WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {

        // The query segment must not be used once destroyed, so this check comes before any native
        // call.
        this.checkDestroyed();

        // The native iterator is allocated in this confined arena. It is freed when the try block
        // closes, so it must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced, so the loop below would read through
            // a null pointer.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are resolved before enterIteration, so a failed lookup here leaves the
            // view cache untouched and needs no exitIteration.
            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA); Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB); Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC); Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD); Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE); Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF); Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG); Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH); Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI); Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ); Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);

            // These byte sizes are the stride between consecutive rows of an owned field.
            long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size();

            // Every enterIteration is paired with the exitIteration in the finally block, so a
            // callback that throws still leaves the cache balanced.
            this.world.viewCache().enterIteration();
            try {
                // The casts are unchecked. If a view type does not match what the cache returns
                // for that class, the ClassCastException surfaces inside the callback rather than
                // here.
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA); @SuppressWarnings("unchecked")
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB); @SuppressWarnings("unchecked")
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC); @SuppressWarnings("unchecked")
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD); @SuppressWarnings("unchecked")
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE); @SuppressWarnings("unchecked")
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF); @SuppressWarnings("unchecked")
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG); @SuppressWarnings("unchecked")
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH); @SuppressWarnings("unchecked")
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI); @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ); @SuppressWarnings("unchecked")
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);

                // Each step of the native iterator yields one batch of entities that share
                // storage, so base addresses and self flags are refreshed per batch.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // The byte argument is the field index in the query, and it has to match the
                    // order of the class arguments. The size lets the native side check the field
                    // against the expected element size.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address(); long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address(); long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address(); long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address(); long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address(); long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address(); long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address(); long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address(); long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address(); long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address(); long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();

                    int count = ecs_iter_t.count(iterSeg);
                    // A field that is not self comes from another entity, not from the row itself.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    // Fields not owned by the entity itself point at one shared value, so their cursor does not advance.
                    long stepA = isSelfA ? sizeA : 0; long cursorA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA); long stepB = isSelfB ? sizeB : 0; long cursorB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB); long stepC = isSelfC ? sizeC : 0; long cursorC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC); long stepD = isSelfD ? sizeD : 0; long cursorD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD); long stepE = isSelfE ? sizeE : 0; long cursorE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE); long stepF = isSelfF ? sizeF : 0; long cursorF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF); long stepG = isSelfG ? sizeG : 0; long cursorG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG); long stepH = isSelfH ? sizeH : 0; long cursorH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH); long stepI = isSelfI ? sizeI : 0; long cursorI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI); long stepJ = isSelfJ ? sizeJ : 0; long cursorJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ); long stepK = isSelfK ? sizeK : 0; long cursorK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    // When count is 0 the body never runs, but views of non-self fields have
                    // already been rebound to this batch.
                    for (int i = 0; i < count; i++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only owned fields are rebound per row, since shared fields were bound
                        // once before the loop. For example, with sizeA = 12 and three rows, view
                        // A sees baseA, baseA + 12 and baseA + 24.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA); if (isSelfB) componentViewB.setBaseAddress(cursorB); if (isSelfC) componentViewC.setBaseAddress(cursorC); if (isSelfD) componentViewD.setBaseAddress(cursorD); if (isSelfE) componentViewE.setBaseAddress(cursorE); if (isSelfF) componentViewF.setBaseAddress(cursorF); if (isSelfG) componentViewG.setBaseAddress(cursorG); if (isSelfH) componentViewH.setBaseAddress(cursorH); if (isSelfI) componentViewI.setBaseAddress(cursorI); if (isSelfJ) componentViewJ.setBaseAddress(cursorJ); if (isSelfK) componentViewK.setBaseAddress(cursorK);

                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK);

                        // Cursors move after the callback so the first row uses the batch's base
                        // address. Shared fields have step 0 and stay put.
                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH; cursorI += stepI; cursorJ += stepJ; cursorK += stepK;
                    }
                }
            } finally {
                // Runs even when the iterator or the callback throws.
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same walk as the entity-id overload, but the callback gets an Iter for the current batch and
     * the row index i within that batch. The index restarts at 0 for every batch. The same
     * ordering and view-reuse rules apply.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView> void eachView(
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
            ComponentView11WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {

        // The query segment must not be used once destroyed, so this check comes before any native
        // call.
        this.checkDestroyed();

        // The native iterator lives only as long as this confined arena.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA); Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB); Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC); Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD); Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE); Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF); Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG); Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH); Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI); Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ); Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);

            long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size();

            // Paired with exitIteration in the finally block, even if the callback throws.
            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA); @SuppressWarnings("unchecked")
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB); @SuppressWarnings("unchecked")
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC); @SuppressWarnings("unchecked")
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD); @SuppressWarnings("unchecked")
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE); @SuppressWarnings("unchecked")
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF); @SuppressWarnings("unchecked")
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG); @SuppressWarnings("unchecked")
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH); @SuppressWarnings("unchecked")
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI); @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ); @SuppressWarnings("unchecked")
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);

                // One Iter wrapper is created for the whole walk and repointed per batch.
                // Callbacks therefore should not keep it past their own call.
                Iter iter = new Iter(iterSeg, this.world);
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Refreshes the wrapper after every ecs_iter_next so its batch data matches
                    // the current batch.
                    iter.setIterSeg(iterSeg);

                    // Field indexes 0 to 10 follow the order of the class arguments.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address(); long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address(); long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address(); long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address(); long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address(); long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address(); long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address(); long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address(); long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address(); long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address(); long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();

                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    // Fields not owned by the entity itself point at one shared value, so their cursor does not advance.
                    long stepA = isSelfA ? sizeA : 0; long cursorA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA); long stepB = isSelfB ? sizeB : 0; long cursorB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB); long stepC = isSelfC ? sizeC : 0; long cursorC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC); long stepD = isSelfD ? sizeD : 0; long cursorD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD); long stepE = isSelfE ? sizeE : 0; long cursorE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE); long stepF = isSelfF ? sizeF : 0; long cursorF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF); long stepG = isSelfG ? sizeG : 0; long cursorG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG); long stepH = isSelfH ? sizeH : 0; long cursorH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH); long stepI = isSelfI ? sizeI : 0; long cursorI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI); long stepJ = isSelfJ ? sizeJ : 0; long cursorJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ); long stepK = isSelfK ? sizeK : 0; long cursorK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(cursorA); if (isSelfB) componentViewB.setBaseAddress(cursorB); if (isSelfC) componentViewC.setBaseAddress(cursorC); if (isSelfD) componentViewD.setBaseAddress(cursorD); if (isSelfE) componentViewE.setBaseAddress(cursorE); if (isSelfF) componentViewF.setBaseAddress(cursorF); if (isSelfG) componentViewG.setBaseAddress(cursorG); if (isSelfH) componentViewH.setBaseAddress(cursorH); if (isSelfI) componentViewI.setBaseAddress(cursorI); if (isSelfJ) componentViewJ.setBaseAddress(cursorJ); if (isSelfK) componentViewK.setBaseAddress(cursorK);

                        // i is the row within the current batch, not a running total across
                        // batches.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK);

                        cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH; cursorI += stepI; cursorJ += stepJ; cursorK += stepK;
                    }
                }
            } finally {
                // Runs even when the iterator or the callback throws.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
