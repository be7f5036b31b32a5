package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries over a world. It holds the native query handle and provides ten-component
 * iteration and search over its matches.
 */
public abstract class QueryBase {
    /**
     * The world is needed for its native handle and its component registry.
     */
    protected final World world;
    /**
     * Native query handle. Every method reads it only after checkDestroyed passes.
     */
    protected final MemorySegment querySeg;

    /** Iterates over entities with matching components using an arity-based callback. */
    public <A, B, C, D, E, F, G, H, I, J> void each(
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
            Component10WithEntityCallback<A, B, C, D, E, F, G, H, I, J> callback) {
        // This check runs first so that a destroyed query never reaches the native iterator call.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena and freed when the try block
        // ends. It must only be used on the calling thread and never kept past this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address cannot be iterated. Failing here keeps ecs_iter_next from running on
            // an invalid iterator.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and sizes are resolved once per call rather than once per batch, because
            // they do not change while iterating.
            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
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

            // Each pass covers one batch of entities that share the same storage. The data
            // pointers, count and self flags below are only valid until the next call.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);
                // The field indices 0 to 9 follow the query's term order. The classes must be
                // passed in that same order, and each size must be the size of the component at
                // that index, or reads land at wrong offsets.
                MemorySegment dataA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment dataB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment dataC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment dataD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment dataE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment dataF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment dataG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment dataH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment dataI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment dataJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                // count can be 0, in which case the inner loop is skipped for this batch.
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
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit, read at row i from the batch's entity array.
                    long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A field not matched on the entity itself holds one shared value rather than
                    // one per row, so every row reads offset 0. With sizeA = 8, row 3 reads offset
                    // 24 when isSelfA is true and offset 0 when it is false.
                    A valA = dataA.address() == 0 ? null : componentA.read(dataA, (isSelfA ? i : 0) * sizeA);
                    B valB = dataB.address() == 0 ? null : componentB.read(dataB, (isSelfB ? i : 0) * sizeB);
                    C valC = dataC.address() == 0 ? null : componentC.read(dataC, (isSelfC ? i : 0) * sizeC);
                    D valD = dataD.address() == 0 ? null : componentD.read(dataD, (isSelfD ? i : 0) * sizeD);
                    E valE = dataE.address() == 0 ? null : componentE.read(dataE, (isSelfE ? i : 0) * sizeE);
                    F valF = dataF.address() == 0 ? null : componentF.read(dataF, (isSelfF ? i : 0) * sizeF);
                    G valG = dataG.address() == 0 ? null : componentG.read(dataG, (isSelfG ? i : 0) * sizeG);
                    H valH = dataH.address() == 0 ? null : componentH.read(dataH, (isSelfH ? i : 0) * sizeH);
                    I valI = dataI.address() == 0 ? null : componentI.read(dataI, (isSelfI ? i : 0) * sizeI);
                    J valJ = dataJ.address() == 0 ? null : componentJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ);
                    callback.accept(entityId, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ);
                }
            }
        }
    }

    /** Iterates over entities with matching components using an arity-based iterator callback. */
    public <A, B, C, D, E, F, G, H, I, J> void each(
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
            Component10WithIterCallback<A, B, C, D, E, F, G, H, I, J> callback) {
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
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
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

            // The Iter wraps memory from tmpArena, so a callback must not keep it after each
            // returns.
            Iter iter = new Iter(iterSeg, world);
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The wrapper is re-bound after every ecs_iter_next, so the callback always sees
                // the batch that is currently being read.
                iter.setIterSeg(iterSeg);
                MemorySegment dataA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment dataB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment dataC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment dataD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment dataE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment dataF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment dataG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment dataH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment dataI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment dataJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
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
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);

                for (int i = 0; i < count; i++) {
                    A valA = dataA.address() == 0 ? null : componentA.read(dataA, (isSelfA ? i : 0) * sizeA);
                    B valB = dataB.address() == 0 ? null : componentB.read(dataB, (isSelfB ? i : 0) * sizeB);
                    C valC = dataC.address() == 0 ? null : componentC.read(dataC, (isSelfC ? i : 0) * sizeC);
                    D valD = dataD.address() == 0 ? null : componentD.read(dataD, (isSelfD ? i : 0) * sizeD);
                    E valE = dataE.address() == 0 ? null : componentE.read(dataE, (isSelfE ? i : 0) * sizeE);
                    F valF = dataF.address() == 0 ? null : componentF.read(dataF, (isSelfF ? i : 0) * sizeF);
                    G valG = dataG.address() == 0 ? null : componentG.read(dataG, (isSelfG ? i : 0) * sizeG);
                    H valH = dataH.address() == 0 ? null : componentH.read(dataH, (isSelfH ? i : 0) * sizeH);
                    I valI = dataI.address() == 0 ? null : componentI.read(dataI, (isSelfI ? i : 0) * sizeI);
                    J valJ = dataJ.address() == 0 ? null : componentJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ);
                    // This variant passes the row index within the current batch instead of the
                    // entity id. Any per-row lookup must go through iter.
                    callback.accept(iter, i, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ);
                }
            }
        }
    }

    /** Returns the id of the first entity whose components match the predicate, or 0 if none does. */
    public <A, B, C, D, E, F, G, H, I, J> long find(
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
            Component10Predicate<A, B, C, D, E, F, G, H, I, J> predicate) {
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size();
            long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size();

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The entity array is fetched per batch because the id of the matching row is only
                // read once the predicate accepts it.
                MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);
                MemorySegment dataA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0); MemorySegment dataB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment dataC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2); MemorySegment dataD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment dataE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4); MemorySegment dataF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment dataG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6); MemorySegment dataH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment dataI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8); MemorySegment dataJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);

                for (int i = 0; i < count; i++) {
                    A valA = dataA.address() == 0 ? null : componentA.read(dataA, (isSelfA ? i : 0) * sizeA); B valB = dataB.address() == 0 ? null : componentB.read(dataB, (isSelfB ? i : 0) * sizeB);
                    C valC = dataC.address() == 0 ? null : componentC.read(dataC, (isSelfC ? i : 0) * sizeC); D valD = dataD.address() == 0 ? null : componentD.read(dataD, (isSelfD ? i : 0) * sizeD);
                    E valE = dataE.address() == 0 ? null : componentE.read(dataE, (isSelfE ? i : 0) * sizeE); F valF = dataF.address() == 0 ? null : componentF.read(dataF, (isSelfF ? i : 0) * sizeF);
                    G valG = dataG.address() == 0 ? null : componentG.read(dataG, (isSelfG ? i : 0) * sizeG); H valH = dataH.address() == 0 ? null : componentH.read(dataH, (isSelfH ? i : 0) * sizeH);
                    I valI = dataI.address() == 0 ? null : componentI.read(dataI, (isSelfI ? i : 0) * sizeI); J valJ = dataJ.address() == 0 ? null : componentJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ);

                    // Matches are tested in iteration order, so the first entity that satisfies
                    // the predicate wins and later ones are never read.
                    if (predicate.test(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ)) {
                        // Returning mid-batch leaves the iterator unfinished, so it is released
                        // here before the early return. When the while loop runs to the end,
                        // ecs_iter_next returning false finishes it instead.
                        flecs_h.ecs_iter_fini(iterSeg);
                        return entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
            // 0 is the "no match" result. It is also returned when the query matches no entities
            // at all.
            return 0L;
        }
    }
}
