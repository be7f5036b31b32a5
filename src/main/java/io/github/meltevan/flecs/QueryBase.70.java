package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers. It keeps the owning world and the native query segment that each()
 * iterates.
 */
public abstract class QueryBase {

    /**
     * World whose native segment and component registry each() uses.
     */
    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter.
     */
    protected final MemorySegment querySeg;

    // Iterates the query and hands the components of twenty-one types to the callback for every matching entity.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> void each(
            Class<A> componentClassA,
            Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Component21Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> callback) {

        // Guard before any native call, so a destroyed query segment is never handed to the
        // iterator.
        this.checkDestroyed();
        // The iterator struct is allocated in this confined arena and freed when the try block
        // exits, including when the callback throws. It must not be kept or used after this method
        // returns, or from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was created; stop here rather than pass it to
            // ecs_iter_next.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are looked up once per call, not once per result. Their order must match
            // the field indices used below.
            Component<A> compA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> compB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> compC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> compD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> compE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> compF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> compG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> compH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> compI = this.world.componentRegistry().getComponent(componentClassI);
            Component<J> compJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> compK = this.world.componentRegistry().getComponent(componentClassK);
            Component<L> compL = this.world.componentRegistry().getComponent(componentClassL);
            Component<M> compM = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> compN = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> compO = this.world.componentRegistry().getComponent(componentClassO);
            Component<P> compP = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> compQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<R> compR = this.world.componentRegistry().getComponent(componentClassR);
            Component<S> compS = this.world.componentRegistry().getComponent(componentClassS);
            Component<T> compT = this.world.componentRegistry().getComponent(componentClassT);
            Component<U> compU = this.world.componentRegistry().getComponent(componentClassU);

            // Each size serves twice: as the element size given to ecs_field_w_size, and as the
            // stride between rows when reading.
            long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size();
            long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
            long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size();
            long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
            long sizeM = compM.size(); long sizeN = compN.size(); long sizeO = compO.size();
            long sizeP = compP.size(); long sizeQ = compQ.size(); long sizeR = compR.size();
            long sizeS = compS.size(); long sizeT = compT.size(); long sizeU = compU.size();

            // Each pass handles one native result, which may cover several rows. The loop ends
            // when ecs_iter_next returns false.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The byte argument is the field index, 0 to 20, so the i-th class passed in is
                // always read as field i. The classes must be given in the same order as the
                // query's terms, or memory is read with the wrong layout and size.
                MemorySegment arrayA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment arrayB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment arrayC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment arrayD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment arrayE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment arrayF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment arrayG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment arrayH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment arrayI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment arrayJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment arrayK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment arrayL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment arrayM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment arrayN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment arrayO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment arrayP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment arrayQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment arrayR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment arrayS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment arrayT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment arrayU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);

                int count = ecs_iter_t.count(iterSeg);
                // A result without a table still counts as a single match
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                // The self flag can differ from one result to the next, so it is fetched again for
                // every result instead of once before the loop.
                boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);

                // Runs once per matching row; the values for each row are read before the callback
                // is called.
                for (int idx = 0; idx < count; idx++) {
                    // Shared (non-self) fields supply one value for the whole result, so every row
                    // reads offset 0. Self fields hold one value per row: with idx 3 and a 12-byte
                    // component, the read starts at byte 36. A field with a zero address is passed
                    // to the callback as null.
                    A valA = (arrayA.address() == 0) ? null : compA.read(arrayA, (selfA ? idx : 0) * sizeA);
                    B valB = (arrayB.address() == 0) ? null : compB.read(arrayB, (selfB ? idx : 0) * sizeB);
                    C valC = (arrayC.address() == 0) ? null : compC.read(arrayC, (selfC ? idx : 0) * sizeC);
                    D valD = (arrayD.address() == 0) ? null : compD.read(arrayD, (selfD ? idx : 0) * sizeD);
                    E valE = (arrayE.address() == 0) ? null : compE.read(arrayE, (selfE ? idx : 0) * sizeE);
                    F valF = (arrayF.address() == 0) ? null : compF.read(arrayF, (selfF ? idx : 0) * sizeF);
                    G valG = (arrayG.address() == 0) ? null : compG.read(arrayG, (selfG ? idx : 0) * sizeG);
                    H valH = (arrayH.address() == 0) ? null : compH.read(arrayH, (selfH ? idx : 0) * sizeH);
                    I valI = (arrayI.address() == 0) ? null : compI.read(arrayI, (selfI ? idx : 0) * sizeI);
                    J valJ = (arrayJ.address() == 0) ? null : compJ.read(arrayJ, (selfJ ? idx : 0) * sizeJ);
                    K valK = (arrayK.address() == 0) ? null : compK.read(arrayK, (selfK ? idx : 0) * sizeK);
                    L valL = (arrayL.address() == 0) ? null : compL.read(arrayL, (selfL ? idx : 0) * sizeL);
                    M valM = (arrayM.address() == 0) ? null : compM.read(arrayM, (selfM ? idx : 0) * sizeM);
                    N valN = (arrayN.address() == 0) ? null : compN.read(arrayN, (selfN ? idx : 0) * sizeN);
                    O valO = (arrayO.address() == 0) ? null : compO.read(arrayO, (selfO ? idx : 0) * sizeO);
                    P valP = (arrayP.address() == 0) ? null : compP.read(arrayP, (selfP ? idx : 0) * sizeP);
                    Q valQ = (arrayQ.address() == 0) ? null : compQ.read(arrayQ, (selfQ ? idx : 0) * sizeQ);
                    R valR = (arrayR.address() == 0) ? null : compR.read(arrayR, (selfR ? idx : 0) * sizeR);
                    S valS = (arrayS.address() == 0) ? null : compS.read(arrayS, (selfS ? idx : 0) * sizeS);
                    T valT = (arrayT.address() == 0) ? null : compT.read(arrayT, (selfT ? idx : 0) * sizeT);
                    U valU = (arrayU.address() == 0) ? null : compU.read(arrayU, (selfU ? idx : 0) * sizeU);

                    callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU);
                }
            }
        }
    }
}
