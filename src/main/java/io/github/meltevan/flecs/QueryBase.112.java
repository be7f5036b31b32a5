package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. It holds the owning world and the native query segment that every
 * iteration here runs against.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Searches for the first entity that matches the given predicate and returns its id.
     *
     * @param predicate The predicate to test against matched entities.
     * @return The id of the first matching entity, or 0 if no match is found.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> long find(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP, Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT, Class<U> cU, Class<V> cV, Class<W> cW, Class<X> cX, Class<Y> cY, Class<Z> cZ, Component26Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z> predicate) {
        // Fails before the native query segment is touched if this query has already been
        // destroyed.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the method returns,
        // so the iterator must not be kept or used after find exits.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means there is no iterator to step, so this stops before
            // ecs_iter_next is called on it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components and their sizes are looked up once, before the loop, so each matched
            // table only costs the native field calls.
            Component<A> cmpA = world.componentRegistry().getComponent(cA);
            Component<B> cmpB = world.componentRegistry().getComponent(cB);
            Component<C> cmpC = world.componentRegistry().getComponent(cC);
            Component<D> cmpD = world.componentRegistry().getComponent(cD);
            Component<E> cmpE = world.componentRegistry().getComponent(cE);
            Component<F> cmpF = world.componentRegistry().getComponent(cF);
            Component<G> cmpG = world.componentRegistry().getComponent(cG);
            Component<H> cmpH = world.componentRegistry().getComponent(cH);
            Component<I> cmpI = world.componentRegistry().getComponent(cI);
            Component<J> cmpJ = world.componentRegistry().getComponent(cJ);
            Component<K> cmpK = world.componentRegistry().getComponent(cK);
            Component<L> cmpL = world.componentRegistry().getComponent(cL);
            Component<M> cmpM = world.componentRegistry().getComponent(cM);
            Component<N> cmpN = world.componentRegistry().getComponent(cN);
            Component<O> cmpO = world.componentRegistry().getComponent(cO);
            Component<P> cmpP = world.componentRegistry().getComponent(cP);
            Component<Q> cmpQ = world.componentRegistry().getComponent(cQ);
            Component<R> cmpR = world.componentRegistry().getComponent(cR);
            Component<S> cmpS = world.componentRegistry().getComponent(cS);
            Component<T> cmpT = world.componentRegistry().getComponent(cT);
            Component<U> cmpU = world.componentRegistry().getComponent(cU);
            Component<V> cmpV = world.componentRegistry().getComponent(cV);
            Component<W> cmpW = world.componentRegistry().getComponent(cW);
            Component<X> cmpX = world.componentRegistry().getComponent(cX);
            Component<Y> cmpY = world.componentRegistry().getComponent(cY);
            Component<Z> cmpZ = world.componentRegistry().getComponent(cZ);

            long sizeA = cmpA.size(); long sizeB = cmpB.size(); long sizeC = cmpC.size();
            long sizeD = cmpD.size(); long sizeE = cmpE.size(); long sizeF = cmpF.size();
            long sizeG = cmpG.size(); long sizeH = cmpH.size(); long sizeI = cmpI.size();
            long sizeJ = cmpJ.size(); long sizeK = cmpK.size(); long sizeL = cmpL.size();
            long sizeM = cmpM.size(); long sizeN = cmpN.size(); long sizeO = cmpO.size();
            long sizeP = cmpP.size(); long sizeQ = cmpQ.size(); long sizeR = cmpR.size();
            long sizeS = cmpS.size(); long sizeT = cmpT.size(); long sizeU = cmpU.size();
            long sizeV = cmpV.size(); long sizeW = cmpW.size(); long sizeX = cmpX.size();
            long sizeY = cmpY.size(); long sizeZ = cmpZ.size();

            // Each step yields one batch of entities that share a table. Once this returns false,
            // flecs has already finished the iterator itself.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indices 0 to 25 must follow the query's term order, so cA must describe
                // term 0, cB term 1, and so on. Each size must be that component's element size.
                MemorySegment pA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment pF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment pG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment pH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment pI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment pJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment pK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment pL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment pM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment pN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment pO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment pP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment pQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment pR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment pS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment pT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment pU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                MemorySegment pV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                MemorySegment pW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                MemorySegment pX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                MemorySegment pY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                MemorySegment pZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25);

                // Number of entities in this batch. The entity array and every self-owned field
                // array hold this many elements.
                int count = ecs_iter_t.count(iterSeg);
                // False means the field's value comes from another entity and holds one element
                // shared by the whole batch, not one per entity.
                boolean sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean sD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean sE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean sF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean sG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean sH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean sI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean sJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean sK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean sL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean sM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean sN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean sO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean sP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean sQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean sR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean sS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean sT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean sU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean sV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean sW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean sX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean sY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean sZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);

                // With sizeA = 12 and i = 3, a self-owned field is read at byte offset 36, while a
                // shared field is always read at offset 0.
                for (int i = 0; i < count; i++) {
                    // A null field yields null; a field not owned by the entity itself is read from its single element
                    A dA = pA.address() == 0 ? null : cmpA.read(pA, (sA ? i : 0) * sizeA);
                    B dB = pB.address() == 0 ? null : cmpB.read(pB, (sB ? i : 0) * sizeB);
                    C dC = pC.address() == 0 ? null : cmpC.read(pC, (sC ? i : 0) * sizeC);
                    D dD = pD.address() == 0 ? null : cmpD.read(pD, (sD ? i : 0) * sizeD);
                    E dE = pE.address() == 0 ? null : cmpE.read(pE, (sE ? i : 0) * sizeE);
                    F dF = pF.address() == 0 ? null : cmpF.read(pF, (sF ? i : 0) * sizeF);
                    G dG = pG.address() == 0 ? null : cmpG.read(pG, (sG ? i : 0) * sizeG);
                    H dH = pH.address() == 0 ? null : cmpH.read(pH, (sH ? i : 0) * sizeH);
                    I dI = pI.address() == 0 ? null : cmpI.read(pI, (sI ? i : 0) * sizeI);
                    J dJ = pJ.address() == 0 ? null : cmpJ.read(pJ, (sJ ? i : 0) * sizeJ);
                    K dK = pK.address() == 0 ? null : cmpK.read(pK, (sK ? i : 0) * sizeK);
                    L dL = pL.address() == 0 ? null : cmpL.read(pL, (sL ? i : 0) * sizeL);
                    M dM = pM.address() == 0 ? null : cmpM.read(pM, (sM ? i : 0) * sizeM);
                    N dN = pN.address() == 0 ? null : cmpN.read(pN, (sN ? i : 0) * sizeN);
                    O dO = pO.address() == 0 ? null : cmpO.read(pO, (sO ? i : 0) * sizeO);
                    P dP = pP.address() == 0 ? null : cmpP.read(pP, (sP ? i : 0) * sizeP);
                    Q dQ = pQ.address() == 0 ? null : cmpQ.read(pQ, (sQ ? i : 0) * sizeQ);
                    R dR = pR.address() == 0 ? null : cmpR.read(pR, (sR ? i : 0) * sizeR);
                    S dS = pS.address() == 0 ? null : cmpS.read(pS, (sS ? i : 0) * sizeS);
                    T dT = pT.address() == 0 ? null : cmpT.read(pT, (sT ? i : 0) * sizeT);
                    U dU = pU.address() == 0 ? null : cmpU.read(pU, (sU ? i : 0) * sizeU);
                    V dV = pV.address() == 0 ? null : cmpV.read(pV, (sV ? i : 0) * sizeV);
                    W dW = pW.address() == 0 ? null : cmpW.read(pW, (sW ? i : 0) * sizeW);
                    X dX = pX.address() == 0 ? null : cmpX.read(pX, (sX ? i : 0) * sizeX);
                    Y dY = pY.address() == 0 ? null : cmpY.read(pY, (sY ? i : 0) * sizeY);
                    Z dZ = pZ.address() == 0 ? null : cmpZ.read(pZ, (sZ ? i : 0) * sizeZ);

                    // Arguments for fields with no data arrive as null, so the predicate must
                    // accept nulls. The first entity in iteration order that passes wins.
                    if (predicate.test(dA, dB, dC, dD, dE, dF, dG, dH, dI, dJ, dK, dL, dM, dN, dO, dP, dQ, dR, dS, dT, dU, dV, dW, dX, dY, dZ)) {
                        // Leaving before ecs_iter_next returns false skips flecs's own cleanup, so
                        // the iterator is finished explicitly before returning.
                        flecs_h.ecs_iter_fini(iterSeg);
                        // Entity ids are 64-bit values, one per row, and index i matches the row
                        // whose fields were just tested.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
            // Reached when no entity passed the predicate, including when the query matched no
            // entities at all. The iterator has already been finished by the last ecs_iter_next
            // call.
            return 0;
        }
    }
}
