package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for observer builders.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /** The native descriptor for the observer. */
    protected final MemorySegment desc;

    /**
     * Sets a typed callback to be invoked when the observer matches.
     * The {@code each} callback is called per entity.
     *
     * @param componentClassA the component class
     * @param callback        the function to execute
     * @param <A>             the component type
     * @return the built observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE> Observer each(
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

        // Resolves every component class through the world's registry once, when the observer is
        // built, rather than on each trigger. Each class must already be resolvable by the
        // registry. The Component objects and sizes below are captured by the native callback for
        // its whole lifetime.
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
        Component<AB> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
        Component<AC> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
        Component<AD> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
        Component<AE> componentAE = this.world.componentRegistry().getComponent(componentClassAE);

        // Sizes are read into locals so the lambda captures plain longs. Each size serves both as
        // the expected size passed to ecs_field_w_size and as the byte stride between consecutive
        // entities.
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

        // Runs once per batch of matched entities that the native side passes in. The field
        // pointers and flags below are fetched per batch, because they change from one batch to
        // the next.
        ecs_iter_action_t.Function actionFunc = iterSegment -> {
            MemorySegment entitiesPtr = ecs_iter_t.entities(iterSegment);
            // Field index n is read as the n-th class argument, so the observer's terms must list
            // these 31 components in the same order as the parameters. The size passed here must
            // be the registered size of that same component, or the returned segment will be read
            // with the wrong stride.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
            MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
            MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
            MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
            MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
            MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
            MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
            MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);
            MemorySegment fieldV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21);
            MemorySegment fieldW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22);
            MemorySegment fieldX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23);
            MemorySegment fieldY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24);
            MemorySegment fieldZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25);
            MemorySegment fieldAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26);
            MemorySegment fieldAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27);
            MemorySegment fieldAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28);
            MemorySegment fieldAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29);
            MemorySegment fieldAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30);
            // Number of entities in this batch. When it is 0 the loop body never runs and the
            // callback is not invoked.
            int count = ecs_iter_t.count(iterSegment);
            // Whether a field is owned is a property of the field for the whole batch, not of each
            // entity. It is therefore queried once here, outside the loop, and the result picks
            // per-entity or shared indexing below.
            boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
            boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
            boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
            boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
            boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
            boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
            boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
            boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
            boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
            boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
            boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
            boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
            boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
            boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
            boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
            boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
            boolean isSelfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
            boolean isSelfAE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
            for (int i = 0; i < count; i++) {
                // Entity ids are stored as 64-bit values, so entity i is at byte offset i * 8 in
                // the entities array.
                long entity = entitiesPtr.getAtIndex(ValueLayout.JAVA_LONG, i);
                // A field whose address is 0 has no data in this batch (for example an optional
                // term that did not match), so the callback gets null for that argument. Otherwise
                // the offset depends on isSelf. For an owned field it is i * size, so with i = 3
                // and size 16 the read starts at byte 48. For a field not owned by the entity the
                // offset is always 0, so every entity in the batch sees the same single value.
                A compA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                B compB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C compC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D compD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E compE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F compF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G compG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H compH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I compI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J compJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K compK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L compL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M compM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N compN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                O compO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                P compP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                Q compQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                R compR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                S compS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                T compT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                U compU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                V compV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                W compW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                X compX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                Y compY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                Z compZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                AA compAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                AB compAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                AC compAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                AD compAD = fieldAD.address() == 0 ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                AE compAE = fieldAE.address() == 0 ? null : componentAE.read(fieldAE, (isSelfAE ? i : 0) * sizeAE);

                // Invoked once per entity, in batch order, with arguments in the same A..AE order
                // as the class parameters. Null arguments mark fields that had no data in this
                // batch.
                callback.accept(entity, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU, compV, compW, compX, compY, compZ, compAA, compAB, compAC, compAD, compAE);
            }
        };

        // The upcall stub is allocated in the world's arena and is valid only while that arena is
        // open. The observer must not be triggered after the arena is closed, or native code would
        // call into freed memory.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(actionFunc, this.world.arena());
        // The callback must be stored in the descriptor before build(), because build() creates
        // the observer from the current contents of desc.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        // Returns the observer built from desc, which now holds the typed callback.
        return this.build();
    }

}
