package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Builder base that adds the 25-component each overload. It reads each matched row's component
 * values and passes them to a single callback.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that each fills with the callback before building.
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback receiving the iterator, the row index and 25 component values per
     * matched row, and returns the built observer.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> Observer each(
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
            Component25WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> callback) {

        // Components are looked up in the same order as the type parameters A through Y. That
        // order fixes the field indexes used below.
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

        // Sizes are resolved once, outside the callback, so each native invocation reuses them
        // instead of querying the registry again. The lambda also needs them as effectively final
        // captures.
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

        // The upcall stub is allocated in the world's arena and lives until that arena closes.
        // Each call to each allocates a new stub that is not freed before then.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // One Iter wrapper is created per native invocation and passed unchanged to the
            // callback for every row of that batch.
            final Iter iter = this.iterFor(iterSegment);

            // Field index N is paired with the Nth class argument, from 0 for A up to 24 for Y.
            // Reordering either list puts the wrong size and reader on a column. The index is
            // passed as a byte, which the C signature expects.
            final MemorySegment dataA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            final MemorySegment dataB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            final MemorySegment dataC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            final MemorySegment dataD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            final MemorySegment dataE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
            final MemorySegment dataF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
            final MemorySegment dataG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
            final MemorySegment dataH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
            final MemorySegment dataI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
            final MemorySegment dataJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
            final MemorySegment dataK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
            final MemorySegment dataL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
            final MemorySegment dataM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
            final MemorySegment dataN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
            final MemorySegment dataO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
            final MemorySegment dataP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
            final MemorySegment dataQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
            final MemorySegment dataR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
            final MemorySegment dataS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
            final MemorySegment dataT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
            final MemorySegment dataU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
            final MemorySegment dataV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
            final MemorySegment dataW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22);
            final MemorySegment dataX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23);
            final MemorySegment dataY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24);

            // The native row count is narrowed to int to drive the loop. Zero rows means the
            // callback is never invoked for this iteration.
            final int count = (int) ecs_iter_t.count(iterSegment);

            // A field that is not matched on the entity itself holds a single shared value rather
            // than one per row. The row loop then reads element 0 for every row instead of
            // indexing by i.
            boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);

            // Field pointers and self flags are fetched once per batch above. Only the per-row
            // reads happen inside this loop.
            for (int i = 0; i < count; i++) {
                // A null address means the field has no data for this iteration, so the callback
                // gets null for that argument rather than a read. Every argument of the callback
                // can therefore be null. The offset is computed in long arithmetic because the int
                // row index is multiplied by a long size, so large tables cannot overflow int. For
                // example, with isSelfA true, row 3 and sizeA 8, the read starts at byte 24.
                final A valueA = dataA.address() == 0 ? null : componentA.read(dataA, (isSelfA ? i : 0) * sizeA);
                final B valueB = dataB.address() == 0 ? null : componentB.read(dataB, (isSelfB ? i : 0) * sizeB);
                final C valueC = dataC.address() == 0 ? null : componentC.read(dataC, (isSelfC ? i : 0) * sizeC);
                final D valueD = dataD.address() == 0 ? null : componentD.read(dataD, (isSelfD ? i : 0) * sizeD);
                final E valueE = dataE.address() == 0 ? null : componentE.read(dataE, (isSelfE ? i : 0) * sizeE);
                final F valueF = dataF.address() == 0 ? null : componentF.read(dataF, (isSelfF ? i : 0) * sizeF);
                final G valueG = dataG.address() == 0 ? null : componentG.read(dataG, (isSelfG ? i : 0) * sizeG);
                final H valueH = dataH.address() == 0 ? null : componentH.read(dataH, (isSelfH ? i : 0) * sizeH);
                final I valueI = dataI.address() == 0 ? null : componentI.read(dataI, (isSelfI ? i : 0) * sizeI);
                final J valueJ = dataJ.address() == 0 ? null : componentJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ);
                final K valueK = dataK.address() == 0 ? null : componentK.read(dataK, (isSelfK ? i : 0) * sizeK);
                final L valueL = dataL.address() == 0 ? null : componentL.read(dataL, (isSelfL ? i : 0) * sizeL);
                final M valueM = dataM.address() == 0 ? null : componentM.read(dataM, (isSelfM ? i : 0) * sizeM);
                final N valueN = dataN.address() == 0 ? null : componentN.read(dataN, (isSelfN ? i : 0) * sizeN);
                final O valueO = dataO.address() == 0 ? null : componentO.read(dataO, (isSelfO ? i : 0) * sizeO);
                final P valueP = dataP.address() == 0 ? null : componentP.read(dataP, (isSelfP ? i : 0) * sizeP);
                final Q valueQ = dataQ.address() == 0 ? null : componentQ.read(dataQ, (isSelfQ ? i : 0) * sizeQ);
                final R valueR = dataR.address() == 0 ? null : componentR.read(dataR, (isSelfR ? i : 0) * sizeR);
                final S valueS = dataS.address() == 0 ? null : componentS.read(dataS, (isSelfS ? i : 0) * sizeS);
                final T valueT = dataT.address() == 0 ? null : componentT.read(dataT, (isSelfT ? i : 0) * sizeT);
                final U valueU = dataU.address() == 0 ? null : componentU.read(dataU, (isSelfU ? i : 0) * sizeU);
                final V valueV = dataV.address() == 0 ? null : componentV.read(dataV, (isSelfV ? i : 0) * sizeV);
                final W valueW = dataW.address() == 0 ? null : componentW.read(dataW, (isSelfW ? i : 0) * sizeW);
                final X valueX = dataX.address() == 0 ? null : componentX.read(dataX, (isSelfX ? i : 0) * sizeX);
                final Y valueY = dataY.address() == 0 ? null : componentY.read(dataY, (isSelfY ? i : 0) * sizeY);

                // Arguments are passed in field order: the iterator, the row index, then the
                // values for A through Y.
                callback.accept(iter, i, valueA, valueB, valueC, valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK, valueL, valueM, valueN, valueO, valueP, valueQ, valueR, valueS, valueT, valueU, valueV, valueW, valueX, valueY);
            }
        }, world.arena());

        // The stub must be stored in the descriptor before build, which creates the observer from
        // this descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        return this.build();
    }

}
