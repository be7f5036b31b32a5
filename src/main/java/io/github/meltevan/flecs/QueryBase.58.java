package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared iteration over a native query owned by a world. Each call creates a fresh iterator, and
 * nothing from one iteration is kept once it returns.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates every result of this query and calls the callback for each row, passing nineteen
     * component values. The classes must be registered in the world's component registry and given
     * in the query's term order. Absent fields arrive as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> void each(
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
            Component19Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback
    ) {
        // Rejects use after the query was destroyed, before querySeg is handed to native code.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // The whole iteration therefore has to run on the calling thread, and iterSeg and the
        // field segments must not be used after each returns.
        try (var tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // ecs_query_iter hands back the iterator by value in tmpArena. A zero address is
            // treated as a failure before any native iteration call.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and their sizes are looked up once per call rather than once per result
            // or row. Each size is both the element size passed to ecs_field_w_size and the stride
            // for row offsets.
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

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Fields are fetched only after ecs_iter_next returns true, because each call
                // moves the iterator to a new result with its own column pointers. The byte index
                // is the term position in the query, 0 through 18, so the class arguments must
                // follow the query's term order.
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

                int count = ecs_iter_t.count(iterSeg);
                // A result with zero count and no table still carries field data (all fields match
                // on fixed sources), so it is visited once with i = 0. Without this the callback
                // would never run for such results.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }

                // isSelf is queried per result because the same term can be owned in one result
                // and shared in another.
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

                for (int i = 0; i < count; i++) {
                    // A field that is not owned by the iterated entity (isSelf false) points at
                    // one shared value, so every row reads offset 0. An owned field is an array
                    // indexed by row: with sizeA = 8, row 3 reads at byte 24. A zero address means
                    // the field has no data for this result, such as an optional term that did not
                    // match, so the callback receives null for it.
                    A instanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B instanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C instanceC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D instanceD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E instanceE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F instanceF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G instanceG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H instanceH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I instanceI = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J instanceJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K instanceK = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L instanceL = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M instanceM = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N instanceN = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O instanceO = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P instanceP = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q instanceQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R instanceR = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S instanceS = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);

                    // The callback runs once per row in the current result. Any component whose
                    // field was absent is passed as null.
                    callback.accept(instanceA, instanceB, instanceC, instanceD, instanceE, instanceF, instanceG, instanceH, instanceI, instanceJ, instanceK, instanceL, instanceM, instanceN, instanceO, instanceP, instanceQ, instanceR, instanceS);
                }
            }
        }
    }

    /**
     * Same as the plain 19-component each, but also passes each row's entity id. Results with zero
     * entities are skipped, whereas the plain variant visits a tableless result once.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> void each(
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
            Component19WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S> callback
    ) {
        // Same guard as the plain variant: querySeg is checked before any native call.
        this.checkDestroyed();
        try (var tmpArena = Arena.ofConfined()) {
            // Same arena rule as the plain variant: the iterator lives only inside this try block
            // and on the calling thread.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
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

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids for the current result, one 64-bit id per row, in the same row order
                // as owned field arrays.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Same order rule as the plain variant: index 0 through 18 must line up with the
                // query terms and with the class arguments.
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
                // Unlike the plain variant, a zero count is used as is here, so a result with no
                // table and no entities produces no callback calls.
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
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                for (int i = 0; i < count; i++) {
                    // Row i of the entities array pairs with row i of every owned field, so the id
                    // always matches the components passed alongside it.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Same per-field rule as in the plain variant: shared values are read at
                    // offset 0, owned arrays at i * size, and a zero field address yields null.
                    A instanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B instanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C instanceC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D instanceD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E instanceE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F instanceF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G instanceG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H instanceH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I instanceI = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J instanceJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K instanceK = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L instanceL = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M instanceM = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N instanceN = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O instanceO = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P instanceP = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q instanceQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R instanceR = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S instanceS = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);

                    // Called once per entity row with that entity's id first, followed by the
                    // components in the same order as the class arguments.
                    callback.accept(entityId, instanceA, instanceB, instanceC, instanceD, instanceE, instanceF, instanceG, instanceH, instanceI, instanceJ, instanceK, instanceL, instanceM, instanceN, instanceO, instanceP, instanceQ, instanceR, instanceS);
                }
            }
        }
    }
}
