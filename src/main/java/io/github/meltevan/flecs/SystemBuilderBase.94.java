package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Shared base for system builders. Subclasses supply the world and the native descriptor that the
 * query terms and the run callback are written into.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor filled in by the builder. The run action written into it here is
     * what build() registers.
     */
    protected final MemorySegment desc;

    // Builds a system whose callback receives one mutable view for each of the 27 component classes
    // and is called once per matched entity.
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, ComponentView27Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {
        // Components are resolved once, when the system is built, not on every run. The stub then
        // needs only the classes and the sizes captured below.
        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);

        // Sizes are captured as primitives and used both as the byte size requested per field and
        // as the per-entity stride. For example, a 12-byte component puts entity i at col + 12 *
        // i.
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

        // The upcall stub is allocated in the world's arena. It stays callable only while that
        // arena is open, so the system must not run after the arena is closed.
        MemorySegment callbackStub = ecs_run_action_t.allocate((MemorySegment itSegment) -> {
            // The world is taken from the iterator at run time. The lambda therefore does not
            // depend on the builder instance that created it.
            World world = iterFor(itSegment).world();
            // Paired with exitIteration in the finally block. An exception thrown by the callback
            // or by a native call still leaves the cache's iteration state balanced.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. The type parameter the caller picks for each view must
                // match the view the cache returns for that class. A mismatch is not detected on
                // this line.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW viewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX viewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY viewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ viewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA viewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);

                // This is a run action, so the stub drives the iterator itself. Each successful
                // ecs_iter_next yields one result: a table or a tableless match. A result with
                // count 0 and a table runs the inner loop zero times, but the non-self views are
                // still repointed.
                while (flecs_h.ecs_iter_next(itSegment)) {
                    // Field index n is read with the size of the n-th class argument. The system's
                    // query terms must therefore be in the same order as the classes passed here.
                    // Otherwise the wrong column is read with the wrong stride.
                    long colA = flecs_h.ecs_field_w_size(itSegment, sizeA, (byte) 0).address();
                    long colB = flecs_h.ecs_field_w_size(itSegment, sizeB, (byte) 1).address();
                    long colC = flecs_h.ecs_field_w_size(itSegment, sizeC, (byte) 2).address();
                    long colD = flecs_h.ecs_field_w_size(itSegment, sizeD, (byte) 3).address();
                    long colE = flecs_h.ecs_field_w_size(itSegment, sizeE, (byte) 4).address();
                    long colF = flecs_h.ecs_field_w_size(itSegment, sizeF, (byte) 5).address();
                    long colG = flecs_h.ecs_field_w_size(itSegment, sizeG, (byte) 6).address();
                    long colH = flecs_h.ecs_field_w_size(itSegment, sizeH, (byte) 7).address();
                    long colI = flecs_h.ecs_field_w_size(itSegment, sizeI, (byte) 8).address();
                    long colJ = flecs_h.ecs_field_w_size(itSegment, sizeJ, (byte) 9).address();
                    long colK = flecs_h.ecs_field_w_size(itSegment, sizeK, (byte) 10).address();
                    long colL = flecs_h.ecs_field_w_size(itSegment, sizeL, (byte) 11).address();
                    long colM = flecs_h.ecs_field_w_size(itSegment, sizeM, (byte) 12).address();
                    long colN = flecs_h.ecs_field_w_size(itSegment, sizeN, (byte) 13).address();
                    long colO = flecs_h.ecs_field_w_size(itSegment, sizeO, (byte) 14).address();
                    long colP = flecs_h.ecs_field_w_size(itSegment, sizeP, (byte) 15).address();
                    long colQ = flecs_h.ecs_field_w_size(itSegment, sizeQ, (byte) 16).address();
                    long colR = flecs_h.ecs_field_w_size(itSegment, sizeR, (byte) 17).address();
                    long colS = flecs_h.ecs_field_w_size(itSegment, sizeS, (byte) 18).address();
                    long colT = flecs_h.ecs_field_w_size(itSegment, sizeT, (byte) 19).address();
                    long colU = flecs_h.ecs_field_w_size(itSegment, sizeU, (byte) 20).address();
                    long colV = flecs_h.ecs_field_w_size(itSegment, sizeV, (byte) 21).address();
                    long colW = flecs_h.ecs_field_w_size(itSegment, sizeW, (byte) 22).address();
                    long colX = flecs_h.ecs_field_w_size(itSegment, sizeX, (byte) 23).address();
                    long colY = flecs_h.ecs_field_w_size(itSegment, sizeY, (byte) 24).address();
                    long colZ = flecs_h.ecs_field_w_size(itSegment, sizeZ, (byte) 25).address();
                    long colAA = flecs_h.ecs_field_w_size(itSegment, sizeAA, (byte) 26).address();

                    // Number of entities in this result. The callback runs once for each of them.
                    int count = ecs_iter_t.count(itSegment);
                    // A result without a table still runs the callback once
                    if (count == 0 && ecs_iter_t.table(itSegment).address() == 0L) {
                        // With count forced to 1, the inner loop runs once at the raw field
                        // addresses read above.
                        count = 1;
                    }

                    // A false value means the field is matched on an entity other than the one
                    // being iterated. Its data is a single value rather than a column with one
                    // element per entity.
                    boolean isSelfA = flecs_h.ecs_field_is_self(itSegment, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itSegment, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itSegment, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itSegment, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itSegment, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itSegment, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(itSegment, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(itSegment, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(itSegment, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(itSegment, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(itSegment, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(itSegment, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(itSegment, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(itSegment, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(itSegment, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(itSegment, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(itSegment, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(itSegment, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(itSegment, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(itSegment, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(itSegment, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(itSegment, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(itSegment, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(itSegment, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(itSegment, (byte) 26);

                    // Fields not owned by the entity itself stay fixed; owned fields advance per entity
                    long strideA = isSelfA ? sizeA : 0L;
                    // Non-self views are pointed at their single value once per result. The inner
                    // loop never touches them, so every entity of this result sees the same data.
                    long currentA = colA;
                    if (!isSelfA) {
                        viewA.setBaseAddress(colA);
                    }
                    long strideB = isSelfB ? sizeB : 0L;
                    long currentB = colB;
                    if (!isSelfB) {
                        viewB.setBaseAddress(colB);
                    }
                    long strideC = isSelfC ? sizeC : 0L;
                    long currentC = colC;
                    if (!isSelfC) {
                        viewC.setBaseAddress(colC);
                    }
                    long strideD = isSelfD ? sizeD : 0L;
                    long currentD = colD;
                    if (!isSelfD) {
                        viewD.setBaseAddress(colD);
                    }
                    long strideE = isSelfE ? sizeE : 0L;
                    long currentE = colE;
                    if (!isSelfE) {
                        viewE.setBaseAddress(colE);
                    }
                    long strideF = isSelfF ? sizeF : 0L;
                    long currentF = colF;
                    if (!isSelfF) {
                        viewF.setBaseAddress(colF);
                    }
                    long strideG = isSelfG ? sizeG : 0L;
                    long currentG = colG;
                    if (!isSelfG) {
                        viewG.setBaseAddress(colG);
                    }
                    long strideH = isSelfH ? sizeH : 0L;
                    long currentH = colH;
                    if (!isSelfH) {
                        viewH.setBaseAddress(colH);
                    }
                    long strideI = isSelfI ? sizeI : 0L;
                    long currentI = colI;
                    if (!isSelfI) {
                        viewI.setBaseAddress(colI);
                    }
                    long strideJ = isSelfJ ? sizeJ : 0L;
                    long currentJ = colJ;
                    if (!isSelfJ) {
                        viewJ.setBaseAddress(colJ);
                    }
                    long strideK = isSelfK ? sizeK : 0L;
                    long currentK = colK;
                    if (!isSelfK) {
                        viewK.setBaseAddress(colK);
                    }
                    long strideL = isSelfL ? sizeL : 0L;
                    long currentL = colL;
                    if (!isSelfL) {
                        viewL.setBaseAddress(colL);
                    }
                    long strideM = isSelfM ? sizeM : 0L;
                    long currentM = colM;
                    if (!isSelfM) {
                        viewM.setBaseAddress(colM);
                    }
                    long strideN = isSelfN ? sizeN : 0L;
                    long currentN = colN;
                    if (!isSelfN) {
                        viewN.setBaseAddress(colN);
                    }
                    long strideO = isSelfO ? sizeO : 0L;
                    long currentO = colO;
                    if (!isSelfO) {
                        viewO.setBaseAddress(colO);
                    }
                    long strideP = isSelfP ? sizeP : 0L;
                    long currentP = colP;
                    if (!isSelfP) {
                        viewP.setBaseAddress(colP);
                    }
                    long strideQ = isSelfQ ? sizeQ : 0L;
                    long currentQ = colQ;
                    if (!isSelfQ) {
                        viewQ.setBaseAddress(colQ);
                    }
                    long strideR = isSelfR ? sizeR : 0L;
                    long currentR = colR;
                    if (!isSelfR) {
                        viewR.setBaseAddress(colR);
                    }
                    long strideS = isSelfS ? sizeS : 0L;
                    long currentS = colS;
                    if (!isSelfS) {
                        viewS.setBaseAddress(colS);
                    }
                    long strideT = isSelfT ? sizeT : 0L;
                    long currentT = colT;
                    if (!isSelfT) {
                        viewT.setBaseAddress(colT);
                    }
                    long strideU = isSelfU ? sizeU : 0L;
                    long currentU = colU;
                    if (!isSelfU) {
                        viewU.setBaseAddress(colU);
                    }
                    long strideV = isSelfV ? sizeV : 0L;
                    long currentV = colV;
                    if (!isSelfV) {
                        viewV.setBaseAddress(colV);
                    }
                    long strideW = isSelfW ? sizeW : 0L;
                    long currentW = colW;
                    if (!isSelfW) {
                        viewW.setBaseAddress(colW);
                    }
                    long strideX = isSelfX ? sizeX : 0L;
                    long currentX = colX;
                    if (!isSelfX) {
                        viewX.setBaseAddress(colX);
                    }
                    long strideY = isSelfY ? sizeY : 0L;
                    long currentY = colY;
                    if (!isSelfY) {
                        viewY.setBaseAddress(colY);
                    }
                    long strideZ = isSelfZ ? sizeZ : 0L;
                    long currentZ = colZ;
                    if (!isSelfZ) {
                        viewZ.setBaseAddress(colZ);
                    }
                    long strideAA = isSelfAA ? sizeAA : 0L;
                    long currentAA = colAA;
                    if (!isSelfAA) {
                        viewAA.setBaseAddress(colAA);
                    }

                    // Per-entity loop for one result. Each self-owned view is repointed before the
                    // callback and its address advanced after it. With sizeA = 8 and count = 3,
                    // viewA sees colA, colA + 8 and colA + 16. A field with stride 0 stays on colA
                    // all three times.
                    for (int i = 0; i < count; i++) {
                        // Only self-owned fields are repointed here. Fields with stride 0 were
                        // already set before the loop and keep their address.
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
                        // The same 27 view objects are passed on every call and repointed in
                        // between. A view kept past this call will later show another entity's
                        // data, or a stale address once the iteration ends.
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA);
                        // Advancing happens after the callback, so the first entity uses the
                        // column start itself. A stride of 0 keeps the address fixed for fields
                        // from another entity.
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
                }
            } finally {
                // Runs even when the callback throws. The exception still propagates into the
                // native run call after this.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build(). build() creates the
        // system from whatever desc holds at that moment.
        ecs_system_desc_t.run(desc, callbackStub);
        // Returns the system built from this builder's descriptor, including the terms added
        // earlier and the run action set above.
        return build();
    }

}
