package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders, holding the native system descriptor that each() fills in
 * before building.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system that reads twenty-four components for each matched entity and passes them to the callback.
     * A component whose field has no data is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> FlecsSystem each(Class<A> compA, Class<B> compB, Class<C> compC, Class<D> compD, Class<E> compE, Class<F> compF, Class<G> compG, Class<H> compH, Class<I> compI, Class<J> compJ, Class<K> compK, Class<L> compL, Class<M> compM, Class<N> compN, Class<O> compO, Class<P> compP, Class<Q> compQ, Class<R> compR, Class<S> compS, Class<T> compT, Class<U> compU, Class<V> compV, Class<W> compW, Class<X> compX, Component24Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> callback) {
        // Components are resolved once when the system is built, not on every run.
        Component<A> cA = world.componentRegistry().getComponent(compA);
        Component<B> cB = world.componentRegistry().getComponent(compB);
        Component<C> cC = world.componentRegistry().getComponent(compC);
        Component<D> cD = world.componentRegistry().getComponent(compD);
        Component<E> cE = world.componentRegistry().getComponent(compE);
        Component<F> cF = world.componentRegistry().getComponent(compF);
        Component<G> cG = world.componentRegistry().getComponent(compG);
        Component<H> cH = world.componentRegistry().getComponent(compH);
        Component<I> cI = world.componentRegistry().getComponent(compI);
        Component<J> cJ = world.componentRegistry().getComponent(compJ);
        Component<K> cK = world.componentRegistry().getComponent(compK);
        Component<L> cL = world.componentRegistry().getComponent(compL);
        Component<M> cM = world.componentRegistry().getComponent(compM);
        Component<N> cN = world.componentRegistry().getComponent(compN);
        Component<O> cO = world.componentRegistry().getComponent(compO);
        Component<P> cP = world.componentRegistry().getComponent(compP);
        Component<Q> cQ = world.componentRegistry().getComponent(compQ);
        Component<R> cR = world.componentRegistry().getComponent(compR);
        Component<S> cS = world.componentRegistry().getComponent(compS);
        Component<T> cT = world.componentRegistry().getComponent(compT);
        Component<U> cU = world.componentRegistry().getComponent(compU);
        Component<V> cV = world.componentRegistry().getComponent(compV);
        Component<W> cW = world.componentRegistry().getComponent(compW);
        Component<X> cX = world.componentRegistry().getComponent(compX);

        // Sizes are read once here and captured by the lambda; each size is both the element size
        // passed to ecs_field_w_size and the row stride used below.
        long sizeA = cA.size();
        long sizeB = cB.size();
        long sizeC = cC.size();
        long sizeD = cD.size();
        long sizeE = cE.size();
        long sizeF = cF.size();
        long sizeG = cG.size();
        long sizeH = cH.size();
        long sizeI = cI.size();
        long sizeJ = cJ.size();
        long sizeK = cK.size();
        long sizeL = cL.size();
        long sizeM = cM.size();
        long sizeN = cN.size();
        long sizeO = cO.size();
        long sizeP = cP.size();
        long sizeQ = cQ.size();
        long sizeR = cR.size();
        long sizeS = cS.size();
        long sizeT = cT.size();
        long sizeU = cU.size();
        long sizeV = cV.size();
        long sizeW = cW.size();
        long sizeX = cX.size();

        // The run action owns the whole iteration, so it must keep calling ecs_iter_next until it
        // returns false; the stub is allocated in the world arena and stays valid as long as that
        // arena.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // Field indexes 0 to 23 map, in order, to compA through compX, so the query's
                // terms must follow the same order as the arguments.
                MemorySegment ptrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment ptrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment ptrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment ptrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment ptrE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment ptrF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment ptrG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment ptrH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment ptrI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                MemorySegment ptrJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                MemorySegment ptrK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                MemorySegment ptrL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                MemorySegment ptrM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                MemorySegment ptrN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                MemorySegment ptrO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                MemorySegment ptrP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                MemorySegment ptrQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                MemorySegment ptrR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
                MemorySegment ptrS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
                MemorySegment ptrT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
                MemorySegment ptrU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
                MemorySegment ptrV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
                MemorySegment ptrW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22);
                MemorySegment ptrX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23);

                // The row count bounds the inner loop; rows are visited from 0 to count - 1.
                int count = ecs_iter_t.count(iterSegment);
                // An iteration without a table still runs the callback once
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                    count = 1;
                }

                // Whether a field is self-owned is fixed for one iteration result, so it is
                // fetched once per batch rather than per row.
                boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean selfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);

                // One callback call per row; a field pointer with address 0 becomes a null
                // argument for every row of this batch.
                for (int i = 0; i < count; i++) {
                    // Rows of a self-owned field are read at stride sizeA, so row 3 with sizeA 8
                    // starts at offset 24; a field not owned by the entity itself has one shared
                    // value, read at offset 0 for every row.
                    A valA = (ptrA.address() == 0) ? null : cA.read(ptrA, (long) (selfA ? i : 0) * sizeA);
                    B valB = (ptrB.address() == 0) ? null : cB.read(ptrB, (long) (selfB ? i : 0) * sizeB);
                    C valC = (ptrC.address() == 0) ? null : cC.read(ptrC, (long) (selfC ? i : 0) * sizeC);
                    D valD = (ptrD.address() == 0) ? null : cD.read(ptrD, (long) (selfD ? i : 0) * sizeD);
                    E valE = (ptrE.address() == 0) ? null : cE.read(ptrE, (long) (selfE ? i : 0) * sizeE);
                    F valF = (ptrF.address() == 0) ? null : cF.read(ptrF, (long) (selfF ? i : 0) * sizeF);
                    G valG = (ptrG.address() == 0) ? null : cG.read(ptrG, (long) (selfG ? i : 0) * sizeG);
                    H valH = (ptrH.address() == 0) ? null : cH.read(ptrH, (long) (selfH ? i : 0) * sizeH);
                    I valI = (ptrI.address() == 0) ? null : cI.read(ptrI, (long) (selfI ? i : 0) * sizeI);
                    J valJ = (ptrJ.address() == 0) ? null : cJ.read(ptrJ, (long) (selfJ ? i : 0) * sizeJ);
                    K valK = (ptrK.address() == 0) ? null : cK.read(ptrK, (long) (selfK ? i : 0) * sizeK);
                    L valL = (ptrL.address() == 0) ? null : cL.read(ptrL, (long) (selfL ? i : 0) * sizeL);
                    M valM = (ptrM.address() == 0) ? null : cM.read(ptrM, (long) (selfM ? i : 0) * sizeM);
                    N valN = (ptrN.address() == 0) ? null : cN.read(ptrN, (long) (selfN ? i : 0) * sizeN);
                    O valO = (ptrO.address() == 0) ? null : cO.read(ptrO, (long) (selfO ? i : 0) * sizeO);
                    P valP = (ptrP.address() == 0) ? null : cP.read(ptrP, (long) (selfP ? i : 0) * sizeP);
                    Q valQ = (ptrQ.address() == 0) ? null : cQ.read(ptrQ, (long) (selfQ ? i : 0) * sizeQ);
                    R valR = (ptrR.address() == 0) ? null : cR.read(ptrR, (long) (selfR ? i : 0) * sizeR);
                    S valS = (ptrS.address() == 0) ? null : cS.read(ptrS, (long) (selfS ? i : 0) * sizeS);
                    T valT = (ptrT.address() == 0) ? null : cT.read(ptrT, (long) (selfT ? i : 0) * sizeT);
                    U valU = (ptrU.address() == 0) ? null : cU.read(ptrU, (long) (selfU ? i : 0) * sizeU);
                    V valV = (ptrV.address() == 0) ? null : cV.read(ptrV, (long) (selfV ? i : 0) * sizeV);
                    W valW = (ptrW.address() == 0) ? null : cW.read(ptrW, (long) (selfW ? i : 0) * sizeW);
                    X valX = (ptrX.address() == 0) ? null : cX.read(ptrX, (long) (selfX ? i : 0) * sizeX);

                    callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX);
                }
            }
        }, world.arena());

        // The stub is stored in the descriptor before build() is called, so the built system uses
        // this run action.
        ecs_system_desc_t.run(desc, callbackStub);

        return build();
    }
}
