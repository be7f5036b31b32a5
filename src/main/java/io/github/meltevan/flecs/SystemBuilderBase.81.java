package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders that turn a typed per-entity callback into the native run action stored
 * in desc.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor; the run action must be written here before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Registers a system that calls the callback once per matched entity. Class A maps to query
     * field 0, B to field 1, and so on up to Y at field 24, so the classes must follow the order
     * in which the query terms were declared.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Component25WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y> callback) {
        // Components are resolved once, when the system is built, so the callback does not look
        // them up again for each table.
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

        // Sizes are captured as locals for the lambda. Each size is both the field size passed to
        // the native call and the stride between rows.
        long sA = componentA.size(), sB = componentB.size(), sC = componentC.size(), sD = componentD.size();
        long sE = componentE.size(), sF = componentF.size(), sG = componentG.size(), sH = componentH.size();
        long sI = componentI.size(), sJ = componentJ.size(), sK = componentK.size(), sL = componentL.size();
        long sM = componentM.size(), sN = componentN.size(), sO = componentO.size(), sP = componentP.size();
        long sQ = componentQ.size(), sR = componentR.size(), sS = componentS.size(), sT = componentT.size();
        long sU = componentU.size(), sV = componentV.size(), sW = componentW.size(), sX = componentX.size();
        long sY = componentY.size();

        // The upcall stub is allocated in the world's arena, so it stays valid while that arena is
        // open and the system may still run.
        MemorySegment actionStub = ecs_run_action_t.allocate((iter) -> {
            // A run action receives the iterator before any table is loaded and must advance it
            // itself. Each ecs_iter_next call loads the next matched table, and the loop ends once
            // none remain.
            while (flecs_h.ecs_iter_next(iter)) {
                // One Iter wrapper per table, shared by every row of that table.
                Iter iterInstance = iterFor(iter);
                // Field pointers are fetched again for every table, because each table keeps its
                // component data in separate columns.
                MemorySegment pA = flecs_h.ecs_field_w_size(iter, sA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(iter, sB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(iter, sC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(iter, sD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(iter, sE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(iter, sF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(iter, sG, (byte) 6);
                MemorySegment pH = flecs_h.ecs_field_w_size(iter, sH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(iter, sI, (byte) 8);
                MemorySegment pJ = flecs_h.ecs_field_w_size(iter, sJ, (byte) 9);
                MemorySegment pK = flecs_h.ecs_field_w_size(iter, sK, (byte) 10);
                MemorySegment pL = flecs_h.ecs_field_w_size(iter, sL, (byte) 11);
                MemorySegment pM = flecs_h.ecs_field_w_size(iter, sM, (byte) 12);
                MemorySegment pN = flecs_h.ecs_field_w_size(iter, sN, (byte) 13);
                MemorySegment pO = flecs_h.ecs_field_w_size(iter, sO, (byte) 14);
                MemorySegment pP = flecs_h.ecs_field_w_size(iter, sP, (byte) 15);
                MemorySegment pQ = flecs_h.ecs_field_w_size(iter, sQ, (byte) 16);
                MemorySegment pR = flecs_h.ecs_field_w_size(iter, sR, (byte) 17);
                MemorySegment pS = flecs_h.ecs_field_w_size(iter, sS, (byte) 18);
                MemorySegment pT = flecs_h.ecs_field_w_size(iter, sT, (byte) 19);
                MemorySegment pU = flecs_h.ecs_field_w_size(iter, sU, (byte) 20);
                MemorySegment pV = flecs_h.ecs_field_w_size(iter, sV, (byte) 21);
                MemorySegment pW = flecs_h.ecs_field_w_size(iter, sW, (byte) 22);
                MemorySegment pX = flecs_h.ecs_field_w_size(iter, sX, (byte) 23);
                MemorySegment pY = flecs_h.ecs_field_w_size(iter, sY, (byte) 24);
                // Row count of the current table; when it is zero, the callback is not called.
                int count = ecs_iter_t.count(iter);

                // A field that is not owned by the entity itself points to a single shared value
                // rather than to one value per row.
                boolean sA2 = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean sB2 = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean sC2 = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean sD2 = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean sE2 = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean sF2 = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean sG2 = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean sH2 = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean sI2 = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean sJ2 = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean sK2 = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean sL2 = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean sM2 = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean sN2 = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean sO2 = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean sP2 = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean sQ2 = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean sR2 = flecs_h.ecs_field_is_self(iter, (byte) 17);
                boolean sS2 = flecs_h.ecs_field_is_self(iter, (byte) 18);
                boolean sT2 = flecs_h.ecs_field_is_self(iter, (byte) 19);
                boolean sU2 = flecs_h.ecs_field_is_self(iter, (byte) 20);
                boolean sV2 = flecs_h.ecs_field_is_self(iter, (byte) 21);
                boolean sW2 = flecs_h.ecs_field_is_self(iter, (byte) 22);
                boolean sX2 = flecs_h.ecs_field_is_self(iter, (byte) 23);
                boolean sY2 = flecs_h.ecs_field_is_self(iter, (byte) 24);

                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this table and is passed as
                    // null. Otherwise the byte offset is row times size: with a 12-byte component,
                    // row 3 is read at offset 36. For a shared field the offset is always 0, so
                    // every row reads the same value.
                    A a = pA.address() == 0 ? null : componentA.read(pA, (sA2 ? i : 0) * sA);
                    B b = pB.address() == 0 ? null : componentB.read(pB, (sB2 ? i : 0) * sB);
                    C cInstance = pC.address() == 0 ? null : componentC.read(pC, (sC2 ? i : 0) * sC);
                    D d = pD.address() == 0 ? null : componentD.read(pD, (sD2 ? i : 0) * sD);
                    E e = pE.address() == 0 ? null : componentE.read(pE, (sE2 ? i : 0) * sE);
                    F f = pF.address() == 0 ? null : componentF.read(pF, (sF2 ? i : 0) * sF);
                    G g = pG.address() == 0 ? null : componentG.read(pG, (sG2 ? i : 0) * sG);
                    H h = pH.address() == 0 ? null : componentH.read(pH, (sH2 ? i : 0) * sH);
                    I iInstance = pI.address() == 0 ? null : componentI.read(pI, (sI2 ? i : 0) * sI);
                    J j = pJ.address() == 0 ? null : componentJ.read(pJ, (sJ2 ? i : 0) * sJ);
                    K k = pK.address() == 0 ? null : componentK.read(pK, (sK2 ? i : 0) * sK);
                    L l = pL.address() == 0 ? null : componentL.read(pL, (sL2 ? i : 0) * sL);
                    M m = pM.address() == 0 ? null : componentM.read(pM, (sM2 ? i : 0) * sM);
                    N n = pN.address() == 0 ? null : componentN.read(pN, (sN2 ? i : 0) * sN);
                    O o = pO.address() == 0 ? null : componentO.read(pO, (sO2 ? i : 0) * sO);
                    P p = pP.address() == 0 ? null : componentP.read(pP, (sP2 ? i : 0) * sP);
                    Q q = pQ.address() == 0 ? null : componentQ.read(pQ, (sQ2 ? i : 0) * sQ);
                    R r = pR.address() == 0 ? null : componentR.read(pR, (sR2 ? i : 0) * sR);
                    S s = pS.address() == 0 ? null : componentS.read(pS, (sS2 ? i : 0) * sS);
                    T t = pT.address() == 0 ? null : componentT.read(pT, (sT2 ? i : 0) * sT);
                    U u = pU.address() == 0 ? null : componentU.read(pU, (sU2 ? i : 0) * sU);
                    V v = pV.address() == 0 ? null : componentV.read(pV, (sV2 ? i : 0) * sV);
                    W w = pW.address() == 0 ? null : componentW.read(pW, (sW2 ? i : 0) * sW);
                    X x = pX.address() == 0 ? null : componentX.read(pX, (sX2 ? i : 0) * sX);
                    Y y = pY.address() == 0 ? null : componentY.read(pY, (sY2 ? i : 0) * sY);

                    // i is the row within the current table, not an index across all tables.
                    callback.accept(iterInstance, i, a, b, cInstance, d, e, f, g, h, iInstance, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y);
                }
            }
        }, world.arena());

        // The run action has to be set before build(), which creates the system from desc.
        ecs_system_desc_t.run(desc, actionStub);
        return build();
    }

}
