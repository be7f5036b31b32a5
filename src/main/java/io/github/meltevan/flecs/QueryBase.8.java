package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types: holds the owning world and the native query handle, and runs typed
 * iteration over it. Every public method calls checkDestroyed() before any native call, so a
 * destroyed query's handle never reaches flecs.
 */
public abstract class QueryBase {
    /**
     * Supplies the native world segment, the component registry and the view cache used by every
     * iteration.
     */
    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter; each call here starts a fresh iterator over
     * it.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterate the matching entities, lend one mutable view per component to
     * {@code predicate}, and return the id of the first entity it accepts, or {@code 0} if none.
     * <p>
     * Stops iterating at the first accepted entity. The component views are lent only for the
     * duration of the search.
     *
     * @param <A>             the first component type
     * @param <B>             the second component type
     * @param <C>             the third component type
     * @param <D>             the fourth component type
     * @param <E>             the fifth component type
     * @param <F>             the sixth component type
     * @param <VA>            the view type backing {@code componentClassA}
     * @param <VB>            the view type backing {@code componentClassB}
     * @param <VC>            the view type backing {@code componentClassC}
     * @param <VD>            the view type backing {@code componentClassD}
     * @param <VE>            the view type backing {@code componentClassE}
     * @param <VF>            the view type backing {@code componentClassF}
     * @param componentClassA the first component class to search on
     * @param componentClassB the second component class to search on
     * @param componentClassC the third component class to search on
     * @param componentClassD the fourth component class to search on
     * @param componentClassE the fifth component class to search on
     * @param componentClassF the sixth component class to search on
     * @param predicate       receives one view per searched component and
     *                        returns {@code true} to select the current entity
     * @return the entity id of the first matching entity, or {@code 0}
     */
    public <A, B, C, D, E, F,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView>
        long findView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                       Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                       ComponentView6Predicate<VA, VB, VC, VD, VE, VF> predicate) {
        // Must run before the arena and iterator are created, so a destroyed query fails without
        // touching native memory.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is released when the try block
        // ends. Anything still pointing into iterSeg after the method returns refers to freed
        // memory.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // Checked before the component lookups and the view scope, so a failed iterator leaves
            // no iteration scope open.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Resolve the per-field storage sizes once, before the walk.
            Component<?> cA = world.componentRegistry().getComponent(componentClassA);
            // Lookups happen outside the row loop; sizes are fixed per component, so resolving
            // them per chunk would only repeat work.
            Component<?> cB = world.componentRegistry().getComponent(componentClassB);
            Component<?> cC = world.componentRegistry().getComponent(componentClassC);
            Component<?> cD = world.componentRegistry().getComponent(componentClassD);
            Component<?> cE = world.componentRegistry().getComponent(componentClassE);
            Component<?> cF = world.componentRegistry().getComponent(componentClassF);
            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();

            // One view per field, acquired once and repointed while walking the rows.
            world.viewCache().enterIteration();
            // Everything after enterIteration sits in this try so exitIteration runs on normal
            // end, on a match return and on an exception from the predicate.
            try {
                // The cast is unchecked and erased. A VA that does not match the view the cache
                // returns fails with ClassCastException only where the predicate uses it. The same
                // six view objects are reused for every row, so a predicate that keeps a view sees
                // it move to later rows.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);

                // Each pass is one chunk of matching rows. When ecs_iter_next returns false the
                // iterator is finished by flecs, so only the early return below must call
                // ecs_iter_fini.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entityIds = ecs_iter_t.entities(iterSeg);
                    // Field indices 0 to 5 follow the query's term order, so componentClassA..F
                    // must be given in that order. The size lets flecs check the field against the
                    // expected component size.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    // Number of rows in this chunk. With zero rows the inner loop does not run,
                    // and the shared views set just below are never read.
                    int count = ecs_iter_t.count(iterSeg);

                    // Fetch self-ness once per chunk, not per row.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);

                    // Non-self strides are 0 (repoint once per chunk),
                    // self strides are the component size (advance per row).
                    long strideA = selfA ? sizeA : 0;
                    long strideB = selfB ? sizeB : 0;
                    long strideC = selfC ? sizeC : 0;
                    long strideD = selfD ? sizeD : 0;
                    long strideE = selfE ? sizeE : 0;
                    long strideF = selfF ? sizeF : 0;
                    // Running addresses start at the column base and grow by one stride per
                    // rejected row. Example: sizeA 8, self field, base 1000 gives rows at 1000,
                    // 1008, 1016.
                    long addrA = baseA, addrB = baseB, addrC = baseC, addrD = baseD, addrE = baseE, addrF = baseF;

                    // Shared fields are views over one row: repoint exactly once per chunk.
                    if (!selfA) {
                        viewA.setBaseAddress(baseA);
                    }
                    if (!selfB) {
                        viewB.setBaseAddress(baseB);
                    }
                    if (!selfC) {
                        viewC.setBaseAddress(baseC);
                    }
                    if (!selfD) {
                        viewD.setBaseAddress(baseD);
                    }
                    if (!selfE) {
                        viewE.setBaseAddress(baseE);
                    }
                    if (!selfF) {
                        viewF.setBaseAddress(baseF);
                    }

                    // Walk rows, repointing the borrowed views in place; search for the
                    // first entity the predicate accepts.
                    for (int i = 0; i < count; i++) {
                        // A view is repointed only when its field is self, walking that column
                        // one stride per row; a shared field was repointed once per chunk above.
                        if (selfA) viewA.setBaseAddress(addrA);
                        if (selfB) viewB.setBaseAddress(addrB);
                        if (selfC) viewC.setBaseAddress(addrC);
                        if (selfD) viewD.setBaseAddress(addrD);
                        if (selfE) viewE.setBaseAddress(addrE);
                        if (selfF) viewF.setBaseAddress(addrF);

                        // Stop at the first match and return its id.
                        if (predicate.test(viewA, viewB, viewC, viewD, viewE, viewF)) {
                            // The early return leaves the iterator unfinished, so it must be
                            // finalized here before the arena closes.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Row i of the entities array is the entity whose views the predicate
                            // just accepted.
                            return entityIds.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Advanced only after a rejected row, so a match returns with the views
                        // still on the accepted row. Shared fields add 0 and stay on their single
                        // value.
                        addrA += strideA;
                        addrB += strideB;
                        addrC += strideC;
                        addrD += strideD;
                        addrE += strideE;
                        addrF += strideF;
                    }
                }
            } finally {
                // Leave the iteration scope, also on the early match return.
                world.viewCache().exitIteration();
            }
        }
        // Reached only when no row matched in any chunk. Flecs never uses 0 as an entity id, so 0
        // is a safe "not found" value.
        return 0L;
    }

    /**
     * Iterates over the matching entities and invokes the specified callback with the data
     * from seven selected components.
     *
     * @param <A>             the type of the first component
     * @param <B>             the type of the second component
     * @param <C>             the type of the third component
     * @param <D>             the type of the fourth component
     * @param <E>             the type of the fifth component
     * @param <F>             the type of the sixth component
     * @param <G>             the type of the seventh component
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param callback        the callback to invoke for each set of matching entities and components
     */
    public <A, B, C, D, E, F, G> void each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Component7Callback<A, B, C, D, E, F, G> callback) {
        // Same lifecycle as findView: destroyed check, confined arena, iterator null check, then
        // one pass per chunk.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Resolved once before the walk, outside the chunk loop.
            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);

            long sizeComponentA = componentA.size();
            long sizeComponentB = componentB.size();
            long sizeComponentC = componentC.size();
            long sizeComponentD = componentD.size();
            long sizeComponentE = componentE.size();
            long sizeComponentF = componentF.size();
            long sizeComponentG = componentG.size();

            // One pass per chunk. No ecs_iter_fini is needed because the loop always runs until
            // ecs_iter_next returns false.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field index 0 to 6 must match the query's term order for componentClassA..G.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeComponentA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeComponentB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeComponentC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeComponentD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeComponentE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeComponentF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeComponentG, (byte) 6);

                int count = ecs_iter_t.count(iterSeg);
                if (count == 0) {
                    // A result without a table and without rows is still one match
                    // (e.g. terms on fixed sources), so run the callback once for it.
                    if (ecs_iter_t.table(iterSeg).address() == 0) {
                        // Forces a single callback call with row index 0. This is the only each
                        // variant here that does this; the others skip zero-count results.
                        count = 1;
                    }
                }

                // A non-self field holds one value taken from another entity, so every row reads
                // offset 0 instead of stepping by row.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);

                for (int i = 0; i < count; i++) {
                    // A field with no data comes back as address 0 and the callback gets null for
                    // it. Otherwise the offset is the row index times the size for self fields,
                    // else 0. Example: size 12, self, row 3 reads at offset 36; shared reads at 0.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeComponentA);
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeComponentB);
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeComponentC);
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeComponentD);
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeComponentE);
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeComponentF);
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeComponentG);

                    // Called once per row, in chunk order, with the values read for that row.
                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG);
                }
            }
        }
    }

    /**
     * Iterates over the matching entities and invokes the specified callback with the data
     * from seven selected components.
     * <p>
     * In this variant of {@code each}, the callback also receives the current entity:
     * the id of the entity that matched the query in the current iteration.
     *
     * @param <A>             the type of the first component
     * @param <B>             the type of the second component
     * @param <C>             the type of the third component
     * @param <D>             the type of the fourth component
     * @param <E>             the type of the fifth component
     * @param <F>             the type of the sixth component
     * @param <G>             the type of the seventh component
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param callback        the callback to invoke for each set of matching entities and components
     */
    public <A, B, C, D, E, F, G> void each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Component7WithEntityCallback<A, B, C, D, E, F, G> callback) {
        // Same walk as the callback-only variant, plus the entity id per row. Results without rows
        // are not promoted to one call here.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);

            long sizeComponentA = componentA.size();
            long sizeComponentB = componentB.size();
            long sizeComponentC = componentC.size();
            long sizeComponentD = componentD.size();
            long sizeComponentE = componentE.size();
            long sizeComponentF = componentF.size();
            long sizeComponentG = componentG.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Array of this chunk's entity ids, one long per row, indexed by the same i as the
                // field reads.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeComponentA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeComponentB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeComponentC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeComponentD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeComponentE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeComponentF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeComponentG, (byte) 6);

                // Taken as is. A zero count means no callback for this chunk.
                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);

                for (int i = 0; i < count; i++) {
                    // Read before the components, so the callback's id always matches the row
                    // whose values follow.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeComponentA);
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeComponentB);
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeComponentC);
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeComponentD);
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeComponentE);
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeComponentF);
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeComponentG);

                    // The entity id comes first, then the seven component values in term order.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG);
                }
            }
        }
    }

    /**
     * Iterates over the matching entities and invokes the specified callback with the data
     * from seven selected components.
     * <p>
     * In this variant of {@code each}, the callback also receives the iterator:
     * the metadata object that lets you inspect the current table,
     * field information, and other iteration context.
     *
     * @param <A>             the type of the first component
     * @param <B>             the type of the second component
     * @param <C>             the type of the third component
     * @param <D>             the type of the fourth component
     * @param <E>             the type of the fifth component
     * @param <F>             the type of the sixth component
     * @param <G>             the type of the seventh component
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param callback        the callback to invoke for each set of matching entities and components
     */
    public <A, B, C, D, E, F, G> void each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Component7WithIterCallback<A, B, C, D, E, F, G> callback) {
        // Same walk as the other each variants, but hands the callback a shared Iter plus the row
        // index.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);

            long sizeComponentA = componentA.size();
            long sizeComponentB = componentB.size();
            long sizeComponentC = componentC.size();
            long sizeComponentD = componentD.size();
            long sizeComponentE = componentE.size();
            long sizeComponentF = componentF.size();
            long sizeComponentG = componentG.size();

            // One Iter object is created for the whole walk and reused for every chunk and row. A
            // callback that keeps it holds a view over the arena-backed iterator, which is freed
            // when this method returns.
            Iter iter = new Iter(iterSeg, this.world);

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Refreshed after every successful ecs_iter_next so the Iter reflects the current
                // chunk before any callback for it runs.
                iter.setIterSeg(iterSeg);

                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeComponentA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeComponentB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeComponentC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeComponentD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeComponentE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeComponentF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeComponentG, (byte) 6);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);

                // A zero count means no callback for this chunk; results without rows are not
                // promoted to one call.
                for (int i = 0; i < count; i++) {
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeComponentA);
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeComponentB);
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeComponentC);
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeComponentD);
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeComponentE);
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeComponentF);
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeComponentG);

                    // The row index i is passed alongside iter so the callback can address per-row
                    // data of the current chunk through the iterator.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG);
                }
            }
        }
    }
}
