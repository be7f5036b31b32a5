package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives 27 components per matched row, one for each class
     * argument in order, and returns the result of build().
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> Observer each(
        Class<A> clazzA, Class<B> clazzB, Class<C> clazzC, Class<D> clazzD, Class<E> clazzE,
        Class<F> clazzF, Class<G> clazzG, Class<H> clazzH, Class<I> clazzI, Class<J> clazzJ,
        Class<K> clazzK, Class<L> clazzL, Class<M> clazzM, Class<N> clazzN, Class<O> clazzO,
        Class<P> clazzP, Class<Q> clazzQ, Class<R> clazzR, Class<S> clazzS, Class<T> clazzT,
        Class<U> clazzU, Class<V> clazzV, Class<W> clazzW, Class<X> clazzX, Class<Y> clazzY,
        Class<Z> clazzZ, Class<AA> clazzAA,
        Component27Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> callback) {
        
        // Components are resolved from the world's registry up front, so the callback works only
        // with these resolved instances and does no per-event lookup.
        Component<A> componentA = world.componentRegistry().getComponent(clazzA);
        Component<B> componentB = world.componentRegistry().getComponent(clazzB);
        Component<C> componentC = world.componentRegistry().getComponent(clazzC);
        Component<D> componentD = world.componentRegistry().getComponent(clazzD);
        Component<E> componentE = world.componentRegistry().getComponent(clazzE);
        Component<F> componentF = world.componentRegistry().getComponent(clazzF);
        Component<G> componentG = world.componentRegistry().getComponent(clazzG);
        Component<H> componentH = world.componentRegistry().getComponent(clazzH);
        Component<I> componentI = world.componentRegistry().getComponent(clazzI);
        Component<J> componentJ = world.componentRegistry().getComponent(clazzJ);
        Component<K> componentK = world.componentRegistry().getComponent(clazzK);
        Component<L> componentL = world.componentRegistry().getComponent(clazzL);
        Component<M> componentM = world.componentRegistry().getComponent(clazzM);
        Component<N> componentN = world.componentRegistry().getComponent(clazzN);
        Component<O> componentO = world.componentRegistry().getComponent(clazzO);
        Component<P> componentP = world.componentRegistry().getComponent(clazzP);
        Component<Q> componentQ = world.componentRegistry().getComponent(clazzQ);
        Component<R> componentR = world.componentRegistry().getComponent(clazzR);
        Component<S> componentS = world.componentRegistry().getComponent(clazzS);
        Component<T> componentT = world.componentRegistry().getComponent(clazzT);
        Component<U> componentU = world.componentRegistry().getComponent(clazzU);
        Component<V> componentV = world.componentRegistry().getComponent(clazzV);
        Component<W> componentW = world.componentRegistry().getComponent(clazzW);
        Component<X> componentX = world.componentRegistry().getComponent(clazzX);
        Component<Y> componentY = world.componentRegistry().getComponent(clazzY);
        Component<Z> componentZ = world.componentRegistry().getComponent(clazzZ);
        Component<AA> componentAA = world.componentRegistry().getComponent(clazzAA);

        // Sizes are read once when the observer is built and captured by the lambda. Each event
        // therefore reuses them instead of querying the components again, and they also give the
        // byte stride between rows.
        long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size();
        long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size();
        long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size(); long sizeQ = componentQ.size(); long sizeR = componentR.size();
        long sizeS = componentS.size(); long sizeT = componentT.size(); long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size(); long sizeX = componentX.size();
        long sizeY = componentY.size(); long sizeZ = componentZ.size(); long sizeAA = componentAA.size();

        // The upcall stub is allocated in the world's arena, so it stays callable for as long as
        // that arena is open, and it is not freed when this builder goes away.
        MemorySegment useCallbackStub = ecs_iter_action_t.allocate(itMemorySegment -> {
            // Field index n reads the n-th term of the iterator, so the terms must line up with
            // clazzA through clazzAA in this order, indexes 0 to 26. If the order differs, sizes
            // and readers are applied to the wrong columns.
            MemorySegment dataA = flecs_h.ecs_field_w_size(itMemorySegment, sizeA, (byte) 0);
            MemorySegment dataB = flecs_h.ecs_field_w_size(itMemorySegment, sizeB, (byte) 1);
            MemorySegment dataC = flecs_h.ecs_field_w_size(itMemorySegment, sizeC, (byte) 2);
            MemorySegment dataD = flecs_h.ecs_field_w_size(itMemorySegment, sizeD, (byte) 3);
            MemorySegment dataE = flecs_h.ecs_field_w_size(itMemorySegment, sizeE, (byte) 4);
            MemorySegment dataF = flecs_h.ecs_field_w_size(itMemorySegment, sizeF, (byte) 5);
            MemorySegment dataG = flecs_h.ecs_field_w_size(itMemorySegment, sizeG, (byte) 6);
            MemorySegment dataH = flecs_h.ecs_field_w_size(itMemorySegment, sizeH, (byte) 7);
            MemorySegment dataI = flecs_h.ecs_field_w_size(itMemorySegment, sizeI, (byte) 8);
            MemorySegment dataJ = flecs_h.ecs_field_w_size(itMemorySegment, sizeJ, (byte) 9);
            MemorySegment dataK = flecs_h.ecs_field_w_size(itMemorySegment, sizeK, (byte) 10);
            MemorySegment dataL = flecs_h.ecs_field_w_size(itMemorySegment, sizeL, (byte) 11);
            MemorySegment dataM = flecs_h.ecs_field_w_size(itMemorySegment, sizeM, (byte) 12);
            MemorySegment dataN = flecs_h.ecs_field_w_size(itMemorySegment, sizeN, (byte) 13);
            MemorySegment dataO = flecs_h.ecs_field_w_size(itMemorySegment, sizeO, (byte) 14);
            MemorySegment dataP = flecs_h.ecs_field_w_size(itMemorySegment, sizeP, (byte) 15);
            MemorySegment dataQ = flecs_h.ecs_field_w_size(itMemorySegment, sizeQ, (byte) 16);
            MemorySegment dataR = flecs_h.ecs_field_w_size(itMemorySegment, sizeR, (byte) 17);
            MemorySegment dataS = flecs_h.ecs_field_w_size(itMemorySegment, sizeS, (byte) 18);
            MemorySegment dataT = flecs_h.ecs_field_w_size(itMemorySegment, sizeT, (byte) 19);
            MemorySegment dataU = flecs_h.ecs_field_w_size(itMemorySegment, sizeU, (byte) 20);
            MemorySegment dataV = flecs_h.ecs_field_w_size(itMemorySegment, sizeV, (byte) 21);
            MemorySegment dataW = flecs_h.ecs_field_w_size(itMemorySegment, sizeW, (byte) 22);
            MemorySegment dataX = flecs_h.ecs_field_w_size(itMemorySegment, sizeX, (byte) 23);
            MemorySegment dataY = flecs_h.ecs_field_w_size(itMemorySegment, sizeY, (byte) 24);
            MemorySegment dataZ = flecs_h.ecs_field_w_size(itMemorySegment, sizeZ, (byte) 25);
            MemorySegment dataAA = flecs_h.ecs_field_w_size(itMemorySegment, sizeAA, (byte) 26);
            
            // Count is the number of rows in this iteration, and the loop below calls the callback
            // once per row.
            int count = ecs_iter_t.count(itMemorySegment);

            // An iterator with no table and a zero count still calls the callback once. Every
            // field is then read at offset 0, because i is 0 on that single pass.
            if (count == 0 && ecs_iter_t.table(itMemorySegment).address() == 0L) {
                count = 1;
            }

            // The self flags are fetched once per callback invocation and reused for every row,
            // because they do not change across the rows of one iteration.
            final boolean isSelfA = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 4);
            final boolean isSelfF = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 6);
            final boolean isSelfH = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 8);
            final boolean isSelfJ = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 9);
            final boolean isSelfK = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 10);
            final boolean isSelfL = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 11);
            final boolean isSelfM = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 12);
            final boolean isSelfN = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 13);
            final boolean isSelfO = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 14);
            final boolean isSelfP = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 15);
            final boolean isSelfQ = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 16);
            final boolean isSelfR = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 17);
            final boolean isSelfS = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 18);
            final boolean isSelfT = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 19);
            final boolean isSelfU = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 20);
            final boolean isSelfV = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 21);
            final boolean isSelfW = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 22);
            final boolean isSelfX = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 23);
            final boolean isSelfY = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 24);
            final boolean isSelfZ = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 25);
            final boolean isSelfAA = flecs_h.ecs_field_is_self(itMemorySegment, (byte) 26);
            
            for (int i = 0; i < count; ++i) {
                // A field whose data address is 0 is passed to the callback as null. Self fields
                // advance one element per row. Non-self fields always read element 0, so every row
                // sees the same value. For example, with sizeA = 12 and i = 3, a self field reads
                // at byte offset 36 and a non-self field reads at offset 0.
                final A component1 = dataA.address() == 0L ? null : componentA.read(dataA, (isSelfA ? i : 0) * sizeA);
                final B component2 = dataB.address() == 0L ? null : componentB.read(dataB, (isSelfB ? i : 0) * sizeB);
                final C component3 = dataC.address() == 0L ? null : componentC.read(dataC, (isSelfC ? i : 0) * sizeC);
                final D component4 = dataD.address() == 0L ? null : componentD.read(dataD, (isSelfD ? i : 0) * sizeD);
                final E component5 = dataE.address() == 0L ? null : componentE.read(dataE, (isSelfE ? i : 0) * sizeE);
                final F component6 = dataF.address() == 0L ? null : componentF.read(dataF, (isSelfF ? i : 0) * sizeF);
                final G component7 = dataG.address() == 0L ? null : componentG.read(dataG, (isSelfG ? i : 0) * sizeG);
                final H component8 = dataH.address() == 0L ? null : componentH.read(dataH, (isSelfH ? i : 0) * sizeH);
                final I component9 = dataI.address() == 0L ? null : componentI.read(dataI, (isSelfI ? i : 0) * sizeI);
                final J component10 = dataJ.address() == 0L ? null : componentJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ);
                final K component11 = dataK.address() == 0L ? null : componentK.read(dataK, (isSelfK ? i : 0) * sizeK);
                final L component12 = dataL.address() == 0L ? null : componentL.read(dataL, (isSelfL ? i : 0) * sizeL);
                final M component13 = dataM.address() == 0L ? null : componentM.read(dataM, (isSelfM ? i : 0) * sizeM);
                final N component14 = dataN.address() == 0L ? null : componentN.read(dataN, (isSelfN ? i : 0) * sizeN);
                final O component15 = dataO.address() == 0L ? null : componentO.read(dataO, (isSelfO ? i : 0) * sizeO);
                final P component16 = dataP.address() == 0L ? null : componentP.read(dataP, (isSelfP ? i : 0) * sizeP);
                final Q component17 = dataQ.address() == 0L ? null : componentQ.read(dataQ, (isSelfQ ? i : 0) * sizeQ);
                final R component18 = dataR.address() == 0L ? null : componentR.read(dataR, (isSelfR ? i : 0) * sizeR);
                final S component19 = dataS.address() == 0L ? null : componentS.read(dataS, (isSelfS ? i : 0) * sizeS);
                final T component20 = dataT.address() == 0L ? null : componentT.read(dataT, (isSelfT ? i : 0) * sizeT);
                final U component21 = dataU.address() == 0L ? null : componentU.read(dataU, (isSelfU ? i : 0) * sizeU);
                final V component22 = dataV.address() == 0L ? null : componentV.read(dataV, (isSelfV ? i : 0) * sizeV);
                final W component23 = dataW.address() == 0L ? null : componentW.read(dataW, (isSelfW ? i : 0) * sizeW);
                final X component24 = dataX.address() == 0L ? null : componentX.read(dataX, (isSelfX ? i : 0) * sizeX);
                final Y component25 = dataY.address() == 0L ? null : componentY.read(dataY, (isSelfY ? i : 0) * sizeY);
                final Z component26 = dataZ.address() == 0L ? null : componentZ.read(dataZ, (isSelfZ ? i : 0) * sizeZ);
                final AA component27 = dataAA.address() == 0L ? null : componentAA.read(dataAA, (isSelfAA ? i : 0) * sizeAA);
                
                // Arguments are passed in the same order as the class parameters, so component1 is
                // of type A and component27 is of type AA.
                callback.accept(
                    component1, component2, component3, component4, component5, component6, component7, component8, component9, component10, component11, component12, component13, component14, component15, component16, component17, component18, component19, component20, component21, component22, component23, component24, component25, component26, component27
                );
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build(), because build() is the
        // step that consumes desc.
        ecs_observer_desc_t.callback(desc, useCallbackStub);

        return build();
    }

}
