package io.github.meltevan.flecs;

import static io.github.meltevan.flecs.flecs_h.ecs_field_is_self;
import static io.github.meltevan.flecs.flecs_h.ecs_field_w_size;
import static io.github.meltevan.flecs.flecs_h.ecs_iter_fini;
import static io.github.meltevan.flecs.flecs_h.ecs_iter_next;
import static io.github.meltevan.flecs.flecs_h.ecs_query_iter;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries: holds the owning world and the native query handle, and binds reusable
 * component views to native column addresses while iterating.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once for every row matched by the query. Field index k (0 to 9) is read
     * with the size of the k-th class, so the classes must be given in the query's term order. The
     * ten views are reused for every row and re-pointed before each call, so a callback must not
     * keep a view after it returns.
     */
    public <A, B, C, D, E, F, G, H, I, J, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ,
            ComponentView10WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        checkDestroyed();
        // The native iterator struct lives in this confined arena, so it is freed when the try
        // block ends and may only be used from this thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no usable iterator, and the fields below would read from it, so
            // the method fails before touching the view cache.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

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
            // Sizes are read once, outside the loop, because they are the per-row byte stride in
            // every table. With a size of 12, row 3 starts at base + 36.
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

            // Each enterIteration is matched by the exitIteration in the finally block, so the
            // view cache is released even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. A view type parameter that does not match what the cache
                // returns only fails later, where the view is used as VA.
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);

                // A single Iter wraps the whole run and is re-bound to the iterator for each table
                // before any callback sees it.
                Iter iter = new Iter(iterSeg, world);

                // Each step yields one table, whose rows share one column layout. When it returns
                // false the loop ends.
                while (ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // Base addresses are fetched again for every table, because each table stores
                    // its columns at different addresses.
                    long baseA = ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();

                    // A count of 0 skips the row loop. Shared views are still re-pointed for that
                    // table but are never passed on.
                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);

                    // Shared (non-self) fields point at one value for every row, so their step is 0.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A shared field is bound once per table, outside the row loop, because every
                    // row sees the same value.
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }

                    long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }

                    long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }

                    long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }

                    long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }

                    long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }

                    long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }

                    long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }

                    long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }

                    long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }

                    // i is the row index within the current table, not a running index across the
                    // whole query.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are re-pointed per row. A shared view keeps the address
                        // set before the loop.
                        if (isSelfA) {
                            componentViewA.setBaseAddress(cursorA);
                        }
                        if (isSelfB) {
                            componentViewB.setBaseAddress(cursorB);
                        }
                        if (isSelfC) {
                            componentViewC.setBaseAddress(cursorC);
                        }
                        if (isSelfD) {
                            componentViewD.setBaseAddress(cursorD);
                        }
                        if (isSelfE) {
                            componentViewE.setBaseAddress(cursorE);
                        }
                        if (isSelfF) {
                            componentViewF.setBaseAddress(cursorF);
                        }
                        if (isSelfG) {
                            componentViewG.setBaseAddress(cursorG);
                        }
                        if (isSelfH) {
                            componentViewH.setBaseAddress(cursorH);
                        }
                        if (isSelfI) {
                            componentViewI.setBaseAddress(cursorI);
                        }
                        if (isSelfJ) {
                            componentViewJ.setBaseAddress(cursorJ);
                        }

                        // The views must point at row i before this call, so the re-pointing above
                        // has to come first.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ);

                        // Cursors advance only after the callback, so row 0 uses the base address.
                        // With a size of 8, rows 0, 1 and 2 start at base, base + 8 and base + 16.
                        // A shared field has step 0 and its cursor never moves.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                    }
                }
            } finally {
                // This always runs, including when the iterator returned no tables.
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Returns the entity of the first row, in iteration order, for which the predicate is true,
     * and stops there. Returns 0 when no row matches. Field index k is paired with the k-th class,
     * as in eachView.
     */
    public <A, B, C, D, E, F, G, H, I, J, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView> long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ,
            ComponentView10Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> predicate) {
        checkDestroyed();
        // The iterator lives in this arena, so it is freed on every exit path, including the early
        // return of a match.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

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

            // The enterIteration/exitIteration pairing also holds on an early return from a match.
            world.viewCache().enterIteration();
            try {
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);

                while (ecs_iter_next(iterSeg)) {
                    // The entities array belongs to the current table, and its index i matches row
                    // i of the field columns.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    long baseA = ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);

                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) {
                        componentViewA.setBaseAddress(baseA);
                    }

                    long stepB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) {
                        componentViewB.setBaseAddress(baseB);
                    }

                    long stepC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) {
                        componentViewC.setBaseAddress(baseC);
                    }

                    long stepD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) {
                        componentViewD.setBaseAddress(baseD);
                    }

                    long stepE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) {
                        componentViewE.setBaseAddress(baseE);
                    }

                    long stepF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) {
                        componentViewF.setBaseAddress(baseF);
                    }

                    long stepG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) {
                        componentViewG.setBaseAddress(baseG);
                    }

                    long stepH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) {
                        componentViewH.setBaseAddress(baseH);
                    }

                    long stepI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) {
                        componentViewI.setBaseAddress(baseI);
                    }

                    long stepJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) {
                        componentViewJ.setBaseAddress(baseJ);
                    }

                    for (int i = 0; i < count; i++) {
                        if (isSelfA) {
                            componentViewA.setBaseAddress(cursorA);
                        }
                        if (isSelfB) {
                            componentViewB.setBaseAddress(cursorB);
                        }
                        if (isSelfC) {
                            componentViewC.setBaseAddress(cursorC);
                        }
                        if (isSelfD) {
                            componentViewD.setBaseAddress(cursorD);
                        }
                        if (isSelfE) {
                            componentViewE.setBaseAddress(cursorE);
                        }
                        if (isSelfF) {
                            componentViewF.setBaseAddress(cursorF);
                        }
                        if (isSelfG) {
                            componentViewG.setBaseAddress(cursorG);
                        }
                        if (isSelfH) {
                            componentViewH.setBaseAddress(cursorH);
                        }
                        if (isSelfI) {
                            componentViewI.setBaseAddress(cursorI);
                        }
                        if (isSelfJ) {
                            componentViewJ.setBaseAddress(cursorJ);
                        }

                        // Unlike eachView, the predicate gets no Iter or row index, only the views
                        // bound to the current row.
                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ)) {
                            // The iteration stops early, so the iterator has to be finished by hand.
                            ecs_iter_fini(iterSeg);
                            // The id is copied into a Java long before the arena closes and before
                            // the finally block runs, so it stays valid after return.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Cursors are not advanced on a match, because the method has already
                        // returned.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // This is reached only when ecs_iter_next ran out of tables, and that call has already
        // finished the iterator.
        return 0L;
    }
}
