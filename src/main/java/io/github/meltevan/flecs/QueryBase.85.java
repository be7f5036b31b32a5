package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // Returns the first entity matched by the query whose 22 component views satisfy the predicate,
    // or 0 when no entity does.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
           VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
           VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
           VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
           VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
           VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
           VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
           VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
           VV extends ComponentView>
    long findView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
                  Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj,
                  Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
                  Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct,
                  Class<U> cu, Class<V> cv,
                  ComponentView22Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                          VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> predicate) {
        // The destroyed check comes first so a destroyed query is never passed to ecs_query_iter.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block ends,
        // so the whole search must run on the calling thread and iterSeg must not escape this
        // method.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address would make every later field read go through a null iterator, so this
            // fails before any view cache state is touched.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved before enterIteration, so a lookup that throws leaves the
            // view cache untouched.
            Component<?> cA = world.componentRegistry().getComponent(ca);
            Component<?> cB = world.componentRegistry().getComponent(cb);
            Component<?> cC = world.componentRegistry().getComponent(cc);
            Component<?> cD = world.componentRegistry().getComponent(cd);
            Component<?> cE = world.componentRegistry().getComponent(ce);
            Component<?> cF = world.componentRegistry().getComponent(cf);
            Component<?> cG = world.componentRegistry().getComponent(cg);
            Component<?> cH = world.componentRegistry().getComponent(ch);
            Component<?> cI = world.componentRegistry().getComponent(ci);
            Component<?> cJ = world.componentRegistry().getComponent(cj);
            Component<?> cK = world.componentRegistry().getComponent(ck);
            Component<?> cL = world.componentRegistry().getComponent(cl);
            Component<?> cM = world.componentRegistry().getComponent(cm);
            Component<?> cN = world.componentRegistry().getComponent(cn);
            Component<?> cO = world.componentRegistry().getComponent(co);
            Component<?> cP = world.componentRegistry().getComponent(cp);
            Component<?> cQ = world.componentRegistry().getComponent(cq);
            Component<?> cR = world.componentRegistry().getComponent(cr);
            Component<?> cS = world.componentRegistry().getComponent(cs);
            Component<?> cT = world.componentRegistry().getComponent(ct);
            Component<?> cU = world.componentRegistry().getComponent(cu);
            Component<?> cV = world.componentRegistry().getComponent(cv);

            // Sizes are read once, because ecs_field_w_size needs them for every table and they do
            // not change during the search.
            long sA = cA.size(); long sB = cB.size(); long sC = cC.size(); long sD = cD.size(); long sE = cE.size();
            long sF = cF.size(); long sG = cG.size(); long sH = cH.size(); long sI = cI.size(); long sJ = cJ.size();
            long sK = cK.size(); long sL = cL.size(); long sM = cM.size(); long sN = cN.size(); long sO = cO.size();
            long sP = cP.size(); long sQ = cQ.size(); long sR = cR.size(); long sS = cS.size(); long sT = cT.size();
            long sU = cU.size(); long sV = cV.size();

            // Every path out, including a throwing predicate or a match returned from the loop,
            // reaches exitIteration in the finally block, so enter and exit always pair.
            world.viewCache().enterIteration();
            try {
                // Each view is acquired once per call and reused across all tables; only its base
                // address changes.
                @SuppressWarnings("unchecked") VA vA = (VA) world.viewCache().acquireComponentMutView(ca);
                @SuppressWarnings("unchecked") VB vB = (VB) world.viewCache().acquireComponentMutView(cb);
                @SuppressWarnings("unchecked") VC vC = (VC) world.viewCache().acquireComponentMutView(cc);
                @SuppressWarnings("unchecked") VD vD = (VD) world.viewCache().acquireComponentMutView(cd);
                @SuppressWarnings("unchecked") VE vE = (VE) world.viewCache().acquireComponentMutView(ce);
                @SuppressWarnings("unchecked") VF vF = (VF) world.viewCache().acquireComponentMutView(cf);
                @SuppressWarnings("unchecked") VG vG = (VG) world.viewCache().acquireComponentMutView(cg);
                @SuppressWarnings("unchecked") VH vH = (VH) world.viewCache().acquireComponentMutView(ch);
                @SuppressWarnings("unchecked") VI vI = (VI) world.viewCache().acquireComponentMutView(ci);
                @SuppressWarnings("unchecked") VJ vJ = (VJ) world.viewCache().acquireComponentMutView(cj);
                @SuppressWarnings("unchecked") VK vK = (VK) world.viewCache().acquireComponentMutView(ck);
                @SuppressWarnings("unchecked") VL vL = (VL) world.viewCache().acquireComponentMutView(cl);
                @SuppressWarnings("unchecked") VM vM = (VM) world.viewCache().acquireComponentMutView(cm);
                @SuppressWarnings("unchecked") VN vN = (VN) world.viewCache().acquireComponentMutView(cn);
                @SuppressWarnings("unchecked") VO vO = (VO) world.viewCache().acquireComponentMutView(co);
                @SuppressWarnings("unchecked") VP vP = (VP) world.viewCache().acquireComponentMutView(cp);
                @SuppressWarnings("unchecked") VQ vQ = (VQ) world.viewCache().acquireComponentMutView(cq);
                @SuppressWarnings("unchecked") VR vR = (VR) world.viewCache().acquireComponentMutView(cr);
                @SuppressWarnings("unchecked") VS vS = (VS) world.viewCache().acquireComponentMutView(cs);
                @SuppressWarnings("unchecked") VT vT = (VT) world.viewCache().acquireComponentMutView(ct);
                @SuppressWarnings("unchecked") VU vU = (VU) world.viewCache().acquireComponentMutView(cu);
                @SuppressWarnings("unchecked") VV vV = (VV) world.viewCache().acquireComponentMutView(cv);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Each ecs_iter_next moves to a new table, so the entity array and field
                    // pointers are read again for each one.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field index n is read with the size of the nth class argument, so the
                    // query's terms must be in the same order as ca through cv, or rows are
                    // strided by the wrong size.
                    long bA = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(iterSeg, sM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(iterSeg, sN, (byte) 13).address();
                    long bO = flecs_h.ecs_field_w_size(iterSeg, sO, (byte) 14).address();
                    long bP = flecs_h.ecs_field_w_size(iterSeg, sP, (byte) 15).address();
                    long bQ = flecs_h.ecs_field_w_size(iterSeg, sQ, (byte) 16).address();
                    long bR = flecs_h.ecs_field_w_size(iterSeg, sR, (byte) 17).address();
                    long bS = flecs_h.ecs_field_w_size(iterSeg, sS, (byte) 18).address();
                    long bT = flecs_h.ecs_field_w_size(iterSeg, sT, (byte) 19).address();
                    long bU = flecs_h.ecs_field_w_size(iterSeg, sU, (byte) 20).address();
                    long bV = flecs_h.ecs_field_w_size(iterSeg, sV, (byte) 21).address();
                    // A table with count 0 skips the row loop and moves on to the next table.
                    int count = ecs_iter_t.count(iterSeg);

                    // This flag decides below whether a field advances per row or stays fixed for
                    // the whole table.
                    boolean fA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean fB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean fC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean fD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean fE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean fF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean fG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean fH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean fI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean fJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean fK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean fL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean fM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean fN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean fO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean fP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean fQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean fR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean fS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean fT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean fU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean fV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);

                    // A self field is stored per entity, so its pointer advances by the component
                    // size each row; a field matched on another entity has one shared value, so
                    // its stride is 0. Example: with sA = 12 and fA true, row 3 reads bA + 36;
                    // with fA false every row reads bA.
                    long incrA = fA ? sA : 0L; long ptrA = bA;
                    // Shared fields are pointed once per table here, so the row loop below only
                    // touches self fields.
                    if (!fA) vA.setBaseAddress(bA);
                    long incrB = fB ? sB : 0L; long ptrB = bB;
                    if (!fB) vB.setBaseAddress(bB);
                    long incrC = fC ? sC : 0L; long ptrC = bC;
                    if (!fC) vC.setBaseAddress(bC);
                    long incrD = fD ? sD : 0L; long ptrD = bD;
                    if (!fD) vD.setBaseAddress(bD);
                    long incrE = fE ? sE : 0L; long ptrE = bE;
                    if (!fE) vE.setBaseAddress(bE);
                    long incrF = fF ? sF : 0L; long ptrF = bF;
                    if (!fF) vF.setBaseAddress(bF);
                    long incrG = fG ? sG : 0L; long ptrG = bG;
                    if (!fG) vG.setBaseAddress(bG);
                    long incrH = fH ? sH : 0L; long ptrH = bH;
                    if (!fH) vH.setBaseAddress(bH);
                    long incrI = fI ? sI : 0L; long ptrI = bI;
                    if (!fI) vI.setBaseAddress(bI);
                    long incrJ = fJ ? sJ : 0L; long ptrJ = bJ;
                    if (!fJ) vJ.setBaseAddress(bJ);
                    long incrK = fK ? sK : 0L; long ptrK = bK;
                    if (!fK) vK.setBaseAddress(bK);
                    long incrL = fL ? sL : 0L; long ptrL = bL;
                    if (!fL) vL.setBaseAddress(bL);
                    long incrM = fM ? sM : 0L; long ptrM = bM;
                    if (!fM) vM.setBaseAddress(bM);
                    long incrN = fN ? sN : 0L; long ptrN = bN;
                    if (!fN) vN.setBaseAddress(bN);
                    long incrO = fO ? sO : 0L; long ptrO = bO;
                    if (!fO) vO.setBaseAddress(bO);
                    long incrP = fP ? sP : 0L; long ptrP = bP;
                    if (!fP) vP.setBaseAddress(bP);
                    long incrQ = fQ ? sQ : 0L; long ptrQ = bQ;
                    if (!fQ) vQ.setBaseAddress(bQ);
                    long incrR = fR ? sR : 0L; long ptrR = bR;
                    if (!fR) vR.setBaseAddress(bR);
                    long incrS = fS ? sS : 0L; long ptrS = bS;
                    if (!fS) vS.setBaseAddress(bS);
                    long incrT = fT ? sT : 0L; long ptrT = bT;
                    if (!fT) vT.setBaseAddress(bT);
                    long incrU = fU ? sU : 0L; long ptrU = bU;
                    if (!fU) vU.setBaseAddress(bU);
                    long incrV = fV ? sV : 0L; long ptrV = bV;
                    if (!fV) vV.setBaseAddress(bV);

                    // The same view objects are re-pointed for every row, so a view kept by the
                    // predicate past its call will show later rows, not the one it was given.
                    for (int i = 0; i < count; i++) {
                        // Only self fields move here; shared fields keep the address set before
                        // the loop.
                        if (fA) vA.setBaseAddress(ptrA);
                        if (fB) vB.setBaseAddress(ptrB);
                        if (fC) vC.setBaseAddress(ptrC);
                        if (fD) vD.setBaseAddress(ptrD);
                        if (fE) vE.setBaseAddress(ptrE);
                        if (fF) vF.setBaseAddress(ptrF);
                        if (fG) vG.setBaseAddress(ptrG);
                        if (fH) vH.setBaseAddress(ptrH);
                        if (fI) vI.setBaseAddress(ptrI);
                        if (fJ) vJ.setBaseAddress(ptrJ);
                        if (fK) vK.setBaseAddress(ptrK);
                        if (fL) vL.setBaseAddress(ptrL);
                        if (fM) vM.setBaseAddress(ptrM);
                        if (fN) vN.setBaseAddress(ptrN);
                        if (fO) vO.setBaseAddress(ptrO);
                        if (fP) vP.setBaseAddress(ptrP);
                        if (fQ) vQ.setBaseAddress(ptrQ);
                        if (fR) vR.setBaseAddress(ptrR);
                        if (fS) vS.setBaseAddress(ptrS);
                        if (fT) vT.setBaseAddress(ptrT);
                        if (fU) vU.setBaseAddress(ptrU);
                        if (fV) vV.setBaseAddress(ptrV);

                        if (predicate.test(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ,
                                vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV)) {
                            // Leaving before ecs_iter_next returns false leaves the iterator open,
                            // so it is finalized here. A full run needs no call because flecs
                            // finalizes the iterator when ecs_iter_next returns false.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity id is the 64-bit value at row i of this table's entity
                            // array, matching the row the views point at.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }
                        // Pointers advance only after a row fails the predicate, so a match
                        // returns the row the views were pointed at.
                        ptrA += incrA; ptrB += incrB; ptrC += incrC; ptrD += incrD; ptrE += incrE;
                        ptrF += incrF; ptrG += incrG; ptrH += incrH; ptrI += incrI; ptrJ += incrJ;
                        ptrK += incrK; ptrL += incrL; ptrM += incrM; ptrN += incrN; ptrO += incrO;
                        ptrP += incrP; ptrQ += incrQ; ptrR += incrR; ptrS += incrS; ptrT += incrT;
                        ptrU += incrU; ptrV += incrV;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
        // Reached when every table is exhausted without a match; the method reports this as 0.
        return 0L;
    }
}
