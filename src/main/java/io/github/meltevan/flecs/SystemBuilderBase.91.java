package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders. Methods here fill the native system descriptor held in desc
 * before the system is built.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback once per matched row with 27 component values. Each
     * class must be known to the component registry of the world, because its size and reader come
     * from there.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            Component27Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA> callback) {
        // Récupération des composants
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

        // Sizes are read once here, outside the upcall. Each one serves both as the element size
        // passed to ecs_field_w_size and as the stride between rows.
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

        // The upcall stub is allocated in the world arena, so it stays valid as long as that
        // arena. Each call to each allocates a new stub there.
        MemorySegment callbackStub = ecs_run_action_t.allocate((it) -> {
            // A run action receives the iterator undriven, so it must advance it itself. Each
            // ecs_iter_next step yields one table, or one result when there is no table.
            while (flecs_h.ecs_iter_next(it)) {
                // The field index is the zero-based position of the class argument: A is 0 and AA
                // is 26. The same index is used for ecs_field_w_size and ecs_field_is_self, so the
                // three must stay in step.
                MemorySegment ptrA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment ptrB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment ptrC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment ptrD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment ptrE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment ptrF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment ptrG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment ptrH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment ptrI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment ptrJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment ptrK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment ptrL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment ptrM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment ptrN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment ptrO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment ptrP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                MemorySegment ptrQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                MemorySegment ptrR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                MemorySegment ptrS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                MemorySegment ptrT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
                MemorySegment ptrU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
                MemorySegment ptrV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
                MemorySegment ptrW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
                MemorySegment ptrX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
                MemorySegment ptrY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
                MemorySegment ptrZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
                MemorySegment ptrAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);

                // A count of zero with a table means the table has no rows, and the row loop does
                // not run.
                int count = ecs_iter_t.count(it);
                // Sans table, le callback est appelé une seule fois
                if (count == 0 && ecs_iter_t.table(it).address() == 0) {
                    count = 1;
                }

                // A field that is not matched on the entity itself holds a single shared value.
                // Every row then reads offset 0 instead of stepping through an array.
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
                boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) 26);


                for (int iRow = 0; iRow < count; iRow++) {
                    // The offset is the row index times the element size, computed in long because
                    // sizeA is long. For example, with sizeA = 8, self row 3 reads at offset 24,
                    // and a shared field reads at 0 for every row. A null field pointer gives null
                    // instead of a read.
                    A valA = ptrA.address() == 0 ? null : componentA.read(ptrA, (isSelfA ? iRow : 0) * sizeA);
                    B valB = ptrB.address() == 0 ? null : componentB.read(ptrB, (isSelfB ? iRow : 0) * sizeB);
                    C valC = ptrC.address() == 0 ? null : componentC.read(ptrC, (isSelfC ? iRow : 0) * sizeC);
                    D valD = ptrD.address() == 0 ? null : componentD.read(ptrD, (isSelfD ? iRow : 0) * sizeD);
                    E valE = ptrE.address() == 0 ? null : componentE.read(ptrE, (isSelfE ? iRow : 0) * sizeE);
                    F valF = ptrF.address() == 0 ? null : componentF.read(ptrF, (isSelfF ? iRow : 0) * sizeF);
                    G valG = ptrG.address() == 0 ? null : componentG.read(ptrG, (isSelfG ? iRow : 0) * sizeG);
                    H valH = ptrH.address() == 0 ? null : componentH.read(ptrH, (isSelfH ? iRow : 0) * sizeH);
                    I valI = ptrI.address() == 0 ? null : componentI.read(ptrI, (isSelfI ? iRow : 0) * sizeI);
                    J valJ = ptrJ.address() == 0 ? null : componentJ.read(ptrJ, (isSelfJ ? iRow : 0) * sizeJ);
                    K valK = ptrK.address() == 0 ? null : componentK.read(ptrK, (isSelfK ? iRow : 0) * sizeK);
                    L valL = ptrL.address() == 0 ? null : componentL.read(ptrL, (isSelfL ? iRow : 0) * sizeL);
                    M valM = ptrM.address() == 0 ? null : componentM.read(ptrM, (isSelfM ? iRow : 0) * sizeM);
                    N valN = ptrN.address() == 0 ? null : componentN.read(ptrN, (isSelfN ? iRow : 0) * sizeN);
                    O valO = ptrO.address() == 0 ? null : componentO.read(ptrO, (isSelfO ? iRow : 0) * sizeO);
                    P valP = ptrP.address() == 0 ? null : componentP.read(ptrP, (isSelfP ? iRow : 0) * sizeP);
                    Q valQ = ptrQ.address() == 0 ? null : componentQ.read(ptrQ, (isSelfQ ? iRow : 0) * sizeQ);
                    R valR = ptrR.address() == 0 ? null : componentR.read(ptrR, (isSelfR ? iRow : 0) * sizeR);
                    S valS = ptrS.address() == 0 ? null : componentS.read(ptrS, (isSelfS ? iRow : 0) * sizeS);
                    T valT = ptrT.address() == 0 ? null : componentT.read(ptrT, (isSelfT ? iRow : 0) * sizeT);
                    U valU = ptrU.address() == 0 ? null : componentU.read(ptrU, (isSelfU ? iRow : 0) * sizeU);
                    V valV = ptrV.address() == 0 ? null : componentV.read(ptrV, (isSelfV ? iRow : 0) * sizeV);
                    W valW = ptrW.address() == 0 ? null : componentW.read(ptrW, (isSelfW ? iRow : 0) * sizeW);
                    X valX = ptrX.address() == 0 ? null : componentX.read(ptrX, (isSelfX ? iRow : 0) * sizeX);
                    Y valY = ptrY.address() == 0 ? null : componentY.read(ptrY, (isSelfY ? iRow : 0) * sizeY);
                    Z valZ = ptrZ.address() == 0 ? null : componentZ.read(ptrZ, (isSelfZ ? iRow : 0) * sizeZ);
                    AA valAA = ptrAA.address() == 0 ? null : componentAA.read(ptrAA, (isSelfAA ? iRow : 0) * sizeAA);

                    // The callback runs once per row, with the values in the same order as the
                    // class arguments.
                    callback.accept(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU, valV, valW, valX, valY, valZ, valAA);
                }
            }
        }, this.world.arena());

        // The stub goes into the run slot of the descriptor before build() is called, so the
        // system is built from a descriptor that already holds it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
