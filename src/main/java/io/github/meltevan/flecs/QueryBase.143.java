package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers around a native ecs_query_t. The each overloads walk every matched table
 * and call back once per row with that row's component values.
 */
public abstract class QueryBase {

    /**
     * World whose native handle and component registry every iteration uses.
     */
    protected final World world;
    /**
     * Native ecs_query_t handle that is passed to ecs_query_iter on every each call.
     */
    protected final MemorySegment querySeg; // pointer to ecs_query_t

    // -------------------------------------------------------------------------
    // each (30 components)
    // -------------------------------------------------------------------------

    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O,
            P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD>
    void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            Component30WithIterCallback<A, B, C, D, E, F, G, H, I, J,
                    K, L, M, N, O, P, Q, R, S, T,
                    U, V, W, X, Y, Z, AA, AB, AC, AD> callback) {
        // Fails before any native call when the query has already been destroyed.
        checkDestroyed();
        // The native iterator lives in this confined arena and is freed when the try block ends.
        // It may only be used from the calling thread, and the Iter given to the callback must not
        // be kept after each returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A null iterator is rejected before any components are resolved or any fields are
            // read.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Component lookups happen once per call instead of once per row. They must resolve to
            // the same components the query terms refer to.
            Component<A> ca = world.componentRegistry().getComponent(componentClassA);
            Component<B> cb = world.componentRegistry().getComponent(componentClassB);
            Component<C> cc = world.componentRegistry().getComponent(componentClassC);
            Component<D> cd = world.componentRegistry().getComponent(componentClassD);
            Component<E> ce = world.componentRegistry().getComponent(componentClassE);
            Component<F> cf = world.componentRegistry().getComponent(componentClassF);
            Component<G> cg = world.componentRegistry().getComponent(componentClassG);
            Component<H> ch = world.componentRegistry().getComponent(componentClassH);
            Component<I> ci = world.componentRegistry().getComponent(componentClassI);
            Component<J> cj = world.componentRegistry().getComponent(componentClassJ);
            Component<K> ck = world.componentRegistry().getComponent(componentClassK);
            Component<L> cl = world.componentRegistry().getComponent(componentClassL);
            Component<M> cm = world.componentRegistry().getComponent(componentClassM);
            Component<N> cn = world.componentRegistry().getComponent(componentClassN);
            Component<O> co = world.componentRegistry().getComponent(componentClassO);
            Component<P> cp = world.componentRegistry().getComponent(componentClassP);
            Component<Q> cq = world.componentRegistry().getComponent(componentClassQ);
            Component<R> cr = world.componentRegistry().getComponent(componentClassR);
            Component<S> cs = world.componentRegistry().getComponent(componentClassS);
            Component<T> ct = world.componentRegistry().getComponent(componentClassT);
            Component<U> cu = world.componentRegistry().getComponent(componentClassU);
            Component<V> cv = world.componentRegistry().getComponent(componentClassV);
            Component<W> cw = world.componentRegistry().getComponent(componentClassW);
            Component<X> cx = world.componentRegistry().getComponent(componentClassX);
            Component<Y> cy = world.componentRegistry().getComponent(componentClassY);
            Component<Z> cz = world.componentRegistry().getComponent(componentClassZ);
            Component<AA> caa = world.componentRegistry().getComponent(componentClassAA);
            Component<AB> cab = world.componentRegistry().getComponent(componentClassAB);
            Component<AC> cac = world.componentRegistry().getComponent(componentClassAC);
            Component<AD> cad = world.componentRegistry().getComponent(componentClassAD);

            // Sizes are read once per call. Each one serves both as the element size for
            // ecs_field_w_size and as the stride between rows.
            long sA = ca.size(), sB = cb.size(), sC = cc.size(), sD = cd.size(), sE = ce.size();
            long sF = cf.size(), sG = cg.size(), sH = ch.size(), sI = ci.size(), sJ = cj.size();
            long sK = ck.size(), sL = cl.size(), sM = cm.size(), sN = cn.size(), sO = co.size();
            long sP = cp.size(), sQ = cq.size(), sR = cr.size(), sS = cs.size(), sT = ct.size();
            long sU = cu.size(), sV = cv.size(), sW = cw.size(), sX = cx.size(), sY = cy.size();
            long sZ = cz.size(), sAA = caa.size(), sAB = cab.size(), sAC = cac.size(), sAD = cad.size();

            // One Iter wrapper is reused for every table. It is refreshed with setIterSeg each
            // time ecs_iter_next advances to the next table.
            Iter iterWrapper = new Iter(iterSeg, world);

            // Each successful ecs_iter_next moves to the next matched table. The loop ends when it
            // returns false.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                iterWrapper.setIterSeg(iterSeg);
                // count is the number of rows in the current table. When it is zero, no callback
                // runs for that table.
                int count = ecs_iter_t.count(iterSeg);

                // The byte index is the field's position in the query, so the Nth class argument
                // must match the Nth query term. Pointers are fetched again for every table
                // because each table has its own column storage. Each size is passed in as the
                // expected element size.
                MemorySegment fDA = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0);
                MemorySegment fDB = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1);
                MemorySegment fDC = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2);
                MemorySegment fDD = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3);
                MemorySegment fDE = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4);
                MemorySegment fDF = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5);
                MemorySegment fDG = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6);
                MemorySegment fDH = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7);
                MemorySegment fDI = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8);
                MemorySegment fDJ = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9);
                MemorySegment fDK = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10);
                MemorySegment fDL = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11);
                MemorySegment fDM = flecs_h.ecs_field_w_size(iterSeg, sM, (byte) 12);
                MemorySegment fDN = flecs_h.ecs_field_w_size(iterSeg, sN, (byte) 13);
                MemorySegment fDO = flecs_h.ecs_field_w_size(iterSeg, sO, (byte) 14);
                MemorySegment fDP = flecs_h.ecs_field_w_size(iterSeg, sP, (byte) 15);
                MemorySegment fDQ = flecs_h.ecs_field_w_size(iterSeg, sQ, (byte) 16);
                MemorySegment fDR = flecs_h.ecs_field_w_size(iterSeg, sR, (byte) 17);
                MemorySegment fDS = flecs_h.ecs_field_w_size(iterSeg, sS, (byte) 18);
                MemorySegment fDT = flecs_h.ecs_field_w_size(iterSeg, sT, (byte) 19);
                MemorySegment fDU = flecs_h.ecs_field_w_size(iterSeg, sU, (byte) 20);
                MemorySegment fDV = flecs_h.ecs_field_w_size(iterSeg, sV, (byte) 21);
                MemorySegment fDW = flecs_h.ecs_field_w_size(iterSeg, sW, (byte) 22);
                MemorySegment fDX = flecs_h.ecs_field_w_size(iterSeg, sX, (byte) 23);
                MemorySegment fDY = flecs_h.ecs_field_w_size(iterSeg, sY, (byte) 24);
                MemorySegment fDZ = flecs_h.ecs_field_w_size(iterSeg, sZ, (byte) 25);
                MemorySegment fDAA = flecs_h.ecs_field_w_size(iterSeg, sAA, (byte) 26);
                MemorySegment fDAB = flecs_h.ecs_field_w_size(iterSeg, sAB, (byte) 27);
                MemorySegment fDAC = flecs_h.ecs_field_w_size(iterSeg, sAC, (byte) 28);
                MemorySegment fDAD = flecs_h.ecs_field_w_size(iterSeg, sAD, (byte) 29);

                // When a field is not matched on the iterated entity itself, the table has one
                // shared value for it. Every row must then read that value at index 0 rather than
                // at index i.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                boolean isSelfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);

                for (int i = 0; i < count; i++) {
                    // Row offset is row index times component size. For example, row 3 of a
                    // 12-byte component starts at byte 36. A non-self field always reads offset 0.
                    // A field whose data pointer is null is passed to the callback as null instead
                    // of being read.
                    A cIA = fDA.address() == 0 ? null : ca.read(fDA, (isSelfA ? i : 0) * sA);
                    B cIB = fDB.address() == 0 ? null : cb.read(fDB, (isSelfB ? i : 0) * sB);
                    C cIC = fDC.address() == 0 ? null : cc.read(fDC, (isSelfC ? i : 0) * sC);
                    D cID = fDD.address() == 0 ? null : cd.read(fDD, (isSelfD ? i : 0) * sD);
                    E cIE = fDE.address() == 0 ? null : ce.read(fDE, (isSelfE ? i : 0) * sE);
                    F cIF = fDF.address() == 0 ? null : cf.read(fDF, (isSelfF ? i : 0) * sF);
                    G cIG = fDG.address() == 0 ? null : cg.read(fDG, (isSelfG ? i : 0) * sG);
                    H cIH = fDH.address() == 0 ? null : ch.read(fDH, (isSelfH ? i : 0) * sH);
                    I cII = fDI.address() == 0 ? null : ci.read(fDI, (isSelfI ? i : 0) * sI);
                    J cIJ = fDJ.address() == 0 ? null : cj.read(fDJ, (isSelfJ ? i : 0) * sJ);
                    K cIK = fDK.address() == 0 ? null : ck.read(fDK, (isSelfK ? i : 0) * sK);
                    L cIL = fDL.address() == 0 ? null : cl.read(fDL, (isSelfL ? i : 0) * sL);
                    M cIM = fDM.address() == 0 ? null : cm.read(fDM, (isSelfM ? i : 0) * sM);
                    N cIN = fDN.address() == 0 ? null : cn.read(fDN, (isSelfN ? i : 0) * sN);
                    O cIO = fDO.address() == 0 ? null : co.read(fDO, (isSelfO ? i : 0) * sO);
                    P cIP = fDP.address() == 0 ? null : cp.read(fDP, (isSelfP ? i : 0) * sP);
                    Q cIQ = fDQ.address() == 0 ? null : cq.read(fDQ, (isSelfQ ? i : 0) * sQ);
                    R cIR = fDR.address() == 0 ? null : cr.read(fDR, (isSelfR ? i : 0) * sR);
                    S cIS = fDS.address() == 0 ? null : cs.read(fDS, (isSelfS ? i : 0) * sS);
                    T cIT = fDT.address() == 0 ? null : ct.read(fDT, (isSelfT ? i : 0) * sT);
                    U cIU = fDU.address() == 0 ? null : cu.read(fDU, (isSelfU ? i : 0) * sU);
                    V cIV = fDV.address() == 0 ? null : cv.read(fDV, (isSelfV ? i : 0) * sV);
                    W cIW = fDW.address() == 0 ? null : cw.read(fDW, (isSelfW ? i : 0) * sW);
                    X cIX = fDX.address() == 0 ? null : cx.read(fDX, (isSelfX ? i : 0) * sX);
                    Y cIY = fDY.address() == 0 ? null : cy.read(fDY, (isSelfY ? i : 0) * sY);
                    Z cIZ = fDZ.address() == 0 ? null : cz.read(fDZ, (isSelfZ ? i : 0) * sZ);
                    AA cIAA = fDAA.address() == 0 ? null : caa.read(fDAA, (isSelfAA ? i : 0) * sAA);
                    AB cIAB = fDAB.address() == 0 ? null : cab.read(fDAB, (isSelfAB ? i : 0) * sAB);
                    AC cIAC = fDAC.address() == 0 ? null : cac.read(fDAC, (isSelfAC ? i : 0) * sAC);
                    AD cIAD = fDAD.address() == 0 ? null : cad.read(fDAD, (isSelfAD ? i : 0) * sAD);

                    // i is the row index within the current table, not a running count across
                    // tables.
                    callback.accept(iterWrapper, i, cIA, cIB, cIC, cID, cIE, cIF, cIG, cIH, cII, cIJ,
                            cIK, cIL, cIM, cIN, cIO, cIP, cIQ, cIR, cIS, cIT,
                            cIU, cIV, cIW, cIX, cIY, cIZ, cIAA, cIAB, cIAC, cIAD);
                }
            }
        }
    }

}
