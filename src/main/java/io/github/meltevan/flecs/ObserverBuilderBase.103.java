package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder base for observers. Adds a per-entity callback taking 29 typed components on top of the
 * inherited term-building methods.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. This builder fills it in, and build() creates the observer from
     * it.
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that runs once per entity in every matched batch. It receives the Iter,
     * the row index and 29 component values, each read at that row.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> Observer each(
            Class<A> componentClassA, Class<B> componentClassB,
            Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN,
            Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV,
            Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ,
            Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            Component29WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback) {
        // Components are resolved once, when the observer is built, rather than on every event.
        // The callback reuses these instances for reading.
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
        Component<U> componentU = this.world.componentRegistry().getComponent(componentClassU);
        Component<V> componentV = this.world.componentRegistry().getComponent(componentClassV);
        Component<W> componentW = this.world.componentRegistry().getComponent(componentClassW);
        Component<X> componentX = this.world.componentRegistry().getComponent(componentClassX);
        Component<Y> componentY = this.world.componentRegistry().getComponent(componentClassY);
        Component<Z> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        Component<AA> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
        Component<AB> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
        Component<AC> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
        // Each size serves twice: as the element size handed to ecs_field_w_size and as the byte
        // stride between rows. It is read once at setup and captured by the callback.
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
        long sizeZ = componentZ.size();
        long sizeAA = componentAA.size();
        long sizeAB = componentAB.size();
        long sizeAC = componentAC.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only while that
        // arena is open. The observer must not fire after the arena is closed.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // One Iter is created per native invocation and passed to every row of this batch.
            // Rows of the same batch share it.
            Iter iter = iterFor(it);

            // Field index N is paired with the Nth class's size. The observer's terms therefore
            // have to list these 29 components in this exact order, or values are read with the
            // wrong layout. The index is cast to byte to match the native int8 field parameter.
            MemorySegment pointerA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment pointerB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment pointerC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment pointerD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment pointerE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment pointerF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment pointerG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment pointerH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment pointerI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment pointerJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment pointerK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment pointerL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment pointerM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment pointerN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment pointerO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment pointerP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment pointerQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment pointerR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment pointerS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            MemorySegment pointerT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            MemorySegment pointerU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            MemorySegment pointerV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            MemorySegment pointerW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            MemorySegment pointerX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            MemorySegment pointerY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            MemorySegment pointerZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            MemorySegment pointerAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
            MemorySegment pointerAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
            MemorySegment pointerAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);

            // This is the number of entities in this batch. When it is zero the loop body never
            // runs and the callback is not invoked.
            int count = ecs_iter_t.count(it);

            // This flag chooses the stride used in the loop below. True means one value per
            // entity; false means a single value for the whole batch.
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

            // Fields not matched on the entity itself hold one shared value, read at offset 0.
            for (int i = 0; i < count; i++) {
                // A zero address yields null, so the callback can receive null for any component.
                // Otherwise the offset is the row times the size, computed as long. For example,
                // with sizeA of 8, row 2 of a self-matched field is read at offset 16, while a
                // shared field is read at 0 for every row.
                A componentA1 = pointerA.address() == 0 ? null : componentA.read(pointerA, (selfA ? i : 0) * sizeA);
                B componentB1 = pointerB.address() == 0 ? null : componentB.read(pointerB, (selfB ? i : 0) * sizeB);
                C componentC1 = pointerC.address() == 0 ? null : componentC.read(pointerC, (selfC ? i : 0) * sizeC);
                D componentD1 = pointerD.address() == 0 ? null : componentD.read(pointerD, (selfD ? i : 0) * sizeD);
                E componentE1 = pointerE.address() == 0 ? null : componentE.read(pointerE, (selfE ? i : 0) * sizeE);
                F componentF1 = pointerF.address() == 0 ? null : componentF.read(pointerF, (selfF ? i : 0) * sizeF);
                G componentG1 = pointerG.address() == 0 ? null : componentG.read(pointerG, (selfG ? i : 0) * sizeG);
                H componentH1 = pointerH.address() == 0 ? null : componentH.read(pointerH, (selfH ? i : 0) * sizeH);
                I componentI1 = pointerI.address() == 0 ? null : componentI.read(pointerI, (selfI ? i : 0) * sizeI);
                J componentJ1 = pointerJ.address() == 0 ? null : componentJ.read(pointerJ, (selfJ ? i : 0) * sizeJ);
                K componentK1 = pointerK.address() == 0 ? null : componentK.read(pointerK, (selfK ? i : 0) * sizeK);
                L componentL1 = pointerL.address() == 0 ? null : componentL.read(pointerL, (selfL ? i : 0) * sizeL);
                M componentM1 = pointerM.address() == 0 ? null : componentM.read(pointerM, (selfM ? i : 0) * sizeM);
                N componentN1 = pointerN.address() == 0 ? null : componentN.read(pointerN, (selfN ? i : 0) * sizeN);
                O componentO1 = pointerO.address() == 0 ? null : componentO.read(pointerO, (selfO ? i : 0) * sizeO);
                P componentP1 = pointerP.address() == 0 ? null : componentP.read(pointerP, (selfP ? i : 0) * sizeP);
                Q componentQ1 = pointerQ.address() == 0 ? null : componentQ.read(pointerQ, (selfQ ? i : 0) * sizeQ);
                R componentR1 = pointerR.address() == 0 ? null : componentR.read(pointerR, (selfR ? i : 0) * sizeR);
                S componentS1 = pointerS.address() == 0 ? null : componentS.read(pointerS, (selfS ? i : 0) * sizeS);
                T componentT1 = pointerT.address() == 0 ? null : componentT.read(pointerT, (selfT ? i : 0) * sizeT);
                U componentU1 = pointerU.address() == 0 ? null : componentU.read(pointerU, (selfU ? i : 0) * sizeU);
                V componentV1 = pointerV.address() == 0 ? null : componentV.read(pointerV, (selfV ? i : 0) * sizeV);
                W componentW1 = pointerW.address() == 0 ? null : componentW.read(pointerW, (selfW ? i : 0) * sizeW);
                X componentX1 = pointerX.address() == 0 ? null : componentX.read(pointerX, (selfX ? i : 0) * sizeX);
                Y componentY1 = pointerY.address() == 0 ? null : componentY.read(pointerY, (selfY ? i : 0) * sizeY);
                Z componentZ1 = pointerZ.address() == 0 ? null : componentZ.read(pointerZ, (selfZ ? i : 0) * sizeZ);
                AA componentAA1 = pointerAA.address() == 0 ? null : componentAA.read(pointerAA, (selfAA ? i : 0) * sizeAA);
                AB componentAB1 = pointerAB.address() == 0 ? null : componentAB.read(pointerAB, (selfAB ? i : 0) * sizeAB);
                AC componentAC1 = pointerAC.address() == 0 ? null : componentAC.read(pointerAC, (selfAC ? i : 0) * sizeAC);

                // Arguments follow the parameter order of the component classes, after the Iter
                // and the row index.
                callback.accept(iter, i,
                        componentA1, componentB1, componentC1,
                        componentD1, componentE1, componentF1,
                        componentG1, componentH1, componentI1,
                        componentJ1, componentK1, componentL1,
                        componentM1, componentN1, componentO1,
                        componentP1, componentQ1, componentR1,
                        componentS1, componentT1, componentU1,
                        componentV1, componentW1, componentX1,
                        componentY1, componentZ1, componentAA1,
                        componentAB1, componentAC1);
            }
        }, this.world.arena());

        // The stub is written into desc before build(), so it is part of the descriptor when the
        // observer is created.
        ecs_observer_desc_t.callback(desc, callbackStub);

        return build();
    }
}
