package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched row with 23 component values, in the same order as the
     * query's first 23 fields. Each class is resolved through the world's component registry, and
     * a field with no data is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Component23Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {
        // This check must come before any native call, since querySeg is passed straight to the
        // iterator.
        this.checkDestroyed();
        // The confined arena backs the iterator struct and frees it when the try block exits. The
        // iterator therefore must not escape this method, and the callback runs on the calling
        // thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address here means no iterator was produced. Failing early avoids passing it
            // to ecs_iter_next.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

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

            // Component sizes do not change during iteration, so they are read once, outside the
            // result loop. They serve both as the size given to each field lookup and as the
            // stride for row offsets.
            long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size(); long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size(); long sizeQ = componentQ.size(); long sizeR = componentR.size(); long sizeS = componentS.size(); long sizeT = componentT.size(); long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size();
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field pointers are fetched again for every result because each result can come
                // from a different table. Index n must be the query's nth term, so the class order
                // passed in has to match the order of the terms in the query.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0); MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1); MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2); MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3); MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4); MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5); MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6); MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7); MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8); MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9); MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte)10); MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte)11); MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte)12); MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte)13); MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte)14); MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte)15); MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte)16); MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte)17); MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte)18); MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte)19); MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte)20); MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte)21); MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte)22);

                // The number of rows in the current result, and so the number of callback
                // invocations for it.
                int count = ecs_iter_t.count(iterSeg);
                // An iterator without a table (e.g. a singleton match) still yields one result
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                // Whether a field is matched on the entity itself can differ between results, so
                // it is re-read per result rather than once before the loop.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1); boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3); boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5); boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7); boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9); boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10); boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11); boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12); boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13); boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14); boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15); boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16); boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17); boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte)18); boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte)19); boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte)20); boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte)21); boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte)22);

                for (int i = 0; i < count; i++) {
                    // Fields not matched on the entity itself hold a single shared value, so every
                    // row reads offset 0; self fields step by row. With sizeA = 8, row 3 reads
                    // offset 24 when self and offset 0 otherwise. A zero field address means the
                    // field has no data for this result, and the callback receives null in that
                    // position.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentInstanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentInstanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentInstanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentInstanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W componentInstanceW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    // Any exception thrown by the callback propagates out of the loop. The arena
                    // still closes, and no further rows are visited.
                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW);
                }
            }
        }
    }
}
