package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base implementation for fluent system builders.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor that the builder fills in. Each call stores its run action here
     * before the system is built.
     */
    protected final MemorySegment desc;

    // <editor-fold defaultstate="collapsed" desc="each overloads">
    /**
     * Configures the system to iterate over entities that have the 31 given components.
     * The callback receives the entity id followed by one instance per component class,
     * in the order given; an instance is {@code null} when its field has no data.
     *
     * @param callback the callback (entity, a, b, ..., ae)
     * @return a {@link FlecsSystem} instance for further configuration
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE>
    FlecsSystem each(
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
            Class<V> componentClassV,
            Class<W> componentClassW,
            Class<X> componentClassX,
            Class<Y> componentClassY,
            Class<Z> componentClassZ,
            Class<AA> componentClassAA,
            Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            Class<AD> componentClassAD,
            Class<AE> componentClassAE,
            Component31WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> callback) {
        // 1. Retrieve Component handles from the registry
        Component<A> compA = world.componentRegistry().getComponent(componentClassA);
        // Every component is resolved through the registry once, when the system is built, and not
        // on each run.
        Component<B> compB = world.componentRegistry().getComponent(componentClassB);
        Component<C> compC = world.componentRegistry().getComponent(componentClassC);
        Component<D> compD = world.componentRegistry().getComponent(componentClassD);
        Component<E> compE = world.componentRegistry().getComponent(componentClassE);
        Component<F> compF = world.componentRegistry().getComponent(componentClassF);
        Component<G> compG = world.componentRegistry().getComponent(componentClassG);
        Component<H> compH = world.componentRegistry().getComponent(componentClassH);
        Component<I> compI = world.componentRegistry().getComponent(componentClassI);
        Component<J> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> compK = world.componentRegistry().getComponent(componentClassK);
        Component<L> compL = world.componentRegistry().getComponent(componentClassL);
        Component<M> compM = world.componentRegistry().getComponent(componentClassM);
        Component<N> compN = world.componentRegistry().getComponent(componentClassN);
        Component<O> compO = world.componentRegistry().getComponent(componentClassO);
        Component<P> compP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> compQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> compR = world.componentRegistry().getComponent(componentClassR);
        Component<S> compS = world.componentRegistry().getComponent(componentClassS);
        Component<T> compT = world.componentRegistry().getComponent(componentClassT);
        Component<U> compU = world.componentRegistry().getComponent(componentClassU);
        Component<V> compV = world.componentRegistry().getComponent(componentClassV);
        Component<W> compW = world.componentRegistry().getComponent(componentClassW);
        Component<X> compX = world.componentRegistry().getComponent(componentClassX);
        Component<Y> compY = world.componentRegistry().getComponent(componentClassY);
        Component<Z> compZ = world.componentRegistry().getComponent(componentClassZ);
        Component<AA> compAA = world.componentRegistry().getComponent(componentClassAA);
        Component<AB> compAB = world.componentRegistry().getComponent(componentClassAB);
        Component<AC> compAC = world.componentRegistry().getComponent(componentClassAC);
        Component<AD> compAD = world.componentRegistry().getComponent(componentClassAD);
        Component<AE> compAE = world.componentRegistry().getComponent(componentClassAE);

        // 2. Calculate sizes
        long sizeA = compA.size();
        // Sizes are read once here, at build time, so the native callback captures plain longs and
        // does not call size() for every entity.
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
        long sizeAE = compAE.size();

        // 3. Callback
        MemorySegment fpCallback = ecs_run_action_t.allocate((MemorySegment it) -> {
            // A run action gets the iterator before it has advanced, so it must step through every
            // batch itself. The loop ends when ecs_iter_next returns false. Without it, no entity
            // would be visited.
            while (flecs_h.ecs_iter_next(it)) {
                MemorySegment entities = ecs_iter_t.entities(it);

                // The byte index is the field's position in the query. It must line up with the
                // order of the component classes, or a component's reader would be given another
                // component's column. The size passed here is also the stride used below.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
                MemorySegment fieldY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
                MemorySegment fieldAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
                MemorySegment fieldAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
                MemorySegment fieldAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);
                MemorySegment fieldAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29);
                MemorySegment fieldAE = flecs_h.ecs_field_w_size(it, sizeAE, (byte) 30);

                // The count is per batch. A batch with zero entities skips the loop and makes no
                // callback.
                int entityCount = ecs_iter_t.count(it);

                // Whether a field is owned can change from one batch to the next, so it is checked
                // once per batch, outside the entity loop, and never cached across batches.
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
                boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) 28);
                boolean isSelfAD = flecs_h.ecs_field_is_self(it, (byte) 29);
                boolean isSelfAE = flecs_h.ecs_field_is_self(it, (byte) 30);

                for (int i = 0; i < entityCount; i++) {
                    // Entity ids are a native array of 64-bit values, read in the same index order
                    // as the component columns.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // The offset is the entity's index times the component size, e.g. i = 3 with
                    // an 8-byte component reads at byte 24. When the field is not matched on the
                    // entity itself, it holds one shared value for the whole batch, so offset 0 is
                    // used for every entity. A zero address means the field has no data in this
                    // batch, and the callback gets null instead of a read.
                    A a = (fieldA.address() == 0) ? null : compA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B b = (fieldB.address() == 0) ? null : compB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C c = (fieldC.address() == 0) ? null : compC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D d = (fieldD.address() == 0) ? null : compD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E e = (fieldE.address() == 0) ? null : compE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F f = (fieldF.address() == 0) ? null : compF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G g = (fieldG.address() == 0) ? null : compG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H h = (fieldH.address() == 0) ? null : compH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    // Named iVal because i is already the entity index within the batch.
                    I iVal = (fieldI.address() == 0) ? null : compI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J j = (fieldJ.address() == 0) ? null : compJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K k = (fieldK.address() == 0) ? null : compK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L l = (fieldL.address() == 0) ? null : compL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M m = (fieldM.address() == 0) ? null : compM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N n = (fieldN.address() == 0) ? null : compN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O o = (fieldO.address() == 0) ? null : compO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P p = (fieldP.address() == 0) ? null : compP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q q = (fieldQ.address() == 0) ? null : compQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R r = (fieldR.address() == 0) ? null : compR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S s = (fieldS.address() == 0) ? null : compS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T t = (fieldT.address() == 0) ? null : compT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U u = (fieldU.address() == 0) ? null : compU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V v = (fieldV.address() == 0) ? null : compV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W w = (fieldW.address() == 0) ? null : compW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X x = (fieldX.address() == 0) ? null : compX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y y = (fieldY.address() == 0) ? null : compY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z z = (fieldZ.address() == 0) ? null : compZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    AA aa = (fieldAA.address() == 0) ? null : compAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    AB ab = (fieldAB.address() == 0) ? null : compAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                    AC ac = (fieldAC.address() == 0) ? null : compAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                    AD ad = (fieldAD.address() == 0) ? null : compAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                    AE ae = (fieldAE.address() == 0) ? null : compAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);

                    // The callback runs once per entity, with arguments in the same order as the
                    // component classes given to this method.
                    callback.accept(entityId, a, b, c, d, e, f, g, h, iVal, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z, aa, ab, ac, ad, ae);
                }
            }
        }, world.arena());

        // 4. Run
        ecs_system_desc_t.run(desc, fpCallback);
        // The run action must be stored in desc before build() reads it. The callback stub belongs
        // to the world's arena, so it stays callable only as long as that arena is open.
        return build();
    }
    // </editor-fold>

}
