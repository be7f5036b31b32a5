package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs cb once per matched entity with nine reused views, one per component. componentClassA
     * to componentClassI must follow the query's term order, because each is read as field 0 to 8
     * by position. A view is re-pointed before every call, so cb must not keep a view after it
     * returns.
     */
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView>
    void eachView(Class<A> componentClassA,
                  Class<B> componentClassB,
                  Class<C> componentClassC,
                  Class<D> componentClassD,
                  Class<E> componentClassE,
                  Class<F> componentClassF,
                  Class<G> componentClassG,
                  Class<H> componentClassH,
                  Class<I> componentClassI,
                  ComponentView9Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI> cb) {
        // The destroyed check comes before any native call that would use querySeg.
        checkDestroyed();

        // The iterator struct is allocated in this confined arena. It is valid only on this thread
        // and only until the try block ends, so iterSeg must not escape the method.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are looked up before the iteration starts. A failed lookup therefore
            // never leaves the view cache inside an iteration.
            Component<?> cA = world.componentRegistry().getComponent(componentClassA);
            Component<?> cB = world.componentRegistry().getComponent(componentClassB);
            Component<?> cC = world.componentRegistry().getComponent(componentClassC);
            Component<?> cD = world.componentRegistry().getComponent(componentClassD);
            Component<?> cE = world.componentRegistry().getComponent(componentClassE);
            Component<?> cF = world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = world.componentRegistry().getComponent(componentClassG);
            Component<?> cH = world.componentRegistry().getComponent(componentClassH);
            Component<?> cI = world.componentRegistry().getComponent(componentClassI);

            // Sizes are read once per call and reused for every result and every entity.
            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();
            long sizeG = cG.size();
            long sizeH = cH.size();
            long sizeI = cI.size();

            // Views are acquired only after enterIteration. The matching exitIteration sits in a
            // finally block, so the cache is left even if cb or a native call throws.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked. If a view type does not match the callback's parameter,
                // the mismatch is not caught here.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The size is passed per field, and the field index must match the term index
                    // used for the same component in ecs_field_is_self below.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();

                    int count = ecs_iter_t.count(iterSeg);
                    // A result without a table still yields one callback
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) { count = 1; }

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);

                    // Shared (non-self) fields keep a fixed address; self fields advance per entity
                    long stepA = isSelfA ? sizeA : 0L, cursorA = baseA;
                    long stepB = isSelfB ? sizeB : 0L, cursorB = baseB;
                    long stepC = isSelfC ? sizeC : 0L, cursorC = baseC;
                    long stepD = isSelfD ? sizeD : 0L, cursorD = baseD;
                    long stepE = isSelfE ? sizeE : 0L, cursorE = baseE;
                    long stepF = isSelfF ? sizeF : 0L, cursorF = baseF;
                    long stepG = isSelfG ? sizeG : 0L, cursorG = baseG;
                    long stepH = isSelfH ? sizeH : 0L, cursorH = baseH;
                    long stepI = isSelfI ? sizeI : 0L, cursorI = baseI;

                    // A shared view's address is the same for every entity in this result, so it
                    // is set once here rather than inside the entity loop.
                    if (!isSelfA) viewA.setBaseAddress(baseA);
                    if (!isSelfB) viewB.setBaseAddress(baseB);
                    if (!isSelfC) viewC.setBaseAddress(baseC);
                    if (!isSelfD) viewD.setBaseAddress(baseD);
                    if (!isSelfE) viewE.setBaseAddress(baseE);
                    if (!isSelfF) viewF.setBaseAddress(baseF);
                    if (!isSelfG) viewG.setBaseAddress(baseG);
                    if (!isSelfH) viewH.setBaseAddress(baseH);
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    for (int idx = 0; idx < count; idx++) {
                        // Only self views are re-pointed per entity. Shared views keep the address
                        // set before the loop.
                        if (isSelfA) viewA.setBaseAddress(cursorA);
                        if (isSelfB) viewB.setBaseAddress(cursorB);
                        if (isSelfC) viewC.setBaseAddress(cursorC);
                        if (isSelfD) viewD.setBaseAddress(cursorD);
                        if (isSelfE) viewE.setBaseAddress(cursorE);
                        if (isSelfF) viewF.setBaseAddress(cursorF);
                        if (isSelfG) viewG.setBaseAddress(cursorG);
                        if (isSelfH) viewH.setBaseAddress(cursorH);
                        if (isSelfI) viewI.setBaseAddress(cursorI);

                        cb.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);

                        // Cursors advance after the callback, so entity idx always sees base + idx
                        // * step.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                    }
                }
            } finally {
                // This runs however the loop ends, so enterIteration and exitIteration always stay
                // balanced.
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same walk as the nine-view overload, but cb also receives the id of each entity.
     */
    public <A, B, C, D, E, F, G, H, I, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView>
    void eachView(Class<A> componentClassA,
                  Class<B> componentClassB,
                  Class<C> componentClassC,
                  Class<D> componentClassD,
                  Class<E> componentClassE,
                  Class<F> componentClassF,
                  Class<G> componentClassG,
                  Class<H> componentClassH,
                  Class<I> componentClassI,
                  ComponentView9WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI> cb) {
        checkDestroyed();

        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA = world.componentRegistry().getComponent(componentClassA);
            Component<?> cB = world.componentRegistry().getComponent(componentClassB);
            Component<?> cC = world.componentRegistry().getComponent(componentClassC);
            Component<?> cD = world.componentRegistry().getComponent(componentClassD);
            Component<?> cE = world.componentRegistry().getComponent(componentClassE);
            Component<?> cF = world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = world.componentRegistry().getComponent(componentClassG);
            Component<?> cH = world.componentRegistry().getComponent(componentClassH);
            Component<?> cI = world.componentRegistry().getComponent(componentClassI);

            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();
            long sizeG = cG.size();
            long sizeH = cH.size();
            long sizeI = cI.size();

            this.world.viewCache().enterIteration();
            try {
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The entity ids of the current result are stored as 64-bit values, one per
                    // entity. Entity idx pairs with the self-field data at the same index.
                    java.lang.foreign.MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();

                    // Unlike the overload without entity ids, count is used as returned. A result
                    // with count 0 gives no callback here.
                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);

                    // Shared (non-self) fields keep a fixed address; self fields advance per entity
                    long stepA = isSelfA ? sizeA : 0L, cursorA = baseA;
                    long stepB = isSelfB ? sizeB : 0L, cursorB = baseB;
                    long stepC = isSelfC ? sizeC : 0L, cursorC = baseC;
                    long stepD = isSelfD ? sizeD : 0L, cursorD = baseD;
                    long stepE = isSelfE ? sizeE : 0L, cursorE = baseE;
                    long stepF = isSelfF ? sizeF : 0L, cursorF = baseF;
                    long stepG = isSelfG ? sizeG : 0L, cursorG = baseG;
                    long stepH = isSelfH ? sizeH : 0L, cursorH = baseH;
                    long stepI = isSelfI ? sizeI : 0L, cursorI = baseI;

                    if (!isSelfA) viewA.setBaseAddress(baseA);
                    if (!isSelfB) viewB.setBaseAddress(baseB);
                    if (!isSelfC) viewC.setBaseAddress(baseC);
                    if (!isSelfD) viewD.setBaseAddress(baseD);
                    if (!isSelfE) viewE.setBaseAddress(baseE);
                    if (!isSelfF) viewF.setBaseAddress(baseF);
                    if (!isSelfG) viewG.setBaseAddress(baseG);
                    if (!isSelfH) viewH.setBaseAddress(baseH);
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    for (int idx = 0; idx < count; idx++) {
                        // The id is read before the views are moved, so it belongs to the same
                        // index the cursors point at.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, idx);

                        if (isSelfA) viewA.setBaseAddress(cursorA);
                        if (isSelfB) viewB.setBaseAddress(cursorB);
                        if (isSelfC) viewC.setBaseAddress(cursorC);
                        if (isSelfD) viewD.setBaseAddress(cursorD);
                        if (isSelfE) viewE.setBaseAddress(cursorE);
                        if (isSelfF) viewF.setBaseAddress(cursorF);
                        if (isSelfG) viewG.setBaseAddress(cursorG);
                        if (isSelfH) viewH.setBaseAddress(cursorH);
                        if (isSelfI) viewI.setBaseAddress(cursorI);

                        cb.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);

                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                    }
                }
            } finally {
                // This runs however the loop ends, so enterIteration and exitIteration always stay
                // balanced.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
