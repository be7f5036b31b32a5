package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives one reusable view per component, with the 27
     * classes mapped to query fields 0 to 26 in argument order. The observer's terms must list
     * these components in the same order, or each view reads another field's memory.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
                      Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
                      Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                      Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                      Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
                      Class<Z> componentClassZ, Class<AA> componentClassAA,
                      ComponentView27Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                              VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT,
                              VU, VV, VW, VX, VY, VZ, VAA> callback) {
        // Components are resolved once, when the observer is built, not on every event.
        final Component<?> cA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> cB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> cC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> cD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> cE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> cF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> cG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> cH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> cI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> cJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> cK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> cL = world.componentRegistry().getComponent(componentClassL);
        final Component<?> cM = world.componentRegistry().getComponent(componentClassM);
        final Component<?> cN = world.componentRegistry().getComponent(componentClassN);
        final Component<?> cO = world.componentRegistry().getComponent(componentClassO);
        final Component<?> cP = world.componentRegistry().getComponent(componentClassP);
        final Component<?> cQ = world.componentRegistry().getComponent(componentClassQ);
        final Component<?> cR = world.componentRegistry().getComponent(componentClassR);
        final Component<?> cS = world.componentRegistry().getComponent(componentClassS);
        final Component<?> cT = world.componentRegistry().getComponent(componentClassT);
        final Component<?> cU = world.componentRegistry().getComponent(componentClassU);
        final Component<?> cV = world.componentRegistry().getComponent(componentClassV);
        final Component<?> cW = world.componentRegistry().getComponent(componentClassW);
        final Component<?> cX = world.componentRegistry().getComponent(componentClassX);
        final Component<?> cY = world.componentRegistry().getComponent(componentClassY);
        final Component<?> cZ = world.componentRegistry().getComponent(componentClassZ);
        final Component<?> cAA = world.componentRegistry().getComponent(componentClassAA);

        // Each size is used twice: as the element size handed to the field lookup, and as the
        // stride between rows of a field matched on the entity itself.
        final long sA = cA.size();
        final long sB = cB.size();
        final long sC = cC.size();
        final long sD = cD.size();
        final long sE = cE.size();
        final long sF = cF.size();
        final long sG = cG.size();
        final long sH = cH.size();
        final long sI = cI.size();
        final long sJ = cJ.size();
        final long sK = cK.size();
        final long sL = cL.size();
        final long sM = cM.size();
        final long sN = cN.size();
        final long sO = cO.size();
        final long sP = cP.size();
        final long sQ = cQ.size();
        final long sR = cR.size();
        final long sS = cS.size();
        final long sT = cT.size();
        final long sU = cU.size();
        final long sV = cV.size();
        final long sW = cW.size();
        final long sX = cX.size();
        final long sY = cY.size();
        final long sZ = cZ.size();
        final long sAA = cAA.size();

        // The native stub is allocated in the world arena, so it stays callable for as long as
        // that arena lives and is released only with it.
        final MemorySegment stub = ecs_iter_action_t.allocate(iterSeg -> {
            // Views are acquired only after entering iteration, and the finally block always exits
            // it, even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // Each view is one object for the whole invocation and is repositioned for every
                // row, so a callback must not keep a view or rely on its address after returning.
                final VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                final VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                final VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                final VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                final VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                final VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                final VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                final VH vH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                final VI vI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                final VJ vJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                final VK vK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                final VL vL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                final VM vM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                final VN vN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                final VO vO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                final VP vP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                final VQ vQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                final VR vR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                final VS vS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                final VT vT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                final VU vU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                final VV vV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                final VW vW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                final VX vX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                final VY vY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                final VZ vZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                final VAA vAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);

                // Field indexes are passed as bytes, so 26 is the largest index used here. Each
                // base address points at the first row of that field in the current table, or at
                // the single shared value.
                final long bA = flecs_h.ecs_field_w_size(iterSeg, sA, (byte) 0).address();
                final long bB = flecs_h.ecs_field_w_size(iterSeg, sB, (byte) 1).address();
                final long bC = flecs_h.ecs_field_w_size(iterSeg, sC, (byte) 2).address();
                final long bD = flecs_h.ecs_field_w_size(iterSeg, sD, (byte) 3).address();
                final long bE = flecs_h.ecs_field_w_size(iterSeg, sE, (byte) 4).address();
                final long bF = flecs_h.ecs_field_w_size(iterSeg, sF, (byte) 5).address();
                final long bG = flecs_h.ecs_field_w_size(iterSeg, sG, (byte) 6).address();
                final long bH = flecs_h.ecs_field_w_size(iterSeg, sH, (byte) 7).address();
                final long bI = flecs_h.ecs_field_w_size(iterSeg, sI, (byte) 8).address();
                final long bJ = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte) 9).address();
                final long bK = flecs_h.ecs_field_w_size(iterSeg, sK, (byte) 10).address();
                final long bL = flecs_h.ecs_field_w_size(iterSeg, sL, (byte) 11).address();
                final long bM = flecs_h.ecs_field_w_size(iterSeg, sM, (byte) 12).address();
                final long bN = flecs_h.ecs_field_w_size(iterSeg, sN, (byte) 13).address();
                final long bO = flecs_h.ecs_field_w_size(iterSeg, sO, (byte) 14).address();
                final long bP = flecs_h.ecs_field_w_size(iterSeg, sP, (byte) 15).address();
                final long bQ = flecs_h.ecs_field_w_size(iterSeg, sQ, (byte) 16).address();
                final long bR = flecs_h.ecs_field_w_size(iterSeg, sR, (byte) 17).address();
                final long bS = flecs_h.ecs_field_w_size(iterSeg, sS, (byte) 18).address();
                final long bT = flecs_h.ecs_field_w_size(iterSeg, sT, (byte) 19).address();
                final long bU = flecs_h.ecs_field_w_size(iterSeg, sU, (byte) 20).address();
                final long bV = flecs_h.ecs_field_w_size(iterSeg, sV, (byte) 21).address();
                final long bW = flecs_h.ecs_field_w_size(iterSeg, sW, (byte) 22).address();
                final long bX = flecs_h.ecs_field_w_size(iterSeg, sX, (byte) 23).address();
                final long bY = flecs_h.ecs_field_w_size(iterSeg, sY, (byte) 24).address();
                final long bZ = flecs_h.ecs_field_w_size(iterSeg, sZ, (byte) 25).address();
                final long bAA = flecs_h.ecs_field_w_size(iterSeg, sAA, (byte) 26).address();

                // Rows handled in this invocation; every self field advances one element per row.
                int count = ecs_iter_t.count(iterSeg);
                // An iteration without a table still runs the callback once.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                    count = 1;
                }

                // Recorded once per invocation. All rows of one table agree on whether a field
                // comes from the entity itself.
                final boolean sfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean sfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean sfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean sfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean sfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean sfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean sfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean sfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean sfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean sfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean sfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean sfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean sfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean sfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean sfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean sfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean sfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean sfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean sfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                final boolean sfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                final boolean sfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                final boolean sfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                final boolean sfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                final boolean sfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                final boolean sfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                final boolean sfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                final boolean sfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);

                // Fields not matched on the entity itself share one value, so their view stays fixed.
                final long pA = sfA ? sA : 0L;
                // Running cursor for this field; only self fields ever change it.
                long addrA = bA;
                // A shared field is positioned once here and is not touched again inside the loop.
                if (!sfA) vA.setBaseAddress(bA);
                final long pB = sfB ? sB : 0L;
                long addrB = bB;
                if (!sfB) vB.setBaseAddress(bB);
                final long pC = sfC ? sC : 0L;
                long addrC = bC;
                if (!sfC) vC.setBaseAddress(bC);
                final long pD = sfD ? sD : 0L;
                long addrD = bD;
                if (!sfD) vD.setBaseAddress(bD);
                final long pE = sfE ? sE : 0L;
                long addrE = bE;
                if (!sfE) vE.setBaseAddress(bE);
                final long pF = sfF ? sF : 0L;
                long addrF = bF;
                if (!sfF) vF.setBaseAddress(bF);
                final long pG = sfG ? sG : 0L;
                long addrG = bG;
                if (!sfG) vG.setBaseAddress(bG);
                final long pH = sfH ? sH : 0L;
                long addrH = bH;
                if (!sfH) vH.setBaseAddress(bH);
                final long pI = sfI ? sI : 0L;
                long addrI = bI;
                if (!sfI) vI.setBaseAddress(bI);
                final long pJ = sfJ ? sJ : 0L;
                long addrJ = bJ;
                if (!sfJ) vJ.setBaseAddress(bJ);
                final long pK = sfK ? sK : 0L;
                long addrK = bK;
                if (!sfK) vK.setBaseAddress(bK);
                final long pL = sfL ? sL : 0L;
                long addrL = bL;
                if (!sfL) vL.setBaseAddress(bL);
                final long pM = sfM ? sM : 0L;
                long addrM = bM;
                if (!sfM) vM.setBaseAddress(bM);
                final long pN = sfN ? sN : 0L;
                long addrN = bN;
                if (!sfN) vN.setBaseAddress(bN);
                final long pO = sfO ? sO : 0L;
                long addrO = bO;
                if (!sfO) vO.setBaseAddress(bO);
                final long pP = sfP ? sP : 0L;
                long addrP = bP;
                if (!sfP) vP.setBaseAddress(bP);
                final long pQ = sfQ ? sQ : 0L;
                long addrQ = bQ;
                if (!sfQ) vQ.setBaseAddress(bQ);
                final long pR = sfR ? sR : 0L;
                long addrR = bR;
                if (!sfR) vR.setBaseAddress(bR);
                final long pS = sfS ? sS : 0L;
                long addrS = bS;
                if (!sfS) vS.setBaseAddress(bS);
                final long pT = sfT ? sT : 0L;
                long addrT = bT;
                if (!sfT) vT.setBaseAddress(bT);
                final long pU = sfU ? sU : 0L;
                long addrU = bU;
                if (!sfU) vU.setBaseAddress(bU);
                final long pV = sfV ? sV : 0L;
                long addrV = bV;
                if (!sfV) vV.setBaseAddress(bV);
                final long pW = sfW ? sW : 0L;
                long addrW = bW;
                if (!sfW) vW.setBaseAddress(bW);
                final long pX = sfX ? sX : 0L;
                long addrX = bX;
                if (!sfX) vX.setBaseAddress(bX);
                final long pY = sfY ? sY : 0L;
                long addrY = bY;
                if (!sfY) vY.setBaseAddress(bY);
                final long pZ = sfZ ? sZ : 0L;
                long addrZ = bZ;
                if (!sfZ) vZ.setBaseAddress(bZ);
                final long pAA = sfAA ? sAA : 0L;
                long addrAA = bAA;
                if (!sfAA) vAA.setBaseAddress(bAA);

                // Runs exactly count times, so when the iteration has no table the callback gets
                // the field base addresses unchanged.
                for (int i = 0; i < count; i++) {
                    // Self views are moved to the current row before the callback, so each call
                    // sees only its own entity's data.
                    if (sfA) vA.setBaseAddress(addrA);
                    if (sfB) vB.setBaseAddress(addrB);
                    if (sfC) vC.setBaseAddress(addrC);
                    if (sfD) vD.setBaseAddress(addrD);
                    if (sfE) vE.setBaseAddress(addrE);
                    if (sfF) vF.setBaseAddress(addrF);
                    if (sfG) vG.setBaseAddress(addrG);
                    if (sfH) vH.setBaseAddress(addrH);
                    if (sfI) vI.setBaseAddress(addrI);
                    if (sfJ) vJ.setBaseAddress(addrJ);
                    if (sfK) vK.setBaseAddress(addrK);
                    if (sfL) vL.setBaseAddress(addrL);
                    if (sfM) vM.setBaseAddress(addrM);
                    if (sfN) vN.setBaseAddress(addrN);
                    if (sfO) vO.setBaseAddress(addrO);
                    if (sfP) vP.setBaseAddress(addrP);
                    if (sfQ) vQ.setBaseAddress(addrQ);
                    if (sfR) vR.setBaseAddress(addrR);
                    if (sfS) vS.setBaseAddress(addrS);
                    if (sfT) vT.setBaseAddress(addrT);
                    if (sfU) vU.setBaseAddress(addrU);
                    if (sfV) vV.setBaseAddress(addrV);
                    if (sfW) vW.setBaseAddress(addrW);
                    if (sfX) vX.setBaseAddress(addrX);
                    if (sfY) vY.setBaseAddress(addrY);
                    if (sfZ) vZ.setBaseAddress(addrZ);
                    if (sfAA) vAA.setBaseAddress(addrAA);

                    // Every view passed here already points at this row's value, or at the shared
                    // value, for its field.
                    callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ,
                            vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT,
                            vU, vV, vW, vX, vY, vZ, vAA);

                    // The cursors advance only after the callback. Adding a stride of 0 leaves
                    // shared fields in place, so no branch is needed.
                    addrA += pA;
                    addrB += pB;
                    addrC += pC;
                    addrD += pD;
                    addrE += pE;
                    addrF += pF;
                    addrG += pG;
                    addrH += pH;
                    addrI += pI;
                    addrJ += pJ;
                    addrK += pK;
                    addrL += pL;
                    addrM += pM;
                    addrN += pN;
                    addrO += pO;
                    addrP += pP;
                    addrQ += pQ;
                    addrR += pR;
                    addrS += pS;
                    addrT += pT;
                    addrU += pU;
                    addrV += pV;
                    addrW += pW;
                    addrX += pX;
                    addrY += pY;
                    addrZ += pZ;
                    addrAA += pAA;
                }
            } finally {
                // Always paired with the enterIteration above, including when acquiring a view,
                // the field lookup or the callback throws.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback is written into the descriptor before build(), so the observer is built
        // with this stub as its action.
        ecs_observer_desc_t.callback(this.desc, stub);
        return this.build();
    }
}
