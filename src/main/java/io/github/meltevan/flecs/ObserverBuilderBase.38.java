package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builds observers whose callbacks receive up to 18 component values read directly from the native
 * field columns.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that the builder fills in, including the callback stub set by
     * each().
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that gets one call per matched row with the 18 component values in
     * class-argument order. A value is null when its field has no data.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> Observer each(
            final Class<A> cA, final Class<B> cB, final Class<C> cC, final Class<D> cD, final Class<E> cE, final Class<F> cF,
            final Class<G> cG, final Class<H> cH, final Class<I> cI, final Class<J> cJ, final Class<K> cK, final Class<L> cL,
            final Class<M> cM, final Class<N> cN, final Class<O> cO, final Class<P> cP, final Class<Q> cQ, final Class<R> cR,
            final Component18Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        Component<A> compA = world.componentRegistry().getComponent(cA); Component<B> compB = world.componentRegistry().getComponent(cB);
        Component<C> compC = world.componentRegistry().getComponent(cC); Component<D> compD = world.componentRegistry().getComponent(cD);
        Component<E> compE = world.componentRegistry().getComponent(cE); Component<F> compF = world.componentRegistry().getComponent(cF);
        Component<G> compG = world.componentRegistry().getComponent(cG); Component<H> compH = world.componentRegistry().getComponent(cH);
        Component<I> compI = world.componentRegistry().getComponent(cI); Component<J> compJ = world.componentRegistry().getComponent(cJ);
        Component<K> compK = world.componentRegistry().getComponent(cK); Component<L> compL = world.componentRegistry().getComponent(cL);
        Component<M> compM = world.componentRegistry().getComponent(cM); Component<N> compN = world.componentRegistry().getComponent(cN);
        Component<O> compO = world.componentRegistry().getComponent(cO); Component<P> compP = world.componentRegistry().getComponent(cP);
        Component<Q> compQ = world.componentRegistry().getComponent(cQ); Component<R> compR = world.componentRegistry().getComponent(cR);
        // Sizes are looked up once here and captured by the lambda, so no registry lookup happens
        // inside the native callback.
        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
        long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size(); long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
        long sizeM = compM.size(); long sizeN = compN.size(); long sizeO = compO.size(); long sizeP = compP.size(); long sizeQ = compQ.size(); long sizeR = compR.size();
        // The upcall stub is allocated in the world arena and stays callable only while that arena
        // is open. Each call to each() allocates a new stub.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter ->
                {
                    // Field indices 0 to 17 follow the order of the class arguments, so the terms
                    // on this builder must be declared in that same order. Each size must be the
                    // registered size of that component.
                    MemorySegment colA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0); MemorySegment colB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                    MemorySegment colC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2); MemorySegment colD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                    MemorySegment colE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4); MemorySegment colF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                    MemorySegment colG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6); MemorySegment colH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                    MemorySegment colI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8); MemorySegment colJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                    MemorySegment colK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10); MemorySegment colL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                    MemorySegment colM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12); MemorySegment colN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                    MemorySegment colO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14); MemorySegment colP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                    MemorySegment colQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16); MemorySegment colR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);

                    int count = ecs_iter_t.count(iter);
                    // When the iterator has no table and a count of zero, the callback still runs
                    // once with row 0, so it fires even without matched table rows. The entity
                    // overload below has no such case and makes no call when count is zero.
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0) count = 1;

                    // These flags are read once per iterator call, not per row, because they are
                    // the same for every row the loop visits.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14); boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16); boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);

                    for (int i = 0; i < count; i++) {
                        // A self field has one value per row, at offset i * size. A field from
                        // another source has a single value shared by every row, so it is always
                        // read at offset 0. For example, with size 8, row 3 reads offset 24 when
                        // self and offset 0 otherwise. A field whose pointer is zero passes null
                        // to the callback.
                        A valA = colA.address() == 0 ? null : compA.read(colA, (isSelfA ? i : 0) * sizeA); B valB = colB.address() == 0 ? null : compB.read(colB, (isSelfB ? i : 0) * sizeB); C valC = colC.address() == 0 ? null : compC.read(colC, (isSelfC ? i : 0) * sizeC); D valD = colD.address() == 0 ? null : compD.read(colD, (isSelfD ? i : 0) * sizeD); E valE = colE.address() == 0 ? null : compE.read(colE, (isSelfE ? i : 0) * sizeE); F valF = colF.address() == 0 ? null : compF.read(colF, (isSelfF ? i : 0) * sizeF); G valG = colG.address() == 0 ? null : compG.read(colG, (isSelfG ? i : 0) * sizeG); H valH = colH.address() == 0 ? null : compH.read(colH, (isSelfH ? i : 0) * sizeH); I valI = colI.address() == 0 ? null : compI.read(colI, (isSelfI ? i : 0) * sizeI); J valJ = colJ.address() == 0 ? null : compJ.read(colJ, (isSelfJ ? i : 0) * sizeJ); K valK = colK.address() == 0 ? null : compK.read(colK, (isSelfK ? i : 0) * sizeK); L valL = colL.address() == 0 ? null : compL.read(colL, (isSelfL ? i : 0) * sizeL); M valM = colM.address() == 0 ? null : compM.read(colM, (isSelfM ? i : 0) * sizeM); N valN = colN.address() == 0 ? null : compN.read(colN, (isSelfN ? i : 0) * sizeN); O valO = colO.address() == 0 ? null : compO.read(colO, (isSelfO ? i : 0) * sizeO); P valP = colP.address() == 0 ? null : compP.read(colP, (isSelfP ? i : 0) * sizeP); Q valQ = colQ.address() == 0 ? null : compQ.read(colQ, (isSelfQ ? i : 0) * sizeQ); R valR = colR.address() == 0 ? null : compR.read(colR, (isSelfR ? i : 0) * sizeR);
                        callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR);
                    }
                }, world.arena());
        // The stub is stored in the descriptor before build(), so the observer that build()
        // creates uses this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

    /**
     * Like the overload above, but each call also receives the row's entity id before the
     * component values.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> Observer each(
            final Class<A> cA, final Class<B> cB, final Class<C> cC, final Class<D> cD, final Class<E> cE, final Class<F> cF,
            final Class<G> cG, final Class<H> cH, final Class<I> cI, final Class<J> cJ, final Class<K> cK, final Class<L> cL,
            final Class<M> cM, final Class<N> cN, final Class<O> cO, final Class<P> cP, final Class<Q> cQ, final Class<R> cR,
            final Component18WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        Component<A> compA = world.componentRegistry().getComponent(cA); Component<B> compB = world.componentRegistry().getComponent(cB);
        Component<C> compC = world.componentRegistry().getComponent(cC); Component<D> compD = world.componentRegistry().getComponent(cD);
        Component<E> compE = world.componentRegistry().getComponent(cE); Component<F> compF = world.componentRegistry().getComponent(cF);
        Component<G> compG = world.componentRegistry().getComponent(cG); Component<H> compH = world.componentRegistry().getComponent(cH);
        Component<I> compI = world.componentRegistry().getComponent(cI); Component<J> compJ = world.componentRegistry().getComponent(cJ);
        Component<K> compK = world.componentRegistry().getComponent(cK); Component<L> compL = world.componentRegistry().getComponent(cL);
        Component<M> compM = world.componentRegistry().getComponent(cM); Component<N> compN = world.componentRegistry().getComponent(cN);
        Component<O> compO = world.componentRegistry().getComponent(cO); Component<P> compP = world.componentRegistry().getComponent(cP);
        Component<Q> compQ = world.componentRegistry().getComponent(cQ); Component<R> compR = world.componentRegistry().getComponent(cR);
        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
        long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size(); long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
        long sizeM = compM.size(); long sizeN = compN.size(); long sizeO = compO.size(); long sizeP = compP.size(); long sizeQ = compQ.size(); long sizeR = compR.size();
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter ->
                {
                    // The entity array is read once per iterator call and indexed by row inside
                    // the loop.
                    MemorySegment idsArray = ecs_iter_t.entities(iter);
                    MemorySegment colA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0); MemorySegment colB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                    MemorySegment colC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2); MemorySegment colD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                    MemorySegment colE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4); MemorySegment colF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                    MemorySegment colG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6); MemorySegment colH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                    MemorySegment colI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8); MemorySegment colJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                    MemorySegment colK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10); MemorySegment colL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                    MemorySegment colM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12); MemorySegment colN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                    MemorySegment colO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14); MemorySegment colP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                    MemorySegment colQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16); MemorySegment colR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);

                    // Count is used as given, so the loop runs once for each entity in the
                    // iterator and never on an empty one.
                    int count = ecs_iter_t.count(iter);
                    boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14); boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16); boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are 8-byte longs indexed by row, so row 2 is read at byte
                        // offset 16. The id passed to the callback always comes from this array,
                        // even for fields read at offset 0.
                        long id = idsArray.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Same per-field rule as the first overload: offset i * size for self
                        // fields, 0 for shared ones, and null where the field pointer is zero.
                        A valA = colA.address() == 0 ? null : compA.read(colA, (isSelfA ? i : 0) * sizeA); B valB = colB.address() == 0 ? null : compB.read(colB, (isSelfB ? i : 0) * sizeB); C valC = colC.address() == 0 ? null : compC.read(colC, (isSelfC ? i : 0) * sizeC); D valD = colD.address() == 0 ? null : compD.read(colD, (isSelfD ? i : 0) * sizeD); E valE = colE.address() == 0 ? null : compE.read(colE, (isSelfE ? i : 0) * sizeE); F valF = colF.address() == 0 ? null : compF.read(colF, (isSelfF ? i : 0) * sizeF); G valG = colG.address() == 0 ? null : compG.read(colG, (isSelfG ? i : 0) * sizeG); H valH = colH.address() == 0 ? null : compH.read(colH, (isSelfH ? i : 0) * sizeH); I valI = colI.address() == 0 ? null : compI.read(colI, (isSelfI ? i : 0) * sizeI); J valJ = colJ.address() == 0 ? null : compJ.read(colJ, (isSelfJ ? i : 0) * sizeJ); K valK = colK.address() == 0 ? null : compK.read(colK, (isSelfK ? i : 0) * sizeK); L valL = colL.address() == 0 ? null : compL.read(colL, (isSelfL ? i : 0) * sizeL); M valM = colM.address() == 0 ? null : compM.read(colM, (isSelfM ? i : 0) * sizeM); N valN = colN.address() == 0 ? null : compN.read(colN, (isSelfN ? i : 0) * sizeN); O valO = colO.address() == 0 ? null : compO.read(colO, (isSelfO ? i : 0) * sizeO); P valP = colP.address() == 0 ? null : compP.read(colP, (isSelfP ? i : 0) * sizeP); Q valQ = colQ.address() == 0 ? null : compQ.read(colQ, (isSelfQ ? i : 0) * sizeQ); R valR = colR.address() == 0 ? null : compR.read(colR, (isSelfR ? i : 0) * sizeR);
                        callback.accept(id, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR);
                    }
                }, world.arena());
        // The callback is set before build(), as in the first overload, so the created observer
        // uses this stub.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
