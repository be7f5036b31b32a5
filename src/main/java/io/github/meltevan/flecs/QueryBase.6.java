package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Common iteration helpers for queries. Each method opens a fresh native iterator in a per-call
 * arena. The component class at position n is read from query field n, so the classes must be
 * passed in the same order as the query's terms.
 */
public abstract class QueryBase { 

    /** The parent world. */
    protected final World world;

    /** The allocated ecs_query_t struct in native memory. */
    protected final MemorySegment querySeg;

    /**
     * Iterates over the query using zero-copy views of the component data.
     *
     * @param cA   component A class
     * @param cB   component B class
     * @param cC   component C class
     * @param cD   component D class
     * @param cE   component E class
     * @param callback the callback to process each element
     * @param <A>  component A type
     * @param <B>  component B type
     * @param <C>  component C type
     * @param <D>  component D type
     * @param <E>  component E type
     * @param <VA> view for component A
     * @param <VB> view for component B
     * @param <VC> view for component C
     * @param <VD> view for component D
     * @param <VE> view for component E
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> void eachView(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
            ComponentView5WithIterCallback<VA, VB, VC, VD, VE> callback) {
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // It must not be used from another thread or after the call returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address cannot be advanced. This check fails before the view cache is
            // entered, so no enter/exit pairing is left open.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> compA = world.componentRegistry().getComponent(cA);
            Component<?> compB = world.componentRegistry().getComponent(cB);
            Component<?> compC = world.componentRegistry().getComponent(cC);
            Component<?> compD = world.componentRegistry().getComponent(cD);
            Component<?> compE = world.componentRegistry().getComponent(cE);

            // Component sizes do not change between results, so they are looked up once outside
            // the loop.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();

            // Every enterIteration must be matched by the exitIteration in the finally block. That
            // pairing holds even when the callback or a native call throws.
            world.viewCache().enterIteration();
            try {
                // Views are acquired once per call and reused for every row of every result. The
                // cast is unchecked, so a mismatch between the cached view and the declared view
                // type surfaces only where the callback uses it.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(cA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(cD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(cE);

                // One Iter serves every result. It is re-pointed with setIterSeg after each
                // successful ecs_iter_next, so the callback sees data for the current table.
                Iter iter = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // The byte argument is the term position in the query. Field 0 is read with
                    // sizeA, so cA must describe the query's first term, cB the second, and so on.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                    // count is the number of rows in this result. When it is 0, the row loop does
                    // nothing and no callback runs for this result.
                    int count = ecs_iter_t.count(iterSeg);

                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                    // A self field holds one value per row, so the address moves forward by the
                    // component size for each entity. A field matched on another entity holds one
                    // shared value, so its step is 0. With sizeA of 12, row 3 of a self field sits
                    // at baseA + 36.
                    long stepA = selfA ? sizeA : 0L;
                    long addrA = baseA;
                    // A shared value is the same for every row of this result, so the view is
                    // pointed at it once here rather than inside the row loop.
                    if (!selfA) {
                        viewA.setBaseAddress(baseA);
                    }

                    long stepB = selfB ? sizeB : 0L;
                    long addrB = baseB;
                    if (!selfB) {
                        viewB.setBaseAddress(baseB);
                    }

                    long stepC = selfC ? sizeC : 0L;
                    long addrC = baseC;
                    if (!selfC) {
                        viewC.setBaseAddress(baseC);
                    }

                    long stepD = selfD ? sizeD : 0L;
                    long addrD = baseD;
                    if (!selfD) {
                        viewD.setBaseAddress(baseD);
                    }

                    long stepE = selfE ? sizeE : 0L;
                    long addrE = baseE;
                    if (!selfE) {
                        viewE.setBaseAddress(baseE);
                    }

                    // Shared fields keep the address set above, and self fields are re-pointed at
                    // the start of each row. Each address advances only after the callback has run
                    // for that row.
                    for (int i = 0; i < count; i++) {
                        // The same view object is pointed at each row in turn. A callback that
                        // keeps a view after it returns will see the view move to later rows and
                        // later results.
                        if (selfA) {
                            viewA.setBaseAddress(addrA);
                        }
                        if (selfB) {
                            viewB.setBaseAddress(addrB);
                        }
                        if (selfC) {
                            viewC.setBaseAddress(addrC);
                        }
                        if (selfD) {
                            viewD.setBaseAddress(addrD);
                        }
                        if (selfE) {
                            viewE.setBaseAddress(addrE);
                        }
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE);
                        addrA += stepA;
                        addrB += stepB;
                        addrC += stepC;
                        addrD += stepD;
                        addrE += stepE;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Finds the first entity that matches a predicate using zero-copy views.
     *
     * @param cA   component A class
     * @param cB   component B class
     * @param cC   component C class
     * @param cD   component D class
     * @param cE   component E class
     * @param predicate the predicate to test each element
     * @param <A>  component A type
     * @param <B>  component B type
     * @param <C>  component C type
     * @param <D>  component D type
     * @param <E>  component E type
     * @param <VA> view for component A
     * @param <VB> view for component B
     * @param <VC> view for component C
     * @param <VD> view for component D
     * @param <VE> view for component E
     * @return the entity id matching the predicate, or 0 if none
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> long findView(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
            ComponentView5Predicate<VA, VB, VC, VD, VE> predicate) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> compA = world.componentRegistry().getComponent(cA);
            Component<?> compB = world.componentRegistry().getComponent(cB);
            Component<?> compC = world.componentRegistry().getComponent(cC);
            Component<?> compD = world.componentRegistry().getComponent(cD);
            Component<?> compE = world.componentRegistry().getComponent(cE);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();

            world.viewCache().enterIteration();
            try {
                VA viewA = (VA) world.viewCache().acquireComponentMutView(cA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(cB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(cC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(cD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(cE);

                // Rows are tested table by table in iteration order. The returned entity is the
                // first match in that order.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Each result has its own entities array, so it is fetched again after every
                    // ecs_iter_next.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                    long stepA = selfA ? sizeA : 0L;
                    long addrA = baseA;
                    if (!selfA) {
                        viewA.setBaseAddress(baseA);
                    }

                    long stepB = selfB ? sizeB : 0L;
                    long addrB = baseB;
                    if (!selfB) {
                        viewB.setBaseAddress(baseB);
                    }

                    long stepC = selfC ? sizeC : 0L;
                    long addrC = baseC;
                    if (!selfC) {
                        viewC.setBaseAddress(baseC);
                    }

                    long stepD = selfD ? sizeD : 0L;
                    long addrD = baseD;
                    if (!selfD) {
                        viewD.setBaseAddress(baseD);
                    }

                    long stepE = selfE ? sizeE : 0L;
                    long addrE = baseE;
                    if (!selfE) {
                        viewE.setBaseAddress(baseE);
                    }

                    for (int i = 0; i < count; i++) {
                        if (selfA) {
                            viewA.setBaseAddress(addrA);
                        }
                        if (selfB) {
                            viewB.setBaseAddress(addrB);
                        }
                        if (selfC) {
                            viewC.setBaseAddress(addrC);
                        }
                        if (selfD) {
                            viewD.setBaseAddress(addrD);
                        }
                        if (selfE) {
                            viewE.setBaseAddress(addrE);
                        }
                        if (predicate.test(viewA, viewB, viewC, viewD, viewE)) {
                            // Returning before ecs_iter_next has reported false leaves the
                            // iterator unfinished, so it is finalized here by hand. The normal
                            // loop exit does not make this call.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entities array holds one 64-bit id per row, so index i is the
                            // entity whose components were just tested.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        addrA += stepA;
                        addrB += stepB;
                        addrC += stepC;
                        addrD += stepD;
                        addrE += stepE;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // Reached only when no row satisfied the predicate. ecs_iter_next returned false here, so
        // no explicit fini is needed.
        return 0L;
    }

    /**
     * Iterates over the query, calling the provided callback for each element.
     *
     * @param cA       class of component A
     * @param cB       class of component B
     * @param cC       class of component C
     * @param cD       class of component D
     * @param cE       class of component E
     * @param cF       class of component F
     * @param callback component data callback
     */
    public <A, B, C, D, E, F> void each(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Component6Callback<A, B, C, D, E, F> callback) {
        checkDestroyed();
        // This variant reads each component through Component.read at a byte offset, instead of
        // re-pointing views. The callback therefore receives typed values rather than views.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<A> compA = world.componentRegistry().getComponent(cA);
            Component<B> compB = world.componentRegistry().getComponent(cB);
            Component<C> compC = world.componentRegistry().getComponent(cC);
            Component<D> compD = world.componentRegistry().getComponent(cD);
            Component<E> compE = world.componentRegistry().getComponent(cE);
            Component<F> compF = world.componentRegistry().getComponent(cF);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();

            // All six fields and the self flags are read once per result. They stay valid only
            // until the next ecs_iter_next call.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                int count = ecs_iter_t.count(iterSeg);
                // A result without a table still yields one element
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                for (int i = 0; i < count; i++) {
                    // A zero field address means this term has no data for the result, so the
                    // callback gets null instead of a read at address 0. For a self field the
                    // offset is i * sizeA: size 8 at row 2 gives 16. A shared field always reads
                    // at offset 0.
                    A vA = (fA.address() == 0) ? null : compA.read(fA, (isSelfA ? i : 0) * sizeA);
                    B vB = (fB.address() == 0) ? null : compB.read(fB, (isSelfB ? i : 0) * sizeB);
                    C vC = (fC.address() == 0) ? null : compC.read(fC, (isSelfC ? i : 0) * sizeC);
                    D vD = (fD.address() == 0) ? null : compD.read(fD, (isSelfD ? i : 0) * sizeD);
                    E vE = (fE.address() == 0) ? null : compE.read(fE, (isSelfE ? i : 0) * sizeE);
                    F vF = (fF.address() == 0) ? null : compF.read(fF, (isSelfF ? i : 0) * sizeF);
                    callback.accept(vA, vB, vC, vD, vE, vF);
                }
            }
        }
    }

    /**
     * Iterates over the query, calling the provided callback for each element.
     *
     * @param cA       class of component A
     * @param cB       class of component B
     * @param cC       class of component C
     * @param cD       class of component D
     * @param cE       class of component E
     * @param cF       class of component F
     * @param callback component data callback with entity
     */
    public <A, B, C, D, E, F> void each(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Component6WithEntityCallback<A, B, C, D, E, F> callback) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<A> compA = world.componentRegistry().getComponent(cA);
            Component<B> compB = world.componentRegistry().getComponent(cB);
            Component<C> compC = world.componentRegistry().getComponent(cC);
            Component<D> compD = world.componentRegistry().getComponent(cD);
            Component<E> compE = world.componentRegistry().getComponent(cE);
            Component<F> compF = world.componentRegistry().getComponent(cF);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The entity ids come from the same result as the fields, so index i pairs the id
                // with the components read for that row.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                // Unlike the callback-only variant, a result with no rows is not widened to one
                // element here. A count of 0 skips the result entirely.
                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                for (int i = 0; i < count; i++) {
                    // Row i of the entities array is the entity whose components are read below.
                    // Entity ids are 64-bit, so they are read as JAVA_LONG.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A vA = (fA.address() == 0) ? null : compA.read(fA, (isSelfA ? i : 0) * sizeA);
                    B vB = (fB.address() == 0) ? null : compB.read(fB, (isSelfB ? i : 0) * sizeB);
                    C vC = (fC.address() == 0) ? null : compC.read(fC, (isSelfC ? i : 0) * sizeC);
                    D vD = (fD.address() == 0) ? null : compD.read(fD, (isSelfD ? i : 0) * sizeD);
                    E vE = (fE.address() == 0) ? null : compE.read(fE, (isSelfE ? i : 0) * sizeE);
                    F vF = (fF.address() == 0) ? null : compF.read(fF, (isSelfF ? i : 0) * sizeF);
                    callback.accept(entityId, vA, vB, vC, vD, vE, vF);
                }
            }
        }
    }

    /**
     * Iterates over the query, calling the provided callback for each element using the iterator.
     *
     * @param cA       class of component A
     * @param cB       class of component B
     * @param cC       class of component C
     * @param cD       class of component D
     * @param cE       class of component E
     * @param cF       class of component F
     * @param callback component data callback with iterator
     */
    public <A, B, C, D, E, F> void each(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Component6WithIterCallback<A, B, C, D, E, F> callback) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<A> compA = world.componentRegistry().getComponent(cA);
            Component<B> compB = world.componentRegistry().getComponent(cB);
            Component<C> compC = world.componentRegistry().getComponent(cC);
            Component<D> compD = world.componentRegistry().getComponent(cD);
            Component<E> compE = world.componentRegistry().getComponent(cE);
            Component<F> compF = world.componentRegistry().getComponent(cF);

            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();

            // The Iter wraps the same native iterator struct. It is re-pointed after each advance
            // so that the per-result data it exposes matches the fields read below.
            Iter iter = new Iter(iterSeg, world);
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);
                MemorySegment fA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                for (int i = 0; i < count; i++) {
                    A vA = (fA.address() == 0) ? null : compA.read(fA, (isSelfA ? i : 0) * sizeA);
                    B vB = (fB.address() == 0) ? null : compB.read(fB, (isSelfB ? i : 0) * sizeB);
                    C vC = (fC.address() == 0) ? null : compC.read(fC, (isSelfC ? i : 0) * sizeC);
                    D vD = (fD.address() == 0) ? null : compD.read(fD, (isSelfD ? i : 0) * sizeD);
                    E vE = (fE.address() == 0) ? null : compE.read(fE, (isSelfE ? i : 0) * sizeE);
                    F vF = (fF.address() == 0) ? null : compF.read(fF, (isSelfF ? i : 0) * sizeF);
                    // The row index is passed along with the Iter, so the callback can look up
                    // per-row data such as the entity through the iterator.
                    callback.accept(iter, i, vA, vB, vC, vD, vE, vF);
                }
            }
        }
    }
}
