package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Supplies the each overloads that turn a typed Java callback into a system run action, writing it
 * into the native system descriptor held in desc.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers a system over thirty components whose callback receives each matched entity
     * together with its component values. Each class must be known to the world's component
     * registry, and callback must accept values in the same order as the classes.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> FlecsSystem each(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
                                                                                                                              Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ,
                                                                                                                              Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN, Class<O> cO,
                                                                                                                              Class<P> cP, Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT,
                                                                                                                              Class<U> cU, Class<V> cV, Class<W> cW, Class<X> cX, Class<Y> cY,
                                                                                                                              Class<Z> cZ, Class<AA> cAA, Class<AB> cAB, Class<AC> cAC, Class<AD> cAD,
                                                                                                                              Component30WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {
        // Components are resolved once, when the system is defined, not on every native
        // invocation. A lookup failure for any class therefore surfaces here, before anything is
        // registered.
        Component<A> compA = world.componentRegistry().getComponent(cA);
        Component<B> compB = world.componentRegistry().getComponent(cB);
        Component<C> compC = world.componentRegistry().getComponent(cC);
        Component<D> compD = world.componentRegistry().getComponent(cD);
        Component<E> compE = world.componentRegistry().getComponent(cE);
        Component<F> compF = world.componentRegistry().getComponent(cF);
        Component<G> compG = world.componentRegistry().getComponent(cG);
        Component<H> compH = world.componentRegistry().getComponent(cH);
        Component<I> compI = world.componentRegistry().getComponent(cI);
        Component<J> compJ = world.componentRegistry().getComponent(cJ);
        Component<K> compK = world.componentRegistry().getComponent(cK);
        Component<L> compL = world.componentRegistry().getComponent(cL);
        Component<M> compM = world.componentRegistry().getComponent(cM);
        Component<N> compN = world.componentRegistry().getComponent(cN);
        Component<O> compO = world.componentRegistry().getComponent(cO);
        Component<P> compP = world.componentRegistry().getComponent(cP);
        Component<Q> compQ = world.componentRegistry().getComponent(cQ);
        Component<R> compR = world.componentRegistry().getComponent(cR);
        Component<S> compS = world.componentRegistry().getComponent(cS);
        Component<T> compT = world.componentRegistry().getComponent(cT);
        Component<U> compU = world.componentRegistry().getComponent(cU);
        Component<V> compV = world.componentRegistry().getComponent(cV);
        Component<W> compW = world.componentRegistry().getComponent(cW);
        Component<X> compX = world.componentRegistry().getComponent(cX);
        Component<Y> compY = world.componentRegistry().getComponent(cY);
        Component<Z> compZ = world.componentRegistry().getComponent(cZ);
        Component<AA> compAA = world.componentRegistry().getComponent(cAA);
        Component<AB> compAB = world.componentRegistry().getComponent(cAB);
        Component<AC> compAC = world.componentRegistry().getComponent(cAC);
        Component<AD> compAD = world.componentRegistry().getComponent(cAD);

        // Sizes are copied into locals so the lambda captures plain longs. They serve both as the
        // element size passed to ecs_field_w_size and as the stride for computing offsets.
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
        long sizeAD = compAD.size();

        // The run action is a native upcall stub allocated in the world arena, so it stays
        // callable only while that arena is open. Closing the arena while the system can still run
        // leaves the native side with a dead function pointer.
        MemorySegment cbStub = ecs_run_action_t.allocate((it) -> {
            // A run action receives the iterator and must advance it itself. Each ecs_iter_next
            // step yields one batch of matching entities, and the loop ends when it returns false.
            while (flecs_h.ecs_iter_next(it)) {
                MemorySegment entities = ecs_iter_t.entities(it);
                // Field indexes 0 to 29 follow the order of the class arguments, so index n must
                // match the n-th term of the query. Reordering these calls or the terms would read
                // the wrong component's memory.
                MemorySegment rawDataA = flecs_h.ecs_field_w_size(it, sizeA, (byte)0);
                MemorySegment rawDataB = flecs_h.ecs_field_w_size(it, sizeB, (byte)1);
                MemorySegment rawDataC = flecs_h.ecs_field_w_size(it, sizeC, (byte)2);
                MemorySegment rawDataD = flecs_h.ecs_field_w_size(it, sizeD, (byte)3);
                MemorySegment rawDataE = flecs_h.ecs_field_w_size(it, sizeE, (byte)4);
                MemorySegment rawDataF = flecs_h.ecs_field_w_size(it, sizeF, (byte)5);
                MemorySegment rawDataG = flecs_h.ecs_field_w_size(it, sizeG, (byte)6);
                MemorySegment rawDataH = flecs_h.ecs_field_w_size(it, sizeH, (byte)7);
                MemorySegment rawDataI = flecs_h.ecs_field_w_size(it, sizeI, (byte)8);
                MemorySegment rawDataJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte)9);
                MemorySegment rawDataK = flecs_h.ecs_field_w_size(it, sizeK, (byte)10);
                MemorySegment rawDataL = flecs_h.ecs_field_w_size(it, sizeL, (byte)11);
                MemorySegment rawDataM = flecs_h.ecs_field_w_size(it, sizeM, (byte)12);
                MemorySegment rawDataN = flecs_h.ecs_field_w_size(it, sizeN, (byte)13);
                MemorySegment rawDataO = flecs_h.ecs_field_w_size(it, sizeO, (byte)14);
                MemorySegment rawDataP = flecs_h.ecs_field_w_size(it, sizeP, (byte)15);
                MemorySegment rawDataQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte)16);
                MemorySegment rawDataR = flecs_h.ecs_field_w_size(it, sizeR, (byte)17);
                MemorySegment rawDataS = flecs_h.ecs_field_w_size(it, sizeS, (byte)18);
                MemorySegment rawDataT = flecs_h.ecs_field_w_size(it, sizeT, (byte)19);
                MemorySegment rawDataU = flecs_h.ecs_field_w_size(it, sizeU, (byte)20);
                MemorySegment rawDataV = flecs_h.ecs_field_w_size(it, sizeV, (byte)21);
                MemorySegment rawDataW = flecs_h.ecs_field_w_size(it, sizeW, (byte)22);
                MemorySegment rawDataX = flecs_h.ecs_field_w_size(it, sizeX, (byte)23);
                MemorySegment rawDataY = flecs_h.ecs_field_w_size(it, sizeY, (byte)24);
                MemorySegment rawDataZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte)25);
                MemorySegment rawDataAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte)26);
                MemorySegment rawDataAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte)27);
                MemorySegment rawDataAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte)28);
                MemorySegment rawDataAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte)29);

                // count is the number of entities in this batch only, and it bounds both the
                // entity array and every owned field array.
                int count = ecs_iter_t.count(it);

                // Self-ness can differ per batch and per field, so it is queried inside the loop
                // rather than once per system.
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte)0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte)1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte)2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte)3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte)4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte)5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte)6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte)7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte)8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte)9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte)10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte)11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte)12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte)13);
                boolean selfO = flecs_h.ecs_field_is_self(it, (byte)14);
                boolean selfP = flecs_h.ecs_field_is_self(it, (byte)15);
                boolean selfQ = flecs_h.ecs_field_is_self(it, (byte)16);
                boolean selfR = flecs_h.ecs_field_is_self(it, (byte)17);
                boolean selfS = flecs_h.ecs_field_is_self(it, (byte)18);
                boolean selfT = flecs_h.ecs_field_is_self(it, (byte)19);
                boolean selfU = flecs_h.ecs_field_is_self(it, (byte)20);
                boolean selfV = flecs_h.ecs_field_is_self(it, (byte)21);
                boolean selfW = flecs_h.ecs_field_is_self(it, (byte)22);
                boolean selfX = flecs_h.ecs_field_is_self(it, (byte)23);
                boolean selfY = flecs_h.ecs_field_is_self(it, (byte)24);
                boolean selfZ = flecs_h.ecs_field_is_self(it, (byte)25);
                boolean selfAA = flecs_h.ecs_field_is_self(it, (byte)26);
                boolean selfAB = flecs_h.ecs_field_is_self(it, (byte)27);
                boolean selfAC = flecs_h.ecs_field_is_self(it, (byte)28);
                boolean selfAD = flecs_h.ecs_field_is_self(it, (byte)29);

                // When count is 0 the body is skipped and the callback is never invoked for that
                // batch.
                for (int i = 0; i < count; i++) {
                    // Entity ids are stored as 64-bit values, one per row, in the same order as
                    // the owned field arrays.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Absent fields yield null; fields not owned by the entity hold a single shared value at index 0
                    A valA = rawDataA.address() == 0 ? null : compA.read(rawDataA, (selfA ? i : 0) * sizeA);
                    // Example: with sizeB of 8, an owned field gives entity 5 the offset 5 * 8 =
                    // 40. A shared field reads offset 0 for every entity in the batch.
                    B valB = rawDataB.address() == 0 ? null : compB.read(rawDataB, (selfB ? i : 0) * sizeB);
                    C valC = rawDataC.address() == 0 ? null : compC.read(rawDataC, (selfC ? i : 0) * sizeC);
                    D valD = rawDataD.address() == 0 ? null : compD.read(rawDataD, (selfD ? i : 0) * sizeD);
                    E valE = rawDataE.address() == 0 ? null : compE.read(rawDataE, (selfE ? i : 0) * sizeE);
                    F valF = rawDataF.address() == 0 ? null : compF.read(rawDataF, (selfF ? i : 0) * sizeF);
                    G valG = rawDataG.address() == 0 ? null : compG.read(rawDataG, (selfG ? i : 0) * sizeG);
                    H valH = rawDataH.address() == 0 ? null : compH.read(rawDataH, (selfH ? i : 0) * sizeH);
                    I valI = rawDataI.address() == 0 ? null : compI.read(rawDataI, (selfI ? i : 0) * sizeI);
                    J valJ = rawDataJ.address() == 0 ? null : compJ.read(rawDataJ, (selfJ ? i : 0) * sizeJ);
                    K valK = rawDataK.address() == 0 ? null : compK.read(rawDataK, (selfK ? i : 0) * sizeK);
                    L valL = rawDataL.address() == 0 ? null : compL.read(rawDataL, (selfL ? i : 0) * sizeL);
                    M valM = rawDataM.address() == 0 ? null : compM.read(rawDataM, (selfM ? i : 0) * sizeM);
                    N valN = rawDataN.address() == 0 ? null : compN.read(rawDataN, (selfN ? i : 0) * sizeN);
                    O valO = rawDataO.address() == 0 ? null : compO.read(rawDataO, (selfO ? i : 0) * sizeO);
                    P valP = rawDataP.address() == 0 ? null : compP.read(rawDataP, (selfP ? i : 0) * sizeP);
                    Q valQ = rawDataQ.address() == 0 ? null : compQ.read(rawDataQ, (selfQ ? i : 0) * sizeQ);
                    R valR = rawDataR.address() == 0 ? null : compR.read(rawDataR, (selfR ? i : 0) * sizeR);
                    S valS = rawDataS.address() == 0 ? null : compS.read(rawDataS, (selfS ? i : 0) * sizeS);
                    T valT = rawDataT.address() == 0 ? null : compT.read(rawDataT, (selfT ? i : 0) * sizeT);
                    U valU = rawDataU.address() == 0 ? null : compU.read(rawDataU, (selfU ? i : 0) * sizeU);
                    V valV = rawDataV.address() == 0 ? null : compV.read(rawDataV, (selfV ? i : 0) * sizeV);
                    W valW = rawDataW.address() == 0 ? null : compW.read(rawDataW, (selfW ? i : 0) * sizeW);
                    X valX = rawDataX.address() == 0 ? null : compX.read(rawDataX, (selfX ? i : 0) * sizeX);
                    Y valY = rawDataY.address() == 0 ? null : compY.read(rawDataY, (selfY ? i : 0) * sizeY);
                    Z valZ = rawDataZ.address() == 0 ? null : compZ.read(rawDataZ, (selfZ ? i : 0) * sizeZ);
                    AA valAA = rawDataAA.address() == 0 ? null : compAA.read(rawDataAA, (selfAA ? i : 0) * sizeAA);
                    AB valAB = rawDataAB.address() == 0 ? null : compAB.read(rawDataAB, (selfAB ? i : 0) * sizeAB);
                    AC valAC = rawDataAC.address() == 0 ? null : compAC.read(rawDataAC, (selfAC ? i : 0) * sizeAC);
                    AD valAD = rawDataAD.address() == 0 ? null : compAD.read(rawDataAD, (selfAD ? i : 0) * sizeAD);

                    // The callback runs once per entity, receiving the entity id and all thirty
                    // values in argument order. Absent fields arrive as null.
                    callback.accept(entityId, valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX, valY, valZ, valAA, valAB, valAC, valAD);
                }
            }
        }, world.arena());

        // The stub is stored in the descriptor before build(), so the descriptor holds it when the
        // system is built from it.
        ecs_system_desc_t.run(this.desc, cbStub);
        // The returned system reflects the descriptor as filled in by this builder and the run
        // action set above.
        return build();
    }
}
