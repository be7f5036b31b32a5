package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared observer builder logic. Subclasses supply the native descriptor that each() fills in
 * before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers an observer that calls the callback once per matched entity, passing up to 21
     * component values in argument order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> Observer each(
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
            Class<U> componentClassU,
            Component21Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> callback) {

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

        // Sizes are captured once at build time, so the native callback does not look them up on
        // every event.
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

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as that
        // arena does. The observer must not outlive the world.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // The field index passed here is the argument position, from 0 for A to 20 for U. The
            // component classes must therefore be given in the same order as the observer's terms,
            // or a field is read with the wrong size and type.
            MemorySegment ptrA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
            MemorySegment ptrB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
            MemorySegment ptrC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
            MemorySegment ptrD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
            MemorySegment ptrE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
            MemorySegment ptrF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
            MemorySegment ptrG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
            MemorySegment ptrH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
            MemorySegment ptrI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
            MemorySegment ptrJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
            MemorySegment ptrK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
            MemorySegment ptrL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
            MemorySegment ptrM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
            MemorySegment ptrN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
            MemorySegment ptrO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
            MemorySegment ptrP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
            MemorySegment ptrQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
            MemorySegment ptrR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
            MemorySegment ptrS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18);
            MemorySegment ptrT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19);
            MemorySegment ptrU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20);

            int count = ecs_iter_t.count(iter);
            // An event without a table still invokes the callback once
            if (count == 0 && ecs_iter_t.table(iter).address() == 0) {
                // With no table there are no rows to step through, but the loop must still run
                // once so the callback fires. Self fields are then read at row 0.
                count = 1;
            }

            // These flags are fixed for the whole iterator, so they are read once per callback
            // invocation rather than once per row.
            boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);

            for (int i = 0; i < count; i++) {
                // A zero address means the field has no data for this event, so null is passed in
                // that argument slot. A field that is not matched on the iterated entities
                // themselves holds one shared value, so it is always read at offset 0. Otherwise
                // row i is read at i times the size: with a size of 8, row 3 reads from offset 24.
                A a = ptrA.address() == 0 ? null : componentA.read(ptrA, (isSelfA ? i : 0) * sizeA);
                B b = ptrB.address() == 0 ? null : componentB.read(ptrB, (isSelfB ? i : 0) * sizeB);
                C c = ptrC.address() == 0 ? null : componentC.read(ptrC, (isSelfC ? i : 0) * sizeC);
                D d = ptrD.address() == 0 ? null : componentD.read(ptrD, (isSelfD ? i : 0) * sizeD);
                E e = ptrE.address() == 0 ? null : componentE.read(ptrE, (isSelfE ? i : 0) * sizeE);
                F f = ptrF.address() == 0 ? null : componentF.read(ptrF, (isSelfF ? i : 0) * sizeF);
                G g = ptrG.address() == 0 ? null : componentG.read(ptrG, (isSelfG ? i : 0) * sizeG);
                H h = ptrH.address() == 0 ? null : componentH.read(ptrH, (isSelfH ? i : 0) * sizeH);
                // Named i1 because i is already the row index of the enclosing loop.
                I i1 = ptrI.address() == 0 ? null : componentI.read(ptrI, (isSelfI ? i : 0) * sizeI);
                J j = ptrJ.address() == 0 ? null : componentJ.read(ptrJ, (isSelfJ ? i : 0) * sizeJ);
                K k = ptrK.address() == 0 ? null : componentK.read(ptrK, (isSelfK ? i : 0) * sizeK);
                L l = ptrL.address() == 0 ? null : componentL.read(ptrL, (isSelfL ? i : 0) * sizeL);
                M m = ptrM.address() == 0 ? null : componentM.read(ptrM, (isSelfM ? i : 0) * sizeM);
                N n = ptrN.address() == 0 ? null : componentN.read(ptrN, (isSelfN ? i : 0) * sizeN);
                O o = ptrO.address() == 0 ? null : componentO.read(ptrO, (isSelfO ? i : 0) * sizeO);
                P p = ptrP.address() == 0 ? null : componentP.read(ptrP, (isSelfP ? i : 0) * sizeP);
                Q q = ptrQ.address() == 0 ? null : componentQ.read(ptrQ, (isSelfQ ? i : 0) * sizeQ);
                R r = ptrR.address() == 0 ? null : componentR.read(ptrR, (isSelfR ? i : 0) * sizeR);
                S s = ptrS.address() == 0 ? null : componentS.read(ptrS, (isSelfS ? i : 0) * sizeS);
                T t = ptrT.address() == 0 ? null : componentT.read(ptrT, (isSelfT ? i : 0) * sizeT);
                U u = ptrU.address() == 0 ? null : componentU.read(ptrU, (isSelfU ? i : 0) * sizeU);

                // Invoked once per row, with each argument read for that row or null when its
                // field has no data.
                callback.accept(a, b, c, d, e, f, g, h, i1, j, k, l, m, n, o, p, q, r, s, t, u);
            }
        }, world.arena());

        // The callback has to be stored in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, callbackStub);

        return build();
    }
}
