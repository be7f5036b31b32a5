package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. It holds the native observer descriptor and supplies eachView, which
 * fills in the descriptor's callback and then builds the observer.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor that the builder fills in. eachView writes only its callback
     * field and then calls build().
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback over 27 component fields and builds the observer. Each component class
     * maps, in order, to field index 0 through 26. On every native invocation the callback is
     * called once per matched row, with a view per field positioned at that row's value or at the
     * shared value.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            ComponentView27WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {
        // Components are resolved once, when the observer is built, rather than on every event.
        // The lambda captures only the resulting sizes and the class objects.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);

        // Each size in bytes serves twice: as the element size given to ecs_field_w_size and as
        // the per-row stride for self fields.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();
        long sizeX = componentX.size();
        long sizeY = componentY.size();
        long sizeZ = componentZ.size();
        long sizeAA = componentAA.size();

        // The native stub is allocated in the world's arena, so it stays valid as long as the
        // world does. Each call to eachView allocates a new stub there, and it is not freed when
        // the observer is built.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iter -> {
            // Enter and exit are paired through try/finally, so an exception thrown by the
            // callback still reaches exitIteration. The views below are acquired only after
            // entering, so every acquisition falls inside one iteration scope.
            this.world.viewCache().enterIteration();
            try {
                // Views are acquired once per native invocation and reused for every row in it;
                // only their base address moves. A view kept by the callback past its call will
                // point at whatever row or table comes later. The cast to VA is unchecked, so the
                // view type is only checked where the callback uses it.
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

                // The native iterator is wrapped once per invocation, not once per row.
                Iter iterObj = this.iterFor(iter);

                // Field indices 0 to 26 follow the order of the class arguments. They must match
                // the order in which the terms were added to this builder, or a field is read with
                // the wrong component's size. The index is passed as a byte, as the native
                // signature takes it.
                long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(iter, sizeY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(iter, sizeZ, (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(iter, sizeAA, (byte) 26).address();

                // When count is zero the loop does not run and the callback is never called.
                // Shared views still get their address set above.
                int count = ecs_iter_t.count(iter);

                // A self field holds one value per entity in the matched table, laid out back to
                // back. A non-self field was matched on another entity and is a single value that
                // all rows share.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte) 23);
                boolean isSelfY = flecs_h.ecs_field_is_self(iter, (byte) 24);
                boolean isSelfZ = flecs_h.ecs_field_is_self(iter, (byte) 25);
                boolean isSelfAA = flecs_h.ecs_field_is_self(iter, (byte) 26);

                // Fields not owned by the entity itself point at one shared value, so their view stays fixed
                long strideA = isSelfA ? sizeA : 0L;
                // For a self field the address moves by one component size per row. For example,
                // with sizeA 8 and baseA 0x1000, row 2 reads at 0x1010. For a shared field it
                // stays at baseA.
                long currentA = baseA;
                // A shared field needs its address set only once per invocation, because its
                // stride is zero.
                if (!isSelfA) viewA.setBaseAddress(baseA);

                long strideB = isSelfB ? sizeB : 0L;
                long currentB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);

                long strideC = isSelfC ? sizeC : 0L;
                long currentC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);

                long strideD = isSelfD ? sizeD : 0L;
                long currentD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);

                long strideE = isSelfE ? sizeE : 0L;
                long currentE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                long strideF = isSelfF ? sizeF : 0L;
                long currentF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);

                long strideG = isSelfG ? sizeG : 0L;
                long currentG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);

                long strideH = isSelfH ? sizeH : 0L;
                long currentH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);

                long strideI = isSelfI ? sizeI : 0L;
                long currentI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);

                long strideJ = isSelfJ ? sizeJ : 0L;
                long currentJ = baseJ;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                long strideK = isSelfK ? sizeK : 0L;
                long currentK = baseK;
                if (!isSelfK) viewK.setBaseAddress(baseK);

                long strideL = isSelfL ? sizeL : 0L;
                long currentL = baseL;
                if (!isSelfL) viewL.setBaseAddress(baseL);

                long strideM = isSelfM ? sizeM : 0L;
                long currentM = baseM;
                if (!isSelfM) viewM.setBaseAddress(baseM);

                long strideN = isSelfN ? sizeN : 0L;
                long currentN = baseN;
                if (!isSelfN) viewN.setBaseAddress(baseN);

                long strideO = isSelfO ? sizeO : 0L;
                long currentO = baseO;
                if (!isSelfO) viewO.setBaseAddress(baseO);

                long strideP = isSelfP ? sizeP : 0L;
                long currentP = baseP;
                if (!isSelfP) viewP.setBaseAddress(baseP);

                long strideQ = isSelfQ ? sizeQ : 0L;
                long currentQ = baseQ;
                if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                long strideR = isSelfR ? sizeR : 0L;
                long currentR = baseR;
                if (!isSelfR) viewR.setBaseAddress(baseR);

                long strideS = isSelfS ? sizeS : 0L;
                long currentS = baseS;
                if (!isSelfS) viewS.setBaseAddress(baseS);

                long strideT = isSelfT ? sizeT : 0L;
                long currentT = baseT;
                if (!isSelfT) viewT.setBaseAddress(baseT);

                long strideU = isSelfU ? sizeU : 0L;
                long currentU = baseU;
                if (!isSelfU) viewU.setBaseAddress(baseU);

                long strideV = isSelfV ? sizeV : 0L;
                long currentV = baseV;
                if (!isSelfV) viewV.setBaseAddress(baseV);

                long strideW = isSelfW ? sizeW : 0L;
                long currentW = baseW;
                if (!isSelfW) viewW.setBaseAddress(baseW);

                long strideX = isSelfX ? sizeX : 0L;
                long currentX = baseX;
                if (!isSelfX) viewX.setBaseAddress(baseX);

                long strideY = isSelfY ? sizeY : 0L;
                long currentY = baseY;
                if (!isSelfY) viewY.setBaseAddress(baseY);

                long strideZ = isSelfZ ? sizeZ : 0L;
                long currentZ = baseZ;
                if (!isSelfZ) viewZ.setBaseAddress(baseZ);

                long strideAA = isSelfAA ? sizeAA : 0L;
                long currentAA = baseAA;
                if (!isSelfAA) viewAA.setBaseAddress(baseAA);

                for (int i = 0; i < count; i++) {
                    // Self fields are repointed before each callback call, so the view always
                    // refers to row i.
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

                    // The same Iter object is passed on every row; i is the row index within this
                    // invocation's batch, not a global entity index.
                    callback.accept(iterObj, i, viewA, viewB, viewC, viewD,
                            viewE, viewF, viewG, viewH,
                            viewI, viewJ, viewK, viewL, viewM, viewN, viewO,
                            viewP, viewQ, viewR, viewS, viewT, viewU, viewV,
                            viewW, viewX, viewY, viewZ, viewAA);

                    // Addresses advance only after the callback returns, so the callback sees the
                    // current row. Adding a stride of zero keeps shared fields in place.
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
                }
            } finally {
                // This runs even when acquiring a view or the callback throws.
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());
        // The stub has to be stored in the descriptor before build() runs, so the observer is
        // created with this callback. Any callback set earlier on the descriptor is replaced.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
