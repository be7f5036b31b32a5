package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers. It holds the owning world and the native query segment that the
 * iteration methods run against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every entity the query matches and passes the callback the Iter, the row index and 22
     * component values, in argument order. A value is null when its field has no data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> void each(
            java.lang.Class<A> componentClassA,
            java.lang.Class<B> componentClassB,
            java.lang.Class<C> componentClassC,
            java.lang.Class<D> componentClassD,
            java.lang.Class<E> componentClassE,
            java.lang.Class<F> componentClassF,
            java.lang.Class<G> componentClassG,
            java.lang.Class<H> componentClassH,
            java.lang.Class<I> componentClassI,
            java.lang.Class<J> componentClassJ,
            java.lang.Class<K> componentClassK,
            java.lang.Class<L> componentClassL,
            java.lang.Class<M> componentClassM,
            java.lang.Class<N> componentClassN,
            java.lang.Class<O> componentClassO,
            java.lang.Class<P> componentClassP,
            java.lang.Class<Q> componentClassQ,
            java.lang.Class<R> componentClassR,
            java.lang.Class<S> componentClassS,
            java.lang.Class<T> componentClassT,
            java.lang.Class<U> componentClassU,
            java.lang.Class<V> componentClassV,
            Component22WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V> callback) {
        // This check runs before the native query segment is used, so a destroyed query fails here
        // instead of in native code.
        this.checkDestroyed();

        // The iterator lives in this confined arena and is freed when the try block exits. The
        // Iter and any field segments must not be kept or used after each returns, or from another
        // thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);

            // A native iterator with address 0 is rejected before any field is read from it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // The components are resolved once per call, not once per table or per row.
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
            Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
            Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
            Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
            Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
            Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
            Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
            Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
            Component<V> componentV = world.componentRegistry().getComponent(componentClassV);

            // The sizes are fixed for the whole call, so they are read once and reused both to
            // fetch fields and to compute row offsets.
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

            // A single Iter wrapper is reused for every table instead of being allocated per
            // batch. A callback that keeps it will see it change on the next table.
            Iter iter = new Iter(iterSeg, world);

            // Each successful step yields one table, and the loop ends once ecs_iter_next returns
            // false. Field pointers and count are only valid for the current step, so they are
            // fetched again inside the loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The Iter is re-pointed after every successful ecs_iter_next so the callback sees
                // the current table's state.
                iter.setIterSeg(iterSeg);

                // Field index n must line up with the n-th term of the query, so the class
                // arguments must be given in the query's term order. Each size must be the
                // registered size of the component at that index.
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

                // A table can report a count of 0, in which case the row loop does nothing.
                int count = ecs_iter_t.count(iterSeg);

                // When is_self is false, the field's data belongs to another entity rather than to
                // each row of the current table.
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

                for (int i = 0; i < count; i++) {
                    // A field whose address is 0 yields null (for example an optional term that
                    // has no data in this table). A non-self field holds one value shared by every
                    // row, so it is always read at offset 0. Otherwise row i starts at i * size
                    // bytes: with size 12, row 3 is read at byte 36.
                    A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentInstanceO = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentInstanceP = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentInstanceQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentInstanceR = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentInstanceS = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentInstanceT = (fieldT.address() == 0) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentInstanceU = (fieldU.address() == 0) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentInstanceV = (fieldV.address() == 0) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);

                    // i is the row inside the current table, not a running total, and it restarts
                    // at 0 for every table.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV);
                }
            }
        }
    }
}
