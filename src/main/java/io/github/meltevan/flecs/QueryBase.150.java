package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for queries bound to one world, holding the native query segment that iteration reads from.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates every entity matched by this query and passes its id and 31 component values to the
     * callback. The classes map by position to the query's terms, with the first class to term 0
     * and the last to term 30. Each class must already be known to the world's component registry.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> void each(Class<A> componentClassA,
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
        // The destroyed check runs before the native query segment is touched, so a destroyed
        // query fails in Java instead of reaching native code.
        checkDestroyed();

        // The iterator struct lives in this confined arena and is released when the try block
        // exits. It must not be kept after the method returns or used from another thread. The
        // callback runs on this same thread, inside the arena's lifetime.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address means no iterator was created. The method fails here instead of
            // passing a null pointer to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are looked up once before iteration, so registry cost does not grow with
            // the number of tables or entities visited.
            final Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            final Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            final Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            final Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            final Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            final Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            final Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            final Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            final Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            final Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            final Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            final Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
            final Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
            final Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
            final Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
            final Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
            final Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
            final Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
            final Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
            final Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
            final Component<U> componentU = world.componentRegistry().getComponent(componentClassU);
            final Component<V> componentV = world.componentRegistry().getComponent(componentClassV);
            final Component<W> componentW = world.componentRegistry().getComponent(componentClassW);
            final Component<X> componentX = world.componentRegistry().getComponent(componentClassX);
            final Component<Y> componentY = world.componentRegistry().getComponent(componentClassY);
            final Component<Z> componentZ = world.componentRegistry().getComponent(componentClassZ);
            final Component<AA> componentAA = world.componentRegistry().getComponent(componentClassAA);
            final Component<AB> componentAB = world.componentRegistry().getComponent(componentClassAB);
            final Component<AC> componentAC = world.componentRegistry().getComponent(componentClassAC);
            final Component<AD> componentAD = world.componentRegistry().getComponent(componentClassAD);
            final Component<AE> componentAE = world.componentRegistry().getComponent(componentClassAE);

            // Sizes are held as long so that the index times size product in the read offsets uses
            // long arithmetic and cannot overflow int for large tables.
            final long sizeA = componentA.size();
            final long sizeB = componentB.size();
            final long sizeC = componentC.size();
            final long sizeD = componentD.size();
            final long sizeE = componentE.size();
            final long sizeF = componentF.size();
            final long sizeG = componentG.size();
            final long sizeH = componentH.size();
            final long sizeI = componentI.size();
            final long sizeJ = componentJ.size();
            final long sizeK = componentK.size();
            final long sizeL = componentL.size();
            final long sizeM = componentM.size();
            final long sizeN = componentN.size();
            final long sizeO = componentO.size();
            final long sizeP = componentP.size();
            final long sizeQ = componentQ.size();
            final long sizeR = componentR.size();
            final long sizeS = componentS.size();
            final long sizeT = componentT.size();
            final long sizeU = componentU.size();
            final long sizeV = componentV.size();
            final long sizeW = componentW.size();
            final long sizeX = componentX.size();
            final long sizeY = componentY.size();
            final long sizeZ = componentZ.size();
            final long sizeAA = componentAA.size();
            final long sizeAB = componentAB.size();
            final long sizeAC = componentAC.size();
            final long sizeAD = componentAD.size();
            final long sizeAE = componentAE.size();

            // Each step moves to the next matched table. The entity array, field pointers and
            // count belong to that table only, which is why they are fetched again on every pass
            // instead of being hoisted out of the loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indexes 0 through 30 follow the order of the query's terms, so the class
                // arguments must be given in the same order as the terms. Passing A for a term
                // that holds a different component reads the wrong data. The size passed here
                // comes from the registered component, not from the query, so the two must
                // describe the same type.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25);
                MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26);
                MemorySegment fieldAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27);
                MemorySegment fieldAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28);
                MemorySegment fieldAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29);
                MemorySegment fieldAE = flecs_h.ecs_field_w_size(iterSeg, sizeAE, (byte) 30);

                // Count is the number of rows in the current table. When it is zero, the inner
                // loop does not run and no callback is made for that table.
                int count = ecs_iter_t.count(iterSeg);

                // Self-ownership is queried once per table, not once for the whole iteration,
                // because the same term can be owned in one table and shared in another.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                final boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                final boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                final boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                final boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                final boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                final boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);
                final boolean isSelfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values, stored one per row in the same order as the
                    // self-owned field data. Index i therefore pairs each id with its own
                    // components.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // The byte offset is the row index times the component size only when the
                    // field is owned by the matched entity. A field that is not self points at one
                    // shared value, so every row reads offset 0. For example, with sizeA = 12 and
                    // i = 3 a self field is read at byte 36, and a shared one at byte 0. A field
                    // whose pointer has address 0 carries no data for this table, so the callback
                    // receives null in that slot. Callbacks must therefore treat any argument as
                    // possibly null.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S componentInstanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T componentInstanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U componentInstanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                    V componentInstanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    W componentInstanceW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    X componentInstanceX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    Y componentInstanceY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    Z componentInstanceZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    AA componentInstanceAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    AB componentInstanceAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                    AC componentInstanceAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                    AD componentInstanceAD = fieldAD.address() == 0 ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                    AE componentInstanceAE = fieldAE.address() == 0 ? null : componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);

                    // The callback is invoked once per matched entity, with the id first and the
                    // components in the same A through AE order as the class arguments.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB, componentInstanceAC, componentInstanceAD, componentInstanceAE);
                }
            }
        }
    }

}
