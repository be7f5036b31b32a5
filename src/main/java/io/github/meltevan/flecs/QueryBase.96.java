package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types: holds the owning world and the native query segment that each() iterates.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query over 24 component types, reading each matched entity's components
     * and passing them to the callback together with the iterator and the row index.
     * A component whose field is absent is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Component24WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X> callback) {
        // This check fails fast before any native memory is touched.
        this.checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // The Iter handed to the callback must not be kept after each() returns or used from
        // another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Fail here instead of passing a null
            // pointer to ecs_iter_next.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are resolved once per call, not once per table, since the classes do not
            // change during iteration.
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
            // Each size serves both as the size checked by ecs_field_w_size and as the stride
            // between rows.
            long aS = componentA.size();
            long bS = componentB.size();
            long cS = componentC.size();
            long dS = componentD.size();
            long eS = componentE.size();
            long fS = componentF.size();
            long gS = componentG.size();
            long hS = componentH.size();
            long iS = componentI.size();
            long jS = componentJ.size();
            long kS = componentK.size();
            long lS = componentL.size();
            long mS = componentM.size();
            long nS = componentN.size();
            long oS = componentO.size();
            long pS = componentP.size();
            long qS = componentQ.size();
            long rS = componentR.size();
            long sS = componentS.size();
            long tS = componentT.size();
            long uS = componentU.size();
            long vS = componentV.size();
            long wS = componentW.size();
            long xS = componentX.size();
            // One Iter wraps the iterator for the whole loop and is re-pointed at the start of
            // each table.
            Iter iter = new Iter(iterSeg, this.world);

            // Each call advances to the next matched table. Row indices, field pointers and counts
            // all restart per table, which is why everything below is refetched inside this loop.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iter.setIterSeg(iterSeg);
                // Field indices 0 to 23 follow the parameter order A to X. The query's terms must
                // be declared in that same order, or components are read through the wrong type
                // and size. The size passed must equal the registered component size.
                MemorySegment aPtr = flecs_h.ecs_field_w_size(iterSeg, aS, (byte)0);
                MemorySegment bPtr = flecs_h.ecs_field_w_size(iterSeg, bS, (byte)1);
                MemorySegment cPtr = flecs_h.ecs_field_w_size(iterSeg, cS, (byte)2);
                MemorySegment dPtr = flecs_h.ecs_field_w_size(iterSeg, dS, (byte)3);
                MemorySegment ePtr = flecs_h.ecs_field_w_size(iterSeg, eS, (byte)4);
                MemorySegment fPtr = flecs_h.ecs_field_w_size(iterSeg, fS, (byte)5);
                MemorySegment gPtr = flecs_h.ecs_field_w_size(iterSeg, gS, (byte)6);
                MemorySegment hPtr = flecs_h.ecs_field_w_size(iterSeg, hS, (byte)7);
                MemorySegment iPtr = flecs_h.ecs_field_w_size(iterSeg, iS, (byte)8);
                MemorySegment jPtr = flecs_h.ecs_field_w_size(iterSeg, jS, (byte)9);
                MemorySegment kPtr = flecs_h.ecs_field_w_size(iterSeg, kS, (byte)10);
                MemorySegment lPtr = flecs_h.ecs_field_w_size(iterSeg, lS, (byte)11);
                MemorySegment mPtr = flecs_h.ecs_field_w_size(iterSeg, mS, (byte)12);
                MemorySegment nPtr = flecs_h.ecs_field_w_size(iterSeg, nS, (byte)13);
                MemorySegment oPtr = flecs_h.ecs_field_w_size(iterSeg, oS, (byte)14);
                MemorySegment pPtr = flecs_h.ecs_field_w_size(iterSeg, pS, (byte)15);
                MemorySegment qPtr = flecs_h.ecs_field_w_size(iterSeg, qS, (byte)16);
                MemorySegment rPtr = flecs_h.ecs_field_w_size(iterSeg, rS, (byte)17);
                MemorySegment sPtr = flecs_h.ecs_field_w_size(iterSeg, sS, (byte)18);
                MemorySegment tPtr = flecs_h.ecs_field_w_size(iterSeg, tS, (byte)19);
                MemorySegment uPtr = flecs_h.ecs_field_w_size(iterSeg, uS, (byte)20);
                MemorySegment vPtr = flecs_h.ecs_field_w_size(iterSeg, vS, (byte)21);
                MemorySegment wPtr = flecs_h.ecs_field_w_size(iterSeg, wS, (byte)22);
                MemorySegment xPtr = flecs_h.ecs_field_w_size(iterSeg, xS, (byte)23);

                // This is the number of entities in the current table. When it is 0, the callback
                // is not called for that table.
                int count = ecs_iter_t.count(iterSeg);
                // A false result means the field's value comes from a single source rather than
                // one value per entity. The read below then fixes the offset at 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte)17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte)18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte)19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte)20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte)21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte)22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte)23);

                // Worked example: a self field of 12 bytes at row 3 reads at offset 36. A shared
                // field always reads at offset 0, whatever the row. The ternary yields a long, so
                // the product cannot overflow int.
                for (int i = 0; i < count; i++) {
                    // Shared (non-self) fields always read the first element
                    A aVal = aPtr.address() == 0L ? null : componentA.read(aPtr, (isSelfA ? i : 0L) * aS);
                    B bVal = bPtr.address() == 0L ? null : componentB.read(bPtr, (isSelfB ? i : 0L) * bS);
                    C cVal = cPtr.address() == 0L ? null : componentC.read(cPtr, (isSelfC ? i : 0L) * cS);
                    D dVal = dPtr.address() == 0L ? null : componentD.read(dPtr, (isSelfD ? i : 0L) * dS);
                    E eVal = ePtr.address() == 0L ? null : componentE.read(ePtr, (isSelfE ? i : 0L) * eS);
                    F fVal = fPtr.address() == 0L ? null : componentF.read(fPtr, (isSelfF ? i : 0L) * fS);
                    G gVal = gPtr.address() == 0L ? null : componentG.read(gPtr, (isSelfG ? i : 0L) * gS);
                    H hVal = hPtr.address() == 0L ? null : componentH.read(hPtr, (isSelfH ? i : 0L) * hS);
                    I iVal = iPtr.address() == 0L ? null : componentI.read(iPtr, (isSelfI ? i : 0L) * iS);
                    J jVal = jPtr.address() == 0L ? null : componentJ.read(jPtr, (isSelfJ ? i : 0L) * jS);
                    K kVal = kPtr.address() == 0L ? null : componentK.read(kPtr, (isSelfK ? i : 0L) * kS);
                    L lVal = lPtr.address() == 0L ? null : componentL.read(lPtr, (isSelfL ? i : 0L) * lS);
                    M mVal = mPtr.address() == 0L ? null : componentM.read(mPtr, (isSelfM ? i : 0L) * mS);
                    N nVal = nPtr.address() == 0L ? null : componentN.read(nPtr, (isSelfN ? i : 0L) * nS);
                    O oVal = oPtr.address() == 0L ? null : componentO.read(oPtr, (isSelfO ? i : 0L) * oS);
                    P pVal = pPtr.address() == 0L ? null : componentP.read(pPtr, (isSelfP ? i : 0L) * pS);
                    Q qVal = qPtr.address() == 0L ? null : componentQ.read(qPtr, (isSelfQ ? i : 0L) * qS);
                    R rVal = rPtr.address() == 0L ? null : componentR.read(rPtr, (isSelfR ? i : 0L) * rS);
                    S sVal = sPtr.address() == 0L ? null : componentS.read(sPtr, (isSelfS ? i : 0L) * sS);
                    T tVal = tPtr.address() == 0L ? null : componentT.read(tPtr, (isSelfT ? i : 0L) * tS);
                    U uVal = uPtr.address() == 0L ? null : componentU.read(uPtr, (isSelfU ? i : 0L) * uS);
                    V vVal = vPtr.address() == 0L ? null : componentV.read(vPtr, (isSelfV ? i : 0L) * vS);
                    W wVal = wPtr.address() == 0L ? null : componentW.read(wPtr, (isSelfW ? i : 0L) * wS);
                    X xVal = xPtr.address() == 0L ? null : componentX.read(xPtr, (isSelfX ? i : 0L) * xS);

                    // The row index i is local to the current table and restarts at 0 for each
                    // table. It is not a running count across the whole query.
                    callback.accept(iter, i, aVal, bVal, cVal, dVal, eVal, fVal,
                                    gVal, hVal, iVal, jVal, kVal, lVal,
                                    mVal, nVal, oVal, pVal, qVal, rVal,
                                    sVal, tVal, uVal, vVal, wVal, xVal);
                }
            }
        }
    }

}
