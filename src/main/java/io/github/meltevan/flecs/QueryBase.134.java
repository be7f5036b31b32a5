package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types that hold the owning world and the native query handle used to create
 * iterators.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query over its matching entities and calls the callback with the entity id and
     * each requested component instance.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC>
    void each(Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ, Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO, Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT, Class<U> classU, Class<V> classV, Class<W> classW, Class<X> classX, Class<Y> classY, Class<Z> classZ, Class<AA> classAA, Class<AB> classAB, Class<AC> classAC,
              Component29WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback) {
        // The destroyed check comes first so no native call is made on a query that has already
        // been destroyed.
        this.checkDestroyed();
        // The iterator is allocated in this confined arena, so only the calling thread may touch
        // it. Its memory is released when the try block exits, including when the callback throws.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Failing here stops the loop below
            // from stepping a null iterator.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Each class is resolved to its component once per call, not once per row.
            Component<A> compA = this.world.componentRegistry().getComponent(classA);
            Component<B> compB = this.world.componentRegistry().getComponent(classB);
            Component<C> compC = this.world.componentRegistry().getComponent(classC);
            Component<D> compD = this.world.componentRegistry().getComponent(classD);
            Component<E> compE = this.world.componentRegistry().getComponent(classE);
            Component<F> compF = this.world.componentRegistry().getComponent(classF);
            Component<G> compG = this.world.componentRegistry().getComponent(classG);
            Component<H> compH = this.world.componentRegistry().getComponent(classH);
            Component<I> compI = this.world.componentRegistry().getComponent(classI);
            Component<J> compJ = this.world.componentRegistry().getComponent(classJ);
            Component<K> compK = this.world.componentRegistry().getComponent(classK);
            Component<L> compL = this.world.componentRegistry().getComponent(classL);
            Component<M> compM = this.world.componentRegistry().getComponent(classM);
            Component<N> compN = this.world.componentRegistry().getComponent(classN);
            Component<O> compO = this.world.componentRegistry().getComponent(classO);
            Component<P> compP = this.world.componentRegistry().getComponent(classP);
            Component<Q> compQ = this.world.componentRegistry().getComponent(classQ);
            Component<R> compR = this.world.componentRegistry().getComponent(classR);
            Component<S> compS = this.world.componentRegistry().getComponent(classS);
            Component<T> compT = this.world.componentRegistry().getComponent(classT);
            Component<U> compU = this.world.componentRegistry().getComponent(classU);
            Component<V> compV = this.world.componentRegistry().getComponent(classV);
            Component<W> compW = this.world.componentRegistry().getComponent(classW);
            Component<X> compX = this.world.componentRegistry().getComponent(classX);
            Component<Y> compY = this.world.componentRegistry().getComponent(classY);
            Component<Z> compZ = this.world.componentRegistry().getComponent(classZ);
            Component<AA> compAA = this.world.componentRegistry().getComponent(classAA);
            Component<AB> compAB = this.world.componentRegistry().getComponent(classAB);
            Component<AC> compAC = this.world.componentRegistry().getComponent(classAC);

            // Sizes are cached before the loop. They are used both to fetch each field and to
            // compute per-row offsets.
            long sizeA = compA.size();
            long sizeB = compB.size();
            long sizeC = compC.size();
            long sizeD = compD.size();
            long sizeE = compE.size();
            long sizeF = compF.size();
            long sizeG = compG.size();
            long sizeH = compH.size();
            long sizeI = compI.size();
            long sizeJ = compJ.size();
            long sizeK = compK.size();
            long sizeL = compL.size();
            long sizeM = compM.size();
            long sizeN = compN.size();
            long sizeO = compO.size();
            long sizeP = compP.size();
            long sizeQ = compQ.size();
            long sizeR = compR.size();
            long sizeS = compS.size();
            long sizeT = compT.size();
            long sizeU = compU.size();
            long sizeV = compV.size();
            long sizeW = compW.size();
            long sizeX = compX.size();
            long sizeY = compY.size();
            long sizeZ = compZ.size();
            long sizeAA = compAA.size();
            long sizeAB = compAB.size();
            long sizeAC = compAC.size();

            // Field indices are fixed by parameter position, from 0 for classA to 28 for classAC.
            // They must follow the order of the query's terms, or each class is read from another
            // term's data with the wrong size.
            byte idxA = (byte) 0;
            byte idxB = (byte) 1;
            byte idxC = (byte) 2;
            byte idxD = (byte) 3;
            byte idxE = (byte) 4;
            byte idxF = (byte) 5;
            byte idxG = (byte) 6;
            byte idxH = (byte) 7;
            byte idxI = (byte) 8;
            byte idxJ = (byte) 9;
            byte idxK = (byte) 10;
            byte idxL = (byte) 11;
            byte idxM = (byte) 12;
            byte idxN = (byte) 13;
            byte idxO = (byte) 14;
            byte idxP = (byte) 15;
            byte idxQ = (byte) 16;
            byte idxR = (byte) 17;
            byte idxS = (byte) 18;
            byte idxT = (byte) 19;
            byte idxU = (byte) 20;
            byte idxV = (byte) 21;
            byte idxW = (byte) 22;
            byte idxX = (byte) 23;
            byte idxY = (byte) 24;
            byte idxZ = (byte) 25;
            byte idxAA = (byte) 26;
            byte idxAB = (byte) 27;
            byte idxAC = (byte) 28;

            // The loop ends when ecs_iter_next returns false. If nothing matches, the callback is
            // never called.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field pointers are fetched again for every batch because each call to
                // ecs_iter_next can move to different storage. A pointer from an earlier batch
                // must not be reused.
                MemorySegment pA = flecs_h.ecs_field_w_size(iterSeg, sizeA, idxA);
                MemorySegment pB = flecs_h.ecs_field_w_size(iterSeg, sizeB, idxB);
                MemorySegment pC = flecs_h.ecs_field_w_size(iterSeg, sizeC, idxC);
                MemorySegment pD = flecs_h.ecs_field_w_size(iterSeg, sizeD, idxD);
                MemorySegment pE = flecs_h.ecs_field_w_size(iterSeg, sizeE, idxE);
                MemorySegment pF = flecs_h.ecs_field_w_size(iterSeg, sizeF, idxF);
                MemorySegment pG = flecs_h.ecs_field_w_size(iterSeg, sizeG, idxG);
                MemorySegment pH = flecs_h.ecs_field_w_size(iterSeg, sizeH, idxH);
                MemorySegment pI = flecs_h.ecs_field_w_size(iterSeg, sizeI, idxI);
                MemorySegment pJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, idxJ);
                MemorySegment pK = flecs_h.ecs_field_w_size(iterSeg, sizeK, idxK);
                MemorySegment pL = flecs_h.ecs_field_w_size(iterSeg, sizeL, idxL);
                MemorySegment pM = flecs_h.ecs_field_w_size(iterSeg, sizeM, idxM);
                MemorySegment pN = flecs_h.ecs_field_w_size(iterSeg, sizeN, idxN);
                MemorySegment pO = flecs_h.ecs_field_w_size(iterSeg, sizeO, idxO);
                MemorySegment pP = flecs_h.ecs_field_w_size(iterSeg, sizeP, idxP);
                MemorySegment pQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, idxQ);
                MemorySegment pR = flecs_h.ecs_field_w_size(iterSeg, sizeR, idxR);
                MemorySegment pS = flecs_h.ecs_field_w_size(iterSeg, sizeS, idxS);
                MemorySegment pT = flecs_h.ecs_field_w_size(iterSeg, sizeT, idxT);
                MemorySegment pU = flecs_h.ecs_field_w_size(iterSeg, sizeU, idxU);
                MemorySegment pV = flecs_h.ecs_field_w_size(iterSeg, sizeV, idxV);
                MemorySegment pW = flecs_h.ecs_field_w_size(iterSeg, sizeW, idxW);
                MemorySegment pX = flecs_h.ecs_field_w_size(iterSeg, sizeX, idxX);
                MemorySegment pY = flecs_h.ecs_field_w_size(iterSeg, sizeY, idxY);
                MemorySegment pZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, idxZ);
                MemorySegment pAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, idxAA);
                MemorySegment pAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, idxAB);
                MemorySegment pAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, idxAC);

                // Count is the number of rows in this batch only. It bounds both the entity array
                // and every self column.
                int count = ecs_iter_t.count(iterSeg);

                // The self flag is also taken per batch, since a field can be self in one batch
                // and shared in the next.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, idxA);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, idxB);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, idxC);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, idxD);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, idxE);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, idxF);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, idxG);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, idxH);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, idxI);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, idxJ);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, idxK);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, idxL);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, idxM);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, idxN);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, idxO);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, idxP);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, idxQ);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, idxR);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, idxS);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, idxT);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, idxU);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, idxV);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, idxW);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, idxX);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, idxY);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, idxZ);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, idxAA);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, idxAB);
                boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, idxAC);

                for (int i = 0; i < count; i++) {
                    // The entity array holds count 64-bit ids, one per row in the same order as
                    // the self columns.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // The byte offset depends on whether the field comes from the row itself. A
                    // self field is a column with one value per row, so row i reads at i * size.
                    // With size 12, row 3 reads at offset 36. A field that is not self has one
                    // shared value for the whole batch, so every row reads at offset 0. A zero
                    // address yields null instead of a read, so the callback can receive null for
                    // any component.
                    A valA = (pA.address() == 0) ? null : compA.read(pA, (isSelfA ? (long) i : 0L) * sizeA);
                    B valB = (pB.address() == 0) ? null : compB.read(pB, (isSelfB ? (long) i : 0L) * sizeB);
                    C valC = (pC.address() == 0) ? null : compC.read(pC, (isSelfC ? (long) i : 0L) * sizeC);
                    D valD = (pD.address() == 0) ? null : compD.read(pD, (isSelfD ? (long) i : 0L) * sizeD);
                    E valE = (pE.address() == 0) ? null : compE.read(pE, (isSelfE ? (long) i : 0L) * sizeE);
                    F valF = (pF.address() == 0) ? null : compF.read(pF, (isSelfF ? (long) i : 0L) * sizeF);
                    G valG = (pG.address() == 0) ? null : compG.read(pG, (isSelfG ? (long) i : 0L) * sizeG);
                    H valH = (pH.address() == 0) ? null : compH.read(pH, (isSelfH ? (long) i : 0L) * sizeH);
                    I valI = (pI.address() == 0) ? null : compI.read(pI, (isSelfI ? (long) i : 0L) * sizeI);
                    J valJ = (pJ.address() == 0) ? null : compJ.read(pJ, (isSelfJ ? (long) i : 0L) * sizeJ);
                    K valK = (pK.address() == 0) ? null : compK.read(pK, (isSelfK ? (long) i : 0L) * sizeK);
                    L valL = (pL.address() == 0) ? null : compL.read(pL, (isSelfL ? (long) i : 0L) * sizeL);
                    M valM = (pM.address() == 0) ? null : compM.read(pM, (isSelfM ? (long) i : 0L) * sizeM);
                    N valN = (pN.address() == 0) ? null : compN.read(pN, (isSelfN ? (long) i : 0L) * sizeN);
                    O valO = (pO.address() == 0) ? null : compO.read(pO, (isSelfO ? (long) i : 0L) * sizeO);
                    P valP = (pP.address() == 0) ? null : compP.read(pP, (isSelfP ? (long) i : 0L) * sizeP);
                    Q valQ = (pQ.address() == 0) ? null : compQ.read(pQ, (isSelfQ ? (long) i : 0L) * sizeQ);
                    R valR = (pR.address() == 0) ? null : compR.read(pR, (isSelfR ? (long) i : 0L) * sizeR);
                    S valS = (pS.address() == 0) ? null : compS.read(pS, (isSelfS ? (long) i : 0L) * sizeS);
                    T valT = (pT.address() == 0) ? null : compT.read(pT, (isSelfT ? (long) i : 0L) * sizeT);
                    U valU = (pU.address() == 0) ? null : compU.read(pU, (isSelfU ? (long) i : 0L) * sizeU);
                    V valV = (pV.address() == 0) ? null : compV.read(pV, (isSelfV ? (long) i : 0L) * sizeV);
                    W valW = (pW.address() == 0) ? null : compW.read(pW, (isSelfW ? (long) i : 0L) * sizeW);
                    X valX = (pX.address() == 0) ? null : compX.read(pX, (isSelfX ? (long) i : 0L) * sizeX);
                    Y valY = (pY.address() == 0) ? null : compY.read(pY, (isSelfY ? (long) i : 0L) * sizeY);
                    Z valZ = (pZ.address() == 0) ? null : compZ.read(pZ, (isSelfZ ? (long) i : 0L) * sizeZ);
                    AA valAA = (pAA.address() == 0) ? null : compAA.read(pAA, (isSelfAA ? (long) i : 0L) * sizeAA);
                    AB valAB = (pAB.address() == 0) ? null : compAB.read(pAB, (isSelfAB ? (long) i : 0L) * sizeAB);
                    AC valAC = (pAC.address() == 0) ? null : compAC.read(pAC, (isSelfAC ? (long) i : 0L) * sizeAC);

                    // The callback runs once per row, in batch order. Values come in the same
                    // order as the class parameters.
                    callback.accept(entity,
                            valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ,
                            valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT,
                            valU, valV, valW, valX, valY, valZ, valAA, valAB, valAC);
                }
            }
        }
    }
}
