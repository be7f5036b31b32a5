package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback receives the iterator, the row index within the current
     * batch, and one value per component for each matched entity. Any of the 24 values can be null
     * when its field has no data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> FlecsSystem each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF,
            Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL,
            Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP, Class<Q> cQ, Class<R> cR,
            Class<S> cS, Class<T> cT, Class<U> cU, Class<V> cV, Class<W> cW, Class<X> cX,
            Component24WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> callback) {

        // Components are resolved once, when the system is built. The lambda below captures them,
        // so no registry lookup happens while the system runs.
        Component<A> componentA = this.world.componentRegistry().getComponent(cA);
        Component<B> componentB = this.world.componentRegistry().getComponent(cB);
        Component<C> componentC = this.world.componentRegistry().getComponent(cC);
        Component<D> componentD = this.world.componentRegistry().getComponent(cD);
        Component<E> componentE = this.world.componentRegistry().getComponent(cE);
        Component<F> componentF = this.world.componentRegistry().getComponent(cF);
        Component<G> componentG = this.world.componentRegistry().getComponent(cG);
        Component<H> componentH = this.world.componentRegistry().getComponent(cH);
        Component<I> componentI = this.world.componentRegistry().getComponent(cI);
        Component<J> componentJ = this.world.componentRegistry().getComponent(cJ);
        Component<K> componentK = this.world.componentRegistry().getComponent(cK);
        Component<L> componentL = this.world.componentRegistry().getComponent(cL);
        Component<M> componentM = this.world.componentRegistry().getComponent(cM);
        Component<N> componentN = this.world.componentRegistry().getComponent(cN);
        Component<O> componentO = this.world.componentRegistry().getComponent(cO);
        Component<P> componentP = this.world.componentRegistry().getComponent(cP);
        Component<Q> componentQ = this.world.componentRegistry().getComponent(cQ);
        Component<R> componentR = this.world.componentRegistry().getComponent(cR);
        Component<S> componentS = this.world.componentRegistry().getComponent(cS);
        Component<T> componentT = this.world.componentRegistry().getComponent(cT);
        Component<U> componentU = this.world.componentRegistry().getComponent(cU);
        Component<V> componentV = this.world.componentRegistry().getComponent(cV);
        Component<W> componentW = this.world.componentRegistry().getComponent(cW);
        Component<X> componentX = this.world.componentRegistry().getComponent(cX);

        // Sizes are copied into locals so the stub captures plain values. Each size is both the
        // width passed to ecs_field_w_size and the stride between rows.
        long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size();
        long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size();
        long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size();
        long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size();
        long sizeQ = componentQ.size(); long sizeR = componentR.size(); long sizeS = componentS.size(); long sizeT = componentT.size();
        long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size(); long sizeX = componentX.size();

        // The stub drives iteration itself through ecs_iter_next, so it is installed as a run
        // action rather than a per-entity callback. It is allocated in the world arena, so it
        // stays callable for as long as that arena is open, which must outlast every run of the
        // system.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Each successful step yields one batch of entities with its own field pointers.
            // Looping until false also ends the iteration.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                Iter iter = iterFor(iterSegment);

                // Field pointers are fetched once per batch, not once per entity. Field index n
                // must match the n-th term of the query, so the class arguments have to be given
                // in the same order as the terms. Indices fit in the byte cast because they run
                // only from 0 to 23.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23);

                // A batch can hold zero entities, and then the inner loop calls nothing.
                int totalEntities = ecs_iter_t.count(iterSegment);

                // Checked once per batch, because a field can be owned by the entity in one batch
                // and shared in another.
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

                // Fields not matched on the entity itself are shared, so they are always read at offset 0
                for (int index = 0; index < totalEntities; ++index) {
                    // A zero address means this field has no data in the current batch, and the
                    // callback then receives null instead of a read. The offset is the row times
                    // the component size: row 3 of an 8-byte component is read at byte 24.
                    A valA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? index : 0) * sizeA);
                    B valB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? index : 0) * sizeB);
                    C valC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? index : 0) * sizeC);
                    D valD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? index : 0) * sizeD);
                    E valE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? index : 0) * sizeE);
                    F valF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? index : 0) * sizeF);
                    G valG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? index : 0) * sizeG);
                    H valH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? index : 0) * sizeH);
                    I valI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? index : 0) * sizeI);
                    J valJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? index : 0) * sizeJ);
                    K valK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? index : 0) * sizeK);
                    L valL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? index : 0) * sizeL);
                    M valM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? index : 0) * sizeM);
                    N valN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? index : 0) * sizeN);
                    O valO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? index : 0) * sizeO);
                    P valP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? index : 0) * sizeP);
                    Q valQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? index : 0) * sizeQ);
                    R valR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? index : 0) * sizeR);
                    S valS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? index : 0) * sizeS);
                    T valT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? index : 0) * sizeT);
                    U valU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? index : 0) * sizeU);
                    V valV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? index : 0) * sizeV);
                    W valW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? index : 0) * sizeW);
                    X valX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? index : 0) * sizeX);

                    // Called once per row, in row order, after all 24 values for that row have
                    // been read.
                    callback.accept(iter, index, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX);
                }
            }
        }, this.world.arena());

        // The run action has to be stored in the descriptor before build(), so that the system is
        // created with this stub.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }
}
