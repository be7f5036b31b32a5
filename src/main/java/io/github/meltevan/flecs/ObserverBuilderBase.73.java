package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    protected final MemorySegment desc;

    /*
     * Registers an observer whose callback receives twenty-four components for each matching entity.
     * A component whose field is not set is passed as null; a field that is not owned by the entity
     * itself is read from its first element.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> Observer each(Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE, Class<F> clsF, Class<G> clsG, Class<H> clsH, Class<I> clsI, Class<J> clsJ, Class<K> clsK, Class<L> clsL, Class<M> clsM, Class<N> clsN, Class<O> clsO, Class<P> clsP, Class<Q> clsQ, Class<R> clsR, Class<S> clsS, Class<T> clsT, Class<U> clsU, Class<V> clsV, Class<W> clsW, Class<X> clsX,
                                                                                                                              Component24WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> callback) {
        // Components are resolved once, when the observer is built, so the callback never touches
        // the registry. The order of the classes fixes which field index each one reads below.
        Component<A> compA = world.componentRegistry().getComponent(clsA);
        Component<B> compB = world.componentRegistry().getComponent(clsB);
        Component<C> compC = world.componentRegistry().getComponent(clsC);
        Component<D> compD = world.componentRegistry().getComponent(clsD);
        Component<E> compE = world.componentRegistry().getComponent(clsE);
        Component<F> compF = world.componentRegistry().getComponent(clsF);
        Component<G> compG = world.componentRegistry().getComponent(clsG);
        Component<H> compH = world.componentRegistry().getComponent(clsH);
        Component<I> compI = world.componentRegistry().getComponent(clsI);
        Component<J> compJ = world.componentRegistry().getComponent(clsJ);
        Component<K> compK = world.componentRegistry().getComponent(clsK);
        Component<L> compL = world.componentRegistry().getComponent(clsL);
        Component<M> compM = world.componentRegistry().getComponent(clsM);
        Component<N> compN = world.componentRegistry().getComponent(clsN);
        Component<O> compO = world.componentRegistry().getComponent(clsO);
        Component<P> compP = world.componentRegistry().getComponent(clsP);
        Component<Q> compQ = world.componentRegistry().getComponent(clsQ);
        Component<R> compR = world.componentRegistry().getComponent(clsR);
        Component<S> compS = world.componentRegistry().getComponent(clsS);
        Component<T> compT = world.componentRegistry().getComponent(clsT);
        Component<U> compU = world.componentRegistry().getComponent(clsU);
        Component<V> compV = world.componentRegistry().getComponent(clsV);
        Component<W> compW = world.componentRegistry().getComponent(clsW);
        Component<X> compX = world.componentRegistry().getComponent(clsX);

        // Sizes are captured as plain longs for the lambda. Each one serves both as the expected
        // field size and as the stride between entities.
        long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(), sizeD = compD.size();
        long sizeE = compE.size(), sizeF = compF.size(), sizeG = compG.size(), sizeH = compH.size();
        long sizeI = compI.size(), sizeJ = compJ.size(), sizeK = compK.size(), sizeL = compL.size();
        long sizeM = compM.size(), sizeN = compN.size(), sizeO = compO.size(), sizeP = compP.size();
        long sizeQ = compQ.size(), sizeR = compR.size(), sizeS = compS.size(), sizeT = compT.size();
        long sizeU = compU.size(), sizeV = compV.size(), sizeW = compW.size(), sizeX = compX.size();

        // The stub is allocated in the world's arena, so the native callback stays callable only
        // while that arena is open.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(pIt -> {
            // One Iter is made per invocation and shared by every entity in this batch.
            Iter iter = iterFor(pIt);

            // Field indices 0 to 23 must match the order in which the terms were added. A mismatch
            // reads one component's memory with another's layout and size.
            MemorySegment pA = flecs_h.ecs_field_w_size(pIt, sizeA, (byte) 0);
            MemorySegment pB = flecs_h.ecs_field_w_size(pIt, sizeB, (byte) 1);
            MemorySegment pC = flecs_h.ecs_field_w_size(pIt, sizeC, (byte) 2);
            MemorySegment pD = flecs_h.ecs_field_w_size(pIt, sizeD, (byte) 3);
            MemorySegment pE = flecs_h.ecs_field_w_size(pIt, sizeE, (byte) 4);
            MemorySegment pF = flecs_h.ecs_field_w_size(pIt, sizeF, (byte) 5);
            MemorySegment pG = flecs_h.ecs_field_w_size(pIt, sizeG, (byte) 6);
            MemorySegment pH = flecs_h.ecs_field_w_size(pIt, sizeH, (byte) 7);
            MemorySegment pI = flecs_h.ecs_field_w_size(pIt, sizeI, (byte) 8);
            MemorySegment pJ = flecs_h.ecs_field_w_size(pIt, sizeJ, (byte) 9);
            MemorySegment pK = flecs_h.ecs_field_w_size(pIt, sizeK, (byte) 10);
            MemorySegment pL = flecs_h.ecs_field_w_size(pIt, sizeL, (byte) 11);
            MemorySegment pM = flecs_h.ecs_field_w_size(pIt, sizeM, (byte) 12);
            MemorySegment pN = flecs_h.ecs_field_w_size(pIt, sizeN, (byte) 13);
            MemorySegment pO = flecs_h.ecs_field_w_size(pIt, sizeO, (byte) 14);
            MemorySegment pP = flecs_h.ecs_field_w_size(pIt, sizeP, (byte) 15);
            MemorySegment pQ = flecs_h.ecs_field_w_size(pIt, sizeQ, (byte) 16);
            MemorySegment pR = flecs_h.ecs_field_w_size(pIt, sizeR, (byte) 17);
            MemorySegment pS = flecs_h.ecs_field_w_size(pIt, sizeS, (byte) 18);
            MemorySegment pT = flecs_h.ecs_field_w_size(pIt, sizeT, (byte) 19);
            MemorySegment pU = flecs_h.ecs_field_w_size(pIt, sizeU, (byte) 20);
            MemorySegment pV = flecs_h.ecs_field_w_size(pIt, sizeV, (byte) 21);
            MemorySegment pW = flecs_h.ecs_field_w_size(pIt, sizeW, (byte) 22);
            MemorySegment pX = flecs_h.ecs_field_w_size(pIt, sizeX, (byte) 23);

            // Ownership is constant across a batch, so it is read once here rather than per
            // entity.
            int count = ecs_iter_t.count(pIt);
            boolean selfA = flecs_h.ecs_field_is_self(pIt, (byte) 0);
            boolean selfB = flecs_h.ecs_field_is_self(pIt, (byte) 1);
            boolean selfC = flecs_h.ecs_field_is_self(pIt, (byte) 2);
            boolean selfD = flecs_h.ecs_field_is_self(pIt, (byte) 3);
            boolean selfE = flecs_h.ecs_field_is_self(pIt, (byte) 4);
            boolean selfF = flecs_h.ecs_field_is_self(pIt, (byte) 5);
            boolean selfG = flecs_h.ecs_field_is_self(pIt, (byte) 6);
            boolean selfH = flecs_h.ecs_field_is_self(pIt, (byte) 7);
            boolean selfI = flecs_h.ecs_field_is_self(pIt, (byte) 8);
            boolean selfJ = flecs_h.ecs_field_is_self(pIt, (byte) 9);
            boolean selfK = flecs_h.ecs_field_is_self(pIt, (byte) 10);
            boolean selfL = flecs_h.ecs_field_is_self(pIt, (byte) 11);
            boolean selfM = flecs_h.ecs_field_is_self(pIt, (byte) 12);
            boolean selfN = flecs_h.ecs_field_is_self(pIt, (byte) 13);
            boolean selfO = flecs_h.ecs_field_is_self(pIt, (byte) 14);
            boolean selfP = flecs_h.ecs_field_is_self(pIt, (byte) 15);
            boolean selfQ = flecs_h.ecs_field_is_self(pIt, (byte) 16);
            boolean selfR = flecs_h.ecs_field_is_self(pIt, (byte) 17);
            boolean selfS = flecs_h.ecs_field_is_self(pIt, (byte) 18);
            boolean selfT = flecs_h.ecs_field_is_self(pIt, (byte) 19);
            boolean selfU = flecs_h.ecs_field_is_self(pIt, (byte) 20);
            boolean selfV = flecs_h.ecs_field_is_self(pIt, (byte) 21);
            boolean selfW = flecs_h.ecs_field_is_self(pIt, (byte) 22);
            boolean selfX = flecs_h.ecs_field_is_self(pIt, (byte) 23);

            // When count is zero the callback is not invoked at all for this batch.
            for (int i = 0; i < count; i++) {
                // A null segment address means the field has no data, and the callback gets null
                // for it. An owned field is indexed per entity: with sizeA 8 and i 3 the offset is
                // 24. A field not owned by the entity has a single value, so every entity reads
                // offset 0.
                A a = (pA.address() == 0) ? null : compA.read(pA, (selfA ? i : 0) * sizeA);
                B b = (pB.address() == 0) ? null : compB.read(pB, (selfB ? i : 0) * sizeB);
                C c = (pC.address() == 0) ? null : compC.read(pC, (selfC ? i : 0) * sizeC);
                D d = (pD.address() == 0) ? null : compD.read(pD, (selfD ? i : 0) * sizeD);
                E e = (pE.address() == 0) ? null : compE.read(pE, (selfE ? i : 0) * sizeE);
                F f = (pF.address() == 0) ? null : compF.read(pF, (selfF ? i : 0) * sizeF);
                G g = (pG.address() == 0) ? null : compG.read(pG, (selfG ? i : 0) * sizeG);
                H h = (pH.address() == 0) ? null : compH.read(pH, (selfH ? i : 0) * sizeH);
                // The variable is named ii because i is already the loop index.
                I ii = (pI.address() == 0) ? null : compI.read(pI, (selfI ? i : 0) * sizeI);
                J j = (pJ.address() == 0) ? null : compJ.read(pJ, (selfJ ? i : 0) * sizeJ);
                K k = (pK.address() == 0) ? null : compK.read(pK, (selfK ? i : 0) * sizeK);
                L l = (pL.address() == 0) ? null : compL.read(pL, (selfL ? i : 0) * sizeL);
                M m = (pM.address() == 0) ? null : compM.read(pM, (selfM ? i : 0) * sizeM);
                N n = (pN.address() == 0) ? null : compN.read(pN, (selfN ? i : 0) * sizeN);
                O o = (pO.address() == 0) ? null : compO.read(pO, (selfO ? i : 0) * sizeO);
                P p = (pP.address() == 0) ? null : compP.read(pP, (selfP ? i : 0) * sizeP);
                Q q = (pQ.address() == 0) ? null : compQ.read(pQ, (selfQ ? i : 0) * sizeQ);
                R r = (pR.address() == 0) ? null : compR.read(pR, (selfR ? i : 0) * sizeR);
                S s = (pS.address() == 0) ? null : compS.read(pS, (selfS ? i : 0) * sizeS);
                T t = (pT.address() == 0) ? null : compT.read(pT, (selfT ? i : 0) * sizeT);
                U u = (pU.address() == 0) ? null : compU.read(pU, (selfU ? i : 0) * sizeU);
                V v = (pV.address() == 0) ? null : compV.read(pV, (selfV ? i : 0) * sizeV);
                W w = (pW.address() == 0) ? null : compW.read(pW, (selfW ? i : 0) * sizeW);
                X x = (pX.address() == 0) ? null : compX.read(pX, (selfX ? i : 0) * sizeX);

                // The callback runs once per entity, receiving the row index i together with the
                // shared iter.
                callback.accept(iter, i, a, b, c, d, e, f, g, h, ii, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x);
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build() reads it.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
