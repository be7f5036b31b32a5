package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. It holds the owning world and the native query that the iteration
 * methods run against.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates the query, reads the 25 components of each matched entity and passes them to the callback.
    // A field the iterator does not provide is passed as null; a field not owned by the entity itself is read at index 0.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> void each(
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
            Component25WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> callback
    ) {
        // This check runs before any native call, so a destroyed query never reaches
        // ecs_query_iter.
        checkDestroyed();
        // The iterator lives in this confined arena, so it is freed when the try block ends, even
        // if the callback throws. It must be used only on the thread that called this method.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // A zero address means no iterator was produced; failing here stops ecs_iter_next from
            // being handed a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call rather than once per entity, so the lookup
            // cost does not grow with the number of matches.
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
            Component<W> componentW = world.componentRegistry().getComponent(componentClassW);
            Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
            Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);

            // Each size is used twice: as the element size given to ecs_field_w_size and as the
            // byte stride between rows when reading.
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

            // Each step yields one batch of matched entities with its own columns, so entities,
            // fields and count are all fetched again inside the loop. A query with no matches
            // never enters the loop, and the callback is then never called.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // Field indexes are zero-based and follow the order of the query's terms, so
                // componentClassA must describe the first term, componentClassB the second, and so
                // on up to index 24. The size passed must match that term's component, because
                // flecs uses it to check and stride the column.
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

                // This is the number of rows in the current batch. With a count of 0 the inner
                // loop is skipped.
                int count = ecs_iter_t.count(iterSeg);

                // Whether a field comes from the entity itself can differ from one batch to the
                // next, so this is read again on every call to ecs_iter_next rather than once
                // before the loop.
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

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored one per row, so row i here lines up with
                    // row i of every self field.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Offsets are in bytes, so the row index is scaled by the component size: with
                    // sizeA of 12, entity row 3 reads at offset 36, while a non-self field always
                    // reads at offset 0 because it holds one shared value for the whole batch.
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
                    X componentInstanceX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y componentInstanceY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);

                    // The callback runs once per matched entity, receiving the entity id first and
                    // then the components in the order A to Y. If it throws, iteration stops, and
                    // the exception propagates after the arena closes.
                    callback.accept(
                            entityId,
                            componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                            componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ,
                            componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT,
                            componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY
                    );
                }
            }
        }
    }
}
