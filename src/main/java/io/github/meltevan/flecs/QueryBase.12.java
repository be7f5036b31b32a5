package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls callback once per matched entity with its id and eight views over components A..H. The
     * same eight view objects are rebased for every call, so a callback that keeps a view past its
     * own call will later see another entity's data.
     */
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            ComponentView8WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        this.checkDestroyed();
        long cA, cB, cC, cD, cE, cF, cG, cH;
        boolean sA, sB, sC, sD, sE, sF, sG, sH;
        MemorySegment ent;
        // The iterator struct is allocated in this confined arena. It can only be used from the
        // calling thread and is freed when the block ends.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced, and failing here keeps ecs_iter_next
            // from being called on it.
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA0 = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cB0 = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cC0 = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cD0 = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cE0 = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cF0 = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cG0 = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> cH0 = this.world.componentRegistry().getComponent(componentClassH);

            // The registered size does two jobs. It is the element size given to ecs_field_w_size,
            // and it is the stride between rows of a self field.
            long layoutA = cA0.size();
            long layoutB = cB0.size();
            long layoutC = cC0.size();
            long layoutD = cD0.size();
            long layoutE = cE0.size();
            long layoutF = cF0.size();
            long layoutG = cG0.size();
            long layoutH = cH0.size();

            // enterIteration is paired with exitIteration in the finally, so the cache leaves
            // iteration mode even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked. If VA does not match the view type the cache returns for
                // componentClassA, the ClassCastException only appears once the callback receives
                // the view.
                @SuppressWarnings("unchecked") VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);

                // Each successful step moves the iterator to the next matched table. When it
                // returns false the iterator has finished on its own, so the normal path never
                // calls ecs_iter_fini.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    ent = ecs_iter_t.entities(iterSeg);
                    // Column addresses are fetched again for each batch because each matched table
                    // keeps its own storage. Field index 0..7 is tied to A..H, so the query's
                    // terms must be in the same order as the classes passed in.
                    cA = flecs_h.ecs_field_w_size(iterSeg, layoutA, (byte) 0).address();
                    cB = flecs_h.ecs_field_w_size(iterSeg, layoutB, (byte) 1).address();
                    cC = flecs_h.ecs_field_w_size(iterSeg, layoutC, (byte) 2).address();
                    cD = flecs_h.ecs_field_w_size(iterSeg, layoutD, (byte) 3).address();
                    cE = flecs_h.ecs_field_w_size(iterSeg, layoutE, (byte) 4).address();
                    cF = flecs_h.ecs_field_w_size(iterSeg, layoutF, (byte) 5).address();
                    cG = flecs_h.ecs_field_w_size(iterSeg, layoutG, (byte) 6).address();
                    cH = flecs_h.ecs_field_w_size(iterSeg, layoutH, (byte) 7).address();
                    // count can be 0, and then the row loop does not run for this batch.
                    int count = ecs_iter_t.count(iterSeg);

                    sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    sD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    sE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    sF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    sG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    sH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                    // Shared (non-self) fields hold one value for the whole table, so their cursor never advances.
                    long strideA = sA ? layoutA : 0L;
                    // Shared fields get their address once per batch, before the row loop. Self
                    // fields are repointed on every row below.
                    long cursorA = cA; if (!sA) viewA.setBaseAddress(cA);
                    long strideB = sB ? layoutB : 0L;
                    long cursorB = cB; if (!sB) viewB.setBaseAddress(cB);
                    long strideC = sC ? layoutC : 0L;
                    long cursorC = cC; if (!sC) viewC.setBaseAddress(cC);
                    long strideD = sD ? layoutD : 0L;
                    long cursorD = cD; if (!sD) viewD.setBaseAddress(cD);
                    long strideE = sE ? layoutE : 0L;
                    long cursorE = cE; if (!sE) viewE.setBaseAddress(cE);
                    long strideF = sF ? layoutF : 0L;
                    long cursorF = cF; if (!sF) viewF.setBaseAddress(cF);
                    long strideG = sG ? layoutG : 0L;
                    long cursorG = cG; if (!sG) viewG.setBaseAddress(cG);
                    long strideH = sH ? layoutH : 0L;
                    long cursorH = cH; if (!sH) viewH.setBaseAddress(cH);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are read as 64-bit values from the batch's entity array, at
                        // the same row index the views point to.
                        long eid = ent.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Only self fields are rebased per row. For example, with a 12-byte
                        // component A, row 3 sees viewA at cA + 36.
                        if (sA) viewA.setBaseAddress(cursorA);
                        if (sB) viewB.setBaseAddress(cursorB);
                        if (sC) viewC.setBaseAddress(cursorC);
                        if (sD) viewD.setBaseAddress(cursorD);
                        if (sE) viewE.setBaseAddress(cursorE);
                        if (sF) viewF.setBaseAddress(cursorF);
                        if (sG) viewG.setBaseAddress(cursorG);
                        if (sH) viewH.setBaseAddress(cursorH);
                        callback.accept(eid, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH);
                        // Advancing after the callback keeps each cursor on row i during call i.
                        // Shared fields add 0 and stay on their single value.
                        cursorA += strideA; cursorB += strideB; cursorC += strideC; cursorD += strideD;
                        cursorE += strideE; cursorF += strideF; cursorG += strideG; cursorH += strideH;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Walks the query the same way as the entity variant, but hands the callback the Iter and the
     * row index instead of the entity id.
     */
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            ComponentView8WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        this.checkDestroyed();
        long cA, cB, cC, cD, cE, cF, cG, cH;
        boolean sA, sB, sC, sD, sE, sF, sG, sH;
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA0 = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cB0 = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cC0 = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cD0 = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cE0 = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cF0 = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cG0 = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> cH0 = this.world.componentRegistry().getComponent(componentClassH);

            long layoutA = cA0.size();
            long layoutB = cB0.size();
            long layoutC = cC0.size();
            long layoutD = cD0.size();
            long layoutE = cE0.size();
            long layoutF = cF0.size();
            long layoutG = cG0.size();
            long layoutH = cH0.size();

            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked") VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);

                // One Iter wrapper serves the whole call and is passed to every callback. Its
                // state only describes the batch currently being walked.
                Iter iter = new Iter(iterSeg, this.world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Repoints the wrapper at the batch just produced, before any callback for
                    // that batch runs.
                    iter.setIterSeg(iterSeg);
                    cA = flecs_h.ecs_field_w_size(iterSeg, layoutA, (byte) 0).address();
                    cB = flecs_h.ecs_field_w_size(iterSeg, layoutB, (byte) 1).address();
                    cC = flecs_h.ecs_field_w_size(iterSeg, layoutC, (byte) 2).address();
                    cD = flecs_h.ecs_field_w_size(iterSeg, layoutD, (byte) 3).address();
                    cE = flecs_h.ecs_field_w_size(iterSeg, layoutE, (byte) 4).address();
                    cF = flecs_h.ecs_field_w_size(iterSeg, layoutF, (byte) 5).address();
                    cG = flecs_h.ecs_field_w_size(iterSeg, layoutG, (byte) 6).address();
                    cH = flecs_h.ecs_field_w_size(iterSeg, layoutH, (byte) 7).address();
                    int count = ecs_iter_t.count(iterSeg);

                    sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    sD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    sE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    sF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    sG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    sH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                    long strideA = sA ? layoutA : 0L;
                    long cursorA = cA; if (!sA) viewA.setBaseAddress(cA);
                    long strideB = sB ? layoutB : 0L;
                    long cursorB = cB; if (!sB) viewB.setBaseAddress(cB);
                    long strideC = sC ? layoutC : 0L;
                    long cursorC = cC; if (!sC) viewC.setBaseAddress(cC);
                    long strideD = sD ? layoutD : 0L;
                    long cursorD = cD; if (!sD) viewD.setBaseAddress(cD);
                    long strideE = sE ? layoutE : 0L;
                    long cursorE = cE; if (!sE) viewE.setBaseAddress(cE);
                    long strideF = sF ? layoutF : 0L;
                    long cursorF = cF; if (!sF) viewF.setBaseAddress(cF);
                    long strideG = sG ? layoutG : 0L;
                    long cursorG = cG; if (!sG) viewG.setBaseAddress(cG);
                    long strideH = sH ? layoutH : 0L;
                    long cursorH = cH; if (!sH) viewH.setBaseAddress(cH);

                    for (int i = 0; i < count; i++) {
                        if (sA) viewA.setBaseAddress(cursorA);
                        if (sB) viewB.setBaseAddress(cursorB);
                        if (sC) viewC.setBaseAddress(cursorC);
                        if (sD) viewD.setBaseAddress(cursorD);
                        if (sE) viewE.setBaseAddress(cursorE);
                        if (sF) viewF.setBaseAddress(cursorF);
                        if (sG) viewG.setBaseAddress(cursorG);
                        if (sH) viewH.setBaseAddress(cursorH);
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH);
                        cursorA += strideA; cursorB += strideB; cursorC += strideC; cursorD += strideD;
                        cursorE += strideE; cursorF += strideF; cursorG += strideG; cursorH += strideH;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Returns the id of the first entity whose views satisfy predicate, or 0 when none does. Views
     * are rebased between rows as in eachView, so the predicate must not keep them.
     */
    public <A, B, C, D, E, F, G, H, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            ComponentView8Predicate<VA, VB, VC, VD, VE, VF, VG, VH> predicate) {
        this.checkDestroyed();
        long cA, cB, cC, cD, cE, cF, cG, cH;
        boolean sA, sB, sC, sD, sE, sF, sG, sH;
        MemorySegment ent;
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cA0 = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cB0 = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cC0 = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cD0 = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cE0 = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cF0 = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cG0 = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> cH0 = this.world.componentRegistry().getComponent(componentClassH);

            long layoutA = cA0.size();
            long layoutB = cB0.size();
            long layoutC = cC0.size();
            long layoutD = cD0.size();
            long layoutE = cE0.size();
            long layoutF = cF0.size();
            long layoutG = cG0.size();
            long layoutH = cH0.size();

            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked") VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    ent = ecs_iter_t.entities(iterSeg);
                    cA = flecs_h.ecs_field_w_size(iterSeg, layoutA, (byte) 0).address();
                    cB = flecs_h.ecs_field_w_size(iterSeg, layoutB, (byte) 1).address();
                    cC = flecs_h.ecs_field_w_size(iterSeg, layoutC, (byte) 2).address();
                    cD = flecs_h.ecs_field_w_size(iterSeg, layoutD, (byte) 3).address();
                    cE = flecs_h.ecs_field_w_size(iterSeg, layoutE, (byte) 4).address();
                    cF = flecs_h.ecs_field_w_size(iterSeg, layoutF, (byte) 5).address();
                    cG = flecs_h.ecs_field_w_size(iterSeg, layoutG, (byte) 6).address();
                    cH = flecs_h.ecs_field_w_size(iterSeg, layoutH, (byte) 7).address();
                    int count = ecs_iter_t.count(iterSeg);

                    sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    sD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    sE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    sF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    sG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    sH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                    long strideA = sA ? layoutA : 0L;
                    long cursorA = cA; if (!sA) viewA.setBaseAddress(cA);
                    long strideB = sB ? layoutB : 0L;
                    long cursorB = cB; if (!sB) viewB.setBaseAddress(cB);
                    long strideC = sC ? layoutC : 0L;
                    long cursorC = cC; if (!sC) viewC.setBaseAddress(cC);
                    long strideD = sD ? layoutD : 0L;
                    long cursorD = cD; if (!sD) viewD.setBaseAddress(cD);
                    long strideE = sE ? layoutE : 0L;
                    long cursorE = cE; if (!sE) viewE.setBaseAddress(cE);
                    long strideF = sF ? layoutF : 0L;
                    long cursorF = cF; if (!sF) viewF.setBaseAddress(cF);
                    long strideG = sG ? layoutG : 0L;
                    long cursorG = cG; if (!sG) viewG.setBaseAddress(cG);
                    long strideH = sH ? layoutH : 0L;
                    long cursorH = cH; if (!sH) viewH.setBaseAddress(cH);

                    for (int i = 0; i < count; i++) {
                        if (sA) viewA.setBaseAddress(cursorA);
                        if (sB) viewB.setBaseAddress(cursorB);
                        if (sC) viewC.setBaseAddress(cursorC);
                        if (sD) viewD.setBaseAddress(cursorD);
                        if (sE) viewE.setBaseAddress(cursorE);
                        if (sF) viewF.setBaseAddress(cursorF);
                        if (sG) viewG.setBaseAddress(cursorG);
                        if (sH) viewH.setBaseAddress(cursorH);
                        // The predicate sees only the views. The entity id is read from the entity
                        // array at row i only once a row matches.
                        if (predicate.test(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH)) {
                            // Stopping early, so the iterator has to be released by hand.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // ecs_iter_fini has to run here, inside the try-with-resources,
                            // because iterSeg lives in tmpArena and that memory is freed once the
                            // block exits. The finally still calls exitIteration after this
                            // return.
                            return ent.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        cursorA += strideA; cursorB += strideB; cursorC += strideC; cursorD += strideD;
                        cursorE += strideE; cursorF += strideF; cursorG += strideG; cursorH += strideH;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // Reached only after ecs_iter_next has returned false, so the iterator is already finished
        // and needs no fini.
        return 0L;
    }

}
