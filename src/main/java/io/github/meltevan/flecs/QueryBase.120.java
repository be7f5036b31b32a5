package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. It holds the owning world and the native query handle that every native
 * call here is made against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity matching the query and the predicate test.
     *
     * @param componentClassA   component class for field 0
     * @param componentClassB   component class for field 1
     * @param componentClassC   component class for field 2
     * @param componentClassD   component class for field 3
     * @param componentClassE   component class for field 4
     * @param componentClassF   component class for field 5
     * @param componentClassG   component class for field 6
     * @param componentClassH   component class for field 7
     * @param componentClassI   component class for field 8
     * @param componentClassJ   component class for field 9
     * @param componentClassK   component class for field 10
     * @param componentClassL   component class for field 11
     * @param componentClassM   component class for field 12
     * @param componentClassN   component class for field 13
     * @param componentClassO   component class for field 14
     * @param componentClassP   component class for field 15
     * @param componentClassQ   component class for field 16
     * @param componentClassR   component class for field 17
     * @param componentClassS   component class for field 18
     * @param componentClassT   component class for field 19
     * @param componentClassU   component class for field 20
     * @param componentClassV   component class for field 21
     * @param componentClassW   component class for field 22
     * @param componentClassX   component class for field 23
     * @param componentClassY   component class for field 24
     * @param componentClassZ   component class for field 25
     * @param componentClassAA  component class for field 26
     * @param predicate         predicate to match
     * @param <A> component type for field 0
     * @param <B> component type for field 1
     * @param <C> component type for field 2
     * @param <D> component type for field 3
     * @param <E> component type for field 4
     * @param <F> component type for field 5
     * @param <G> component type for field 6
     * @param <H> component type for field 7
     * @param <I> component type for field 8
     * @param <J> component type for field 9
     * @param <K> component type for field 10
     * @param <L> component type for field 11
     * @param <M> component type for field 12
     * @param <N> component type for field 13
     * @param <O> component type for field 14
     * @param <P> component type for field 15
     * @param <Q> component type for field 16
     * @param <R> component type for field 17
     * @param <S> component type for field 18
     * @param <T> component type for field 19
     * @param <U> component type for field 20
     * @param <V> component type for field 21
     * @param <W> component type for field 22
     * @param <X> component type for field 23
     * @param <Y> component type for field 24
     * @param <Z> component type for field 25
     * @param <AA> component type for field 26
     * @return the entity id, or 0 if no match
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> long find(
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
        Class<K> componentClassK,
        Class<L> componentClassL,
        Class<M> componentClassM,
        Class<N> componentClassN,
        Class<O> componentClassO,
        Class<P> componentClassP,
        Class<Q> componentClassQ,
        Class<R> componentClassR,
        Class<S> componentClassS,
        Class<T> componentClassT,
        Class<U> componentClassU,
        Class<V> componentClassV,
        Class<W> componentClassW,
        Class<X> componentClassX,
        Class<Y> componentClassY,
        Class<Z> componentClassZ,
        Class<AA> componentClassAA,
        Component27Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> predicate
    ) {
        // Fails before any native call, so a destroyed query's handle is never passed to flecs.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block exits,
        // so it must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator is returned by value and copied into memory allocated from tmpArena. It
            // depends on both the world and this query's handle.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Stepping it would dereference null,
            // so the method throws instead of returning 0.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once before the loop rather than once per matched batch. The
            // Nth class must be the component of query term N, because field indices below follow
            // the same order.
            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
            Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
            Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
            Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);
            Component<T> componentT = this.world.componentRegistry().getComponent(componentClassT);
            Component<U> componentU = this.world.componentRegistry().getComponent(componentClassU);
            Component<V> componentV = this.world.componentRegistry().getComponent(componentClassV);
            Component<W> componentW = this.world.componentRegistry().getComponent(componentClassW);
            Component<X> componentX = this.world.componentRegistry().getComponent(componentClassX);
            Component<Y> componentY = this.world.componentRegistry().getComponent(componentClassY);
            Component<Z> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
            Component<AA> componentAA = this.world.componentRegistry().getComponent(componentClassAA);

            // Sizes are cached because each one is used twice per value: as the expected element
            // size for ecs_field_w_size and as the stride for computing byte offsets.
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
            long sizeK = componentK.size();
            long sizeL = componentL.size();
            long sizeM = componentM.size();
            long sizeN = componentN.size();
            long sizeO = componentO.size();
            long sizeP = componentP.size();
            long sizeQ = componentQ.size();
            long sizeR = componentR.size();
            long sizeS = componentS.size();
            long sizeT = componentT.size();
            long sizeU = componentU.size();
            long sizeV = componentV.size();
            long sizeW = componentW.size();
            long sizeX = componentX.size();
            long sizeY = componentY.size();
            long sizeZ = componentZ.size();
            long sizeAA = componentAA.size();

            // Each step yields the next batch of matching entities. When this returns false, flecs
            // cleans up the iterator itself, so only the early-return path calls ecs_iter_fini.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // This is the entity id array for the current batch, with one 8-byte id per row
                // and count rows in total.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Field indices are passed as bytes and must stay in term order 0 to 26. The size
                // passed must equal the component's registered size for that term.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25);
                MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26);

                // This is the number of rows in this batch. When it is zero, the inner loop does
                // not run and iteration moves to the next batch.
                int count = ecs_iter_t.count(iterSeg);

                // When a field is not self, its data belongs to some other entity than the row's
                // own, such as one reached by traversal. Its pointer then holds a single value
                // that all rows of the batch share.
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
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);

                for (int idx = 0; idx < count; idx++) {
                    // A zero field address means the term supplied no data for this batch, as with
                    // an optional term, and the predicate receives null for that argument. The
                    // offset is the row index times the size for self fields and 0 for shared
                    // ones. For example, with row 3 and an 8-byte component, a self field is read
                    // at byte 24 and a shared field at byte 0.
                    A valA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? idx : 0) * sizeA);
                    B valB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? idx : 0) * sizeB);
                    C valC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? idx : 0) * sizeC);
                    D valD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? idx : 0) * sizeD);
                    E valE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? idx : 0) * sizeE);
                    F valF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? idx : 0) * sizeF);
                    G valG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? idx : 0) * sizeG);
                    H valH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? idx : 0) * sizeH);
                    I valI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? idx : 0) * sizeI);
                    J valJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? idx : 0) * sizeJ);
                    K valK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? idx : 0) * sizeK);
                    L valL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? idx : 0) * sizeL);
                    M valM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? idx : 0) * sizeM);
                    N valN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? idx : 0) * sizeN);
                    O valO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? idx : 0) * sizeO);
                    P valP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? idx : 0) * sizeP);
                    Q valQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? idx : 0) * sizeQ);
                    R valR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? idx : 0) * sizeR);
                    S valS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? idx : 0) * sizeS);
                    T valT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? idx : 0) * sizeT);
                    U valU = fieldU.address() == 0L ? null : componentU.read(fieldU, (isSelfU ? idx : 0) * sizeU);
                    V valV = fieldV.address() == 0L ? null : componentV.read(fieldV, (isSelfV ? idx : 0) * sizeV);
                    W valW = fieldW.address() == 0L ? null : componentW.read(fieldW, (isSelfW ? idx : 0) * sizeW);
                    X valX = fieldX.address() == 0L ? null : componentX.read(fieldX, (isSelfX ? idx : 0) * sizeX);
                    Y valY = fieldY.address() == 0L ? null : componentY.read(fieldY, (isSelfY ? idx : 0) * sizeY);
                    Z valZ = fieldZ.address() == 0L ? null : componentZ.read(fieldZ, (isSelfZ ? idx : 0) * sizeZ);
                    AA valAA = fieldAA.address() == 0L ? null : componentAA.read(fieldAA, (isSelfAA ? idx : 0) * sizeAA);

                    // Rows are tested in iteration order, and the first row the predicate accepts
                    // wins. Later rows and batches are never visited.
                    if (predicate.test(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX, valY, valZ, valAA)) {
                        // Iteration stops here before ecs_iter_next has returned false, so the
                        // iterator must be finalized explicitly. This call has to come before the
                        // return, while tmpArena is still open.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // The entity id is read as a long at index idx of the batch's entity
                        // array, which is byte offset idx times 8.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, idx);
                    }
                }
            }
            // This value is reached when no batch yielded an accepted row, including when the
            // query matched nothing. Flecs does not use 0 as an entity id, so callers can treat it
            // as "not found".
            return 0L;
        }
    }
}
