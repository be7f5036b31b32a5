package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. It keeps the native observer descriptor that the term methods and
 * each() fill in before build().
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. each() writes the callback pointer into it, and build() creates
     * the observer from it.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer callback that runs once for each matched entity with 32 component
     * values. The class arguments are tied by position to field indices 0 to 31, so their order
     * must match the order in which the query terms were added.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF, Component32WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF> callback) {
        // Every component class is looked up in the world's registry when the observer is built,
        // not each time the callback fires.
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
        Component<AD> componentAD = world.componentRegistry().getComponent(componentClassAD);
        Component<AE> componentAE = world.componentRegistry().getComponent(componentClassAE);
        Component<AF> componentAF = world.componentRegistry().getComponent(componentClassAF);
        // Sizes are resolved once when the observer is built and captured by the lambda, so no
        // size lookup happens inside the native callback.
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
        long sizeAD = componentAD.size();
        long sizeAE = componentAE.size();
        long sizeAF = componentAF.size();

        // The upcall stub is allocated in the world's arena, so it lives as long as that arena
        // does. Each call to this method allocates a new stub.
        java.lang.foreign.MemorySegment callbackStub = ecs_iter_action_t.allocate((rawIter) -> {
            java.lang.foreign.MemorySegment entities = ecs_iter_t.entities(rawIter);
            // The index is the term's position in the query and the size is that component's byte
            // size. Both must match the term, or the wrong column is read or rejected.
            java.lang.foreign.MemorySegment fieldA = flecs_h.ecs_field_w_size(rawIter, sizeA, (byte) 0);
            java.lang.foreign.MemorySegment fieldB = flecs_h.ecs_field_w_size(rawIter, sizeB, (byte) 1);
            java.lang.foreign.MemorySegment fieldC = flecs_h.ecs_field_w_size(rawIter, sizeC, (byte) 2);
            java.lang.foreign.MemorySegment fieldD = flecs_h.ecs_field_w_size(rawIter, sizeD, (byte) 3);
            java.lang.foreign.MemorySegment fieldE = flecs_h.ecs_field_w_size(rawIter, sizeE, (byte) 4);
            java.lang.foreign.MemorySegment fieldF = flecs_h.ecs_field_w_size(rawIter, sizeF, (byte) 5);
            java.lang.foreign.MemorySegment fieldG = flecs_h.ecs_field_w_size(rawIter, sizeG, (byte) 6);
            java.lang.foreign.MemorySegment fieldH = flecs_h.ecs_field_w_size(rawIter, sizeH, (byte) 7);
            java.lang.foreign.MemorySegment fieldI = flecs_h.ecs_field_w_size(rawIter, sizeI, (byte) 8);
            java.lang.foreign.MemorySegment fieldJ = flecs_h.ecs_field_w_size(rawIter, sizeJ, (byte) 9);
            java.lang.foreign.MemorySegment fieldK = flecs_h.ecs_field_w_size(rawIter, sizeK, (byte) 10);
            java.lang.foreign.MemorySegment fieldL = flecs_h.ecs_field_w_size(rawIter, sizeL, (byte) 11);
            java.lang.foreign.MemorySegment fieldM = flecs_h.ecs_field_w_size(rawIter, sizeM, (byte) 12);
            java.lang.foreign.MemorySegment fieldN = flecs_h.ecs_field_w_size(rawIter, sizeN, (byte) 13);
            java.lang.foreign.MemorySegment fieldO = flecs_h.ecs_field_w_size(rawIter, sizeO, (byte) 14);
            java.lang.foreign.MemorySegment fieldP = flecs_h.ecs_field_w_size(rawIter, sizeP, (byte) 15);
            java.lang.foreign.MemorySegment fieldQ = flecs_h.ecs_field_w_size(rawIter, sizeQ, (byte) 16);
            java.lang.foreign.MemorySegment fieldR = flecs_h.ecs_field_w_size(rawIter, sizeR, (byte) 17);
            java.lang.foreign.MemorySegment fieldS = flecs_h.ecs_field_w_size(rawIter, sizeS, (byte) 18);
            java.lang.foreign.MemorySegment fieldT = flecs_h.ecs_field_w_size(rawIter, sizeT, (byte) 19);
            java.lang.foreign.MemorySegment fieldU = flecs_h.ecs_field_w_size(rawIter, sizeU, (byte) 20);
            java.lang.foreign.MemorySegment fieldV = flecs_h.ecs_field_w_size(rawIter, sizeV, (byte) 21);
            java.lang.foreign.MemorySegment fieldW = flecs_h.ecs_field_w_size(rawIter, sizeW, (byte) 22);
            java.lang.foreign.MemorySegment fieldX = flecs_h.ecs_field_w_size(rawIter, sizeX, (byte) 23);
            java.lang.foreign.MemorySegment fieldY = flecs_h.ecs_field_w_size(rawIter, sizeY, (byte) 24);
            java.lang.foreign.MemorySegment fieldZ = flecs_h.ecs_field_w_size(rawIter, sizeZ, (byte) 25);
            java.lang.foreign.MemorySegment fieldAA = flecs_h.ecs_field_w_size(rawIter, sizeAA, (byte) 26);
            java.lang.foreign.MemorySegment fieldAB = flecs_h.ecs_field_w_size(rawIter, sizeAB, (byte) 27);
            java.lang.foreign.MemorySegment fieldAC = flecs_h.ecs_field_w_size(rawIter, sizeAC, (byte) 28);
            java.lang.foreign.MemorySegment fieldAD = flecs_h.ecs_field_w_size(rawIter, sizeAD, (byte) 29);
            java.lang.foreign.MemorySegment fieldAE = flecs_h.ecs_field_w_size(rawIter, sizeAE, (byte) 30);
            java.lang.foreign.MemorySegment fieldAF = flecs_h.ecs_field_w_size(rawIter, sizeAF, (byte) 31);

            // The number of entities in this batch. When it is zero the loop body never runs and
            // the callback is not invoked.
            int count = ecs_iter_t.count(rawIter);

            // Whether a field is owned by the matched entity itself is fixed for the whole batch,
            // so it is queried once here rather than once per row.
            boolean isSelfA = flecs_h.ecs_field_is_self(rawIter, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(rawIter, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(rawIter, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(rawIter, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(rawIter, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(rawIter, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(rawIter, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(rawIter, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(rawIter, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(rawIter, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(rawIter, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(rawIter, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(rawIter, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(rawIter, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(rawIter, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(rawIter, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(rawIter, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(rawIter, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(rawIter, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(rawIter, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(rawIter, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(rawIter, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(rawIter, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(rawIter, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(rawIter, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(rawIter, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(rawIter, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(rawIter, (byte) 27);
            boolean isSelfAC = flecs_h.ecs_field_is_self(rawIter, (byte) 28);
            boolean isSelfAD = flecs_h.ecs_field_is_self(rawIter, (byte) 29);
            boolean isSelfAE = flecs_h.ecs_field_is_self(rawIter, (byte) 30);
            boolean isSelfAF = flecs_h.ecs_field_is_self(rawIter, (byte) 31);

            // Rows are visited in iterator order, and the callback is invoked once per row.
            for (int i = 0; i < count; i++) {
                // Entity ids are stored as 64-bit values, one per row, in the same order as the
                // self-owned field columns.
                long entityId = entities.getAtIndex(java.lang.foreign.ValueLayout.JAVA_LONG, i);
                // Absent fields yield null; fields not owned by the entity itself share the value at index 0.
                A componentInstanceA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B componentInstanceB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C componentInstanceC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D componentInstanceD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E componentInstanceE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F componentInstanceF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G componentInstanceG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H componentInstanceH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I componentInstanceI = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J componentInstanceJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K componentInstanceK = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L componentInstanceL = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M componentInstanceM = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N componentInstanceN = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O componentInstanceO = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P componentInstanceP = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q componentInstanceQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R componentInstanceR = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S componentInstanceS = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T componentInstanceT = (fieldT.address() == 0) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U componentInstanceU = (fieldU.address() == 0) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                V componentInstanceV = (fieldV.address() == 0) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                W componentInstanceW = (fieldW.address() == 0) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                X componentInstanceX = (fieldX.address() == 0) ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                Y componentInstanceY = (fieldY.address() == 0) ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                Z componentInstanceZ = (fieldZ.address() == 0) ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                AA componentInstanceAA = (fieldAA.address() == 0) ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                AB componentInstanceAB = (fieldAB.address() == 0) ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                AC componentInstanceAC = (fieldAC.address() == 0) ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                AD componentInstanceAD = (fieldAD.address() == 0) ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                AE componentInstanceAE = (fieldAE.address() == 0) ? null : componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);
                AF componentInstanceAF = (fieldAF.address() == 0) ? null : componentAF.read(fieldAF, (isSelfAF ? i : 0) * sizeAF);

                // Values are passed in the same A to AF order as the classes above. Any of them
                // may be null when its field has no data.
                callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB, componentInstanceAC, componentInstanceAD, componentInstanceAE, componentInstanceAF);
            }
        }, world.arena());

        // The stub is stored in the descriptor before build() runs, so the observer created from
        // the descriptor already has this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);

        // The observer is created from the descriptor as configured at this point.
        return build();
    }
}
