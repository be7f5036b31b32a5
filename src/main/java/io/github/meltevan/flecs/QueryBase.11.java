package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types: holds the owning world and the native query segment that every iteration
 * below passes to flecs.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // -------------------------------------------------------------------------
    // 8-component API
    // -------------------------------------------------------------------------

    /**
     * Executes the query and calls callback for each matching entity, passing the iterator,
     * the row index and the eight component instances (null for a field without data).
     *
     * @param callback receives the iterator, the row index and the component instances of the current entity
     */
    public <A, B, C, D, E, F, G, H> void each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD,
            Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH,
            Component8WithIterCallback<A, B, C, D, E, F, G, H> callback) {
        checkDestroyed();
        // The iterator lives in this confined arena, so it is freed when the try block ends and
        // must be driven only from the calling thread. Segments and views handed to callbacks must
        // not be kept past the call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // An iterator at address 0 cannot be advanced, so fail before any field is read.
            if (iterSeg.address() == 0)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components and their sizes are looked up once per call rather than per table or row.
            // The sizes give the byte stride for field reads.
            Component<A> cmpA = world.componentRegistry().getComponent(cA);
            Component<B> cmpB = world.componentRegistry().getComponent(cB);
            Component<C> cmpC = world.componentRegistry().getComponent(cC);
            Component<D> cmpD = world.componentRegistry().getComponent(cD);
            Component<E> cmpE = world.componentRegistry().getComponent(cE);
            Component<F> cmpF = world.componentRegistry().getComponent(cF);
            Component<G> cmpG = world.componentRegistry().getComponent(cG);
            Component<H> cmpH = world.componentRegistry().getComponent(cH);
            long sizeA = cmpA.size(), sizeB = cmpB.size(), sizeC = cmpC.size(), sizeD = cmpD.size();
            long sizeE = cmpE.size(), sizeF = cmpF.size(), sizeG = cmpG.size(), sizeH = cmpH.size();

            // A single Iter is reused for every table. setIterSeg refreshes it each time
            // ecs_iter_next moves to the next table.
            Iter iter = new Iter(iterSeg, world);
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);
                // The field index is the argument position: cA is field 0, and cH is field 7. The
                // classes must be passed in the same order as the query's terms, or each size and
                // reader is paired with the wrong column.
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                int count = ecs_iter_t.count(iterSeg);
                // A field that is not self-owned, for example one matched on another entity, has a
                // single value shared by every row of the table.
                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                for (int i = 0; i < count; i++) {
                    // A field at address 0 has no data and yields null. Otherwise the row offset
                    // is i * size for self fields and always 0 for shared ones. With a size of 12
                    // and i = 3, a self field reads at offset 36 and a shared one reads at 0.
                    A a = fA.address() == 0 ? null : cmpA.read(fA, (selfA ? (long) i : 0L) * sizeA);
                    B b = fB.address() == 0 ? null : cmpB.read(fB, (selfB ? (long) i : 0L) * sizeB);
                    C c = fC.address() == 0 ? null : cmpC.read(fC, (selfC ? (long) i : 0L) * sizeC);
                    D d = fD.address() == 0 ? null : cmpD.read(fD, (selfD ? (long) i : 0L) * sizeD);
                    E e = fE.address() == 0 ? null : cmpE.read(fE, (selfE ? (long) i : 0L) * sizeE);
                    F f = fF.address() == 0 ? null : cmpF.read(fF, (selfF ? (long) i : 0L) * sizeF);
                    G g = fG.address() == 0 ? null : cmpG.read(fG, (selfG ? (long) i : 0L) * sizeG);
                    H h = fH.address() == 0 ? null : cmpH.read(fH, (selfH ? (long) i : 0L) * sizeH);
                    callback.accept(iter, i, a, b, c, d, e, f, g, h);
                }
            }
        }
    }

    /**
     * Returns the first entity id that matches the query and the predicate.
     *
     * @param predicate the predicate to test on the eight component instances
     * @return the first entity id matching the predicate, or 0 if none
     */
    public <A, B, C, D, E, F, G, H> long find(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD,
            Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH,
            Component8Predicate<A, B, C, D, E, F, G, H> predicate) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<A> cmpA = world.componentRegistry().getComponent(cA);
            Component<B> cmpB = world.componentRegistry().getComponent(cB);
            Component<C> cmpC = world.componentRegistry().getComponent(cC);
            Component<D> cmpD = world.componentRegistry().getComponent(cD);
            Component<E> cmpE = world.componentRegistry().getComponent(cE);
            Component<F> cmpF = world.componentRegistry().getComponent(cF);
            Component<G> cmpG = world.componentRegistry().getComponent(cG);
            Component<H> cmpH = world.componentRegistry().getComponent(cH);
            long sizeA = cmpA.size(), sizeB = cmpB.size(), sizeC = cmpC.size(), sizeD = cmpD.size();
            long sizeE = cmpE.size(), sizeF = cmpF.size(), sizeG = cmpG.size(), sizeH = cmpH.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids for the current table's rows, indexed like the component fields.
                MemorySegment entitiesArray = ecs_iter_t.entities(iterSeg);
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                int count = ecs_iter_t.count(iterSeg);
                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                for (int i = 0; i < count; i++) {
                    A a = fA.address() == 0 ? null : cmpA.read(fA, (selfA ? (long) i : 0L) * sizeA);
                    B b = fB.address() == 0 ? null : cmpB.read(fB, (selfB ? (long) i : 0L) * sizeB);
                    C c = fC.address() == 0 ? null : cmpC.read(fC, (selfC ? (long) i : 0L) * sizeC);
                    D d = fD.address() == 0 ? null : cmpD.read(fD, (selfD ? (long) i : 0L) * sizeD);
                    E e = fE.address() == 0 ? null : cmpE.read(fE, (selfE ? (long) i : 0L) * sizeE);
                    F f = fF.address() == 0 ? null : cmpF.read(fF, (selfF ? (long) i : 0L) * sizeF);
                    G g = fG.address() == 0 ? null : cmpG.read(fG, (selfG ? (long) i : 0L) * sizeG);
                    H h = fH.address() == 0 ? null : cmpH.read(fH, (selfH ? (long) i : 0L) * sizeH);
                    if (predicate.test(a, b, c, d, e, f, g, h)) {
                        // Returning early leaves the iterator unfinished, so it is finalized here.
                        // When the loop runs out, ecs_iter_next returns false and no fini call is
                        // made.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Row i's entity id is the first match in iteration order.
                        return entitiesArray.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
            // 0 means nothing matched, which includes a query with no results.
            return 0;
        }
    }

    /**
     * Executes the query using zero-copy component views for all 8 components.
     * The views come from the world's view cache and are reused for every entity.
     *
     * @param callback receives 8 mutable views over raw off-heap component data
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView>
    void eachView(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD,
            Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH,
            ComponentView8Callback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cmpA = world.componentRegistry().getComponent(cA);
            Component<?> cmpB = world.componentRegistry().getComponent(cB);
            Component<?> cmpC = world.componentRegistry().getComponent(cC);
            Component<?> cmpD = world.componentRegistry().getComponent(cD);
            Component<?> cmpE = world.componentRegistry().getComponent(cE);
            Component<?> cmpF = world.componentRegistry().getComponent(cF);
            Component<?> cmpG = world.componentRegistry().getComponent(cG);
            Component<?> cmpH = world.componentRegistry().getComponent(cH);
            long sizeA = cmpA.size(), sizeB = cmpB.size(), sizeC = cmpC.size(), sizeD = cmpD.size();
            long sizeE = cmpE.size(), sizeF = cmpF.size(), sizeG = cmpG.size(), sizeH = cmpH.size();

            // This pairs with exitIteration in the finally block, so the view cache leaves
            // iteration mode even if a callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view is a single cached object that is re-pointed for every row. Callbacks
                // must read or write through it during the call and not retain it.
                VA vA = (VA) world.viewCache().acquireComponentMutView(cA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(cB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(cC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(cD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(cE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(cF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(cG);
                VH vH = (VH) world.viewCache().acquireComponentMutView(cH);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Only raw addresses are kept. The views are positioned by address, not by
                    // segment bounds.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    int count = ecs_iter_t.count(iterSeg);
                    // A result with no rows and no table still counts as one match. Forcing count
                    // to 1 runs the callback once for it.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) count = 1;

                    boolean sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean sD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean sE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean sF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean sG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean sH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                    // A shared field has stride 0, so its view is set once per table and stays on
                    // the same value for every row.
                    long strideA = sA ? sizeA : 0L;
                    long trailA = baseA;
                    if (!sA) vA.setBaseAddress(baseA);

                    long strideB = sB ? sizeB : 0L;
                    long trailB = baseB;
                    if (!sB) vB.setBaseAddress(baseB);

                    long strideC = sC ? sizeC : 0L;
                    long trailC = baseC;
                    if (!sC) vC.setBaseAddress(baseC);

                    long strideD = sD ? sizeD : 0L;
                    long trailD = baseD;
                    if (!sD) vD.setBaseAddress(baseD);

                    long strideE = sE ? sizeE : 0L;
                    long trailE = baseE;
                    if (!sE) vE.setBaseAddress(baseE);

                    long strideF = sF ? sizeF : 0L;
                    long trailF = baseF;
                    if (!sF) vF.setBaseAddress(baseF);

                    long strideG = sG ? sizeG : 0L;
                    long trailG = baseG;
                    if (!sG) vG.setBaseAddress(baseG);

                    long strideH = sH ? sizeH : 0L;
                    long trailH = baseH;
                    if (!sH) vH.setBaseAddress(baseH);

                    // Rebasing happens before the callback and trails advance after it, so row i
                    // sees base + i * stride. With a size of 8 and a base of 0x1000, rows 0, 1 and
                    // 2 see 0x1000, 0x1008 and 0x1010.
                    for (int i = 0; i < count; i++) {
                        if (sA) vA.setBaseAddress(trailA);
                        if (sB) vB.setBaseAddress(trailB);
                        if (sC) vC.setBaseAddress(trailC);
                        if (sD) vD.setBaseAddress(trailD);
                        if (sE) vE.setBaseAddress(trailE);
                        if (sF) vF.setBaseAddress(trailF);
                        if (sG) vG.setBaseAddress(trailG);
                        if (sH) vH.setBaseAddress(trailH);
                        callback.accept(vA, vB, vC, vD, vE, vF, vG, vH);
                        trailA += strideA;
                        trailB += strideB;
                        trailC += strideC;
                        trailD += strideD;
                        trailE += strideE;
                        trailF += strideF;
                        trailG += strideG;
                        trailH += strideH;
                    }
                }
            } finally {
                // Runs on normal exit, on an early exception and on a callback exception.
                world.viewCache().exitIteration();
            }
        }
    }
}
