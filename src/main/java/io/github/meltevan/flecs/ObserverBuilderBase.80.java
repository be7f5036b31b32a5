package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Observer builder that keeps its configuration in a native descriptor and fills in the iteration
 * callback through eachView.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that builder methods write into. Here it receives the callback
     * stub.
     */
    protected final MemorySegment desc;

    
    /**
     * Registers a callback that receives 25 component views per matched entity. The class
     * arguments map by position to query fields 0 to 24, so the query terms must list these
     * components in the same order, or a view will read another component's memory.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView> Observer eachView(
            Class<A> aClass,
            Class<B> bClass,
            Class<C> cClass,
            Class<D> dClass,
            Class<E> eClass,
            Class<F> fClass,
            Class<G> gClass,
            Class<H> hClass,
            Class<I> iClass,
            Class<J> jClass,
            Class<K> kClass,
            Class<L> lClass,
            Class<M> mClass,
            Class<N> nClass,
            Class<O> oClass,
            Class<P> pClass,
            Class<Q> qClass,
            Class<R> rClass,
            Class<S> sClass,
            Class<T> tClass,
            Class<U> uClass,
            Class<V> vClass,
            Class<W> wClass,
            Class<X> xClass,
            Class<Y> yClass,
            ComponentView25Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback
    ) {
        // Components are resolved once, when the observer is built, not on each invocation. The
        // stub only captures the resulting sizes and classes.
        final Component<?> cA = world.componentRegistry().getComponent(aClass);
        final Component<?> cB = world.componentRegistry().getComponent(bClass);
        final Component<?> cC = world.componentRegistry().getComponent(cClass);
        final Component<?> cD = world.componentRegistry().getComponent(dClass);
        final Component<?> cE = world.componentRegistry().getComponent(eClass);
        final Component<?> cF = world.componentRegistry().getComponent(fClass);
        final Component<?> cG = world.componentRegistry().getComponent(gClass);
        final Component<?> cH = world.componentRegistry().getComponent(hClass);
        final Component<?> cI = world.componentRegistry().getComponent(iClass);
        final Component<?> cJ = world.componentRegistry().getComponent(jClass);
        final Component<?> cK = world.componentRegistry().getComponent(kClass);
        final Component<?> cL = world.componentRegistry().getComponent(lClass);
        final Component<?> cM = world.componentRegistry().getComponent(mClass);
        final Component<?> cN = world.componentRegistry().getComponent(nClass);
        final Component<?> cO = world.componentRegistry().getComponent(oClass);
        final Component<?> cP = world.componentRegistry().getComponent(pClass);
        final Component<?> cQ = world.componentRegistry().getComponent(qClass);
        final Component<?> cR = world.componentRegistry().getComponent(rClass);
        final Component<?> cS = world.componentRegistry().getComponent(sClass);
        final Component<?> cT = world.componentRegistry().getComponent(tClass);
        final Component<?> cU = world.componentRegistry().getComponent(uClass);
        final Component<?> cV = world.componentRegistry().getComponent(vClass);
        final Component<?> cW = world.componentRegistry().getComponent(wClass);
        final Component<?> cX = world.componentRegistry().getComponent(xClass);
        final Component<?> cY = world.componentRegistry().getComponent(yClass);

        // Sizes are captured as longs so the pointer arithmetic in the loop needs no widening.
        // They also serve as the per-entity stride for self fields.
        final long sizeA = cA.size(); final long sizeB = cB.size(); final long sizeC = cC.size();
        final long sizeD = cD.size(); final long sizeE = cE.size(); final long sizeF = cF.size();
        final long sizeG = cG.size(); final long sizeH = cH.size(); final long sizeI = cI.size();
        final long sizeJ = cJ.size(); final long sizeK = cK.size(); final long sizeL = cL.size();
        final long sizeM = cM.size(); final long sizeN = cN.size(); final long sizeO = cO.size();
        final long sizeP = cP.size(); final long sizeQ = cQ.size(); final long sizeR = cR.size();
        final long sizeS = cS.size(); final long sizeT = cT.size(); final long sizeU = cU.size();
        final long sizeV = cV.size(); final long sizeW = cW.size(); final long sizeX = cX.size();
        final long sizeY = cY.size();

        // The upcall stub is allocated in the world arena because the native observer keeps
        // calling it after this method returns. A shorter-lived arena would free the stub while
        // the observer could still invoke it.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {

            // Entering iteration comes before any view is acquired. The matching exit sits in the
            // finally block, so the two calls stay balanced even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // The same view objects are re-pointed for each entity in the loop below. The
                // callback must not keep a view beyond its own call, because the view then shows
                // whatever entity it was moved to last.
                @SuppressWarnings("unchecked") final VA viewA = (VA) world.viewCache().acquireComponentMutView(aClass);
                @SuppressWarnings("unchecked") final VB viewB = (VB) world.viewCache().acquireComponentMutView(bClass);
                @SuppressWarnings("unchecked") final VC viewC = (VC) world.viewCache().acquireComponentMutView(cClass);
                @SuppressWarnings("unchecked") final VD viewD = (VD) world.viewCache().acquireComponentMutView(dClass);
                @SuppressWarnings("unchecked") final VE viewE = (VE) world.viewCache().acquireComponentMutView(eClass);
                @SuppressWarnings("unchecked") final VF viewF = (VF) world.viewCache().acquireComponentMutView(fClass);
                @SuppressWarnings("unchecked") final VG viewG = (VG) world.viewCache().acquireComponentMutView(gClass);
                @SuppressWarnings("unchecked") final VH viewH = (VH) world.viewCache().acquireComponentMutView(hClass);
                @SuppressWarnings("unchecked") final VI viewI = (VI) world.viewCache().acquireComponentMutView(iClass);
                @SuppressWarnings("unchecked") final VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(jClass);
                @SuppressWarnings("unchecked") final VK viewK = (VK) world.viewCache().acquireComponentMutView(kClass);
                @SuppressWarnings("unchecked") final VL viewL = (VL) world.viewCache().acquireComponentMutView(lClass);
                @SuppressWarnings("unchecked") final VM viewM = (VM) world.viewCache().acquireComponentMutView(mClass);
                @SuppressWarnings("unchecked") final VN viewN = (VN) world.viewCache().acquireComponentMutView(nClass);
                @SuppressWarnings("unchecked") final VO viewO = (VO) world.viewCache().acquireComponentMutView(oClass);
                @SuppressWarnings("unchecked") final VP viewP = (VP) world.viewCache().acquireComponentMutView(pClass);
                @SuppressWarnings("unchecked") final VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(qClass);
                @SuppressWarnings("unchecked") final VR viewR = (VR) world.viewCache().acquireComponentMutView(rClass);
                @SuppressWarnings("unchecked") final VS viewS = (VS) world.viewCache().acquireComponentMutView(sClass);
                @SuppressWarnings("unchecked") final VT viewT = (VT) world.viewCache().acquireComponentMutView(tClass);
                @SuppressWarnings("unchecked") final VU viewU = (VU) world.viewCache().acquireComponentMutView(uClass);
                @SuppressWarnings("unchecked") final VV viewV = (VV) world.viewCache().acquireComponentMutView(vClass);
                @SuppressWarnings("unchecked") final VW viewW = (VW) world.viewCache().acquireComponentMutView(wClass);
                @SuppressWarnings("unchecked") final VX viewX = (VX) world.viewCache().acquireComponentMutView(xClass);
                @SuppressWarnings("unchecked") final VY viewY = (VY) world.viewCache().acquireComponentMutView(yClass);

                // Each field address is read with that component's byte size. For a self field it
                // is the start of a per-entity array. For a non-self field it is the single shared
                // value.
                final long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                final long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                final long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                final long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                final long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                final long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                final long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                final long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                final long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                final long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                final long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                final long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                final long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                final long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                final long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                final long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                final long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                final long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                final long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                final long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                final long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                final long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                final long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                final long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                final long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();

                // An iteration without a table and without entities still invokes the callback once
                int count = ecs_iter_t.count(iterSegment);
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                    // With a forced count of 1, each self view points at its field base for the
                    // single callback, and nothing is advanced past it.
                    count = 1;
                }

                // Self-ness is decided per field and per invocation, so the stride choice below is
                // recomputed every time the stub runs rather than fixed when the observer is
                // built.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                final boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                final boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                final boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                final boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);

                // Non-self fields share one value for all entities, so their view stays fixed and never advances
                long stA = isSelfA ? sizeA : 0; long pA = baseA; if (!isSelfA) viewA.setBaseAddress(baseA);
                // For example, a non-self field gets stride 0 and keeps baseB for every entity. A
                // self field with size 12 moves by 12 bytes per entity.
                long stB = isSelfB ? sizeB : 0; long pB = baseB; if (!isSelfB) viewB.setBaseAddress(baseB);
                long stC = isSelfC ? sizeC : 0; long pC = baseC; if (!isSelfC) viewC.setBaseAddress(baseC);
                long stD = isSelfD ? sizeD : 0; long pD = baseD; if (!isSelfD) viewD.setBaseAddress(baseD);
                long stE = isSelfE ? sizeE : 0; long pE = baseE; if (!isSelfE) viewE.setBaseAddress(baseE);
                long stF = isSelfF ? sizeF : 0; long pF = baseF; if (!isSelfF) viewF.setBaseAddress(baseF);
                long stG = isSelfG ? sizeG : 0; long pG = baseG; if (!isSelfG) viewG.setBaseAddress(baseG);
                long stH = isSelfH ? sizeH : 0; long pH = baseH; if (!isSelfH) viewH.setBaseAddress(baseH);
                long stI = isSelfI ? sizeI : 0; long pI = baseI; if (!isSelfI) viewI.setBaseAddress(baseI);
                long stJ = isSelfJ ? sizeJ : 0; long pJ = baseJ; if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                long stK = isSelfK ? sizeK : 0; long pK = baseK; if (!isSelfK) viewK.setBaseAddress(baseK);
                long stL = isSelfL ? sizeL : 0; long pL = baseL; if (!isSelfL) viewL.setBaseAddress(baseL);
                long stM = isSelfM ? sizeM : 0; long pM = baseM; if (!isSelfM) viewM.setBaseAddress(baseM);
                long stN = isSelfN ? sizeN : 0; long pN = baseN; if (!isSelfN) viewN.setBaseAddress(baseN);
                long stO = isSelfO ? sizeO : 0; long pO = baseO; if (!isSelfO) viewO.setBaseAddress(baseO);
                long stP = isSelfP ? sizeP : 0; long pP = baseP; if (!isSelfP) viewP.setBaseAddress(baseP);
                long stQ = isSelfQ ? sizeQ : 0; long pQ = baseQ; if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                long stR = isSelfR ? sizeR : 0; long pR = baseR; if (!isSelfR) viewR.setBaseAddress(baseR);
                long stS = isSelfS ? sizeS : 0; long pS = baseS; if (!isSelfS) viewS.setBaseAddress(baseS);
                long stT = isSelfT ? sizeT : 0; long pT = baseT; if (!isSelfT) viewT.setBaseAddress(baseT);
                long stU = isSelfU ? sizeU : 0; long pU = baseU; if (!isSelfU) viewU.setBaseAddress(baseU);
                long stV = isSelfV ? sizeV : 0; long pV = baseV; if (!isSelfV) viewV.setBaseAddress(baseV);
                long stW = isSelfW ? sizeW : 0; long pW = baseW; if (!isSelfW) viewW.setBaseAddress(baseW);
                long stX = isSelfX ? sizeX : 0; long pX = baseX; if (!isSelfX) viewX.setBaseAddress(baseX);
                long stY = isSelfY ? sizeY : 0; long pY = baseY; if (!isSelfY) viewY.setBaseAddress(baseY);

                // Self views are re-pointed before the callback and advanced after it, so entity 0
                // sees the field base. For example, if sizeA is 8, entity 2 reads viewA at baseA +
                // 16.
                for (int i = 0; i < count; i++) {
                    if (isSelfA) viewA.setBaseAddress(pA); if (isSelfB) viewB.setBaseAddress(pB); if (isSelfC) viewC.setBaseAddress(pC);
                    if (isSelfD) viewD.setBaseAddress(pD); if (isSelfE) viewE.setBaseAddress(pE); if (isSelfF) viewF.setBaseAddress(pF);
                    if (isSelfG) viewG.setBaseAddress(pG); if (isSelfH) viewH.setBaseAddress(pH); if (isSelfI) viewI.setBaseAddress(pI);
                    if (isSelfJ) viewJ.setBaseAddress(pJ); if (isSelfK) viewK.setBaseAddress(pK); if (isSelfL) viewL.setBaseAddress(pL);
                    if (isSelfM) viewM.setBaseAddress(pM); if (isSelfN) viewN.setBaseAddress(pN); if (isSelfO) viewO.setBaseAddress(pO);
                    if (isSelfP) viewP.setBaseAddress(pP); if (isSelfQ) viewQ.setBaseAddress(pQ); if (isSelfR) viewR.setBaseAddress(pR);
                    if (isSelfS) viewS.setBaseAddress(pS); if (isSelfT) viewT.setBaseAddress(pT); if (isSelfU) viewU.setBaseAddress(pU);
                    if (isSelfV) viewV.setBaseAddress(pV); if (isSelfW) viewW.setBaseAddress(pW); if (isSelfX) viewX.setBaseAddress(pX);
                    if (isSelfY) viewY.setBaseAddress(pY);

                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY);

                    // Non-self strides are 0, so those pointers stay at their base. Only self
                    // pointers move, by one component size per entity.
                    pA += stA; pB += stB; pC += stC; pD += stD; pE += stE; pF += stF; pG += stG; pH += stH; pI += stI; pJ += stJ; pK += stK; pL += stL; pM += stM; pN += stN; pO += stO; pP += stP; pQ += stQ; pR += stR; pS += stS; pT += stT; pU += stU; pV += stV; pW += stW; pX += stX; pY += stY;
                }
            } finally {
                // This runs on every exit path, including exceptions thrown from the callback or
                // from a native field lookup.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub is written into the native descriptor before build() is called, so the
        // descriptor already carries the callback when build() runs.
        ecs_observer_desc_t.callback(desc, callbackStub);

        // The returned observer is the result of build() on the descriptor that now holds this
        // callback.
        return build();
    }
}
