package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder base that turns typed Java callbacks into native observer iteration actions, keeping its
 * settings in the desc segment until build is called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Registers an observer callback for 23 components, reading each component's field data
    // per entity and passing it to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Component23WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {
        // Components are resolved once when the observer is built, not on every event, and the
        // resulting Component objects are captured by the callback.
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

        // Sizes are taken outside the lambda so each callback invocation reuses captured longs
        // instead of asking every component for its size again.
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

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as that
        // arena is open. Closing the arena while the observer can still fire would leave native
        // code calling freed memory.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                itSegment -> {
                    Iter iter = this.iterFor(itSegment);
                    // The byte indices 0 to 22 are term positions, so field A must be the first
                    // term of the query, B the second, and so on. Reordering the terms without
                    // changing these indices would hand one component's memory to another
                    // component's reader. The size tells ecs_field_w_size the element stride of
                    // the column.
                    MemorySegment fieldA = flecs_h.ecs_field_w_size(itSegment, sizeA, (byte) 0);
                    MemorySegment fieldB = flecs_h.ecs_field_w_size(itSegment, sizeB, (byte) 1);
                    MemorySegment fieldC = flecs_h.ecs_field_w_size(itSegment, sizeC, (byte) 2);
                    MemorySegment fieldD = flecs_h.ecs_field_w_size(itSegment, sizeD, (byte) 3);
                    MemorySegment fieldE = flecs_h.ecs_field_w_size(itSegment, sizeE, (byte) 4);
                    MemorySegment fieldF = flecs_h.ecs_field_w_size(itSegment, sizeF, (byte) 5);
                    MemorySegment fieldG = flecs_h.ecs_field_w_size(itSegment, sizeG, (byte) 6);
                    MemorySegment fieldH = flecs_h.ecs_field_w_size(itSegment, sizeH, (byte) 7);
                    MemorySegment fieldI = flecs_h.ecs_field_w_size(itSegment, sizeI, (byte) 8);
                    MemorySegment fieldJ = flecs_h.ecs_field_w_size(itSegment, sizeJ, (byte) 9);
                    MemorySegment fieldK = flecs_h.ecs_field_w_size(itSegment, sizeK, (byte) 10);
                    MemorySegment fieldL = flecs_h.ecs_field_w_size(itSegment, sizeL, (byte) 11);
                    MemorySegment fieldM = flecs_h.ecs_field_w_size(itSegment, sizeM, (byte) 12);
                    MemorySegment fieldN = flecs_h.ecs_field_w_size(itSegment, sizeN, (byte) 13);
                    MemorySegment fieldO = flecs_h.ecs_field_w_size(itSegment, sizeO, (byte) 14);
                    MemorySegment fieldP = flecs_h.ecs_field_w_size(itSegment, sizeP, (byte) 15);
                    MemorySegment fieldQ = flecs_h.ecs_field_w_size(itSegment, sizeQ, (byte) 16);
                    MemorySegment fieldR = flecs_h.ecs_field_w_size(itSegment, sizeR, (byte) 17);
                    MemorySegment fieldS = flecs_h.ecs_field_w_size(itSegment, sizeS, (byte) 18);
                    MemorySegment fieldT = flecs_h.ecs_field_w_size(itSegment, sizeT, (byte) 19);
                    MemorySegment fieldU = flecs_h.ecs_field_w_size(itSegment, sizeU, (byte) 20);
                    MemorySegment fieldV = flecs_h.ecs_field_w_size(itSegment, sizeV, (byte) 21);
                    MemorySegment fieldW = flecs_h.ecs_field_w_size(itSegment, sizeW, (byte) 22);
                    // Number of entities in this batch. When it is 0 the loop does not run and the
                    // callback is not invoked.
                    int count = ecs_iter_t.count(itSegment);
                    // Whether a field is owned depends only on the batch, not the row, so it is
                    // queried once here rather than once per entity.
                    boolean isSelfA = flecs_h.ecs_field_is_self(itSegment, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itSegment, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itSegment, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itSegment, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itSegment, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itSegment, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(itSegment, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(itSegment, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(itSegment, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(itSegment, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(itSegment, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(itSegment, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(itSegment, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(itSegment, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(itSegment, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(itSegment, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(itSegment, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(itSegment, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(itSegment, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(itSegment, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(itSegment, (byte) 22);

                    for (int i = 0; i < count; i++) {
                        // Row offset is the entity index times the component size when the field
                        // is stored on the matched entity itself, and 0 when it is not, because a
                        // field from another source has one value shared by every entity in the
                        // batch. For example, with sizeA = 8 and i = 3, an owned field is read at
                        // byte 24, while a shared one is always read at byte 0. A field whose data
                        // pointer is null is passed to the callback as null instead of being read.
                        // The int index is widened to long before multiplying, so the offset does
                        // not overflow int.
                        A componentInstanceA = fieldA.address() == 0L ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                        B componentInstanceB = fieldB.address() == 0L ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                        C componentInstanceC = fieldC.address() == 0L ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                        D componentInstanceD = fieldD.address() == 0L ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                        E componentInstanceE = fieldE.address() == 0L ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                        F componentInstanceF = fieldF.address() == 0L ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                        G componentInstanceG = fieldG.address() == 0L ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                        H componentInstanceH = fieldH.address() == 0L ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                        I componentInstanceI = fieldI.address() == 0L ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                        J componentInstanceJ = fieldJ.address() == 0L ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                        K componentInstanceK = fieldK.address() == 0L ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                        L componentInstanceL = fieldL.address() == 0L ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                        M componentInstanceM = fieldM.address() == 0L ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                        N componentInstanceN = fieldN.address() == 0L ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                        O componentInstanceO = fieldO.address() == 0L ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                        P componentInstanceP = fieldP.address() == 0L ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                        Q componentInstanceQ = fieldQ.address() == 0L ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                        R componentInstanceR = fieldR.address() == 0L ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                        S componentInstanceS = fieldS.address() == 0L ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                        T componentInstanceT = fieldT.address() == 0L ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                        U componentInstanceU = fieldU.address() == 0L ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                        V componentInstanceV = fieldV.address() == 0L ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                        W componentInstanceW = fieldW.address() == 0L ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                        // The callback is invoked once per entity, with i as the row within the
                        // current batch. Argument order must match the order of the class
                        // parameters.
                        callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW);
                    }
                },
                this.world.arena()
        );

        // The stub must be stored in the descriptor before build, since build creates the observer
        // from this descriptor. A later call on the same builder replaces the stored callback.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }

}
