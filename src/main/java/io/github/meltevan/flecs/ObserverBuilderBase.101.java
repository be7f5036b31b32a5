package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

// Builds an observer over 29 component types and passes each matched set of components to a callback.
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor into which the callback stub is written before building.
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that receives 29 component values per matched entity and returns the
     * observer created by build(). Any argument whose field has no data arrives as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC>
    Observer each(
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
            Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            Component29Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback
    ) {
        // Each class is resolved through the world's component registry once, at build time. Later
        // events reuse these Component instances for reading.
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> compK = world.componentRegistry().getComponent(componentClassK);
        Component<L> compL = world.componentRegistry().getComponent(componentClassL);
        Component<M> compM = world.componentRegistry().getComponent(componentClassM);
        Component<N> compN = world.componentRegistry().getComponent(componentClassN);
        Component<O> compO = world.componentRegistry().getComponent(componentClassO);
        Component<P> compP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> compQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> compR = world.componentRegistry().getComponent(componentClassR);
        Component<S> compS = world.componentRegistry().getComponent(componentClassS);
        Component<T> compT = world.componentRegistry().getComponent(componentClassT);
        Component<U> compU = world.componentRegistry().getComponent(componentClassU);
        Component<V> compV = world.componentRegistry().getComponent(componentClassV);
        Component<W> compW = world.componentRegistry().getComponent(componentClassW);
        Component<X> compX = world.componentRegistry().getComponent(componentClassX);
        Component<Y> compY = world.componentRegistry().getComponent(componentClassY);
        Component<Z> compZ = world.componentRegistry().getComponent(componentClassZ);
        Component<AA> compAA = world.componentRegistry().getComponent(componentClassAA);
        Component<AB> compAB = world.componentRegistry().getComponent(componentClassAB);
        Component<AC> compAC = world.componentRegistry().getComponent(componentClassAC);

        // Sizes are read once when the observer is built and captured by the upcall, so no size
        // lookup happens per event. Each size also serves as the stride between entities in a self
        // field.
        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();
        long sizeL = compL.size();
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();
        long sizeQ = compQ.size();
        long sizeR = compR.size();
        long sizeS = compS.size();
        long sizeT = compT.size();
        long sizeU = compU.size();
        long sizeV = compV.size();
        long sizeW = compW.size();
        long sizeX = compX.size();
        long sizeY = compY.size();
        long sizeZ = compZ.size();
        long sizeAA = compAA.size();
        long sizeAB = compAB.size();
        long sizeAC = compAC.size();

        // The native upcall stub lives in the world's arena and stays valid until that arena
        // closes. Each call to this method allocates a new stub. The lambda captures the
        // components and sizes resolved above, not the class arguments.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((it) -> {
            // Field index n belongs to the n-th class argument. The size passed for each index
            // must be that component's size, so indexes, sizes and classes have to stay in the
            // same order.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            MemorySegment fieldW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            MemorySegment fieldX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            MemorySegment fieldY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            MemorySegment fieldZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            MemorySegment fieldAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
            MemorySegment fieldAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
            MemorySegment fieldAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);

            // Without a table the callback still runs once
            int count = ecs_iter_t.count(it);
            // With a table and a count of zero, the loop below does not run and the callback is
            // never called.
            if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

            // Whether a field is owned by the matched entity holds for the whole iterator batch,
            // so it is read once per invocation rather than once per entity.
            boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(it, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(it, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(it, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(it, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
            boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) 28);

            // The callback runs once for each entity in the batch, with every argument read for
            // that entity.
            for (int i_entity = 0; i_entity < count; i_entity++) {
                // A zero field address yields null for that argument instead of a read. Self
                // fields hold one value per entity, so the offset is the entity index times the
                // size. Fields matched on another entity hold a single shared value, so the offset
                // stays 0. Example: with sizeA 12 and i_entity 3, a self field reads at offset 36
                // and a shared one at offset 0. The index is cast to long before multiplying so
                // large offsets do not overflow int arithmetic.
                A argA = (fieldA.address() == 0) ? null : compA.read(fieldA, (isSelfA ? (long) i_entity : 0L) * sizeA);
                B argB = (fieldB.address() == 0) ? null : compB.read(fieldB, (isSelfB ? (long) i_entity : 0L) * sizeB);
                C argC = (fieldC.address() == 0) ? null : compC.read(fieldC, (isSelfC ? (long) i_entity : 0L) * sizeC);
                D argD = (fieldD.address() == 0) ? null : compD.read(fieldD, (isSelfD ? (long) i_entity : 0L) * sizeD);
                E argE = (fieldE.address() == 0) ? null : compE.read(fieldE, (isSelfE ? (long) i_entity : 0L) * sizeE);
                F argF = (fieldF.address() == 0) ? null : compF.read(fieldF, (isSelfF ? (long) i_entity : 0L) * sizeF);
                G argG = (fieldG.address() == 0) ? null : compG.read(fieldG, (isSelfG ? (long) i_entity : 0L) * sizeG);
                H argH = (fieldH.address() == 0) ? null : compH.read(fieldH, (isSelfH ? (long) i_entity : 0L) * sizeH);
                I argI = (fieldI.address() == 0) ? null : compI.read(fieldI, (isSelfI ? (long) i_entity : 0L) * sizeI);
                J argJ = (fieldJ.address() == 0) ? null : compJ.read(fieldJ, (isSelfJ ? (long) i_entity : 0L) * sizeJ);
                K argK = (fieldK.address() == 0) ? null : compK.read(fieldK, (isSelfK ? (long) i_entity : 0L) * sizeK);
                L argL = (fieldL.address() == 0) ? null : compL.read(fieldL, (isSelfL ? (long) i_entity : 0L) * sizeL);
                M argM = (fieldM.address() == 0) ? null : compM.read(fieldM, (isSelfM ? (long) i_entity : 0L) * sizeM);
                N argN = (fieldN.address() == 0) ? null : compN.read(fieldN, (isSelfN ? (long) i_entity : 0L) * sizeN);
                O argO = (fieldO.address() == 0) ? null : compO.read(fieldO, (isSelfO ? (long) i_entity : 0L) * sizeO);
                P argP = (fieldP.address() == 0) ? null : compP.read(fieldP, (isSelfP ? (long) i_entity : 0L) * sizeP);
                Q argQ = (fieldQ.address() == 0) ? null : compQ.read(fieldQ, (isSelfQ ? (long) i_entity : 0L) * sizeQ);
                R argR = (fieldR.address() == 0) ? null : compR.read(fieldR, (isSelfR ? (long) i_entity : 0L) * sizeR);
                S argS = (fieldS.address() == 0) ? null : compS.read(fieldS, (isSelfS ? (long) i_entity : 0L) * sizeS);
                T argT = (fieldT.address() == 0) ? null : compT.read(fieldT, (isSelfT ? (long) i_entity : 0L) * sizeT);
                U argU = (fieldU.address() == 0) ? null : compU.read(fieldU, (isSelfU ? (long) i_entity : 0L) * sizeU);
                V argV = (fieldV.address() == 0) ? null : compV.read(fieldV, (isSelfV ? (long) i_entity : 0L) * sizeV);
                W argW = (fieldW.address() == 0) ? null : compW.read(fieldW, (isSelfW ? (long) i_entity : 0L) * sizeW);
                X argX = (fieldX.address() == 0) ? null : compX.read(fieldX, (isSelfX ? (long) i_entity : 0L) * sizeX);
                Y argY = (fieldY.address() == 0) ? null : compY.read(fieldY, (isSelfY ? (long) i_entity : 0L) * sizeY);
                Z argZ = (fieldZ.address() == 0) ? null : compZ.read(fieldZ, (isSelfZ ? (long) i_entity : 0L) * sizeZ);
                AA argAA = (fieldAA.address() == 0) ? null : compAA.read(fieldAA, (isSelfAA ? (long) i_entity : 0L) * sizeAA);
                AB argAB = (fieldAB.address() == 0) ? null : compAB.read(fieldAB, (isSelfAB ? (long) i_entity : 0L) * sizeAB);
                AC argAC = (fieldAC.address() == 0) ? null : compAC.read(fieldAC, (isSelfAC ? (long) i_entity : 0L) * sizeAC);

                // Arguments are passed in the same order as the class parameters, A through AC.
                callback.accept(argA, argB, argC, argD, argE, argF, argG, argH, argI, argJ, argK, argL, argM, argN, argO, argP, argQ, argR, argS, argT, argU, argV, argW, argX, argY, argZ, argAA, argAB, argAC);
            }
        }, world.arena());

        // The stub must be stored in the descriptor before build() so that the observer it creates
        // invokes this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
