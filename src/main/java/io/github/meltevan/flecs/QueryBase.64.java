package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for high-level query iterators.
 */
public abstract class QueryBase {

    /**
     * The world supplies the native world handle and the component registry used to map classes to
     * component layouts.
     */
    protected final World world;
    /**
     * This is the native query handle passed to ecs_query_iter together with the world handle.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates over all entities matching this query, invoking the callback
     * for each entity with the requested component instances.
     *
     * @param <A>                  the first component type
     * @param <B>                  the second component type
     * @param componentClassA      the first component class
     * @param componentClassB      the second component class
     * @param callback             the per-entity callback
     */
    public <A, B, C, D, E, F,G, H, I, J, K, L, M, N, O, P, Q, R, S, T> void each(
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
            Component20Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback
    ) {
        // Each class is matched to the query term at the same position: the first class reads
        // field 0 and the twentieth reads field 19. Passing the classes in a different order than
        // the query's terms reads memory with the wrong component's layout. The destroyed check
        // runs before querySeg is handed to native code.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena and freed when the try block
        // ends. Iteration therefore has to finish inside this block and on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A null iterator segment cannot be advanced, so this fails early rather than passing
            // address zero to ecs_iter_next.
            if (iterSeg.address() == MemorySegment.NULL.address()) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are resolved once per call, not once per result or entity. The same
            // Component objects are reused for every table the query visits.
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

            // Sizes are fetched once and used for two things: the size argument to
            // ecs_field_w_size and the stride between consecutive elements of a field. Each size
            // must equal the byte size of that field's component.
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

            // Each successful ecs_iter_next yields one result with its own field arrays and count.
            // Everything below is re-read on every pass.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The byte argument is the zero-based field index, so it must stay in step with
                // the class order.
                MemorySegment arrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment arrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment arrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment arrD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment arrE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment arrF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment arrG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment arrH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment arrI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment arrJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment arrK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment arrL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment arrM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment arrN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment arrO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment arrP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment arrQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment arrR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment arrS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment arrT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);

