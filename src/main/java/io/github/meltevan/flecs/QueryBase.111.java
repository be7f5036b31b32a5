package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * This is the shared base for query types. It holds the owning world and the native query handle
 * that iteration runs against.
 */
public abstract class QueryBase {

    /**
     * The world provides the native world pointer for iteration and the component registry used to
     * map classes to components.
     */
    protected final World world;
    /**
     * This is the native query handle passed to ecs_query_iter each time iteration starts.
     */
    protected final MemorySegment querySeg;


    /**
     * Iterates the matching components with 26 component types and passes them to the callback.
     *
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param componentClassC the class of the third component
     * @param componentClassD the class of the fourth component
     * @param componentClassE the class of the fifth component
     * @param componentClassF the class of the sixth component
     * @param componentClassG the class of the seventh component
     * @param componentClassH the class of the eighth component
     * @param componentClassI the class of the ninth component
     * @param componentClassJ the class of the tenth component
     * @param componentClassK the class of the eleventh component
     * @param componentClassL the class of the twelfth component
     * @param componentClassM the class of the thirteenth component
     * @param componentClassN the class of the fourteenth component
     * @param componentClassO the class of the fifteenth component
     * @param componentClassP the class of the sixteenth component
     * @param componentClassQ the class of the seventeenth component
     * @param componentClassR the class of the eighteenth component
     * @param componentClassS the class of the nineteenth component
     * @param componentClassT the class of the twentieth component
     * @param componentClassU the class of the twenty-first component
     * @param componentClassV the class of the twenty-second component
     * @param componentClassW the class of the twenty-third component
     * @param componentClassX the class of the twenty-fourth component
     * @param componentClassY the class of the twenty-fifth component
     * @param componentClassZ the class of the twenty-sixth component
     * @param callback        the callback to trigger
     * @param <A>             the type of the first component
     * @param <B>             the type of the second component
     * @param <C>             the type of the third component
     * @param <D>             the type of the fourth component
     * @param <E>             the type of the fifth component
     * @param <F>             the type of the sixth component
     * @param <G>             the type of the seventh component
     * @param <H>             the type of the eighth component
     * @param <I>             the type of the ninth component
     * @param <J>             the type of the tenth component
     * @param <K>             the type of the eleventh component
     * @param <L>             the type of the twelfth component
     * @param <M>             the type of the thirteenth component
     * @param <N>             the type of the fourteenth component
     * @param <O>             the type of the fifteenth component
     * @param <P>             the type of the sixteenth component
     * @param <Q>             the type of the seventeenth component
     * @param <R>             the type of the eighteenth component
     * @param <S>             the type of the nineteenth component
     * @param <T>             the type of the twentieth component
     * @param <U>             the type of the twenty-first component
     * @param <V>             the type of the twenty-second component
     * @param <W>             the type of the twenty-third component
     * @param <X>             the type of the twenty-fourth component
     * @param <Y>             the type of the twenty-fifth component
     * @param <Z>             the type of the twenty-sixth component
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> void each(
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
            Component26WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback
    ) {
        // This check runs before querySeg reaches any native call.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // The Iter handed to the callback must not be kept or used after each returns, and it
        // cannot be used from another thread while iteration runs.
        try (Arena tmpArena = Arena.ofConfined()) {
            // The iterator struct is returned by value, and it is copied into memory taken from
            // tmpArena.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address is rejected before any field is read, so the loop never walks a null
            // iterator.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call rather than once per batch or row. The same
            // objects supply the sizes and the read methods used in the loop.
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
            Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);

            // Each size does two jobs. It is passed to ecs_field_w_size to fetch the field, and it
            // is used as the byte stride between rows when reading.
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

            // A single wrapper is created per call and reused for every batch.
            Iter iter = new Iter(iterSeg, world);

            // Each true result moves the iterator to the next batch of matching rows. The loop
            // ends when no batch is left, and an empty match runs the body zero times.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The wrapper is rebound before this batch's callbacks run, so it reflects the
                // batch they are called for.
                iter.setIterSeg(iterSeg);

                // The byte index n selects the nth term of the query, so the class arguments must
                // follow the query's term order. A class given in the wrong position would be read
                // with another term's size and layout. These pointers are only valid for the
                // current batch, so they are fetched again after every ecs_iter_next.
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

                // This is the number of rows in the current batch. A count of zero skips the inner
                // loop, and the next batch is fetched.
                final int count = ecs_iter_t.count(iterSeg);

                // Ownership can differ from one table to the next, so it is read once per batch.
                // It decides whether the read offset moves with the row index or stays at the
                // first element.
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

                for (int i = 0; i < count; i++) {
                    // A null field address means the term matched no data in this batch, and the
                    // callback gets null for that argument. Otherwise the offset is the row times
                    // the component size when the entity owns the value, and 0 when it does not,
                    // so every row shares the single value at the start of the field. For example,
                    // with sizeA 12 and row 4, the offset is 48 when isSelfA is true and 0 when it
                    // is false.
                    A componentA_instance = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentB_instance = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentC_instance = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentD_instance = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentE_instance = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentF_instance = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentG_instance = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentH_instance = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentI_instance = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentJ_instance = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentK_instance = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentL_instance = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentM_instance = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentN_instance = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentO_instance = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentP_instance = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentQ_instance = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentR_instance = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentS_instance = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentT_instance = (fieldT.address() == 0) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentU_instance = (fieldU.address() == 0) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentV_instance = (fieldV.address() == 0) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W componentW_instance = (fieldW.address() == 0) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X componentX_instance = (fieldX.address() == 0) ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y componentY_instance = (fieldY.address() == 0) ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z componentZ_instance = (fieldZ.address() == 0) ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);

                    // The callback runs once per row, in batch order, with the row index i counted
                    // within the current batch. Null arguments stand for fields that had no data
                    // in this batch.
                    callback.accept(iter, i, componentA_instance, componentB_instance, componentC_instance, componentD_instance, componentE_instance, componentF_instance, componentG_instance, componentH_instance, componentI_instance, componentJ_instance, componentK_instance, componentL_instance, componentM_instance, componentN_instance, componentO_instance, componentP_instance, componentQ_instance, componentR_instance, componentS_instance, componentT_instance, componentU_instance, componentV_instance, componentW_instance, componentX_instance, componentY_instance, componentZ_instance);
                }
            }
        }
    }
}
