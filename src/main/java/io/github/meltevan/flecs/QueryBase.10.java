package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared iteration logic for a query bound to one World. Each method starts a fresh native
 * iterator, walks every matched result table and visits each row, so the fields of a single call
 * are read from one result at a time.
 */
public abstract class QueryBase {
    protected final World world;
    /**
     * The native query handle passed to ecs_query_iter on every call.
     */
    protected final MemorySegment querySeg;

    /**
     * Runs the query and invokes the callback for each matching entity,
     * with component views positioned at the current row.
     * The view cache is in iteration mode for the duration of the iteration.
     * Fields not owned by the matched entity keep one fixed address for the
     * whole table instead of advancing per row.
     *
     * @param componentClassA first component type
     * @param componentClassB second component type
     * @param componentClassC third component type
     * @param componentClassD fourth component type
     * @param componentClassE fifth component type
     * @param componentClassF sixth component type
     * @param componentClassG seventh component type
     * @param callback see {@link ComponentView7WithIterCallback}
     */
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView>
        void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG,
            ComponentView7WithIterCallback<VA, VB, VC, VD, VE, VF, VG> callback
        ) {
        // The destroyed check runs before any native call touches the query segment.
        this.checkDestroyed();
        // The iterator is allocated in this confined arena. It is valid only on this thread and
        // only until the try block ends, so neither the iterator nor any address taken from it may
        // outlive this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // An iterator address of 0 is rejected before it can reach ecs_iter_next or
            // ecs_field_w_size.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component sizes are looked up once, before iteration starts, and stay the same for
            // every table.
            Component<?> cA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = this.world.componentRegistry().getComponent(componentClassG);
            long sizeA = cA.size(), sizeB = cB.size(), sizeC = cC.size(),
                sizeD = cD.size(), sizeE = cE.size(), sizeF = cF.size(), sizeG = cG.size();

            // While the cache is in iteration mode, the views acquired below are reused for every
            // row instead of being allocated per row. Leaving iteration mode in the finally block
            // keeps the cache consistent even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG vG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);

                // One Iter wrapper serves the whole run. It is refreshed with the segment after
                // every ecs_iter_next so that it reflects the current result.
                Iter iter = new Iter(iterSeg, this.world);
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);
                    // Field indices 0 to 6 follow the order of the class arguments. The query's
                    // terms must be declared in that same order, otherwise sizes and views are
                    // paired with the wrong columns.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0), isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1),
                        isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2), isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3),
                        isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4), isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5),
                        isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    // A field not owned by the matched entity resolves to a single value shared by
                    // the whole table, so its stride is 0 and every row sees the same address. For
                    // an owned field of size 8, row 0 reads at base, row 1 at base+8 and row 2 at
                    // base+16.
                    long strideA = isSelfA ? sizeA : 0L, strideB = isSelfB ? sizeB : 0L, strideC = isSelfC ? sizeC : 0L,
                        strideD = isSelfD ? sizeD : 0L, strideE = isSelfE ? sizeE : 0L, strideF = isSelfF ? sizeF : 0L, strideG = isSelfG ? sizeG : 0L;
                    long curA = baseA, curB = baseB, curC = baseC, curD = baseD, curE = baseE, curF = baseF, curG = baseG;
                    // Shared fields are positioned once per table here and are not touched again
                    // inside the row loop. Only owned fields are moved for each row.
                    if (!isSelfA) vA.setBaseAddress(baseA);
                    if (!isSelfB) vB.setBaseAddress(baseB);
                    if (!isSelfC) vC.setBaseAddress(baseC);
                    if (!isSelfD) vD.setBaseAddress(baseD);
                    if (!isSelfE) vE.setBaseAddress(baseE);
                    if (!isSelfF) vF.setBaseAddress(baseF);
                    if (!isSelfG) vG.setBaseAddress(baseG);
                    // Row i of this table. When count is 0, the callback is not invoked for the
                    // table.
                    for (int i = 0; i < count; i++) {
                        // The same view objects are moved to every row and passed to the callback
                        // each time. A view kept after the callback returns will point at
                        // whichever row was set last.
                        if (isSelfA) vA.setBaseAddress(curA);
                        if (isSelfB) vB.setBaseAddress(curB);
                        if (isSelfC) vC.setBaseAddress(curC);
                        if (isSelfD) vD.setBaseAddress(curD);
                        if (isSelfE) vE.setBaseAddress(curE);
                        if (isSelfF) vF.setBaseAddress(curF);
                        if (isSelfG) vG.setBaseAddress(curG);
                        callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG);
                        curA += strideA; curB += strideB; curC += strideC; curD += strideD;
                        curE += strideE; curF += strideF; curG += strideG;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Searches for the first entity matching the given predicate, returning its
     * entity ID, or {@code 0} if no match is found. Stops iterating at the first
     * match.
     * The predicate receives component views positioned at the current row;
     * read component data from the views directly.
     * Fields not owned by the matched entity keep one fixed address for the
     * whole table instead of advancing per row.
     *
     * @param componentClassA first component type
     * @param componentClassB second component type
     * @param componentClassC third component type
     * @param componentClassD fourth component type
     * @param componentClassE fifth component type
     * @param componentClassF sixth component type
     * @param componentClassG seventh component type
     * @param predicate see {@link ComponentView7Predicate}
     * @return the entity ID of the first match, or {@code 0} if no entity matched
     */
    public <A, B, C, D, E, F, G, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView>
        long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG,
            ComponentView7Predicate<VA, VB, VC, VD, VE, VF, VG> predicate
        ) {
        // The destroyed check runs before any native call touches the query segment.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> cA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> cB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> cC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> cD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> cE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> cF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> cG = this.world.componentRegistry().getComponent(componentClassG);
            long sizeA = cA.size(), sizeB = cB.size(), sizeC = cC.size(),
                sizeD = cD.size(), sizeE = cE.size(), sizeF = cF.size(), sizeG = cG.size();

            // Same iteration-mode bracket as in eachView. It is closed on every path, including
            // the early return taken on a match.
            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG vG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The entity array is captured for each result, so the ID returned for a match
                    // comes from the table that matched.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    int count = ecs_iter_t.count(iterSeg);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0), isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1),
                        isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2), isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3),
                        isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4), isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5),
                        isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    long strideA = isSelfA ? sizeA : 0L, strideB = isSelfB ? sizeB : 0L, strideC = isSelfC ? sizeC : 0L,
                        strideD = isSelfD ? sizeD : 0L, strideE = isSelfE ? sizeE : 0L, strideF = isSelfF ? sizeF : 0L, strideG = isSelfG ? sizeG : 0L;
                    long curA = baseA, curB = baseB, curC = baseC, curD = baseD, curE = baseE, curF = baseF, curG = baseG;
                    if (!isSelfA) vA.setBaseAddress(baseA);
                    if (!isSelfB) vB.setBaseAddress(baseB);
                    if (!isSelfC) vC.setBaseAddress(baseC);
                    if (!isSelfD) vD.setBaseAddress(baseD);
                    if (!isSelfE) vE.setBaseAddress(baseE);
                    if (!isSelfF) vF.setBaseAddress(baseF);
                    if (!isSelfG) vG.setBaseAddress(baseG);
                    // Stops at the first row the predicate accepts, so rows after it, and all
                    // later tables, are never tested.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) vA.setBaseAddress(curA);
                        if (isSelfB) vB.setBaseAddress(curB);
                        if (isSelfC) vC.setBaseAddress(curC);
                        if (isSelfD) vD.setBaseAddress(curD);
                        if (isSelfE) vE.setBaseAddress(curE);
                        if (isSelfF) vF.setBaseAddress(curF);
                        if (isSelfG) vG.setBaseAddress(curG);
                        if (predicate.test(vA, vB, vC, vD, vE, vF, vG)) {
                            // The loop is left before the iterator runs to its end, so the
                            // iterator is finalized here before returning. The finally block below
                            // still leaves iteration mode on this path.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // Entity IDs are 64-bit values stored one after another, so row i is
                            // read as the i-th long.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        curA += strideA; curB += strideB; curC += strideC; curD += strideD;
                        curE += strideE; curF += strideF; curG += strideG;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // 0 is returned only after every result has been visited without a match, and also when
        // the query matches nothing.
        return 0L;
    }

    /**
     * Runs the query and invokes the callback for each matching entity.
     * A result without a table and without entities is passed to the callback once.
     * Components whose field is missing are passed as {@code null}.
     *
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param componentClassH the class of the eighth component
     * @param callback see {@link Component8Callback}
     */
    public <A, B, C, D, E, F, G, H> void each(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
        Class<G> componentClassG, Class<H> componentClassH,
        Component8Callback<A, B, C, D, E, F, G, H> callback
    ) {
        // The destroyed check runs before the query segment is passed to native code.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            Component<A> cA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> cB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> cC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> cD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> cE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> cF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> cG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> cH = this.world.componentRegistry().getComponent(componentClassH);
            long sizeA = cA.size(); long sizeB = cB.size(); long sizeC = cC.size();
            long sizeD = cD.size(); long sizeE = cE.size(); long sizeF = cF.size();
            long sizeG = cG.size(); long sizeH = cH.size();
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Fields are fetched for each result, since the column addresses differ from table
                // to table.
                MemorySegment columnA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment columnB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment columnC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment columnD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment columnE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment columnF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment columnG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment columnH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                int count = ecs_iter_t.count(iterSeg);
                // A result with no table and no entities, where only fixed sources matched, would
                // otherwise run zero rows. Forcing one row passes it to the callback once, and all
                // owned fields then read at offset 0.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                for (int i = 0; i < count; i++) {
                    // A field address of 0 means the result has no data for that term, and the
                    // callback receives null for it. The offset is the row times the size for
                    // owned fields and 0 for shared ones. Because int times long is computed as
                    // long, row 3 of size 12 gives offset 36 without int overflow.
                    A value1 = columnA.address() == 0 ? null : cA.read(columnA, (isSelfA ? i : 0) * sizeA);
                    B value2 = columnB.address() == 0 ? null : cB.read(columnB, (isSelfB ? i : 0) * sizeB);
                    C value3 = columnC.address() == 0 ? null : cC.read(columnC, (isSelfC ? i : 0) * sizeC);
                    D value4 = columnD.address() == 0 ? null : cD.read(columnD, (isSelfD ? i : 0) * sizeD);
                    E value5 = columnE.address() == 0 ? null : cE.read(columnE, (isSelfE ? i : 0) * sizeE);
                    F value6 = columnF.address() == 0 ? null : cF.read(columnF, (isSelfF ? i : 0) * sizeF);
                    G value7 = columnG.address() == 0 ? null : cG.read(columnG, (isSelfG ? i : 0) * sizeG);
                    H value8 = columnH.address() == 0 ? null : cH.read(columnH, (isSelfH ? i : 0) * sizeH);
                    callback.accept(value1, value2, value3, value4, value5, value6, value7, value8);
                }
            }
        }
    }

    /**
     * Runs the query and invokes the callback for each matching entity,
     * additionally passing the entity ID.
     * Components whose field is missing are passed as {@code null}.
     *
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param componentClassH the class of the eighth component
     * @param callback see {@link Component8WithEntityCallback}
     */
    public <A, B, C, D, E, F, G, H> void each(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
        Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
        Class<G> componentClassG, Class<H> componentClassH,
        Component8WithEntityCallback<A, B, C, D, E, F, G, H> callback
    ) {
        // The destroyed check runs before the query segment is passed to native code.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            Component<A> cA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> cB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> cC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> cD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> cE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> cF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> cG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> cH = this.world.componentRegistry().getComponent(componentClassH);
            long sizeA = cA.size(); long sizeB = cB.size(); long sizeC = cC.size();
            long sizeD = cD.size(); long sizeE = cE.size(); long sizeF = cF.size();
            long sizeG = cG.size(); long sizeH = cH.size();
            // Same per-result flow as the overload above, with the entity ID added for each row.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment columnA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment columnB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment columnC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment columnD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment columnE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment columnF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment columnG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment columnH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                // Unlike the overload above, this count is not raised for table-less results. A
                // result with count 0 reaches no callback here, and no entity ID is read for it.
                int count = ecs_iter_t.count(iterSeg);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);

                for (int i = 0; i < count; i++) {
                    // The entity ID is read at index i even for a shared field, because entities
                    // are always indexed by row.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A value1 = columnA.address() == 0 ? null : cA.read(columnA, (isSelfA ? i : 0) * sizeA);
                    B value2 = columnB.address() == 0 ? null : cB.read(columnB, (isSelfB ? i : 0) * sizeB);
                    C value3 = columnC.address() == 0 ? null : cC.read(columnC, (isSelfC ? i : 0) * sizeC);
                    D value4 = columnD.address() == 0 ? null : cD.read(columnD, (isSelfD ? i : 0) * sizeD);
                    E value5 = columnE.address() == 0 ? null : cE.read(columnE, (isSelfE ? i : 0) * sizeE);
                    F value6 = columnF.address() == 0 ? null : cF.read(columnF, (isSelfF ? i : 0) * sizeF);
                    G value7 = columnG.address() == 0 ? null : cG.read(columnG, (isSelfG ? i : 0) * sizeG);
                    H value8 = columnH.address() == 0 ? null : cH.read(columnH, (isSelfH ? i : 0) * sizeH);
                    callback.accept(entity, value1, value2, value3, value4, value5, value6, value7, value8);
                }
            }
        }
    }
}