                // This is the number of entities in the current result, and so the number of
                // callback invocations for it.
                int count = ecs_iter_t.count(iterSeg);
                // No table and no entities: the callback still runs once
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    // With count raised to 1, every field that has data is read once at offset 0.
                    count = 1;
                }

                // When a field does not come from the matched entity itself, it holds a single
                // value. That value is read at offset 0 for every entity in the result instead of
                // at offset i * size.
                boolean isA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);

                // The offset is computed as a long because the size is a long, so i * size cannot
                // overflow int. For example, with a self field of size 12, entity 3 reads at byte
                // 36. A field that is not self reads at byte 0 for every entity.
                for (int i = 0; i < count; i++) {
                    // A field whose array address is zero has no data for this result. The
                    // callback receives null in that argument, so callbacks must handle null for
                    // such terms.
                    A aComp = (arrA.address() == 0) ? null : componentA.read(arrA, (isA ? i : 0) * sizeA);
                    B bComp = (arrB.address() == 0) ? null : componentB.read(arrB, (isB ? i : 0) * sizeB);
                    C cComp = (arrC.address() == 0) ? null : componentC.read(arrC, (isC ? i : 0) * sizeC);
                    D dComp = (arrD.address() == 0) ? null : componentD.read(arrD, (isD ? i : 0) * sizeD);
                    E eComp = (arrE.address() == 0) ? null : componentE.read(arrE, (isE ? i : 0) * sizeE);
                    F fComp = (arrF.address() == 0) ? null : componentF.read(arrF, (isF ? i : 0) * sizeF);
                    G gComp = (arrG.address() == 0) ? null : componentG.read(arrG, (isG ? i : 0) * sizeG);
                    H hComp = (arrH.address() == 0) ? null : componentH.read(arrH, (isH ? i : 0) * sizeH);
                    I iComp = (arrI.address() == 0) ? null : componentI.read(arrI, (isI ? i : 0) * sizeI);
                    J jComp = (arrJ.address() == 0) ? null : componentJ.read(arrJ, (isJ ? i : 0) * sizeJ);
                    K kComp = (arrK.address() == 0) ? null : componentK.read(arrK, (isK ? i : 0) * sizeK);
                    L lComp = (arrL.address() == 0) ? null : componentL.read(arrL, (isL ? i : 0) * sizeL);
                    M mComp = (arrM.address() == 0) ? null : componentM.read(arrM, (isM ? i : 0) * sizeM);
                    N nComp = (arrN.address() == 0) ? null : componentN.read(arrN, (isN ? i : 0) * sizeN);
                    O oComp = (arrO.address() == 0) ? null : componentO.read(arrO, (isO ? i : 0) * sizeO);
                    P pComp = (arrP.address() == 0) ? null : componentP.read(arrP, (isP ? i : 0) * sizeP);
                    Q qComp = (arrQ.address() == 0) ? null : componentQ.read(arrQ, (isQ ? i : 0) * sizeQ);
                    R rComp = (arrR.address() == 0) ? null : componentR.read(arrR, (isR ? i : 0) * sizeR);
                    S sComp = (arrS.address() == 0) ? null : componentS.read(arrS, (isS ? i : 0) * sizeS);
                    T tComp = (arrT.address() == 0) ? null : componentT.read(arrT, (isT ? i : 0) * sizeT);

                    // The callback is called once per entity, in the order the iterator returns
                    // results and then in row order within each result.
                    callback.accept(aComp, bComp, cComp, dComp, eComp, fComp, gComp, hComp, iComp, jComp, kComp, lComp, mComp, nComp, oComp, pComp, qComp, rComp, sComp, tComp);
                }
            }
        }
    }

    /**
     * Iterates over all entities matching the query, providing an additional
     * <em>first</em> argument containing the entity id.
     *
     * @param <A>                 the first component type
     * @param <B>                 the second component type
     * @param componentClassA     the first component class
     * @param componentClassB     the second component class
     * @param callback            the per-entity callback including entity id
     */
    public <A, B, C, D, E, F,G, H, I, J, K, L, M, N, O, P, Q, R, S, T> void each(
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
            Component20WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback
    ) {
        // This overload adds the entity id as the first callback argument. The term-order rules of
        // the first overload apply here unchanged.
        checkDestroyed();
        // The iterator lives in this confined arena, so iteration must complete inside the try
        // block on this thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            if (iterSeg.address() == MemorySegment.NULL.address()) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Classes are resolved in the same order as the query terms. Field k is read with the
            // k-th class.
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

            // Each size doubles as the element stride within its field array and must equal that
            // component's byte size.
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

            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The entity array is fetched on every result because each result can cover a
                // different table with its own rows.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indices 0 to 19 must follow the class order given to this method.
                MemorySegment arrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment arrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment arrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment arrD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment arrE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment arrF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment arrG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment arrH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment arrI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment arrJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment arrK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment arrL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment arrM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment arrN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment arrO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment arrP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment arrQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment arrR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment arrS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment arrT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);

                // Unlike the overload without entity ids, count is not raised to 1 when there are
                // no entities. A result with no table or entities therefore produces no callback.
                int count = ecs_iter_t.count(iterSeg);

                // A field that is not self shares one value across the result, so its offset stays
                // at 0 for every entity.
                boolean isA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values, so entity i sits at byte i * 8 in the entity
                    // array. For example, i = 5 reads bytes 40 to 47.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A zero field address yields null for that argument. Otherwise the element is
                    // read at i * size, or at 0 for a shared field.
                    A aComp = (arrA.address() == 0) ? null : componentA.read(arrA, (isA ? i : 0) * sizeA);
                    B bComp = (arrB.address() == 0) ? null : componentB.read(arrB, (isB ? i : 0) * sizeB);
                    C cComp = (arrC.address() == 0) ? null : componentC.read(arrC, (isC ? i : 0) * sizeC);
                    D dComp = (arrD.address() == 0) ? null : componentD.read(arrD, (isD ? i : 0) * sizeD);
                    E eComp = (arrE.address() == 0) ? null : componentE.read(arrE, (isE ? i : 0) * sizeE);
                    F fComp = (arrF.address() == 0) ? null : componentF.read(arrF, (isF ? i : 0) * sizeF);
                    G gComp = (arrG.address() == 0) ? null : componentG.read(arrG, (isG ? i : 0) * sizeG);
                    H hComp = (arrH.address() == 0) ? null : componentH.read(arrH, (isH ? i : 0) * sizeH);
                    I iComp = (arrI.address() == 0) ? null : componentI.read(arrI, (isI ? i : 0) * sizeI);
                    J jComp = (arrJ.address() == 0) ? null : componentJ.read(arrJ, (isJ ? i : 0) * sizeJ);
                    K kComp = (arrK.address() == 0) ? null : componentK.read(arrK, (isK ? i : 0) * sizeK);
                    L lComp = (arrL.address() == 0) ? null : componentL.read(arrL, (isL ? i : 0) * sizeL);
                    M mComp = (arrM.address() == 0) ? null : componentM.read(arrM, (isM ? i : 0) * sizeM);
                    N nComp = (arrN.address() == 0) ? null : componentN.read(arrN, (isN ? i : 0) * sizeN);
                    O oComp = (arrO.address() == 0) ? null : componentO.read(arrO, (isO ? i : 0) * sizeO);
                    P pComp = (arrP.address() == 0) ? null : componentP.read(arrP, (isP ? i : 0) * sizeP);
                    Q qComp = (arrQ.address() == 0) ? null : componentQ.read(arrQ, (isQ ? i : 0) * sizeQ);
                    R rComp = (arrR.address() == 0) ? null : componentR.read(arrR, (isR ? i : 0) * sizeR);
                    S sComp = (arrS.address() == 0) ? null : componentS.read(arrS, (isS ? i : 0) * sizeS);
                    T tComp = (arrT.address() == 0) ? null : componentT.read(arrT, (isT ? i : 0) * sizeT);

                    // The entity id comes first, followed by the components in the same order as
                    // the classes.
                    callback.accept(entityId, aComp, bComp, cComp, dComp, eComp, fComp, gComp, hComp, iComp, jComp, kComp, lComp, mComp, nComp, oComp, pComp, qComp, rComp, sComp, tComp);
                }
            }
        }
    }

}
