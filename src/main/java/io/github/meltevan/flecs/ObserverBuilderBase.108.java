package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders that adds typed "each" callbacks on top of the inherited query term
 * builder.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor that this builder fills in; "each" writes its callback slot
     * before building.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives the entity id plus one value for each of the
     * thirty given component classes. The classes are read in argument order, and field k of the
     * iterator is decoded as the k-th class. So the query terms must list these components in the
     * same order, or each value is decoded with the wrong type and size.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> Observer each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD, Component30WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {
        // Components are resolved once, here, rather than on every event. The lambda below
        // captures these objects and reuses them for every batch.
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

        // Sizes are copied into locals so the native callback captures plain longs. It then does
        // no registry or object lookups per entity. Each size is both the field size passed to
        // ecs_field_w_size and the stride between elements of that field.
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

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does. The observer built below calls back through it.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // One native invocation covers a batch of count entities, whose ids are stored as
            // consecutive 64-bit values.
            final MemorySegment entities = ecs_iter_t.entities(it);
            // Field indices 0 to 29 follow the argument order. The index is passed as a byte,
            // which the native call takes, and thirty fields fit easily in that range.
            final MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            final MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            final MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            final MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            final MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            final MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            final MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            final MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            final MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            final MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            final MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            final MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            final MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            final MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            final MemorySegment fieldO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            final MemorySegment fieldP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            final MemorySegment fieldQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            final MemorySegment fieldR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            final MemorySegment fieldS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            final MemorySegment fieldT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);
            final MemorySegment fieldU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20);
            final MemorySegment fieldV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21);
            final MemorySegment fieldW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22);
            final MemorySegment fieldX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23);
            final MemorySegment fieldY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24);
            final MemorySegment fieldZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25);
            final MemorySegment fieldAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26);
            final MemorySegment fieldAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27);
            final MemorySegment fieldAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28);
            final MemorySegment fieldAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29);
            // A count of zero means the loop below never runs, so the callback is not invoked for
            // that batch.
            final int count = ecs_iter_t.count(it);

            // Self-ness is fixed per field for the whole batch, so it is read once here instead of
            // once per entity.
            final boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            final boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            final boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            final boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            final boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            final boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            final boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            final boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            final boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            final boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            final boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            final boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            final boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
            final boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
            final boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);
            final boolean isSelfV = flecs_h.ecs_field_is_self(it, (byte) 21);
            final boolean isSelfW = flecs_h.ecs_field_is_self(it, (byte) 22);
            final boolean isSelfX = flecs_h.ecs_field_is_self(it, (byte) 23);
            final boolean isSelfY = flecs_h.ecs_field_is_self(it, (byte) 24);
            final boolean isSelfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
            final boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
            final boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
            final boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) 28);
            final boolean isSelfAD = flecs_h.ecs_field_is_self(it, (byte) 29);

            // Each entity gets one callback call with all thirty values. Values are decoded fresh
            // for each entity; nothing is carried over between iterations.
            for (int i = 0; i < count; i++) {
                final long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                // A field address of zero is passed to the callback as null rather than read, so
                // callbacks must accept null for any component. A self field holds one element per
                // entity, so the offset is i times the size. For example, i = 3 with a 12-byte
                // component reads at byte 36. A field that is not self holds a single shared
                // element, so the offset is always 0 and every entity in the batch sees the same
                // value. The int index is widened to long before multiplying, so the offset cannot
                // overflow int.
                final A componentDataA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                final B componentDataB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                final C componentDataC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                final D componentDataD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                final E componentDataE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                final F componentDataF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                final G componentDataG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                final H componentDataH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                final I componentDataI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                final J componentDataJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                final K componentDataK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                final L componentDataL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                final M componentDataM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                final N componentDataN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                final O componentDataO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                final P componentDataP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                final Q componentDataQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                final R componentDataR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                final S componentDataS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                final T componentDataT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                final U componentDataU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                final V componentDataV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                final W componentDataW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                final X componentDataX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                final Y componentDataY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                final Z componentDataZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                final AA componentDataAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                final AB componentDataAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);
                final AC componentDataAC = fieldAC.address() == 0 ? null : componentAC.read(fieldAC, (isSelfAC ? i : 0) * sizeAC);
                final AD componentDataAD = fieldAD.address() == 0 ? null : componentAD.read(fieldAD, (isSelfAD ? i : 0) * sizeAD);
                // Arguments are passed in the same order as the component classes.
                callback.accept(entity, componentDataA, componentDataB, componentDataC, componentDataD, componentDataE, componentDataF, componentDataG, componentDataH, componentDataI, componentDataJ, componentDataK, componentDataL, componentDataM, componentDataN, componentDataO, componentDataP, componentDataQ, componentDataR, componentDataS, componentDataT, componentDataU, componentDataV, componentDataW, componentDataX, componentDataY, componentDataZ, componentDataAA, componentDataAB, componentDataAC, componentDataAD);
            }
        }, world.arena());

        // The stub is stored in the descriptor before build() runs, so the observer that build()
        // produces uses this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);

        // Returns the result of build() once the descriptor holds the callback.
        return build();
    }
}
