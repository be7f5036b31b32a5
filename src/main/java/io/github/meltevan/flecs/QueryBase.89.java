package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers that pair the owning world with the native query segment that every
 * iteration reads.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // --- Matches individuels ---

    /*
     * Runs the query over its matching entities and returns the first entity whose 23 component
     * values satisfy the given predicate, or 0 if none does.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W>
    long find(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP, Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT, Class<U> cU, Class<V> cV, Class<W> cW, Component23Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> predicate) {
        // The native query must still be alive before its segment is handed to ecs_query_iter.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena. It is freed when the try block
        // ends, and only this thread may touch it. Neither iterSeg nor the segments derived from
        // it may be kept after the method returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = io.github.meltevan.flecs.flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no usable iterator was produced, and reading fields from it
            // would fault in native code.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Lookups resolve each class to its registered component, whose size and read method
            // decode that column.
            Component<A> componentA = world.componentRegistry().getComponent(cA);
            Component<B> componentB = world.componentRegistry().getComponent(cB);
            Component<C> componentC = world.componentRegistry().getComponent(cC);
            Component<D> componentD = world.componentRegistry().getComponent(cD);
            Component<E> componentE = world.componentRegistry().getComponent(cE);
            Component<F> componentF = world.componentRegistry().getComponent(cF);
            Component<G> componentG = world.componentRegistry().getComponent(cG);
            Component<H> componentH = world.componentRegistry().getComponent(cH);
            Component<I> componentI = world.componentRegistry().getComponent(cI);
            Component<J> componentJ = world.componentRegistry().getComponent(cJ);
            Component<K> componentK = world.componentRegistry().getComponent(cK);
            Component<L> componentL = world.componentRegistry().getComponent(cL);
            Component<M> componentM = world.componentRegistry().getComponent(cM);
            Component<N> componentN = world.componentRegistry().getComponent(cN);
            Component<O> componentO = world.componentRegistry().getComponent(cO);
            Component<P> componentP = world.componentRegistry().getComponent(cP);
            Component<Q> componentQ = world.componentRegistry().getComponent(cQ);
            Component<R> componentR = world.componentRegistry().getComponent(cR);
            Component<S> componentS = world.componentRegistry().getComponent(cS);
            Component<T> componentT = world.componentRegistry().getComponent(cT);
            Component<U> componentU = world.componentRegistry().getComponent(cU);
            Component<V> componentV = world.componentRegistry().getComponent(cV);
            Component<W> componentW = world.componentRegistry().getComponent(cW);

            // Sizes are fixed per component, so they are read once here and reused as the row
            // stride in every batch.
            long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size(); long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size(); long sizeQ = componentQ.size(); long sizeR = componentR.size(); long sizeS = componentS.size(); long sizeT = componentT.size(); long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size();

            // Each successful call to next exposes one batch of matching rows. The fields and
            // count below are valid only until the following call.
            while (io.github.meltevan.flecs.flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // The byte index is the term position in the query, 0 through 22. The classes must
                // be passed in the same order as the query terms. A different order reads each
                // column with the wrong component's size and decoder.
                MemorySegment fieldA = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment fieldU = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                MemorySegment fieldV = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                MemorySegment fieldW = io.github.meltevan.flecs.flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);

                int count = ecs_iter_t.count(iterSeg);

                // Ownership can differ from batch to batch, so it is queried again after every
                // call to next and not cached with the sizes.
                boolean selfA = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean selfB = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 1); boolean selfC = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean selfD = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 3); boolean selfE = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean selfF = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 5); boolean selfG = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean selfH = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 7); boolean selfI = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean selfJ = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 9); boolean selfK = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 10); boolean selfL = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 11); boolean selfM = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 12); boolean selfN = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 13); boolean selfO = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 14); boolean selfP = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 15); boolean selfQ = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 16); boolean selfR = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 17); boolean selfS = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 18); boolean selfT = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 19); boolean selfU = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 20); boolean selfV = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 21); boolean selfW = io.github.meltevan.flecs.flecs_h.ecs_field_is_self(iterSeg, (byte) 22);

                for (int i = 0; i < count; i++) {
                    // A zero field address means the term supplied no data for this batch, so the
                    // predicate gets null for that argument. When the field is not owned by the
                    // matched entity (self is false), one shared value applies to every row and is
                    // always read at offset 0. Otherwise the offset is the row times the component
                    // size: row 3 of an 8-byte component starts at byte 24.
                    A valA = fieldA.address() == 0 ? null : componentA.read(fieldA, (selfA ? i : 0) * sizeA);
                    B valB = fieldB.address() == 0 ? null : componentB.read(fieldB, (selfB ? i : 0) * sizeB);
                    C valC = fieldC.address() == 0 ? null : componentC.read(fieldC, (selfC ? i : 0) * sizeC);
                    D valD = fieldD.address() == 0 ? null : componentD.read(fieldD, (selfD ? i : 0) * sizeD);
                    E valE = fieldE.address() == 0 ? null : componentE.read(fieldE, (selfE ? i : 0) * sizeE);
                    F valF = fieldF.address() == 0 ? null : componentF.read(fieldF, (selfF ? i : 0) * sizeF);
                    G valG = fieldG.address() == 0 ? null : componentG.read(fieldG, (selfG ? i : 0) * sizeG);
                    H valH = fieldH.address() == 0 ? null : componentH.read(fieldH, (selfH ? i : 0) * sizeH);
                    I valI = fieldI.address() == 0 ? null : componentI.read(fieldI, (selfI ? i : 0) * sizeI);
                    J valJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                    K valK = fieldK.address() == 0 ? null : componentK.read(fieldK, (selfK ? i : 0) * sizeK);
                    L valL = fieldL.address() == 0 ? null : componentL.read(fieldL, (selfL ? i : 0) * sizeL);
                    M valM = fieldM.address() == 0 ? null : componentM.read(fieldM, (selfM ? i : 0) * sizeM);
                    N valN = fieldN.address() == 0 ? null : componentN.read(fieldN, (selfN ? i : 0) * sizeN);
                    O valO = fieldO.address() == 0 ? null : componentO.read(fieldO, (selfO ? i : 0) * sizeO);
                    P valP = fieldP.address() == 0 ? null : componentP.read(fieldP, (selfP ? i : 0) * sizeP);
                    Q valQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (selfQ ? i : 0) * sizeQ);
                    R valR = fieldR.address() == 0 ? null : componentR.read(fieldR, (selfR ? i : 0) * sizeR);
                    S valS = fieldS.address() == 0 ? null : componentS.read(fieldS, (selfS ? i : 0) * sizeS);
                    T valT = fieldT.address() == 0 ? null : componentT.read(fieldT, (selfT ? i : 0) * sizeT);
                    U valU = fieldU.address() == 0 ? null : componentU.read(fieldU, (selfU ? i : 0) * sizeU);
                    V valV = fieldV.address() == 0 ? null : componentV.read(fieldV, (selfV ? i : 0) * sizeV);
                    W valW = fieldW.address() == 0 ? null : componentW.read(fieldW, (selfW ? i : 0) * sizeW);

                    if (predicate.test(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW)) {
                        // Returning from inside the loop skips the rest of the iteration, so the
                        // iterator is finalized here before the early exit. Any change that leaves
                        // the loop early needs the same call.
                        io.github.meltevan.flecs.flecs_h.ecs_iter_fini(iterSeg);
                        // The entities array is indexed by the same row i as the owned fields, so
                        // this is the id of the entity whose values matched. It is read before the
                        // arena closes and frees the iterator.
                        return entities.getAtIndex(java.lang.foreign.ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // Zero is the only result meaning that no row matched, including when the query
            // matches nothing at all.
            return 0; // Not found
        }
    }

}
