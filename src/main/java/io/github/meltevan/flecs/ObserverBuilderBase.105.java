package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for observer builders. It owns the native observer descriptor that eachView fills in
 * before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * This is the native observer descriptor, and eachView writes its callback stub into it.
     */
    protected final MemorySegment desc;

    // Builds an observer whose callback receives each matched entity together with
    // views over its 29 components, then registers it.
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
            VAB extends ComponentView, VAC extends ComponentView>
    Observer eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Class<I> componentClassI,
            Class<J> componentClassJ,
            Class<K> componentClassK,
            Class<L> componentClassL,
            Class<M> componentClassM,
            Class<N> componentClassN,
            Class<O> componentClassO,
            Class<P> componentClassP,
            Class<Q> componentClassQ,
            Class<R> componentClassR,
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Class<V> componentClassV,
            Class<W> componentClassW,
            Class<X> componentClassX,
            Class<Y> componentClassY,
            Class<Z> componentClassZ,
            Class<AA> componentClassAA,
            Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            ComponentView29WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {

        // Component lookup happens once while building, and the results are captured by the
        // lambda. Each native callback then reuses them without touching the registry.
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
        Component<?> compAC = this.world.componentRegistry().getComponent(componentClassAC);

        // These byte sizes serve both as the element size given to ecs_field_w_size and as the
        // per-entity stride for self fields.
        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();
        long sizeL = compL.size();
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();
        long sizeQ = compQ.size();
        long sizeR = compR.size();
        long sizeS = compS.size();
        long sizeT = compT.size();
        long sizeU = compU.size();
        long sizeV = compV.size();
        long sizeW = compW.size();
        long sizeX = compX.size();
        long sizeY = compY.size();
        long sizeZ = compZ.size();
        long sizeAA = compAA.size();
        long sizeAB = compAB.size();
        long sizeAC = compAC.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. The observer must not fire after the arena closes.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((MemorySegment it) -> {
            // Entering the iteration comes before any view is acquired, and the matching exit in
            // the finally block runs even if the callback or a field lookup throws.
            this.world.viewCache().enterIteration();

            try {
                // Views are fetched once per native callback invocation, not once per entity. The
                // cast is unchecked, so a VA that does not match componentClassA's view type fails
                // only when the callback code uses the view as its declared type.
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
                VAC viewAC = (VAC) this.world.viewCache().acquireComponentMutView(componentClassAC);

                // This holds count 64-bit entity ids, indexed in the same row order as the self
                // field arrays.
                MemorySegment entities = ecs_iter_t.entities(it);

                // Field indices 0 through 28 follow the order of the class arguments, so term n of
                // the query must be the component passed as the nth class. Otherwise the size
                // passed here and the view bound to the data belong to different components.
                long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26).address();
                long baseAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27).address();
                long baseAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28).address();

                // When count is 0 the loop body never runs and the callback is not called. Views
                // are still acquired and shared bases are still set.
                int count = ecs_iter_t.count(it);

                boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(it, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(it, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(it, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(it, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
                boolean isSelfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
                boolean isSelfAC = flecs_h.ecs_field_is_self(it, (byte) 28);

                // A self field has one value per entity, stored contiguously, so the pointer moves
                // by the component size each step. A field that is not self has one shared value,
                // so a stride of 0 keeps every entity on the same address. For example, with sizeA
                // of 12 and count of 3, a self field is read at base, base+12 and base+24, while a
                // shared one is read at base three times.
                long strideA = isSelfA ? sizeA : 0;
                long currentA = baseA;
                // A shared field's view is bound once here and never touched in the loop, which
                // rebinds only self fields.
                if (!isSelfA) viewA.setBaseAddress(baseA);

                long strideB = isSelfB ? sizeB : 0;
                long currentB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);

                long strideC = isSelfC ? sizeC : 0;
                long currentC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);

                long strideD = isSelfD ? sizeD : 0;
                long currentD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);

                long strideE = isSelfE ? sizeE : 0;
                long currentE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                long strideF = isSelfF ? sizeF : 0;
                long currentF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);

                long strideG = isSelfG ? sizeG : 0;
                long currentG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);

                long strideH = isSelfH ? sizeH : 0;
                long currentH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);

                long strideI = isSelfI ? sizeI : 0;
                long currentI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);

                long strideJ = isSelfJ ? sizeJ : 0;
                long currentJ = baseJ;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                long strideK = isSelfK ? sizeK : 0;
                long currentK = baseK;
                if (!isSelfK) viewK.setBaseAddress(baseK);

                long strideL = isSelfL ? sizeL : 0;
                long currentL = baseL;
                if (!isSelfL) viewL.setBaseAddress(baseL);

                long strideM = isSelfM ? sizeM : 0;
                long currentM = baseM;
                if (!isSelfM) viewM.setBaseAddress(baseM);

                long strideN = isSelfN ? sizeN : 0;
                long currentN = baseN;
                if (!isSelfN) viewN.setBaseAddress(baseN);

                long strideO = isSelfO ? sizeO : 0;
                long currentO = baseO;
                if (!isSelfO) viewO.setBaseAddress(baseO);

                long strideP = isSelfP ? sizeP : 0;
                long currentP = baseP;
                if (!isSelfP) viewP.setBaseAddress(baseP);

                long strideQ = isSelfQ ? sizeQ : 0;
                long currentQ = baseQ;
                if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                long strideR = isSelfR ? sizeR : 0;
                long currentR = baseR;
                if (!isSelfR) viewR.setBaseAddress(baseR);

                long strideS = isSelfS ? sizeS : 0;
                long currentS = baseS;
                if (!isSelfS) viewS.setBaseAddress(baseS);

                long strideT = isSelfT ? sizeT : 0;
                long currentT = baseT;
                if (!isSelfT) viewT.setBaseAddress(baseT);

                long strideU = isSelfU ? sizeU : 0;
                long currentU = baseU;
                if (!isSelfU) viewU.setBaseAddress(baseU);

                long strideV = isSelfV ? sizeV : 0;
                long currentV = baseV;
                if (!isSelfV) viewV.setBaseAddress(baseV);

                long strideW = isSelfW ? sizeW : 0;
                long currentW = baseW;
                if (!isSelfW) viewW.setBaseAddress(baseW);

                long strideX = isSelfX ? sizeX : 0;
                long currentX = baseX;
                if (!isSelfX) viewX.setBaseAddress(baseX);

                long strideY = isSelfY ? sizeY : 0;
                long currentY = baseY;
                if (!isSelfY) viewY.setBaseAddress(baseY);

                long strideZ = isSelfZ ? sizeZ : 0;
                long currentZ = baseZ;
                if (!isSelfZ) viewZ.setBaseAddress(baseZ);

                long strideAA = isSelfAA ? sizeAA : 0;
                long currentAA = baseAA;
                if (!isSelfAA) viewAA.setBaseAddress(baseAA);

                long strideAB = isSelfAB ? sizeAB : 0;
                long currentAB = baseAB;
                if (!isSelfAB) viewAB.setBaseAddress(baseAB);

                long strideAC = isSelfAC ? sizeAC : 0;
                long currentAC = baseAC;
                if (!isSelfAC) viewAC.setBaseAddress(baseAC);

                for (int i = 0; i < count; i++) {
                    // Entity i lines up with row i of every self field, because each self pointer
                    // has advanced i strides by this point.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Rebinding has to happen before the callback runs. The same view objects are
                    // passed for every entity in this batch, so a view kept after the callback
                    // returns will point at a later entity's data.
                    if (isSelfA) viewA.setBaseAddress(currentA);
                    if (isSelfB) viewB.setBaseAddress(currentB);
                    if (isSelfC) viewC.setBaseAddress(currentC);
                    if (isSelfD) viewD.setBaseAddress(currentD);
                    if (isSelfE) viewE.setBaseAddress(currentE);
                    if (isSelfF) viewF.setBaseAddress(currentF);
                    if (isSelfG) viewG.setBaseAddress(currentG);
                    if (isSelfH) viewH.setBaseAddress(currentH);
                    if (isSelfI) viewI.setBaseAddress(currentI);
                    if (isSelfJ) viewJ.setBaseAddress(currentJ);
                    if (isSelfK) viewK.setBaseAddress(currentK);
                    if (isSelfL) viewL.setBaseAddress(currentL);
                    if (isSelfM) viewM.setBaseAddress(currentM);
                    if (isSelfN) viewN.setBaseAddress(currentN);
                    if (isSelfO) viewO.setBaseAddress(currentO);
                    if (isSelfP) viewP.setBaseAddress(currentP);
                    if (isSelfQ) viewQ.setBaseAddress(currentQ);
                    if (isSelfR) viewR.setBaseAddress(currentR);
                    if (isSelfS) viewS.setBaseAddress(currentS);
                    if (isSelfT) viewT.setBaseAddress(currentT);
                    if (isSelfU) viewU.setBaseAddress(currentU);
                    if (isSelfV) viewV.setBaseAddress(currentV);
                    if (isSelfW) viewW.setBaseAddress(currentW);
                    if (isSelfX) viewX.setBaseAddress(currentX);
                    if (isSelfY) viewY.setBaseAddress(currentY);
                    if (isSelfZ) viewZ.setBaseAddress(currentZ);
                    if (isSelfAA) viewAA.setBaseAddress(currentAA);
                    if (isSelfAB) viewAB.setBaseAddress(currentAB);
                    if (isSelfAC) viewAC.setBaseAddress(currentAC);

                    callback.accept(entity,
                            viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                            viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT,
                            viewU, viewV, viewW, viewX, viewY, viewZ,
                            viewAA, viewAB, viewAC);

                    // Advancing after the callback makes the first entity read at base. Moving
                    // this above the callback would skip row 0 and read one row past the end.
                    currentA += strideA;
                    currentB += strideB;
                    currentC += strideC;
                    currentD += strideD;
                    currentE += strideE;
                    currentF += strideF;
                    currentG += strideG;
                    currentH += strideH;
                    currentI += strideI;
                    currentJ += strideJ;
                    currentK += strideK;
                    currentL += strideL;
                    currentM += strideM;
                    currentN += strideN;
                    currentO += strideO;
                    currentP += strideP;
                    currentQ += strideQ;
                    currentR += strideR;
                    currentS += strideS;
                    currentT += strideT;
                    currentU += strideU;
                    currentV += strideV;
                    currentW += strideW;
                    currentX += strideX;
                    currentY += strideY;
                    currentZ += strideZ;
                    currentAA += strideAA;
                    currentAB += strideAB;
                    currentAC += strideAC;
                }
            } finally {
                // This always pairs with the enterIteration above, whatever happens inside the try
                // block.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The callback has to be stored in the descriptor before build() so that the observer it
        // returns uses this stub.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }
}
