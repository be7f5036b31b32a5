package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base for observer builders. It keeps the native observer descriptor that eachView fills
 * with a callback before the observer is built.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. eachView writes the callback stub into it, so it must be set
     * before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer whose callback receives one component view per component class
     * and sets each view's base address for every iterated row.
     */
    public <A, B, C, D, E, F, G, H, I, J, K,
            L, M, N, O, P, Q, R, S, T, U, V,
            W, X, Y, Z, AA, AB,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView,
            VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView,
            VAA extends ComponentView, VAB extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            ComponentView28Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {

        // Component lookups happen once, when the observer is registered, not on every event.
        Component<?> compA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> compQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> compR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> compS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> compT = this.world.componentRegistry().getComponent(componentClassT);
        Component<?> compU = this.world.componentRegistry().getComponent(componentClassU);
        Component<?> compV = this.world.componentRegistry().getComponent(componentClassV);
        Component<?> compW = this.world.componentRegistry().getComponent(componentClassW);
        Component<?> compX = this.world.componentRegistry().getComponent(componentClassX);
        Component<?> compY = this.world.componentRegistry().getComponent(componentClassY);
        Component<?> compZ = this.world.componentRegistry().getComponent(componentClassZ);
        Component<?> compAA = this.world.componentRegistry().getComponent(componentClassAA);
        Component<?> compAB = this.world.componentRegistry().getComponent(componentClassAB);

        // Sizes are read once, outside the callback. They serve both as the field size passed to
        // ecs_field_w_size and as the per-row stride for self fields.
        long sizeA = compA.size();
        long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size();
        long sizeE = compE.size(); long sizeF = compF.size(); long sizeG = compG.size();
        long sizeH = compH.size(); long sizeI = compI.size(); long sizeJ = compJ.size();
        long sizeK = compK.size(); long sizeL = compL.size(); long sizeM = compM.size();
        long sizeN = compN.size(); long sizeO = compO.size(); long sizeP = compP.size();
        long sizeQ = compQ.size(); long sizeR = compR.size(); long sizeS = compS.size();
        long sizeT = compT.size(); long sizeU = compU.size(); long sizeV = compV.size();
        long sizeW = compW.size(); long sizeX = compX.size(); long sizeY = compY.size();
        long sizeZ = compZ.size(); long sizeAA = compAA.size(); long sizeAB = compAB.size();

        // The upcall stub is allocated in the world's arena, so it lives as long as that arena
        // does. The lambda captures only the component classes, the precomputed sizes and the user
        // callback, so each native invocation does no registry lookups.
        MemorySegment cbStub = ecs_iter_action_t.allocate((MemorySegment iter) -> {
            // Entering iteration comes before any view is acquired. The finally block always pairs
            // it with exitIteration, even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // The cast is unchecked because VA erases to ComponentView. A view of the wrong
                // class is not caught here; the error appears only where the callback uses it. One
                // view object per component is fetched for the whole batch and reused for every
                // row.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW viewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX viewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY viewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ viewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                VAA viewAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                VAB viewAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);

                // The byte index is the field's position in the query: A is field 0, AB is field
                // 27. The component classes must be given in the same order as the observer's
                // terms, or each view is aimed at another component's column. Each size passed
                // here is that component's registered size.
                long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte)0).address();
                long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte)1).address();
                long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte)2).address();
                long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte)3).address();
                long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte)4).address();
                long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte)5).address();
                long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte)6).address();
                long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte)7).address();
                long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte)8).address();
                long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte)9).address();
                long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte)10).address();
                long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte)11).address();
                long baseM = flecs_h.ecs_field_w_size(iter, sizeM, (byte)12).address();
                long baseN = flecs_h.ecs_field_w_size(iter, sizeN, (byte)13).address();
                long baseO = flecs_h.ecs_field_w_size(iter, sizeO, (byte)14).address();
                long baseP = flecs_h.ecs_field_w_size(iter, sizeP, (byte)15).address();
                long baseQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte)16).address();
                long baseR = flecs_h.ecs_field_w_size(iter, sizeR, (byte)17).address();
                long baseS = flecs_h.ecs_field_w_size(iter, sizeS, (byte)18).address();
                long baseT = flecs_h.ecs_field_w_size(iter, sizeT, (byte)19).address();
                long baseU = flecs_h.ecs_field_w_size(iter, sizeU, (byte)20).address();
                long baseV = flecs_h.ecs_field_w_size(iter, sizeV, (byte)21).address();
                long baseW = flecs_h.ecs_field_w_size(iter, sizeW, (byte)22).address();
                long baseX = flecs_h.ecs_field_w_size(iter, sizeX, (byte)23).address();
                long baseY = flecs_h.ecs_field_w_size(iter, sizeY, (byte)24).address();
                long baseZ = flecs_h.ecs_field_w_size(iter, sizeZ, (byte)25).address();
                long baseAA = flecs_h.ecs_field_w_size(iter, sizeAA, (byte)26).address();
                long baseAB = flecs_h.ecs_field_w_size(iter, sizeAB, (byte)27).address();

                // Number of rows in the current batch. The loop below runs exactly this many
                // times.
                int count = ecs_iter_t.count(iter);
                // without a table, the callback still runs once
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                    count = 1;
                }

                // Whether each field's data belongs to the iterated entities themselves. When it
                // is false, the data comes from another source, and a single value applies to
                // every row in this batch.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte)0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte)1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte)2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte)3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte)4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte)5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte)6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte)7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte)8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte)9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte)10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte)11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte)12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte)13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte)14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte)15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte)16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte)17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte)18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte)19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte)20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte)21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte)22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte)23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iter, (byte)24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iter, (byte)25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iter, (byte)26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(iter, (byte)27);

                // Per-field stride. A self field moves by its component size on each row. Other
                // fields have a step of 0, and their view is set once here and never moved. For
                // example, with sizeA = 12, three rows and baseA = 0x1000, viewA sees 0x1000,
                // 0x100C and 0x1018. If isSelfA were false, all three rows would see 0x1000.
                long stepA = isSelfA ? sizeA : 0L;
                long curA = baseA; if (!isSelfA) viewA.setBaseAddress(baseA);
                long stepB = isSelfB ? sizeB : 0L;
                long curB = baseB; if (!isSelfB) viewB.setBaseAddress(baseB);
                long stepC = isSelfC ? sizeC : 0L;
                long curC = baseC; if (!isSelfC) viewC.setBaseAddress(baseC);
                long stepD = isSelfD ? sizeD : 0L;
                long curD = baseD; if (!isSelfD) viewD.setBaseAddress(baseD);
                long stepE = isSelfE ? sizeE : 0L;
                long curE = baseE; if (!isSelfE) viewE.setBaseAddress(baseE);
                long stepF = isSelfF ? sizeF : 0L;
                long curF = baseF; if (!isSelfF) viewF.setBaseAddress(baseF);
                long stepG = isSelfG ? sizeG : 0L;
                long curG = baseG; if (!isSelfG) viewG.setBaseAddress(baseG);
                long stepH = isSelfH ? sizeH : 0L;
                long curH = baseH; if (!isSelfH) viewH.setBaseAddress(baseH);
                long stepI = isSelfI ? sizeI : 0L;
                long curI = baseI; if (!isSelfI) viewI.setBaseAddress(baseI);
                long stepJ = isSelfJ ? sizeJ : 0L;
                long curJ = baseJ; if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                long stepK = isSelfK ? sizeK : 0L;
                long curK = baseK; if (!isSelfK) viewK.setBaseAddress(baseK);
                long stepL = isSelfL ? sizeL : 0L;
                long curL = baseL; if (!isSelfL) viewL.setBaseAddress(baseL);
                long stepM = isSelfM ? sizeM : 0L;
                long curM = baseM; if (!isSelfM) viewM.setBaseAddress(baseM);
                long stepN = isSelfN ? sizeN : 0L;
                long curN = baseN; if (!isSelfN) viewN.setBaseAddress(baseN);
                long stepO = isSelfO ? sizeO : 0L;
                long curO = baseO; if (!isSelfO) viewO.setBaseAddress(baseO);
                long stepP = isSelfP ? sizeP : 0L;
                long curP = baseP; if (!isSelfP) viewP.setBaseAddress(baseP);
                long stepQ = isSelfQ ? sizeQ : 0L;
                long curQ = baseQ; if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                long stepR = isSelfR ? sizeR : 0L;
                long curR = baseR; if (!isSelfR) viewR.setBaseAddress(baseR);
                long stepS = isSelfS ? sizeS : 0L;
                long curS = baseS; if (!isSelfS) viewS.setBaseAddress(baseS);
                long stepT = isSelfT ? sizeT : 0L;
                long curT = baseT; if (!isSelfT) viewT.setBaseAddress(baseT);
                long stepU = isSelfU ? sizeU : 0L;
                long curU = baseU; if (!isSelfU) viewU.setBaseAddress(baseU);
                long stepV = isSelfV ? sizeV : 0L;
                long curV = baseV; if (!isSelfV) viewV.setBaseAddress(baseV);
                long stepW = isSelfW ? sizeW : 0L;
                long curW = baseW; if (!isSelfW) viewW.setBaseAddress(baseW);
                long stepX = isSelfX ? sizeX : 0L;
                long curX = baseX; if (!isSelfX) viewX.setBaseAddress(baseX);
                long stepY = isSelfY ? sizeY : 0L;
                long curY = baseY; if (!isSelfY) viewY.setBaseAddress(baseY);
                long stepZ = isSelfZ ? sizeZ : 0L;
                long curZ = baseZ; if (!isSelfZ) viewZ.setBaseAddress(baseZ);
                long stepAA = isSelfAA ? sizeAA : 0L;
                long curAA = baseAA; if (!isSelfAA) viewAA.setBaseAddress(baseAA);
                long stepAB = isSelfAB ? sizeAB : 0L;
                long curAB = baseAB; if (!isSelfAB) viewAB.setBaseAddress(baseAB);

                // Each pass re-points the self-field views to the current row and then invokes the
                // callback once.
                for (int rowId = 0; rowId < count; rowId++) {
                    // Only self fields are moved per row, because non-self views were fixed before
                    // the loop.
                    if (isSelfA) viewA.setBaseAddress(curA);
                    if (isSelfB) viewB.setBaseAddress(curB);
                    if (isSelfC) viewC.setBaseAddress(curC);
                    if (isSelfD) viewD.setBaseAddress(curD);
                    if (isSelfE) viewE.setBaseAddress(curE);
                    if (isSelfF) viewF.setBaseAddress(curF);
                    if (isSelfG) viewG.setBaseAddress(curG);
                    if (isSelfH) viewH.setBaseAddress(curH);
                    if (isSelfI) viewI.setBaseAddress(curI);
                    if (isSelfJ) viewJ.setBaseAddress(curJ);
                    if (isSelfK) viewK.setBaseAddress(curK);
                    if (isSelfL) viewL.setBaseAddress(curL);
                    if (isSelfM) viewM.setBaseAddress(curM);
                    if (isSelfN) viewN.setBaseAddress(curN);
                    if (isSelfO) viewO.setBaseAddress(curO);
                    if (isSelfP) viewP.setBaseAddress(curP);
                    if (isSelfQ) viewQ.setBaseAddress(curQ);
                    if (isSelfR) viewR.setBaseAddress(curR);
                    if (isSelfS) viewS.setBaseAddress(curS);
                    if (isSelfT) viewT.setBaseAddress(curT);
                    if (isSelfU) viewU.setBaseAddress(curU);
                    if (isSelfV) viewV.setBaseAddress(curV);
                    if (isSelfW) viewW.setBaseAddress(curW);
                    if (isSelfX) viewX.setBaseAddress(curX);
                    if (isSelfY) viewY.setBaseAddress(curY);
                    if (isSelfZ) viewZ.setBaseAddress(curZ);
                    if (isSelfAA) viewAA.setBaseAddress(curAA);
                    if (isSelfAB) viewAB.setBaseAddress(curAB);

                    // The callback receives the same view objects on every row; only their base
                    // addresses change between calls. A view kept after accept returns points at
                    // whatever row was set last.
                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB);

                    // Cursors advance after the callback, so row 0 uses the base address
                    // unchanged. A step of 0 keeps non-self cursors fixed.
                    curA += stepA; curB += stepB; curC += stepC; curD += stepD; curE += stepE; curF += stepF; curG += stepG; curH += stepH; curI += stepI; curJ += stepJ; curK += stepK; curL += stepL; curM += stepM; curN += stepN; curO += stepO; curP += stepP; curQ += stepQ; curR += stepR; curS += stepS; curT += stepT; curU += stepU; curV += stepV; curW += stepW; curX += stepX; curY += stepY; curZ += stepZ; curAA += stepAA; curAB += stepAB;
                }
            } finally {
                // Always runs, including when a view acquisition or the callback throws.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // Stores the stub in the descriptor. This must happen before build(), which registers the
        // observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, cbStub);
        // Returns the observer built from the descriptor that now holds this callback.
        return build();
    }
}
