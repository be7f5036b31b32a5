package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native ecs_observer_desc_t that accumulates the observer settings until build().
     */
    protected final MemorySegment desc;


    /**
     * Builds an observer that calls the callback once per matched entity with 21 component values
     * read from native memory. Each value is a fresh read rather than a live view, so writes to
     * the passed objects are not stored back by this method.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> Observer each(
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
        Component21WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> callback
    ) {
        // Component lookups run once, when the observer is built, and are reused by every callback
        // invocation rather than resolved per event.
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
        // Sizes are copied into primitive locals so the lambda captures plain values. The same
        // size serves both the native field lookup and the byte offset of each element.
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
        // The upcall stub is allocated in the world's arena, so it lives as long as that arena.
        // Native code may call it for as long as the observer exists, which must not outlast the
        // arena.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((rawIterSegment) -> {
            Iter iter = this.iterFor(rawIterSegment);
            // Field indexes 0 to 20 follow the parameter order, so the observer's terms must be
            // declared in the same order as componentClassA through componentClassU. Otherwise
            // each field is read with the wrong component's size and layout.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(rawIterSegment, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(rawIterSegment, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(rawIterSegment, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(rawIterSegment, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(rawIterSegment, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(rawIterSegment, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(rawIterSegment, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(rawIterSegment, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(rawIterSegment, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(rawIterSegment, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(rawIterSegment, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(rawIterSegment, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(rawIterSegment, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(rawIterSegment, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(rawIterSegment, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(rawIterSegment, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(rawIterSegment, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(rawIterSegment, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(rawIterSegment, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(rawIterSegment, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(rawIterSegment, sizeU, (byte) 20);
            // Number of entities in this batch. When it is 0 the loop does not run and the
            // callback is not invoked.
            int count = ecs_iter_t.count(rawIterSegment);
            // Ownership is a property of the field for the whole batch, so it is queried once here
            // instead of once per entity.
            boolean isSelfA = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(rawIterSegment, (byte) 20);
            // A field whose address is 0 has no data for this batch, and its instance is passed to
            // the callback as null. Offsets are index times size. For example, entity 3 of an
            // 8-byte self-owned component is read at byte 24, while a shared one is always read at
            // byte 0.
            for (int i = 0; i < count; i++) {
                // Fields not owned by the entity itself hold a single shared value at index 0
                A instanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B instanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C instanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D instanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E instanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F instanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G instanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H instanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I instanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J instanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K instanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L instanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M instanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N instanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O instanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P instanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q instanceQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R instanceR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S instanceS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T instanceT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U instanceU = fieldU.address() == 0L ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                // Every entity in the batch receives the same Iter object, together with its own
                // row index i.
                callback.accept(iter, i, instanceA, instanceB, instanceC, instanceD, instanceE, instanceF, instanceG, instanceH, instanceI, instanceJ, instanceK, instanceL, instanceM, instanceN, instanceO, instanceP, instanceQ, instanceR, instanceS, instanceT, instanceU);
            }
        }, this.world.arena());
        // The callback must be stored in the descriptor before build() so that the created
        // observer includes it.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

}
