package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for all query wrappers.
 * Holds the shared infrastructure (the World reference and the native ecs_query_t* segment)
 * that every typed query variant needs.
 */
public abstract class QueryBase {

    /**
     * Supplies the native world segment and the component registry used to turn classes into sizes
     * and readers.
     */
    protected final World world;

    /**
     * Native ecs_query_t* passed to every iteration. It must stay valid for as long as each is
     * running.
     */
    protected final MemorySegment querySeg;

    /**
     * Visits every row matched by the query and passes the callback 29 component values in field
     * order. Any value can be null when its field has no data. The class arguments are matched to
     * fields by position, not by type.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Component29Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback) {
        // Must stay ahead of ecs_query_iter, which is the first use of querySeg here.
        checkDestroyed();

        // The confined arena holds the iterator struct that ecs_query_iter returns by value. It is
        // freed when this block exits, so iterSeg must not outlive the call, and only the calling
        // thread may touch it.
        try (final Arena tmpArena = Arena.ofConfined()) {
            // Starts a new iteration over querySeg in this world. Each call to each walks all
            // matches from the start.
            final MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // An iterator at address 0 cannot be advanced, so the call fails before any component
            // lookup or callback runs.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component lookups are done once per call, before any results are read, rather than
            // per result or per row.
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
            final Component<AB> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
            final Component<AC> componentAC = this.world.componentRegistry().getComponent(componentClassAC);

            // Element sizes in bytes. They are passed to ecs_field_w_size and used as the row
            // stride when reading.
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
            final long sizeAB = componentAB.size();
            final long sizeAC = componentAC.size();

            // Each step moves to the next matched result. Field pointers, count and self flags
            // belong to that result only and are refetched every time.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field indexes 0 to 28 must follow the order of the type parameters, which must
                // also be the order of the query's terms. Swapping a class argument without
                // reordering the terms reads one component's bytes with another component's size
                // and layout.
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
                final MemorySegment fieldAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27);
                final MemorySegment fieldAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28);

                // Number of entities in the current result. This bounds the row index, so each
                // self field's data must hold at least count * size bytes.
                int count = ecs_iter_t.count(iterSeg);

                // A result without a table still yields one callback invocation
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }

                // Whether a field is self can change from one result to the next, so it is fetched
                // inside the outer loop rather than once per call.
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
                final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                final boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);

                for (int i = 0; i < count; i++) {
                    // Row offset in bytes. A self field has one value per entity, so row i sits at
                    // i * sizeA (with sizeA = 8, row 3 starts at byte 24). A field matched on
                    // another entity has a single value, so every row reads offset 0. A field
                    // whose address is 0 has no data in this result and is passed to the callback
                    // as null.
                    final A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    final B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    final C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    final D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    final E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    final F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    final G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    final H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    final I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    final J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    final K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    final L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    final M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    final N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    final O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    final P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    final Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    final R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    final S componentInstanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    final T componentInstanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    final U componentInstanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    final V componentInstanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    final W componentInstanceW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    final X componentInstanceX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    final Y componentInstanceY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    final Z componentInstanceZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    final AA componentInstanceAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    final AB componentInstanceAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                    final AC componentInstanceAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);

                    // Invoked once per row, on the calling thread, while the iterator and arena
                    // are still open. An exception thrown here leaves both loops and closes the
                    // arena.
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
                            componentInstanceAA,
                            componentInstanceAB,
                            componentInstanceAC
                    );
                }
            }
        }
    }
}
