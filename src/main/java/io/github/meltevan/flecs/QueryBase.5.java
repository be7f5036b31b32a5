package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for queries. Every iteration method follows the same steps: check the query is live,
 * open an iterator in a confined arena, then for each chunk fetch field pointers, row count and
 * self flags, and walk the rows.
 */
public abstract class QueryBase {
    protected final World world;
    /**
     * Native query handle. Passed to ecs_query_iter together with the world handle on every
     * iteration.
     */
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched row with the entity id and copies of the five
     * components. Parameter position fixes the field index, so classes A to E must follow the
     * query's term order 0 to 4.
     */
    public <A, B, C, D, E> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Component5WithEntityCallback<A, B, C, D, E> callback) {
        // Checked before any native call, so a destroyed query fails before an iterator is opened.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator struct is allocated in tmpArena, so it exists only inside this try
            // block. Nothing that refers to iterSeg may outlive the method.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address is rejected before any field or count is read from the iterator.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Each component is looked up once, before iteration starts, not once per chunk. Its
            // size is used to compute byte offsets into the field arrays.
            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);

            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();

            // Each successful ecs_iter_next moves to the next chunk. Field pointers, count and
            // self flags are valid only for that chunk, so they are fetched again inside the loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Field 0 (A)
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                // Field 1 (B)
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                // Field 2 (C)
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                // Field 3 (D)
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                // Field 4 (E)
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);

                int count = ecs_iter_t.count(iterSeg);
                // Self tells whether the field's data is one value per row or a single value
                // shared by all rows of the chunk.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                for (int i = 0; i < count; i++) {
                    // Entity ids are a 64-bit array indexed by the row number.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // An address of 0 means the iterator gave no data for this field, and the
                    // callback gets null for it. A non-self field is read at offset 0 on every
                    // row. For example, with sizeA = 12, row 3 reads offset 36 when self and
                    // offset 0 otherwise.
                    A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);

                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE);
                }
            }
        }
    }

    /**
     * Same walk as the entity variant, but the callback gets an Iter and the row index within the
     * current chunk instead of an entity id.
     */
    public <A, B, C, D, E> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Component5WithIterCallback<A, B, C, D, E> callback) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);

            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();

            // One Iter object is created and pointed at the current chunk on each step. Callbacks
            // receive the same instance every time.
            Iter iter = new Iter(iterSeg, this.world);

            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);

                // Field 0 (A)
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                // Field 1 (B)
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                // Field 2 (C)
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                // Field 3 (D)
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                // Field 4 (E)
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);

                int count = ecs_iter_t.count(iterSeg);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                for (int i = 0; i < count; i++) {
                    A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);

                    // i restarts at 0 for each chunk, so it indexes the current chunk, not the
                    // whole result.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE);
                }
            }
        }
    }

    /**
     * Finds the first entity matching the query that satisfies the predicate.
     * Stops iteration and cleans up as soon as an entity is found.
     */
    public <A, B, C, D, E> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Component5Predicate<A, B, C, D, E> predicate) {
        // Returns the id of the first row whose components satisfy the predicate, or 0 when no row
        // does.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);

            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                for (int i = 0; i < count; i++) {
                    A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);

                    if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE)) {
                        // Returning before ecs_iter_next has reported the end leaves the iterator
                        // unfinished, so it is finalized explicitly here. When the while loop runs
                        // to completion, no such call is made.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The entity id is read only for the matching row.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
            // 0 is returned when no row matched or the query matched nothing.
            return 0L;
        }
    }

    /**
     * Iteration using View types.
     * The views are reused across archetype chunks: base addresses are fetched again for each chunk.
     *
     * WARNING — View instances are pooled and shared. Do NOT store references beyond the lambda scope.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> void eachView(
                                                                                                                                                                   Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                                                                                                                                                                   Class<D> componentClassD, Class<E> componentClassE,
                                                                                                                                                                   ComponentView5Callback<VA, VB, VC, VD, VE> callback) {
        // Views are moved over native memory in place of copied objects. Only addresses change
        // between rows.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);

            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();

            // enterIteration is paired with exitIteration in the finally below, so the cache
            // leaves iteration mode even when the callback throws. The views are acquired only
            // after entering.
            this.world.viewCache().enterIteration();
            try {
                // The five views are taken once and reused for every chunk and row, so the
                // callback sees the same objects with moved base addresses. A reference kept past
                // one call points at whatever row was set last.
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Only the raw address is kept. A zero address is passed on to the view
                    // unchecked.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                    int count = ecs_iter_t.count(iterSeg);

                    // A result with no table and no rows still matches once, so count is raised to
                    // 1 to run the callback once. The entity variant of eachView has no such step,
                    // so that result gives it no callbacks.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L)
                        count = 1; // no table: invoke the callback once

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

                    // A self field steps one component size per row. A field matched elsewhere has
                    // step 0, so every row sees the one shared value. For example, with sizeA = 8,
                    // row 2 reads baseA + 16 when self and baseA otherwise.
                    long stepA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // For a shared field the view is pointed once per chunk here, and the row loop
                    // leaves it there.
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

                    // Self views are moved to the current cursor before each call. Cursors advance
                    // after the call, so the callback always sees the row for index i.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE);
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                    }
                }
            } finally {
                // Runs after the arena-backed iterator is still open, on every exit path from the
                // views block.
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Iteration with entity ID and View types.
     * The views are reused across archetype chunks: base addresses are fetched again for each chunk.
     *
     * WARNING — View instances are pooled and shared. Do NOT store references beyond the lambda scope.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> void eachView(
                                                                                                                                                                   Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                                                                                                                                                                   Class<D> componentClassD, Class<E> componentClassE,
                                                                                                                                                                   ComponentView5WithEntityCallback<VA, VB, VC, VD, VE> callback) {
        // Same walk as the first eachView, with the entity id of each row passed before the views.
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);

            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();

            this.world.viewCache().enterIteration();
            try {
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);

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

                    for (int i = 0; i < count; i++) {
                        // The id is read for row i before the views are moved, so both refer to
                        // the same row.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE);
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }
}
