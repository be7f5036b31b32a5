package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers that walk matched results through the native flecs query held in
 * querySeg.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    @SuppressWarnings({"unchecked", "null"})
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView> void eachView(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co, Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct, Class<U> cu, Class<V> cv, Class<W> cw, Class<X> cx, ComponentView24Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {
        // Fails fast before any native call if this query was already destroyed.
        this.checkDestroyed();
        // The iterator struct is allocated in this confined arena. It is valid only inside this
        // try block and only on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Stop here rather than pass a null
            // pointer to ecs_iter_next.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are resolved once per call, not once per table or row.
            Component<?> compA = this.world.componentRegistry().getComponent(ca);
            Component<?> compB = this.world.componentRegistry().getComponent(cb);
            Component<?> compC = this.world.componentRegistry().getComponent(cc);
            Component<?> compD = this.world.componentRegistry().getComponent(cd);
            Component<?> compE = this.world.componentRegistry().getComponent(ce);
            Component<?> compF = this.world.componentRegistry().getComponent(cf);
            Component<?> compG = this.world.componentRegistry().getComponent(cg);
            Component<?> compH = this.world.componentRegistry().getComponent(ch);
            Component<?> compI = this.world.componentRegistry().getComponent(ci);
            Component<?> compJ = this.world.componentRegistry().getComponent(cj);
            Component<?> compK = this.world.componentRegistry().getComponent(ck);
            Component<?> compL = this.world.componentRegistry().getComponent(cl);
            Component<?> compM = this.world.componentRegistry().getComponent(cm);
            Component<?> compN = this.world.componentRegistry().getComponent(cn);
            Component<?> compO = this.world.componentRegistry().getComponent(co);
            Component<?> compP = this.world.componentRegistry().getComponent(cp);
            Component<?> compQ = this.world.componentRegistry().getComponent(cq);
            Component<?> compR = this.world.componentRegistry().getComponent(cr);
            Component<?> compS = this.world.componentRegistry().getComponent(cs);
            Component<?> compT = this.world.componentRegistry().getComponent(ct);
            Component<?> compU = this.world.componentRegistry().getComponent(cu);
            Component<?> compV = this.world.componentRegistry().getComponent(cv);
            Component<?> compW = this.world.componentRegistry().getComponent(cw);
            Component<?> compX = this.world.componentRegistry().getComponent(cx);

            // Sizes are read once. Each one serves both as the size passed to ecs_field_w_size and
            // as the per-row stride.
            long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size();
            long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
            long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size();
            long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
            long sizeM = compM.size(); long sizeN = compN.size(); long sizeO = compO.size();
            long sizeP = compP.size(); long sizeQ = compQ.size(); long sizeR = compR.size();
            long sizeS = compS.size(); long sizeT = compT.size(); long sizeU = compU.size();
            long sizeV = compV.size(); long sizeW = compW.size(); long sizeX = compX.size();

            // Views are acquired inside this bracket so the finally block always pairs
            // exitIteration with it. That holds even if an acquire or the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // These casts are unchecked. If a callback type parameter does not match the view
                // the cache returns for that class, it is not detected here.
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(ca);
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(cb);
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(cc);
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(cd);
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(ce);
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(cf);
                VG vG = (VG) this.world.viewCache().acquireComponentMutView(cg);
                VH vH = (VH) this.world.viewCache().acquireComponentMutView(ch);
                VI vI = (VI) this.world.viewCache().acquireComponentMutView(ci);
                VJ vJ = (VJ) this.world.viewCache().acquireComponentMutView(cj);
                VK vK = (VK) this.world.viewCache().acquireComponentMutView(ck);
                VL vL = (VL) this.world.viewCache().acquireComponentMutView(cl);
                VM vM = (VM) this.world.viewCache().acquireComponentMutView(cm);
                VN vN = (VN) this.world.viewCache().acquireComponentMutView(cn);
                VO vO = (VO) this.world.viewCache().acquireComponentMutView(co);
                VP vP = (VP) this.world.viewCache().acquireComponentMutView(cp);
                VQ vQ = (VQ) this.world.viewCache().acquireComponentMutView(cq);
                VR vR = (VR) this.world.viewCache().acquireComponentMutView(cr);
                VS vS = (VS) this.world.viewCache().acquireComponentMutView(cs);
                VT vT = (VT) this.world.viewCache().acquireComponentMutView(ct);
                VU vU = (VU) this.world.viewCache().acquireComponentMutView(cu);
                VV vV = (VV) this.world.viewCache().acquireComponentMutView(cv);
                VW vW = (VW) this.world.viewCache().acquireComponentMutView(cw);
                VX vX = (VX) this.world.viewCache().acquireComponentMutView(cx);

                // Each step moves to the next result of the query. The field pointers and the self
                // flags below are re-read every time because they can differ between results.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The byte argument is the field index and follows the argument order, 0 for
                    // ca through 23 for cx.
                    long bA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long bO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long bP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long bQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long bR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long bS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long bT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long bU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long bV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long bW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long bX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();

                    // Rows in this result. A result with a table but zero rows makes the row loop
                    // below run zero times, so no callback happens.
                    int count = ecs_iter_t.count(iterSeg);

                    // A result without a table still yields a single invocation
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                    // A false flag means the field's value does not come from the matched rows. It
                    // is one value shared by every row of this result.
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

                    // Non-self fields share one value for all rows, so their view is set once and never advanced
                    long stepA = sA ? sizeA : 0; long currentA = bA; if (!sA) vA.setBaseAddress(bA);
                    long stepB = sB ? sizeB : 0; long currentB = bB; if (!sB) vB.setBaseAddress(bB);
                    long stepC = sC ? sizeC : 0; long currentC = bC; if (!sC) vC.setBaseAddress(bC);
                    long stepD = sD ? sizeD : 0; long currentD = bD; if (!sD) vD.setBaseAddress(bD);
                    long stepE = sE ? sizeE : 0; long currentE = bE; if (!sE) vE.setBaseAddress(bE);
                    long stepF = sF ? sizeF : 0; long currentF = bF; if (!sF) vF.setBaseAddress(bF);
                    long stepG = sG ? sizeG : 0; long currentG = bG; if (!sG) vG.setBaseAddress(bG);
                    long stepH = sH ? sizeH : 0; long currentH = bH; if (!sH) vH.setBaseAddress(bH);
                    long stepI = sI ? sizeI : 0; long currentI = bI; if (!sI) vI.setBaseAddress(bI);
                    long stepJ = sJ ? sizeJ : 0; long currentJ = bJ; if (!sJ) vJ.setBaseAddress(bJ);
                    long stepK = sK ? sizeK : 0; long currentK = bK; if (!sK) vK.setBaseAddress(bK);
                    long stepL = sL ? sizeL : 0; long currentL = bL; if (!sL) vL.setBaseAddress(bL);
                    long stepM = sM ? sizeM : 0; long currentM = bM; if (!sM) vM.setBaseAddress(bM);
                    long stepN = sN ? sizeN : 0; long currentN = bN; if (!sN) vN.setBaseAddress(bN);
                    long stepO = sO ? sizeO : 0; long currentO = bO; if (!sO) vO.setBaseAddress(bO);
                    long stepP = sP ? sizeP : 0; long currentP = bP; if (!sP) vP.setBaseAddress(bP);
                    long stepQ = sQ ? sizeQ : 0; long currentQ = bQ; if (!sQ) vQ.setBaseAddress(bQ);
                    long stepR = sR ? sizeR : 0; long currentR = bR; if (!sR) vR.setBaseAddress(bR);
                    long stepS = sS ? sizeS : 0; long currentS = bS; if (!sS) vS.setBaseAddress(bS);
                    long stepT = sT ? sizeT : 0; long currentT = bT; if (!sT) vT.setBaseAddress(bT);
                    long stepU = sU ? sizeU : 0; long currentU = bU; if (!sU) vU.setBaseAddress(bU);
                    long stepV = sV ? sizeV : 0; long currentV = bV; if (!sV) vV.setBaseAddress(bV);
                    long stepW = sW ? sizeW : 0; long currentW = bW; if (!sW) vW.setBaseAddress(bW);
                    long stepX = sX ? sizeX : 0; long currentX = bX; if (!sX) vX.setBaseAddress(bX);

                    // With sizeA = 8, a self field and bA = 0x1000, rows 0, 1 and 2 see vA at
                    // 0x1000, 0x1008 and 0x1010. A non-self field has step 0 and keeps the address
                    // set before the loop.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are repositioned per row. Non-self views were already
                        // placed once for the whole result.
                        if (sA) vA.setBaseAddress(currentA); if (sB) vB.setBaseAddress(currentB);
                        if (sC) vC.setBaseAddress(currentC); if (sD) vD.setBaseAddress(currentD);
                        if (sE) vE.setBaseAddress(currentE); if (sF) vF.setBaseAddress(currentF);
                        if (sG) vG.setBaseAddress(currentG); if (sH) vH.setBaseAddress(currentH);
                        if (sI) vI.setBaseAddress(currentI); if (sJ) vJ.setBaseAddress(currentJ);
                        if (sK) vK.setBaseAddress(currentK); if (sL) vL.setBaseAddress(currentL);
                        if (sM) vM.setBaseAddress(currentM); if (sN) vN.setBaseAddress(currentN);
                        if (sO) vO.setBaseAddress(currentO); if (sP) vP.setBaseAddress(currentP);
                        if (sQ) vQ.setBaseAddress(currentQ); if (sR) vR.setBaseAddress(currentR);
                        if (sS) vS.setBaseAddress(currentS); if (sT) vT.setBaseAddress(currentT);
                        if (sU) vU.setBaseAddress(currentU); if (sV) vV.setBaseAddress(currentV);
                        if (sW) vW.setBaseAddress(currentW); if (sX) vX.setBaseAddress(currentX);

                        // The views are positioned before this call and advanced only after it
                        // returns. The callback therefore always sees row i.
                        callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV, vW, vX);

                        // Advance after the callback. Non-self fields add 0 and stay on their
                        // single value.
                        currentA += stepA; currentB += stepB; currentC += stepC; currentD += stepD;
                        currentE += stepE; currentF += stepF; currentG += stepG; currentH += stepH;
                        currentI += stepI; currentJ += stepJ; currentK += stepK; currentL += stepL;
                        currentM += stepM; currentN += stepN; currentO += stepO; currentP += stepP;
                        currentQ += stepQ; currentR += stepR; currentS += stepS; currentT += stepT;
                        currentU += stepU; currentV += stepV; currentW += stepW; currentX += stepX;
                    }
                }
            } finally {
                // Runs whether iteration finishes or the callback throws, so the view cache never
                // stays in iteration mode.
                this.world.viewCache().exitIteration();
            }
        }
    }
}
