package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for queries that walk the matched results of a native Flecs query. Every call opens
 * a fresh iterator on querySeg inside this.world, so concurrent or nested calls do not share
 * iteration state.
 */
public abstract class QueryBase {
    /** The world to which this query belongs. */
    protected final World world;
    /** The native Flecs query handle. */
    protected final MemorySegment querySeg;

    /**
     * Iterates over entities matched by this query, invoking the callback once per entity.
     *
     * @param callback the callback to invoke for each matched entity
     */
    public <A, B, C, D, E, F, G, H, I> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Component9Callback<A, B, C, D, E, F, G, H, I> callback) {
        // Checked before any native call, so a destroyed query fails here rather than inside
        // Flecs.
        this.checkDestroyed();
        // The iterator struct is allocated in this arena and released when the try block exits, so
        // neither iterSeg nor any field segment may be used after the method returns. A confined
        // arena also limits the whole iteration to the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means there is no iterator to advance, so the method stops before
            // ecs_iter_next dereferences it.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
            // Each size is passed to ecs_field_w_size and reused as the byte stride between
            // consecutive rows of the same field.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();

            // Each step yields one batch of matched entities. Field pointers, count and self flags
            // are valid only for that batch and are re-read on every pass.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The byte argument is the zero-based field index. It must stay aligned with the
                // size of the component read from it.
                MemorySegment fieldSegA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldSegB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldSegC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldSegD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldSegE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldSegF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldSegG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldSegH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldSegI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);

                // Number of entities in the current batch, and so the number of callback
                // invocations for it.
                int count = ecs_iter_t.count(iterSeg);
                // A result without a table still invokes the callback once
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                // A field that is not stored on the matched entity itself holds a single shared
                // value for the whole batch, not one value per entity.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);

                for (int i = 0; i < count; i++) {
                    // Rows of self fields start at i * size, e.g. size 12 and i = 3 gives offset
                    // 36. Shared fields always read offset 0, so every entity in the batch sees
                    // the same value. A zero field address, meaning no data for this field in the
                    // batch, is passed on as null.
                    A dataA = fieldSegA.address() == 0L ? null : compA.read(fieldSegA, (isSelfA ? i : 0) * sizeA);
                    B dataB = fieldSegB.address() == 0L ? null : compB.read(fieldSegB, (isSelfB ? i : 0) * sizeB);
                    C dataC = fieldSegC.address() == 0L ? null : compC.read(fieldSegC, (isSelfC ? i : 0) * sizeC);
                    D dataD = fieldSegD.address() == 0L ? null : compD.read(fieldSegD, (isSelfD ? i : 0) * sizeD);
                    E dataE = fieldSegE.address() == 0L ? null : compE.read(fieldSegE, (isSelfE ? i : 0) * sizeE);
                    F dataF = fieldSegF.address() == 0L ? null : compF.read(fieldSegF, (isSelfF ? i : 0) * sizeF);
                    G dataG = fieldSegG.address() == 0L ? null : compG.read(fieldSegG, (isSelfG ? i : 0) * sizeG);
                    H dataH = fieldSegH.address() == 0L ? null : compH.read(fieldSegH, (isSelfH ? i : 0) * sizeH);
                    I dataI = fieldSegI.address() == 0L ? null : compI.read(fieldSegI, (isSelfI ? i : 0) * sizeI);
                    // Invoked once per row, in row order within each batch. A batch with count 0
                    // and a table yields no call.
                    callback.accept(dataA, dataB, dataC, dataD, dataE, dataF, dataG, dataH, dataI);
                }
            }
        }
    }

    /**
     * Iterates over entities matched by this query, invoking the callback once per entity (with entity ID).
     *
     * @param callback the callback to invoke for each matched entity, receiving the entity ID
     */
    public <A, B, C, D, E, F, G, H, I> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Component9WithEntityCallback<A, B, C, D, E, F, G, H, I> callback) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids for the current batch, one 64-bit value per row, indexed like the
                // self fields.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldSegA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldSegB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldSegC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldSegD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldSegE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldSegF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldSegG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldSegH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldSegI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);

                // Unlike the plain overload, count is used as returned. A batch with count 0
                // produces no callback and no read from entities.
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

                for (int i = 0; i < count; i++) {
                    // Read before the components so the id and data passed to the callback come
                    // from the same row i.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A dataA = fieldSegA.address() == 0L ? null : compA.read(fieldSegA, (isSelfA ? i : 0) * sizeA);
                    B dataB = fieldSegB.address() == 0L ? null : compB.read(fieldSegB, (isSelfB ? i : 0) * sizeB);
                    C dataC = fieldSegC.address() == 0L ? null : compC.read(fieldSegC, (isSelfC ? i : 0) * sizeC);
                    D dataD = fieldSegD.address() == 0L ? null : compD.read(fieldSegD, (isSelfD ? i : 0) * sizeD);
                    E dataE = fieldSegE.address() == 0L ? null : compE.read(fieldSegE, (isSelfE ? i : 0) * sizeE);
                    F dataF = fieldSegF.address() == 0L ? null : compF.read(fieldSegF, (isSelfF ? i : 0) * sizeF);
                    G dataG = fieldSegG.address() == 0L ? null : compG.read(fieldSegG, (isSelfG ? i : 0) * sizeG);
                    H dataH = fieldSegH.address() == 0L ? null : compH.read(fieldSegH, (isSelfH ? i : 0) * sizeH);
                    I dataI = fieldSegI.address() == 0L ? null : compI.read(fieldSegI, (isSelfI ? i : 0) * sizeI);

                    callback.accept(entity, dataA, dataB, dataC, dataD, dataE, dataF, dataG, dataH, dataI);
                }
            }
        }
    }

    /**
     * Iterates over entities matched by this query, invoking the callback once per entity
     * with access to the iterator and current index.
     *
     * @param callback the callback to invoke for each matched entity, receiving the iterator and index
     */
    public <A, B, C, D, E, F, G, H, I> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Component9WithIterCallback<A, B, C, D, E, F, G, H, I> callback) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();

            // A single Iter wraps the native iterator for the whole call. The callback receives
            // this same instance for every row and batch, so it should not keep it beyond the
            // call.
            Iter iter = new Iter(iterSeg, this.world);
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Re-pointed after each successful ecs_iter_next so the Iter reflects the batch
                // now being visited.
                iter.setIterSeg(iterSeg);
                MemorySegment fieldSegA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldSegB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldSegC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldSegD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldSegE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldSegF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldSegG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldSegH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldSegI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);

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

                for (int i = 0; i < count; i++) {
                    A dataA = fieldSegA.address() == 0L ? null : compA.read(fieldSegA, (isSelfA ? i : 0) * sizeA);
                    B dataB = fieldSegB.address() == 0L ? null : compB.read(fieldSegB, (isSelfB ? i : 0) * sizeB);
                    C dataC = fieldSegC.address() == 0L ? null : compC.read(fieldSegC, (isSelfC ? i : 0) * sizeC);
                    D dataD = fieldSegD.address() == 0L ? null : compD.read(fieldSegD, (isSelfD ? i : 0) * sizeD);
                    E dataE = fieldSegE.address() == 0L ? null : compE.read(fieldSegE, (isSelfE ? i : 0) * sizeE);
                    F dataF = fieldSegF.address() == 0L ? null : compF.read(fieldSegF, (isSelfF ? i : 0) * sizeF);
                    G dataG = fieldSegG.address() == 0L ? null : compG.read(fieldSegG, (isSelfG ? i : 0) * sizeG);
                    H dataH = fieldSegH.address() == 0L ? null : compH.read(fieldSegH, (isSelfH ? i : 0) * sizeH);
                    I dataI = fieldSegI.address() == 0L ? null : compI.read(fieldSegI, (isSelfI ? i : 0) * sizeI);

                    // i is the row within the current batch, not a running count across batches.
                    // It restarts at 0 for each batch.
                    callback.accept(iter, i, dataA, dataB, dataC, dataD, dataE, dataF, dataG, dataH, dataI);
                }
            }
        }
    }

    /**
     * Finds the first entity matched by this query for which the predicate returns {@code true}.
     *
     * <p>The iteration stops as soon as a matching entity is found.</p>
     *
     * @param predicate the predicate to test each matched entity
     * @return the entity ID of the first matching entity, or {@code 0} if no entity matches
     */
    public <A, B, C, D, E, F, G, H, I> long find(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Component9Predicate<A, B, C, D, E, F, G, H, I> predicate) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids are needed only to report a match and are read only for the row that
                // satisfies the predicate.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                MemorySegment fieldSegA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldSegB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldSegC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldSegD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldSegE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldSegF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldSegG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldSegH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldSegI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);

                // No table-less adjustment is made here, so a batch with count 0 is skipped
                // without testing the predicate.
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

                for (int i = 0; i < count; i++) {
                    A dataA = fieldSegA.address() == 0L ? null : compA.read(fieldSegA, (isSelfA ? i : 0) * sizeA);
                    B dataB = fieldSegB.address() == 0L ? null : compB.read(fieldSegB, (isSelfB ? i : 0) * sizeB);
                    C dataC = fieldSegC.address() == 0L ? null : compC.read(fieldSegC, (isSelfC ? i : 0) * sizeC);
                    D dataD = fieldSegD.address() == 0L ? null : compD.read(fieldSegD, (isSelfD ? i : 0) * sizeD);
                    E dataE = fieldSegE.address() == 0L ? null : compE.read(fieldSegE, (isSelfE ? i : 0) * sizeE);
                    F dataF = fieldSegF.address() == 0L ? null : compF.read(fieldSegF, (isSelfF ? i : 0) * sizeF);
                    G dataG = fieldSegG.address() == 0L ? null : compG.read(fieldSegG, (isSelfG ? i : 0) * sizeG);
                    H dataH = fieldSegH.address() == 0L ? null : compH.read(fieldSegH, (isSelfH ? i : 0) * sizeH);
                    I dataI = fieldSegI.address() == 0L ? null : compI.read(fieldSegI, (isSelfI ? i : 0) * sizeI);

                    // The predicate sees only component values, not the entity id. Rows are tested
                    // in batch order, so the first true result wins.
                    if (predicate.test(dataA, dataB, dataC, dataD, dataE, dataF, dataG, dataH, dataI)) {
                        // Leaving the loop early skips the remaining ecs_iter_next calls, so the
                        // iterator is finalized explicitly before returning. When the loop runs to
                        // the end, ecs_iter_next returning false ends the iteration instead.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Read only after finalization and before the arena closes. The entity
                        // table belongs to the world's storage, not to the iterator struct in
                        // tmpArena.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // Returned both when nothing matches and when no row passes the predicate. Callers
            // cannot tell these cases apart from the result.
            return 0L;
        }
    }

}
