package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a callback that receives 26 component values per matched entity. The class
     * arguments map in order to fields 0 through 25, so the builder's terms must be declared in
     * that same order or each field is read with the wrong component's size and layout.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Component26Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback) {
        Component<A> aComponent = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> bComponent = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> cComponent = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> dComponent = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> eComponent = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> fComponent = this.world.componentRegistry().getComponent(componentClassF);
        Component<G> gComponent = this.world.componentRegistry().getComponent(componentClassG);
        Component<H> hComponent = this.world.componentRegistry().getComponent(componentClassH);
        Component<I> iComponent = this.world.componentRegistry().getComponent(componentClassI);
        Component<J> jComponent = this.world.componentRegistry().getComponent(componentClassJ);
        Component<K> kComponent = this.world.componentRegistry().getComponent(componentClassK);
        Component<L> lComponent = this.world.componentRegistry().getComponent(componentClassL);
        Component<M> mComponent = this.world.componentRegistry().getComponent(componentClassM);
        Component<N> nComponent = this.world.componentRegistry().getComponent(componentClassN);
        Component<O> oComponent = this.world.componentRegistry().getComponent(componentClassO);
        Component<P> pComponent = this.world.componentRegistry().getComponent(componentClassP);
        Component<Q> qComponent = this.world.componentRegistry().getComponent(componentClassQ);
        Component<R> rComponent = this.world.componentRegistry().getComponent(componentClassR);
        Component<S> sComponent = this.world.componentRegistry().getComponent(componentClassS);
        Component<T> tComponent = this.world.componentRegistry().getComponent(componentClassT);
        Component<U> uComponent = this.world.componentRegistry().getComponent(componentClassU);
        Component<V> vComponent = this.world.componentRegistry().getComponent(componentClassV);
        Component<W> wComponent = this.world.componentRegistry().getComponent(componentClassW);
        Component<X> xComponent = this.world.componentRegistry().getComponent(componentClassX);
        Component<Y> yComponent = this.world.componentRegistry().getComponent(componentClassY);
        Component<Z> zComponent = this.world.componentRegistry().getComponent(componentClassZ);
        // Sizes are resolved once here, outside the native callback, so the registry is not
        // consulted on every event. They are also captured by the lambda as final locals.
        long sizeA = aComponent.size();
        long sizeB = bComponent.size();
        long sizeC = cComponent.size();
        long sizeD = dComponent.size();
        long sizeE = eComponent.size();
        long sizeF = fComponent.size();
        long sizeG = gComponent.size();
        long sizeH = hComponent.size();
        long sizeI = iComponent.size();
        long sizeJ = jComponent.size();
        long sizeK = kComponent.size();
        long sizeL = lComponent.size();
        long sizeM = mComponent.size();
        long sizeN = nComponent.size();
        long sizeO = oComponent.size();
        long sizeP = pComponent.size();
        long sizeQ = qComponent.size();
        long sizeR = rComponent.size();
        long sizeS = sComponent.size();
        long sizeT = tComponent.size();
        long sizeU = uComponent.size();
        long sizeV = vComponent.size();
        long sizeW = wComponent.size();
        long sizeX = xComponent.size();
        long sizeY = yComponent.size();
        long sizeZ = zComponent.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena. Every call to each() allocates another stub, and none of them is released before
        // the arena closes.
        MemorySegment action = ecs_iter_action_t.allocate(it -> {
            // Field indices are passed as bytes to match the native signature. Index 25 is the
            // last field used here. A field that has no data for this event comes back with
            // address 0 and is turned into null below.
            MemorySegment memorySegmentA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment memorySegmentB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment memorySegmentC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment memorySegmentD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment memorySegmentE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment memorySegmentF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment memorySegmentG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment memorySegmentH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment memorySegmentI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment memorySegmentJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment memorySegmentK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment memorySegmentL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment memorySegmentM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment memorySegmentN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment memorySegmentO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment memorySegmentP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment memorySegmentQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment memorySegmentR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment memorySegmentS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            MemorySegment memorySegmentT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            MemorySegment memorySegmentU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            MemorySegment memorySegmentV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            MemorySegment memorySegmentW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            MemorySegment memorySegmentX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            MemorySegment memorySegmentY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            MemorySegment memorySegmentZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            // Count is the number of entity rows in the current table.
            int count = ecs_iter_t.count(it);
            // An event without a table still invokes the callback once
            if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                count = 1;
            }

            // When a field does not come from the matched entity itself, it has one shared value
            // for every row. That single value always sits at offset 0.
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

            // Each row becomes one callback invocation. When no table is present, the loop runs
            // exactly once, at row 0.
            for (int i = 0; i < count; i++) {
                // The offset is row times component size for self fields, and 0 for shared fields.
                // For example, with a 12-byte component, row 3 reads at offset 36, while a shared
                // field still reads at offset 0. A field with no data yields null instead of being
                // read.
                A aVal = memorySegmentA.address() == 0 ? null : aComponent.read(memorySegmentA, (isSelfA ? i : 0) * sizeA);
                B bVal = memorySegmentB.address() == 0 ? null : bComponent.read(memorySegmentB, (isSelfB ? i : 0) * sizeB);
                C cVal = memorySegmentC.address() == 0 ? null : cComponent.read(memorySegmentC, (isSelfC ? i : 0) * sizeC);
                D dVal = memorySegmentD.address() == 0 ? null : dComponent.read(memorySegmentD, (isSelfD ? i : 0) * sizeD);
                E eVal = memorySegmentE.address() == 0 ? null : eComponent.read(memorySegmentE, (isSelfE ? i : 0) * sizeE);
                F fVal = memorySegmentF.address() == 0 ? null : fComponent.read(memorySegmentF, (isSelfF ? i : 0) * sizeF);
                G gVal = memorySegmentG.address() == 0 ? null : gComponent.read(memorySegmentG, (isSelfG ? i : 0) * sizeG);
                H hVal = memorySegmentH.address() == 0 ? null : hComponent.read(memorySegmentH, (isSelfH ? i : 0) * sizeH);
                I iVal = memorySegmentI.address() == 0 ? null : iComponent.read(memorySegmentI, (isSelfI ? i : 0) * sizeI);
                J jVal = memorySegmentJ.address() == 0 ? null : jComponent.read(memorySegmentJ, (isSelfJ ? i : 0) * sizeJ);
                K kVal = memorySegmentK.address() == 0 ? null : kComponent.read(memorySegmentK, (isSelfK ? i : 0) * sizeK);
                L lVal = memorySegmentL.address() == 0 ? null : lComponent.read(memorySegmentL, (isSelfL ? i : 0) * sizeL);
                M mVal = memorySegmentM.address() == 0 ? null : mComponent.read(memorySegmentM, (isSelfM ? i : 0) * sizeM);
                N nVal = memorySegmentN.address() == 0 ? null : nComponent.read(memorySegmentN, (isSelfN ? i : 0) * sizeN);
                O oVal = memorySegmentO.address() == 0 ? null : oComponent.read(memorySegmentO, (isSelfO ? i : 0) * sizeO);
                P pVal = memorySegmentP.address() == 0 ? null : pComponent.read(memorySegmentP, (isSelfP ? i : 0) * sizeP);
                Q qVal = memorySegmentQ.address() == 0 ? null : qComponent.read(memorySegmentQ, (isSelfQ ? i : 0) * sizeQ);
                R rVal = memorySegmentR.address() == 0 ? null : rComponent.read(memorySegmentR, (isSelfR ? i : 0) * sizeR);
                S sVal = memorySegmentS.address() == 0 ? null : sComponent.read(memorySegmentS, (isSelfS ? i : 0) * sizeS);
                T tVal = memorySegmentT.address() == 0 ? null : tComponent.read(memorySegmentT, (isSelfT ? i : 0) * sizeT);
                U uVal = memorySegmentU.address() == 0 ? null : uComponent.read(memorySegmentU, (isSelfU ? i : 0) * sizeU);
                V vVal = memorySegmentV.address() == 0 ? null : vComponent.read(memorySegmentV, (isSelfV ? i : 0) * sizeV);
                W wVal = memorySegmentW.address() == 0 ? null : wComponent.read(memorySegmentW, (isSelfW ? i : 0) * sizeW);
                X xVal = memorySegmentX.address() == 0 ? null : xComponent.read(memorySegmentX, (isSelfX ? i : 0) * sizeX);
                Y yVal = memorySegmentY.address() == 0 ? null : yComponent.read(memorySegmentY, (isSelfY ? i : 0) * sizeY);
                Z zVal = memorySegmentZ.address() == 0 ? null : zComponent.read(memorySegmentZ, (isSelfZ ? i : 0) * sizeZ);
                // The callback receives values in the same A to Z order as the class arguments.
                // Any of them may be null when its field has no data.
                callback.accept(aVal, bVal, cVal, dVal, eVal, fVal, gVal, hVal, iVal, jVal, kVal, lVal, mVal, nVal, oVal, pVal, qVal, rVal, sVal, tVal, uVal, vVal, wVal, xVal, yVal, zVal);
            }
        }, this.world.arena());

        // The callback is stored in the descriptor before build() so the observer is created with
        // it attached.
        ecs_observer_desc_t.callback(this.desc, action);
        return this.build();
    }
}
