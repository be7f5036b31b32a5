package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This builder holds the system descriptor that the each overloads fill in before the system is
 * built.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action reads the twenty-six given components of every
     * matched entity and passes them to the callback.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> FlecsSystem each(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG,
            Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN,
            Class<O> cO, Class<P> cP, Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT, Class<U> cU,
            Class<V> cV, Class<W> cW, Class<X> cX, Class<Y> cY, Class<Z> cZ,
            Component26Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> callback) {

        // Each class is resolved through the world's component registry, and the size and read
        // logic used below come from the component it returns.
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

        // Sizes are read once when the system is built, and the stub then captures them as plain
        // values.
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

        // The stub is allocated in the world's arena, so it stays valid only as long as that arena
        // is open.
        MemorySegment runStub = ecs_run_action_t.allocate(it -> {
            // As a run action, this code drives the iteration itself. Each pass of the loop covers
            // one matched table, and the loop stops when the iterator has no more tables.
            while (flecs_h.ecs_iter_next(it)) {
                // The byte is the field index, so index n must be the n-th term of the query. The
                // terms must therefore be added in the order A to Z, and the size passed for each
                // field is that term's component size.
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

                // Count is the number of entities in the current table, and each one gets one
                // callback call.
                int count = ecs_iter_t.count(it);
                // Without a table the callback still runs once
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) count = 1;

                // Self flags are taken again for each table, because the same term can be owned in
                // one table and matched elsewhere in the next.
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

                for (int i = 0; i < count; i++) {
                    // A field whose data is owned by each entity is read at row i, but a field
                    // matched on another entity, such as an inherited one, has one value that
                    // every row shares, so row 0 is read. For example, with sizeA of 12 and i of
                    // 3, the offset is 36 for a self field and 0 otherwise. A zero address means
                    // the field has no data in this table, and null is passed in its place.
                    A valueA = ptrA.address() == 0L ? null : compA.read(ptrA, (selfA ? i : 0) * sizeA);
                    B valueB = ptrB.address() == 0L ? null : compB.read(ptrB, (selfB ? i : 0) * sizeB);
                    C valueC = ptrC.address() == 0L ? null : compC.read(ptrC, (selfC ? i : 0) * sizeC);
                    D valueD = ptrD.address() == 0L ? null : compD.read(ptrD, (selfD ? i : 0) * sizeD);
                    E valueE = ptrE.address() == 0L ? null : compE.read(ptrE, (selfE ? i : 0) * sizeE);
                    F valueF = ptrF.address() == 0L ? null : compF.read(ptrF, (selfF ? i : 0) * sizeF);
                    G valueG = ptrG.address() == 0L ? null : compG.read(ptrG, (selfG ? i : 0) * sizeG);
                    H valueH = ptrH.address() == 0L ? null : compH.read(ptrH, (selfH ? i : 0) * sizeH);
                    I valueI = ptrI.address() == 0L ? null : compI.read(ptrI, (selfI ? i : 0) * sizeI);
                    J valueJ = ptrJ.address() == 0L ? null : compJ.read(ptrJ, (selfJ ? i : 0) * sizeJ);
                    K valueK = ptrK.address() == 0L ? null : compK.read(ptrK, (selfK ? i : 0) * sizeK);
                    L valueL = ptrL.address() == 0L ? null : compL.read(ptrL, (selfL ? i : 0) * sizeL);
                    M valueM = ptrM.address() == 0L ? null : compM.read(ptrM, (selfM ? i : 0) * sizeM);
                    N valueN = ptrN.address() == 0L ? null : compN.read(ptrN, (selfN ? i : 0) * sizeN);
                    O valueO = ptrO.address() == 0L ? null : compO.read(ptrO, (selfO ? i : 0) * sizeO);
                    P valueP = ptrP.address() == 0L ? null : compP.read(ptrP, (selfP ? i : 0) * sizeP);
                    Q valueQ = ptrQ.address() == 0L ? null : compQ.read(ptrQ, (selfQ ? i : 0) * sizeQ);
                    R valueR = ptrR.address() == 0L ? null : compR.read(ptrR, (selfR ? i : 0) * sizeR);
                    S valueS = ptrS.address() == 0L ? null : compS.read(ptrS, (selfS ? i : 0) * sizeS);
                    T valueT = ptrT.address() == 0L ? null : compT.read(ptrT, (selfT ? i : 0) * sizeT);
                    U valueU = ptrU.address() == 0L ? null : compU.read(ptrU, (selfU ? i : 0) * sizeU);
                    V valueV = ptrV.address() == 0L ? null : compV.read(ptrV, (selfV ? i : 0) * sizeV);
                    W valueW = ptrW.address() == 0L ? null : compW.read(ptrW, (selfW ? i : 0) * sizeW);
                    X valueX = ptrX.address() == 0L ? null : compX.read(ptrX, (selfX ? i : 0) * sizeX);
                    Y valueY = ptrY.address() == 0L ? null : compY.read(ptrY, (selfY ? i : 0) * sizeY);
                    Z valueZ = ptrZ.address() == 0L ? null : compZ.read(ptrZ, (selfZ ? i : 0) * sizeZ);

                    // Values are passed in the order A to Z, which is the same order as the field
                    // indices above, once for each row.
                    callback.accept(valueA, valueB, valueC, valueD, valueE, valueF, valueG, valueH, valueI, valueJ, valueK, valueL, valueM, valueN, valueO, valueP, valueQ, valueR, valueS, valueT, valueU, valueV, valueW, valueX, valueY, valueZ);
                }
            }
        }, world.arena());

        // The run action must be set on the descriptor before build(), because build() creates the
        // system from this descriptor.
        ecs_system_desc_t.run(desc, runStub);
        return build();
    }
}
