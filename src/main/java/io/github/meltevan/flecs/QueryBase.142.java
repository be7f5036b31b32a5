package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the shared base for query wrappers, holding the owning world and the native query
 * segment that the iteration methods pass to flecs.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * This visits every entity matched by the query and passes its id plus thirty component values
     * to the callback. The thirty classes must correspond, in order, to the query's first thirty
     * terms.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> void each(
            final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC,
            final Class<D> componentClassD, final Class<E> componentClassE, final Class<F> componentClassF,
            final Class<G> componentClassG, final Class<H> componentClassH, final Class<I> componentClassI,
            final Class<J> componentClassJ, final Class<K> componentClassK, final Class<L> componentClassL,
            final Class<M> componentClassM, final Class<N> componentClassN, final Class<O> componentClassO,
            final Class<P> componentClassP, final Class<Q> componentClassQ, final Class<R> componentClassR,
            final Class<S> componentClassS, final Class<T> componentClassT, final Class<U> componentClassU,
            final Class<V> componentClassV, final Class<W> componentClassW, final Class<X> componentClassX,
            final Class<Y> componentClassY, final Class<Z> componentClassZ, final Class<AA> componentClassAA,
            final Class<AB> componentClassAB, final Class<AC> componentClassAC, final Class<AD> componentClassAD,
            final Component30WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {

        // This fails fast if the query has been destroyed, before its native segment is handed to
        // flecs.
        checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator struct lives in the confined temporary arena and is freed when the try
            // block exits. It must not outlive this call, and the whole iteration runs on the
            // calling thread.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. It is rejected before any component
            // lookup or native iteration is attempted.
            if (iterSeg.address() == 0L)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            // Component handles are resolved once per call, before iterating, so registry lookups
            // are not repeated for each entity.
            final Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            final Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            final Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            final Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            final Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            final Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            final Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            final Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            final Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            final Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            final Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            final Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
            final Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
            final Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
            final Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
            final Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
            final Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
            final Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
            final Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
            final Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
            final Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
            final Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
            final Component<W> componentW = world.componentRegistry().getComponent(componentClassW);
            final Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
            final Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);
            final Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);
            final Component<AA> componentAA = world.componentRegistry().getComponent(componentClassAA);
            final Component<AB> componentAB = world.componentRegistry().getComponent(componentClassAB);
            final Component<AC> componentAC = world.componentRegistry().getComponent(componentClassAC);
            final Component<AD> componentAD = world.componentRegistry().getComponent(componentClassAD);
            // The sizes are read once and used twice: as the expected element size passed to
            // ecs_field_w_size, and as the byte stride when reading a row. A size that differs
            // from the native column's element size would misplace every read after row 0.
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
            final long sizeAD = componentAD.size();

            // Each successful step yields one batch of matching rows. Iteration ends when this
            // returns false, after which the iterator is not used again.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                final MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indices 0 to 29 follow the query's term order, so the class arguments and
                // callback parameters must be listed in the same order as the terms. The fields
                // are fetched again after every ecs_iter_next because each result can come from a
                // different table with its own columns.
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
                final MemorySegment fieldAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29);
                // count is the number of rows in the current result. When it is 0, the entity loop
                // is skipped and the fields are never read.
                final int count = ecs_iter_t.count(iterSeg);

                // Whether a field is owned by the matched entity can change from one result to the
                // next, so this is checked per result, not once per call. Within a result it is
                // constant for all rows, which is why it sits outside the entity loop.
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
                final boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);

                for (int i = 0; i < count; i++) {
                    // The entities array holds one 64-bit id per row, and index i matches the same
                    // row in every self-owned field.
                    final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A field whose address is 0 has no data in this result, for example an
                    // optional term the current table does not match, so that component is passed
                    // as null. For a self-owned field each row has its own value, at offset i *
                    // size. A field not owned by the entity holds one shared value, so every row
                    // reads offset 0. For example, with sizeA = 12 and i = 3, a self field reads
                    // at byte 36 and a shared field still reads at byte 0.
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
                    final AA componentInstanceAA = fieldAA.address() == 0L ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    final AB componentInstanceAB = fieldAB.address() == 0L ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                    final AC componentInstanceAC = fieldAC.address() == 0L ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                    final AD componentInstanceAD = fieldAD.address() == 0L ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);

                    // The callback runs once per matched row with that row's entity id. Any
                    // component whose field was absent in this result is passed as null.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC,
                            componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG,
                            componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK,
                            componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS,
                            componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW,
                            componentInstanceX, componentInstanceY, componentInstanceZ, componentInstanceAA,
                            componentInstanceAB, componentInstanceAC, componentInstanceAD);
                }
            }
        }
    }

}
