package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives thirty component values per matched row, in the
     * order of the class arguments. Any of those values may be null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> Observer
        each(
            Class<A> cA,
            Class<B> cB,
            Class<C> cC,
            Class<D> cD,
            Class<E> cE,
            Class<F> cF,
            Class<G> cG,
            Class<H> cH,
            Class<I> cI,
            Class<J> cJ,
            Class<K> cK,
            Class<L> cL,
            Class<M> cM,
            Class<N> cN,
            Class<O> cO,
            Class<P> cP,
            Class<Q> cQ,
            Class<R> cR,
            Class<S> cS,
            Class<T> cT,
            Class<U> cU,
            Class<V> cV,
            Class<W> cW,
            Class<X> cX,
            Class<Y> cY,
            Class<Z> cZ,
            Class<AA> cAA,
            Class<AB> cAB,
            Class<AC> cAC,
            Class<AD> cAD,
            Component30Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {
        // Each class must already have a registered component. The lookups happen once here, not
        // per event, and the resulting Component objects are captured by the upcall.
        Component<A> cAComp = world.componentRegistry().getComponent(cA);
        Component<B> cBComp = world.componentRegistry().getComponent(cB);
        Component<C> cCComp = world.componentRegistry().getComponent(cC);
        Component<D> cDComp = world.componentRegistry().getComponent(cD);
        Component<E> cEComp = world.componentRegistry().getComponent(cE);
        Component<F> cFComp = world.componentRegistry().getComponent(cF);
        Component<G> cGComp = world.componentRegistry().getComponent(cG);
        Component<H> cHComp = world.componentRegistry().getComponent(cH);
        Component<I> cIComp = world.componentRegistry().getComponent(cI);
        Component<J> cJComp = world.componentRegistry().getComponent(cJ);
        Component<K> cKComp = world.componentRegistry().getComponent(cK);
        Component<L> cLComp = world.componentRegistry().getComponent(cL);
        Component<M> cMComp = world.componentRegistry().getComponent(cM);
        Component<N> cNComp = world.componentRegistry().getComponent(cN);
        Component<O> cOComp = world.componentRegistry().getComponent(cO);
        Component<P> cPComp = world.componentRegistry().getComponent(cP);
        Component<Q> cQComp = world.componentRegistry().getComponent(cQ);
        Component<R> cRComp = world.componentRegistry().getComponent(cR);
        Component<S> cSComp = world.componentRegistry().getComponent(cS);
        Component<T> cTComp = world.componentRegistry().getComponent(cT);
        Component<U> cUComp = world.componentRegistry().getComponent(cU);
        Component<V> cVComp = world.componentRegistry().getComponent(cV);
        Component<W> cWComp = world.componentRegistry().getComponent(cW);
        Component<X> cXComp = world.componentRegistry().getComponent(cX);
        Component<Y> cYComp = world.componentRegistry().getComponent(cY);
        Component<Z> cZComp = world.componentRegistry().getComponent(cZ);
        Component<AA> cAAComp = world.componentRegistry().getComponent(cAA);
        Component<AB> cABComp = world.componentRegistry().getComponent(cAB);
        Component<AC> cACComp = world.componentRegistry().getComponent(cAC);
        Component<AD> cADComp = world.componentRegistry().getComponent(cAD);

        // Sizes are captured once at build time so the upcall does not query the component on
        // every invocation. Each size is both the element size handed to flecs and the stride used
        // to step through the array.
        long sizeA = cAComp.size();
        long sizeB = cBComp.size();
        long sizeC = cCComp.size();
        long sizeD = cDComp.size();
        long sizeE = cEComp.size();
        long sizeF = cFComp.size();
        long sizeG = cGComp.size();
        long sizeH = cHComp.size();
        long sizeI = cIComp.size();
        long sizeJ = cJComp.size();
        long sizeK = cKComp.size();
        long sizeL = cLComp.size();
        long sizeM = cMComp.size();
        long sizeN = cNComp.size();
        long sizeO = cOComp.size();
        long sizeP = cPComp.size();
        long sizeQ = cQComp.size();
        long sizeR = cRComp.size();
        long sizeS = cSComp.size();
        long sizeT = cTComp.size();
        long sizeU = cUComp.size();
        long sizeV = cVComp.size();
        long sizeW = cWComp.size();
        long sizeX = cXComp.size();
        long sizeY = cYComp.size();
        long sizeZ = cZComp.size();
        long sizeAA = cAAComp.size();
        long sizeAB = cABComp.size();
        long sizeAC = cACComp.size();
        long sizeAD = cADComp.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. The observer must not outlive the world that created it.
        MemorySegment cbStub = ecs_iter_action_t.allocate((it) -> {
            // Field index n is the nth query term. The class arguments must be passed in the same
            // order the terms were added, or each array is read with the wrong component's size
            // and layout.
            MemorySegment arrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment arrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment arrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment arrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment arrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment arrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment arrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment arrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment arrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment arrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment arrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment arrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment arrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment arrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment arrO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment arrP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment arrQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment arrR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment arrS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            MemorySegment arrT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            MemorySegment arrU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            MemorySegment arrV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            MemorySegment arrW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            MemorySegment arrX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            MemorySegment arrY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            MemorySegment arrZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            MemorySegment arrAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
            MemorySegment arrAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
            MemorySegment arrAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);
            MemorySegment arrAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29);
            int count = ecs_iter_t.count(it);
            // without a table the callback still runs once
            if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                count = 1;
            }

            // A field that is not self-owned comes from another entity, so its array holds a
            // single element that every row shares. Its offset is therefore pinned to 0 instead of
            // advancing with i.
            boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);
            boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
            boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20);
            boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
            boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22);
            boolean selfX = flecs_h.ecs_field_is_self(it, (byte) 23);
            boolean selfY = flecs_h.ecs_field_is_self(it, (byte) 24);
            boolean selfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
            boolean selfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
            boolean selfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
            boolean selfAC = flecs_h.ecs_field_is_self(it, (byte) 28);
            boolean selfAD = flecs_h.ecs_field_is_self(it, (byte) 29);

            // The index is an int, but multiplying it by a long size promotes the offset to long,
            // so a large row times a large size does not wrap.
            for (int i = 0; i < count; i++) {
                // A zero address means the field has no data for this iteration, and the callback
                // receives null for that argument. For example, with i = 3 and size 8, a self
                // field is read at offset 24 and a shared field at offset 0.
                A valA = arrA.address() == 0 ? null : cAComp.read(arrA, (selfA ? i : 0) * sizeA);
                B valB = arrB.address() == 0 ? null : cBComp.read(arrB, (selfB ? i : 0) * sizeB);
                C valC = arrC.address() == 0 ? null : cCComp.read(arrC, (selfC ? i : 0) * sizeC);
                D valD = arrD.address() == 0 ? null : cDComp.read(arrD, (selfD ? i : 0) * sizeD);
                E valE = arrE.address() == 0 ? null : cEComp.read(arrE, (selfE ? i : 0) * sizeE);
                F valF = arrF.address() == 0 ? null : cFComp.read(arrF, (selfF ? i : 0) * sizeF);
                G valG = arrG.address() == 0 ? null : cGComp.read(arrG, (selfG ? i : 0) * sizeG);
                H valH = arrH.address() == 0 ? null : cHComp.read(arrH, (selfH ? i : 0) * sizeH);
                I valI = arrI.address() == 0 ? null : cIComp.read(arrI, (selfI ? i : 0) * sizeI);
                J valJ = arrJ.address() == 0 ? null : cJComp.read(arrJ, (selfJ ? i : 0) * sizeJ);
                K valK = arrK.address() == 0 ? null : cKComp.read(arrK, (selfK ? i : 0) * sizeK);
                L valL = arrL.address() == 0 ? null : cLComp.read(arrL, (selfL ? i : 0) * sizeL);
                M valM = arrM.address() == 0 ? null : cMComp.read(arrM, (selfM ? i : 0) * sizeM);
                N valN = arrN.address() == 0 ? null : cNComp.read(arrN, (selfN ? i : 0) * sizeN);
                O valO = arrO.address() == 0 ? null : cOComp.read(arrO, (selfO ? i : 0) * sizeO);
                P valP = arrP.address() == 0 ? null : cPComp.read(arrP, (selfP ? i : 0) * sizeP);
                Q valQ = arrQ.address() == 0 ? null : cQComp.read(arrQ, (selfQ ? i : 0) * sizeQ);
                R valR = arrR.address() == 0 ? null : cRComp.read(arrR, (selfR ? i : 0) * sizeR);
                S valS = arrS.address() == 0 ? null : cSComp.read(arrS, (selfS ? i : 0) * sizeS);
                T valT = arrT.address() == 0 ? null : cTComp.read(arrT, (selfT ? i : 0) * sizeT);
                U valU = arrU.address() == 0 ? null : cUComp.read(arrU, (selfU ? i : 0) * sizeU);
                V valV = arrV.address() == 0 ? null : cVComp.read(arrV, (selfV ? i : 0) * sizeV);
                W valW = arrW.address() == 0 ? null : cWComp.read(arrW, (selfW ? i : 0) * sizeW);
                X valX = arrX.address() == 0 ? null : cXComp.read(arrX, (selfX ? i : 0) * sizeX);
                Y valY = arrY.address() == 0 ? null : cYComp.read(arrY, (selfY ? i : 0) * sizeY);
                Z valZ = arrZ.address() == 0 ? null : cZComp.read(arrZ, (selfZ ? i : 0) * sizeZ);
                AA valAA = arrAA.address() == 0 ? null : cAAComp.read(arrAA, (selfAA ? i : 0) * sizeAA);
                AB valAB = arrAB.address() == 0 ? null : cABComp.read(arrAB, (selfAB ? i : 0) * sizeAB);
                AC valAC = arrAC.address() == 0 ? null : cACComp.read(arrAC, (selfAC ? i : 0) * sizeAC);
                AD valAD = arrAD.address() == 0 ? null : cADComp.read(arrAD, (selfAD ? i : 0) * sizeAD);

                // This runs inside a native upcall. An exception escaping the callback cannot
                // propagate back into the native caller, so the callback should handle its own
                // exceptions.
                callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX, valY, valZ, valAA, valAB, valAC, valAD);
            }
        }, world.arena());

        // This writes the stub into the shared descriptor, replacing any callback set earlier. It
        // must happen before build() because build reads the descriptor.
        ecs_observer_desc_t.callback(desc, cbStub);

        // The returned observer is built from the descriptor as it stands, including all terms
        // added earlier through this builder.
        return this.build();
    }
}
