package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. It holds the owning world and the native query segment that iteration runs
 * against.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // Walks the query's matching entities and passes the components of 22 types to a callback.
    // A component whose field has no data is passed as null; a field not owned by the entity itself
    // (shared) is always read at index 0.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V>
    void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV,
         Component22Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        // This check runs before any native call, so a destroyed query never reaches
        // ecs_query_iter.
        this.checkDestroyed();
        // The iterator lives in a confined arena. It is released when this method returns or the
        // callback throws, and it can only be used on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was created. Stopping here keeps ecs_iter_next from
            // being called on it.
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Component handles are looked up once, before iterating, rather than per row.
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
            Component<V> compV = this.world.componentRegistry().getComponent(componentClassV);

            // Sizes are read once and reused for every result. Each one is both the size passed to
            // ecs_field_w_size and the stride between rows, so it must equal the native component
            // size.
            long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(), sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(), sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(), sizeJ = compJ.size(), sizeK = compK.size(), sizeL = compL.size(), sizeM = compM.size(), sizeN = compN.size(), sizeO = compO.size(), sizeP = compP.size(), sizeQ = compQ.size(), sizeR = compR.size(), sizeS = compS.size(), sizeT = compT.size(), sizeU = compU.size(), sizeV = compV.size();

            // Each step moves to another result. Field pointers, count and self flags are fetched
            // again inside the loop because they differ between results.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The byte index is the query field position. componentClassA must therefore match
                // the query's first term, componentClassB its second, and so on through index 21.
                // A class given out of order is read with the wrong size and layout.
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

                // A result without a table (e.g. only singleton/fixed sources) still yields one invocation.
                int count = ecs_iter_t.count(iterSeg);
                // A result with a table but no rows keeps count at 0, so the callback is not
                // invoked for it.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) count = 1;

                // The self flag is taken per result because the same term can be owned in one
                // table and shared in another.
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
                boolean selfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);

                // Rows are passed to the callback in storage order within each result. A value of
                // one type is passed once per row.
                for (int i = 0; i < count; i++) {
                    // Offsets are in bytes. For an owned field with sizeA = 8, row i = 3 reads at
                    // 24. A shared field stays at 0, so every row gets the same value.
                    A valueA = fieldA.address() == 0L ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                    B valueB = fieldB.address() == 0L ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                    C valueC = fieldC.address() == 0L ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                    D valueD = fieldD.address() == 0L ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                    E valueE = fieldE.address() == 0L ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                    F valueF = fieldF.address() == 0L ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                    G valueG = fieldG.address() == 0L ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                    H valueH = fieldH.address() == 0L ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                    I valueI = fieldI.address() == 0L ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                    J valueJ = fieldJ.address() == 0L ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                    K valueK = fieldK.address() == 0L ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                    L valueL = fieldL.address() == 0L ? null : compL.read(fieldL, (selfL ? i : 0) * sizeL);
                    M valueM = fieldM.address() == 0L ? null : compM.read(fieldM, (selfM ? i : 0) * sizeM);
                    N valueN = fieldN.address() == 0L ? null : compN.read(fieldN, (selfN ? i : 0) * sizeN);
                    O valueO = fieldO.address() == 0L ? null : compO.read(fieldO, (selfO ? i : 0) * sizeO);
                    P valueP = fieldP.address() == 0L ? null : compP.read(fieldP, (selfP ? i : 0) * sizeP);
                    Q valueQ = fieldQ.address() == 0L ? null : compQ.read(fieldQ, (selfQ ? i : 0) * sizeQ);
                    R valueR = fieldR.address() == 0L ? null : compR.read(fieldR, (selfR ? i : 0) * sizeR);
                    S valueS = fieldS.address() == 0L ? null : compS.read(fieldS, (selfS ? i : 0) * sizeS);
                    T valueT = fieldT.address() == 0L ? null : compT.read(fieldT, (selfT ? i : 0) * sizeT);
                    U valueU = fieldU.address() == 0L ? null : compU.read(fieldU, (selfU ? i : 0) * sizeU);
                    V valueV = fieldV.address() == 0L ? null : compV.read(fieldV, (selfV ? i : 0) * sizeV);
                    callback.accept(valueA, valueB, valueC, valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK, valueL, valueM, valueN, valueO, valueP, valueQ, valueR, valueS, valueT, valueU, valueV);
                }
            }
        }
    }

}
