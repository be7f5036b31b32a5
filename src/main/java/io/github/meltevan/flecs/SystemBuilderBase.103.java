package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the base for system builders. It adds a 29-component each overload on top of the query
 * term methods inherited from QueryTermBuilder, which are typed to return SystemBuilder.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This is the native system descriptor that this builder fills in, including the run callback
     * set below.
     */
    protected final MemorySegment desc;

    // Sets a run callback that reads the 29 matched components of each entity and passes them,
    // with the entity id, to the callback; then builds the system.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC,
            Component29WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC> callback) {

        // Each class is resolved to its registered component once, at build time. The lookups are
        // not repeated inside the per-entity loop.
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<W> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
        Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);
        Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);
        Component<AA> componentAA = world.componentRegistry().getComponent(componentClassAA);
        Component<AB> componentAB = world.componentRegistry().getComponent(componentClassAB);
        Component<AC> componentAC = world.componentRegistry().getComponent(componentClassAC);

        // Sizes are read once when the system is built, not on every batch. Each size is used both
        // to fetch the field and as the stride between entities. For example, a 12-byte component
        // at entity index 3 starts at byte offset 36.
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
        long sizeAB = componentAB.size();
        long sizeAC = componentAC.size();

        // The stub is allocated in the world's arena, so it lives as long as that arena, and the
        // system can keep calling it after this method returns. A run action drives iteration
        // itself: the loop calls ecs_iter_next until it returns false, and each pass handles one
        // batch of matched entities.
        MemorySegment callbackStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                MemorySegment entities = ecs_iter_t.entities(it);

                // Field index N is read with the size of the Nth class argument, so the query's
                // terms must list the 29 components in that order. The byte cast is safe because
                // the indices only go from 0 to 28.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) (2));
                MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) (3));
                MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) (4));
                MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) (5));
                MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) (6));
                MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) (7));
                MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) (8));
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) (9));
                MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) (10));
                MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) (11));
                MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) (12));
                MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) (13));
                MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) (14));
                MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) (15));
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) (16));
                MemorySegment fieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) (17));
                MemorySegment fieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) (18));
                MemorySegment fieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) (19));
                MemorySegment fieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) (20));
                MemorySegment fieldV = flecs_h.ecs_field_w_size(it, sizeV, (byte) (21));
                MemorySegment fieldW = flecs_h.ecs_field_w_size(it, sizeW, (byte) (22));
                MemorySegment fieldX = flecs_h.ecs_field_w_size(it, sizeX, (byte) (23));
                MemorySegment fieldY = flecs_h.ecs_field_w_size(it, sizeY, (byte) (24));
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) (25));
                MemorySegment fieldAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) (26));
                MemorySegment fieldAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) (27));
                MemorySegment fieldAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) (28));

                // This is the number of entities in the current batch. When it is zero, the inner
                // loop does not run and the callback is not called for that batch.
                int count = ecs_iter_t.count(it);

                // Whether a field is owned by the entity or shared is checked once per batch and
                // then reused for every entity in it. A false value makes every entity in the
                // batch read offset 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) (2));
                boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) (3));
                boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) (4));
                boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) (5));
                boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) (6));
                boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) (7));
                boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) (8));
                boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) (9));
                boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) (10));
                boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) (11));
                boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) (12));
                boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) (13));
                boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) (14));
                boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) (15));
                boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) (16));
                boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) (17));
                boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) (18));
                boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) (19));
                boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) (20));
                boolean isSelfV = flecs_h.ecs_field_is_self(it, (byte) (21));
                boolean isSelfW = flecs_h.ecs_field_is_self(it, (byte) (22));
                boolean isSelfX = flecs_h.ecs_field_is_self(it, (byte) (23));
                boolean isSelfY = flecs_h.ecs_field_is_self(it, (byte) (24));
                boolean isSelfZ = flecs_h.ecs_field_is_self(it, (byte) (25));
                boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) (26));
                boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) (27));
                boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) (28));

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values stored one after another, so element i is the
                    // id of the entity whose components sit at index i in each owned field.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // A null field address means the term matched nothing; a field not owned by the entity is shared, so its first element is read.
                    A compA = fieldA.address() == 0 ? null : componentA.read(fieldA, isSelfA ? (i * sizeA) : 0);
                    // Because i is an int and the size is a long, the product is computed as a
                    // long, so a large index times a large size cannot overflow an int offset.
                    B compB = fieldB.address() == 0 ? null : componentB.read(fieldB, isSelfB ? (i * sizeB) : 0);
                    C compC = fieldC.address() == 0 ? null : componentC.read(fieldC, isSelfC ? (i * sizeC) : 0);
                    D compD = fieldD.address() == 0 ? null : componentD.read(fieldD, isSelfD ? (i * sizeD) : 0);
                    E compE = fieldE.address() == 0 ? null : componentE.read(fieldE, isSelfE ? (i * sizeE) : 0);
                    F compF = fieldF.address() == 0 ? null : componentF.read(fieldF, isSelfF ? (i * sizeF) : 0);
                    G compG = fieldG.address() == 0 ? null : componentG.read(fieldG, isSelfG ? (i * sizeG) : 0);
                    H compH = fieldH.address() == 0 ? null : componentH.read(fieldH, isSelfH ? (i * sizeH) : 0);
                    I compI = fieldI.address() == 0 ? null : componentI.read(fieldI, isSelfI ? (i * sizeI) : 0);
                    J compJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, isSelfJ ? (i * sizeJ) : 0);
                    K compK = fieldK.address() == 0 ? null : componentK.read(fieldK, isSelfK ? (i * sizeK) : 0);
                    L compL = fieldL.address() == 0 ? null : componentL.read(fieldL, isSelfL ? (i * sizeL) : 0);
                    M compM = fieldM.address() == 0 ? null : componentM.read(fieldM, isSelfM ? (i * sizeM) : 0);
                    N compN = fieldN.address() == 0 ? null : componentN.read(fieldN, isSelfN ? (i * sizeN) : 0);
                    O compO = fieldO.address() == 0 ? null : componentO.read(fieldO, isSelfO ? (i * sizeO) : 0);
                    P compP = fieldP.address() == 0 ? null : componentP.read(fieldP, isSelfP ? (i * sizeP) : 0);
                    Q compQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, isSelfQ ? (i * sizeQ) : 0);
                    R compR = fieldR.address() == 0 ? null : componentR.read(fieldR, isSelfR ? (i * sizeR) : 0);
                    S compS = fieldS.address() == 0 ? null : componentS.read(fieldS, isSelfS ? (i * sizeS) : 0);
                    T compT = fieldT.address() == 0 ? null : componentT.read(fieldT, isSelfT ? (i * sizeT) : 0);
                    U compU = fieldU.address() == 0 ? null : componentU.read(fieldU, isSelfU ? (i * sizeU) : 0);
                    V compV = fieldV.address() == 0 ? null : componentV.read(fieldV, isSelfV ? (i * sizeV) : 0);
                    W compW = fieldW.address() == 0 ? null : componentW.read(fieldW, isSelfW ? (i * sizeW) : 0);
                    X compX = fieldX.address() == 0 ? null : componentX.read(fieldX, isSelfX ? (i * sizeX) : 0);
                    Y compY = fieldY.address() == 0 ? null : componentY.read(fieldY, isSelfY ? (i * sizeY) : 0);
                    Z compZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, isSelfZ ? (i * sizeZ) : 0);
                    AA compAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, isSelfAA ? (i * sizeAA) : 0);
                    AB compAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, isSelfAB ? (i * sizeAB) : 0);
                    AC compAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, isSelfAC ? (i * sizeAC) : 0);

                    // The callback runs once per entity in the batch. Any component argument may
                    // be null when its field address was null.
                    callback.accept(entity, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU, compV, compW, compX, compY, compZ, compAA, compAB, compAC);
                }
            }
        }, world.arena());

        // The run callback is written into the system descriptor before build() is called, so the
        // system is created with this callback in place.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
