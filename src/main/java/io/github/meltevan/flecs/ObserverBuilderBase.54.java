package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builder that fills an observer descriptor and registers a callback which turns raw iterator
 * fields into typed component values.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that each() writes the callback into before build().
     */
    protected final MemorySegment desc;

  /**
   * Sets the observer callback for events on the selected components.
   * Passes the entity id followed by the value of each component field, or null where a field has no data.
   */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> Observer each(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
        Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
        Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
        Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
        Class<U> componentClassU, Component21WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> callback) {
        // Components are resolved and their sizes taken once, when the observer is set up, so each
        // event only does native field lookups and reads.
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

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as the
        // native observer can call it. A shorter-lived arena would leave that observer with a
        // dangling callback.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            MemorySegment entities = ecs_iter_t.entities(it);

            // Field indexes 0 to 20 must follow the order in which the terms were added to this
            // builder. If a term is reordered, each field is read with the wrong component's size
            // and layout.
            MemorySegment pFieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment pFieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment pFieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment pFieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment pFieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment pFieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment pFieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment pFieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment pFieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment pFieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment pFieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment pFieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment pFieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment pFieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            MemorySegment pFieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            MemorySegment pFieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            MemorySegment pFieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            MemorySegment pFieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            MemorySegment pFieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            MemorySegment pFieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            MemorySegment pFieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);

            int count = ecs_iter_t.count(it);

            // A field that is not self-owned was matched on some other entity, so its column holds
            // one value rather than one per row. The reads below depend on this flag for their
            // offsets.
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

            // When an event matches no rows, count is zero and the callback is never invoked.
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values laid out one per row, in the same order as the
                // self-owned field columns.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                // A zero address means the field carries no data for this match, so the callback
                // gets null instead of a read. When the field is self-owned, the row index picks
                // the element: with i = 3 and size 8 the read starts at byte 24. Otherwise every
                // row shares the single value at offset 0.
                A compA = pFieldA.address() == 0 ? null : componentA.read(pFieldA, (isSelfA ? i : 0) * sizeA);
                B compB = pFieldB.address() == 0 ? null : componentB.read(pFieldB, (isSelfB ? i : 0) * sizeB);
                C compC = pFieldC.address() == 0 ? null : componentC.read(pFieldC, (isSelfC ? i : 0) * sizeC);
                D compD = pFieldD.address() == 0 ? null : componentD.read(pFieldD, (isSelfD ? i : 0) * sizeD);
                E compE = pFieldE.address() == 0 ? null : componentE.read(pFieldE, (isSelfE ? i : 0) * sizeE);
                F compF = pFieldF.address() == 0 ? null : componentF.read(pFieldF, (isSelfF ? i : 0) * sizeF);
                G compG = pFieldG.address() == 0 ? null : componentG.read(pFieldG, (isSelfG ? i : 0) * sizeG);
                H compH = pFieldH.address() == 0 ? null : componentH.read(pFieldH, (isSelfH ? i : 0) * sizeH);
                I compI = pFieldI.address() == 0 ? null : componentI.read(pFieldI, (isSelfI ? i : 0) * sizeI);
                J compJ = pFieldJ.address() == 0 ? null : componentJ.read(pFieldJ, (isSelfJ ? i : 0) * sizeJ);
                K compK = pFieldK.address() == 0 ? null : componentK.read(pFieldK, (isSelfK ? i : 0) * sizeK);
                L compL = pFieldL.address() == 0 ? null : componentL.read(pFieldL, (isSelfL ? i : 0) * sizeL);
                M compM = pFieldM.address() == 0 ? null : componentM.read(pFieldM, (isSelfM ? i : 0) * sizeM);
                N compN = pFieldN.address() == 0 ? null : componentN.read(pFieldN, (isSelfN ? i : 0) * sizeN);
                O compO = pFieldO.address() == 0 ? null : componentO.read(pFieldO, (isSelfO ? i : 0) * sizeO);
                P compP = pFieldP.address() == 0 ? null : componentP.read(pFieldP, (isSelfP ? i : 0) * sizeP);
                Q compQ = pFieldQ.address() == 0 ? null : componentQ.read(pFieldQ, (isSelfQ ? i : 0) * sizeQ);
                R compR = pFieldR.address() == 0 ? null : componentR.read(pFieldR, (isSelfR ? i : 0) * sizeR);
                S compS = pFieldS.address() == 0 ? null : componentS.read(pFieldS, (isSelfS ? i : 0) * sizeS);
                T compT = pFieldT.address() == 0 ? null : componentT.read(pFieldT, (isSelfT ? i : 0) * sizeT);
                U compU = pFieldU.address() == 0 ? null : componentU.read(pFieldU, (isSelfU ? i : 0) * sizeU);

                callback.accept(entityId, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU);
            }
        }, this.world.arena());

        // The callback has to be stored in the descriptor before build() runs. Calling each()
        // again on the same builder replaces the earlier callback.
        ecs_observer_desc_t.callback(desc, callbackStub);

        return this.build();
    }
}
