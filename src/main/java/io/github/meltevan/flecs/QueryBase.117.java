package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for query types: it holds the owning world and the native query, and provides typed
 * per-entity iteration over the query's terms.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * The generic component types cannot be checked against the native data, so each component's
     * read result is trusted to match its class.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> void each(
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
            Component27Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> callback
    ) {
        // This is checked before any native call so that a destroyed query is never passed to
        // flecs.
        this.checkDestroyed();
        // The iterator is allocated in this confined arena and is released when the try block
        // exits, including when the callback throws. The arena, and so the iterator, can only be
        // used from the thread that opened it, and iterSeg must not be kept after this method
        // returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator struct is returned by value into tmpArena rather than pointing into the
            // world.
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // An iterator at address 0 cannot be advanced, so iteration stops before any component
            // lookup or callback.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call rather than once per result or entity. A class
            // the registry cannot resolve fails here, before any callback runs.
            final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            final Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            final Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            final Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            final Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            final Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            final Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            final Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            final Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            final Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
            final Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            final Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            final Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
            final Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
            final Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
            final Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
            final Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);
            final Component<T> componentT = this.world.componentRegistry().getComponent(componentClassT);
            final Component<U> componentU = this.world.componentRegistry().getComponent(componentClassU);
            final Component<V> componentV = this.world.componentRegistry().getComponent(componentClassV);
            final Component<W> componentW = this.world.componentRegistry().getComponent(componentClassW);
            final Component<X> componentX = this.world.componentRegistry().getComponent(componentClassX);
            final Component<Y> componentY = this.world.componentRegistry().getComponent(componentClassY);
            final Component<Z> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
            final Component<AA> componentAA = this.world.componentRegistry().getComponent(componentClassAA);

            // Sizes are read once and reused for both field lookup and the per-entity offset.
            final long sizeA = componentA.size();
            final long sizeB = componentB.size();
            final long sizeC = componentC.size();
            final long sizeD = componentD.size();
            final long sizeE = componentE.size();
            final long sizeF = componentF.size();
            final long sizeG = componentG.size();
            final long sizeH = componentH.size();
            final long sizeI = componentI.size();
            final long sizeJ = componentJ.size();
            final long sizeK = componentK.size();
            final long sizeL = componentL.size();
            final long sizeM = componentM.size();
            final long sizeN = componentN.size();
            final long sizeO = componentO.size();
            final long sizeP = componentP.size();
            final long sizeQ = componentQ.size();
            final long sizeR = componentR.size();
            final long sizeS = componentS.size();
            final long sizeT = componentT.size();
            final long sizeU = componentU.size();
            final long sizeV = componentV.size();
            final long sizeW = componentW.size();
            final long sizeX = componentX.size();
            final long sizeY = componentY.size();
            final long sizeZ = componentZ.size();
            final long sizeAA = componentAA.size();

            // Each call moves the iterator to the next result. Fields, count, table and self flags
            // are fetched again inside the loop because they can differ from one result to the
            // next.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The byte argument is the term index, so the class order passed to this method
                // must match the term order of the query. A maps to term 0 and AA to term 26. The
                // size passed must be the registered size of the component read from that term, or
                // the returned column is sized wrongly for the reads below.
                final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                final MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                final MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                final MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                final MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                final MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                final MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                final MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                final MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                final MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                final MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                final MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                final MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                final MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                final MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                final MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                final MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25);
                final MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26);

                // A result without a table still yields exactly one callback
                int count = ecs_iter_t.count(iterSeg);
                // A count of 0 is raised to 1 only when there is no table. An empty table keeps
                // count at 0, so that result produces no callback.
                if (count == 0) {
                    final MemorySegment defaultTable = ecs_iter_t.table(iterSeg);
                    if (defaultTable.address() == 0L) {
                        count = 1;
                    }
                }

                // These flags are per result, since whether a term is matched on the entity itself
                // can change from one result to the next.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                final boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                final boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                final boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                final boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);

                // The callback runs once for each entity in the current result, in table order.
                for (int i = 0; i < count; i++) {
                    // A field that is not self-owned (for example one matched on a parent or a
                    // singleton) holds a single value shared by every entity in the result, so its
                    // offset stays 0 instead of advancing with i. With sizeA = 8 and i = 3, a self
                    // field reads at byte 24 and a shared one at byte 0. A zero field address
                    // means the term has no data in this result, and the callback gets null for
                    // that argument.
                    final A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    final B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    final C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    final D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    final E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    final F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    final G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    final H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    final I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    final J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    final K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    final L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    final M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    final N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    final O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    final P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    final Q componentInstanceQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    final R componentInstanceR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    final S componentInstanceS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    final T componentInstanceT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    final U componentInstanceU = fieldU.address() == 0L ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    final V componentInstanceV = fieldV.address() == 0L ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    final W componentInstanceW = fieldW.address() == 0L ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    final X componentInstanceX = fieldX.address() == 0L ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    final Y componentInstanceY = fieldY.address() == 0L ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    final Z componentInstanceZ = fieldZ.address() == 0L ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    // All 27 values are read before the callback runs, so the callback sees one
                    // consistent snapshot of entity i.
                    final AA componentInstanceAA = fieldAA.address() == 0L ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);

                    //noinspection NullableProblems
                    callback.accept(
                            componentInstanceA,
                            componentInstanceB,
                            componentInstanceC,
                            componentInstanceD,
                            componentInstanceE,
                            componentInstanceF,
                            componentInstanceG,
                            componentInstanceH,
                            componentInstanceI,
                            componentInstanceJ,
                            componentInstanceK,
                            componentInstanceL,
                            componentInstanceM,
                            componentInstanceN,
                            componentInstanceO,
                            componentInstanceP,
                            componentInstanceQ,
                            componentInstanceR,
                            componentInstanceS,
                            componentInstanceT,
                            componentInstanceU,
                            componentInstanceV,
                            componentInstanceW,
                            componentInstanceX,
                            componentInstanceY,
                            componentInstanceZ,
                            componentInstanceAA
                    );
                }
            }
        }
    }
}
