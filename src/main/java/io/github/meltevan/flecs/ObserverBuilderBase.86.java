package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base implementation for observer builder.
 * Inherits query term methods via extension of {@link QueryTermBuilder}.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * This is the native observer descriptor filled in by the builder. The eachView methods store
     * only the callback in it and leave query terms to the term methods.
     */
    protected final MemorySegment desc;

    /**
     * Build the observer with view-based callback (26 components).
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
                  VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
                  VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
                  VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
                  VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
                  VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
                  VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
                  VY extends ComponentView, VZ extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG,
            Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK,
            Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN,
            Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ,
            ComponentView26Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> cb) {

        // All 26 component classes are resolved through the world's registry. This gives the sizes
        // used both for the field fetch and for stepping between rows.
        ComponentRegistry cr = this.world.componentRegistry();
        Component<?> cA = cr.getComponent(componentClassA), cB = cr.getComponent(componentClassB), cC = cr.getComponent(componentClassC);
        Component<?> cD = cr.getComponent(componentClassD), cE = cr.getComponent(componentClassE), cF = cr.getComponent(componentClassF);
        Component<?> cG = cr.getComponent(componentClassG), cH = cr.getComponent(componentClassH), cI = cr.getComponent(componentClassI);
        Component<?> cJ = cr.getComponent(componentClassJ), cK = cr.getComponent(componentClassK), cL = cr.getComponent(componentClassL);
        Component<?> cM = cr.getComponent(componentClassM), cN = cr.getComponent(componentClassN), cO = cr.getComponent(componentClassO);
        Component<?> cP = cr.getComponent(componentClassP), cQ = cr.getComponent(componentClassQ), cR = cr.getComponent(componentClassR);
        Component<?> cS = cr.getComponent(componentClassS), cT = cr.getComponent(componentClassT), cU = cr.getComponent(componentClassU);
        Component<?> cV = cr.getComponent(componentClassV), cW = cr.getComponent(componentClassW), cX = cr.getComponent(componentClassX);
        Component<?> cY = cr.getComponent(componentClassY), cZ = cr.getComponent(componentClassZ);

        // Sizes are read once when the observer is built and captured by the callback. Each
        // invocation therefore avoids 26 registry lookups, but it uses the size registered at
        // build time.
        final long sA = cA.size(), sB = cB.size(), sC = cC.size(), sD = cD.size();
        final long sE = cE.size(), sF = cF.size(), sG = cG.size(), sH = cH.size();
        final long sI = cI.size(), sJ = cJ.size(), sK = cK.size(), sL = cL.size();
        final long sM = cM.size(), sN = cN.size(), sO = cO.size(), sP = cP.size();
        final long sQ = cQ.size(), sR = cR.size(), sS = cS.size(), sT = cT.size();
        final long sU = cU.size(), sV = cV.size(), sW = cW.size(), sX = cX.size();
        final long sY = cY.size(), sZ = cZ.size();

        // The native callback stub is allocated in the world's arena. It stays callable only while
        // that arena is open, so closing the arena while the observer can still fire would leave
        // the native side calling freed code.
        MemorySegment callback = ecs_iter_action_t.allocate(iterSegment -> {
            // Every acquire below happens between enterIteration and exitIteration. The finally
            // block guarantees the exit even when the callback throws, so the view cache is not
            // left inside an iteration.
            this.world.viewCache().enterIteration();
            try {
                // This cast is unchecked. If the view returned for componentClassA is not a VA,
                // the mismatch appears only when the callback uses the argument, not here.
                @SuppressWarnings("unchecked")
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked")
                VW viewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked")
                VX viewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked")
                VY viewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                @SuppressWarnings("unchecked")
                VZ viewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);

                // The field index is the argument position, 0 for A through 25 for Z. The
                // observer's terms must be declared in that same order, each with the component
                // whose size is passed here. Otherwise fields are read at the wrong size or index.
                long baseA = flecs_h.ecs_field_w_size(iterSegment, sA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSegment, sB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSegment, sC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSegment, sD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSegment, sE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iterSegment, sF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iterSegment, sG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iterSegment, sH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iterSegment, sI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iterSegment, sJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iterSegment, sK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iterSegment, sL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iterSegment, sM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iterSegment, sN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iterSegment, sO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iterSegment, sP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iterSegment, sQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iterSegment, sR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iterSegment, sS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iterSegment, sT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iterSegment, sU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iterSegment, sV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iterSegment, sW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iterSegment, sX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(iterSegment, sY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(iterSegment, sZ, (byte) 25).address();

                // The row count is read after the field pointers and before the self flags. It
                // bounds how far each self cursor walks: at most count times its component size
                // past its base.
                int count = ecs_iter_t.count(iterSegment);
                // When the iterator has no rows and no table, count is forced to 1 so the callback
                // still runs once with the field pointers as fetched. A real empty table, with a
                // non-zero table address, still runs zero times.
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                    count = 1;
                }

                // Whether a field is self is read per invocation, not at build time. The same term
                // can come from the matched entity on one call and from another source on the
                // next.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);

                // Self fields advance by the component size per row. Other fields use a step of 0,
                // so every row sees the same value and the view is pointed at it once, before the
                // loop. For example, with sA = 12 and baseA = 0x1000, a self field gives row 2 at
                // 0x1018, while a non-self field stays at 0x1000.
                long intraStepA = isSelfA ? sA : 0, cursorA = baseA;
                if (!isSelfA) viewA.setBaseAddress(baseA);
                long intraStepB = isSelfB ? sB : 0, cursorB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);
                long intraStepC = isSelfC ? sC : 0, cursorC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);
                long intraStepD = isSelfD ? sD : 0, cursorD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);
                long intraStepE = isSelfE ? sE : 0, cursorE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);
                long intraStepF = isSelfF ? sF : 0, cursorF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);
                long intraStepG = isSelfG ? sG : 0, cursorG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);
                long intraStepH = isSelfH ? sH : 0, cursorH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);
                long intraStepI = isSelfI ? sI : 0, cursorI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);
                long intraStepJ = isSelfJ ? sJ : 0, cursorJ = baseJ;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                long intraStepK = isSelfK ? sK : 0, cursorK = baseK;
                if (!isSelfK) viewK.setBaseAddress(baseK);
                long intraStepL = isSelfL ? sL : 0, cursorL = baseL;
                if (!isSelfL) viewL.setBaseAddress(baseL);
                long intraStepM = isSelfM ? sM : 0, cursorM = baseM;
                if (!isSelfM) viewM.setBaseAddress(baseM);
                long intraStepN = isSelfN ? sN : 0, cursorN = baseN;
                if (!isSelfN) viewN.setBaseAddress(baseN);
                long intraStepO = isSelfO ? sO : 0, cursorO = baseO;
                if (!isSelfO) viewO.setBaseAddress(baseO);
                long intraStepP = isSelfP ? sP : 0, cursorP = baseP;
                if (!isSelfP) viewP.setBaseAddress(baseP);
                long intraStepQ = isSelfQ ? sQ : 0, cursorQ = baseQ;
                if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                long intraStepR = isSelfR ? sR : 0, cursorR = baseR;
                if (!isSelfR) viewR.setBaseAddress(baseR);
                long intraStepS = isSelfS ? sS : 0, cursorS = baseS;
                if (!isSelfS) viewS.setBaseAddress(baseS);
                long intraStepT = isSelfT ? sT : 0, cursorT = baseT;
                if (!isSelfT) viewT.setBaseAddress(baseT);
                long intraStepU = isSelfU ? sU : 0, cursorU = baseU;
                if (!isSelfU) viewU.setBaseAddress(baseU);
                long intraStepV = isSelfV ? sV : 0, cursorV = baseV;
                if (!isSelfV) viewV.setBaseAddress(baseV);
                long intraStepW = isSelfW ? sW : 0, cursorW = baseW;
                if (!isSelfW) viewW.setBaseAddress(baseW);
                long intraStepX = isSelfX ? sX : 0, cursorX = baseX;
                if (!isSelfX) viewX.setBaseAddress(baseX);
                long intraStepY = isSelfY ? sY : 0, cursorY = baseY;
                if (!isSelfY) viewY.setBaseAddress(baseY);
                long intraStepZ = isSelfZ ? sZ : 0, cursorZ = baseZ;
                if (!isSelfZ) viewZ.setBaseAddress(baseZ);

                // The same view objects are re-pointed on every row. A view passed to the callback
                // is valid only for that call and must not be kept for a later row or iteration.
                for (int i = 0; i < count; i++) {
                    // Only self fields are re-pointed here. Non-self views keep the address set
                    // before the loop, so skipping them saves 26 calls per row without changing
                    // what they see.
                    if (isSelfA) viewA.setBaseAddress(cursorA);
                    if (isSelfB) viewB.setBaseAddress(cursorB);
                    if (isSelfC) viewC.setBaseAddress(cursorC);
                    if (isSelfD) viewD.setBaseAddress(cursorD);
                    if (isSelfE) viewE.setBaseAddress(cursorE);
                    if (isSelfF) viewF.setBaseAddress(cursorF);
                    if (isSelfG) viewG.setBaseAddress(cursorG);
                    if (isSelfH) viewH.setBaseAddress(cursorH);
                    if (isSelfI) viewI.setBaseAddress(cursorI);
                    if (isSelfJ) viewJ.setBaseAddress(cursorJ);
                    if (isSelfK) viewK.setBaseAddress(cursorK);
                    if (isSelfL) viewL.setBaseAddress(cursorL);
                    if (isSelfM) viewM.setBaseAddress(cursorM);
                    if (isSelfN) viewN.setBaseAddress(cursorN);
                    if (isSelfO) viewO.setBaseAddress(cursorO);
                    if (isSelfP) viewP.setBaseAddress(cursorP);
                    if (isSelfQ) viewQ.setBaseAddress(cursorQ);
                    if (isSelfR) viewR.setBaseAddress(cursorR);
                    if (isSelfS) viewS.setBaseAddress(cursorS);
                    if (isSelfT) viewT.setBaseAddress(cursorT);
                    if (isSelfU) viewU.setBaseAddress(cursorU);
                    if (isSelfV) viewV.setBaseAddress(cursorV);
                    if (isSelfW) viewW.setBaseAddress(cursorW);
                    if (isSelfX) viewX.setBaseAddress(cursorX);
                    if (isSelfY) viewY.setBaseAddress(cursorY);
                    if (isSelfZ) viewZ.setBaseAddress(cursorZ);

                    cb.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ);

                    // A non-self cursor moves by 0, so adding it on every row leaves it unchanged.
                    // This keeps the loop body free of branches for the cursor update.
                    cursorA += intraStepA;
                    cursorB += intraStepB;
                    cursorC += intraStepC;
                    cursorD += intraStepD;
                    cursorE += intraStepE;
                    cursorF += intraStepF;
                    cursorG += intraStepG;
                    cursorH += intraStepH;
                    cursorI += intraStepI;
                    cursorJ += intraStepJ;
                    cursorK += intraStepK;
                    cursorL += intraStepL;
                    cursorM += intraStepM;
                    cursorN += intraStepN;
                    cursorO += intraStepO;
                    cursorP += intraStepP;
                    cursorQ += intraStepQ;
                    cursorR += intraStepR;
                    cursorS += intraStepS;
                    cursorT += intraStepT;
                    cursorU += intraStepU;
                    cursorV += intraStepV;
                    cursorW += intraStepW;
                    cursorX += intraStepX;
                    cursorY += intraStepY;
                    cursorZ += intraStepZ;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before build(), which creates the observer
        // from desc. Storing it after build() would have no effect on the observer just created.
        ecs_observer_desc_t.callback(desc, callback);
        return build();
    }
}
