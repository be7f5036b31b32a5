package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders; holds the native observer descriptor that each() fills in before
 * calling build().
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;


    /**
     * Builds an observer that calls the callback once per matched entity with its 24 components.
     * A component whose field is not set is passed as null; a field that is not owned by the
     * entity itself is read from its first element.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> Observer each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Component24WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> callback) {
        // Components are resolved once here, outside the callback, so each batch reuses them
        // instead of repeating 24 registry lookups.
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

        // Sizes are copied into locals so the native callback captures plain longs. Each size is
        // both the byte size passed to ecs_field_w_size and the stride used to step from one
        // entity's value to the next.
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

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. The arena must outlive the observer that uses it.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                (iter) -> {
                    MemorySegment entityIdsSegment = ecs_iter_t.entities(iter);
                    // The field index is the term position. Index 0 is read with componentA and
                    // index 23 with componentX, so the terms must be declared in the same order as
                    // the class arguments. Reordering either side makes a component read another
                    // term's memory.
                    MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                    MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                    MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                    MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                    MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
                    MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                    MemorySegment fieldG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
                    MemorySegment fieldH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                    MemorySegment fieldI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
                    MemorySegment fieldJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                    MemorySegment fieldK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
                    MemorySegment fieldL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                    MemorySegment fieldM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
                    MemorySegment fieldN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                    MemorySegment fieldO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
                    MemorySegment fieldP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                    MemorySegment fieldQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
                    MemorySegment fieldR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
                    MemorySegment fieldS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18);
                    MemorySegment fieldT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19);
                    MemorySegment fieldU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20);
                    MemorySegment fieldV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21);
                    MemorySegment fieldW = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22);
                    MemorySegment fieldX = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23);
                    // count is the number of entities in this batch. When it is zero the loop
                    // never runs and the callback is not called.
                    int count = ecs_iter_t.count(iter);

                    // Whether a field is owned by the entity is fixed for the whole batch, so it
                    // is queried once per field here rather than once per entity.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte) 23);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values, and index i lines up with row i of every
                        // self-owned field.
                        long entityId = entityIdsSegment.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // A field address of 0 means the term has no data for this batch, and the
                        // argument is passed as null. A self-owned field is an array indexed by
                        // entity: with sizeA = 8 and i = 3, the offset is 24. A field that is not
                        // self-owned holds a single shared value, so the offset stays 0 for every
                        // i.
                        A ca = (fieldA.address() == 0L) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                        B cb = (fieldB.address() == 0L) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                        C cc = (fieldC.address() == 0L) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                        D cd = (fieldD.address() == 0L) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                        E ce = (fieldE.address() == 0L) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                        F cf = (fieldF.address() == 0L) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                        G cg = (fieldG.address() == 0L) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                        H ch = (fieldH.address() == 0L) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                        I ci = (fieldI.address() == 0L) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                        J cj = (fieldJ.address() == 0L) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                        K ck = (fieldK.address() == 0L) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                        L cl = (fieldL.address() == 0L) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                        M cm = (fieldM.address() == 0L) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                        N cn = (fieldN.address() == 0L) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                        O co = (fieldO.address() == 0L) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                        P cp = (fieldP.address() == 0L) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                        Q cq = (fieldQ.address() == 0L) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                        R cr = (fieldR.address() == 0L) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                        S cs = (fieldS.address() == 0L) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                        T ct = (fieldT.address() == 0L) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                        U cu = (fieldU.address() == 0L) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);
                        V cv = (fieldV.address() == 0L) ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                        W cw = (fieldW.address() == 0L) ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                        X cx = (fieldX.address() == 0L) ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                        // The callback runs once per entity, in batch order. Its arguments follow
                        // the same order as the class parameters.
                        callback.accept(entityId, ca, cb, cc, cd, ce, cf, cg, ch, ci, cj, ck, cl, cm, cn, co, cp, cq, cr, cs, ct, cu, cv, cw, cx);
                    }
                },
                world.arena()
        );
        // The callback has to be written into the descriptor before build(). Otherwise the
        // observer would be created without this stub.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

}
