package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This is the shared base for observer builders. It holds the native descriptor and adds the
 * view-based each callbacks on top of the term-building methods.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * This is the native observer descriptor that terms and the callback are written into before
     * build reads it.
     */
    protected final MemorySegment desc;

    /*
     * Builds an observer whose callback receives 26 component views per entity. Views of fields
     * matched on the entity itself advance with each entity; the others stay on the shared value.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY,
            Class<Z> componentClassZ,
            ComponentView26WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {
        // Components are resolved when the observer is built, before any callback exists. A failed
        // lookup therefore surfaces at build time rather than during an event.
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

        // Sizes are read once when the observer is built, not on every callback. The lambda
        // captures them as fixed values, so the component's size is taken as it stood at build
        // time.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();
        final long sizeV = componentV.size();
        final long sizeW = componentW.size();
        final long sizeX = componentX.size();
        final long sizeY = componentY.size();
        final long sizeZ = componentZ.size();

        // The native stub is allocated in the world's arena, so it stays callable only while that
        // arena is open. It is built once per observer, not once per event.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
            iterSegment -> {
                // This is entered before any view is acquired and left in the finally block. That
                // keeps the pair balanced when the callback or a native call throws.
                this.world.viewCache().enterIteration();

                try {
                    // The cast is unchecked because VA erases to ComponentView. A view of the
                    // wrong concrete type passes here and fails only where the callback uses it as
                    // its declared type.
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

                    // One Iter is made per callback and passed unchanged with every entity index,
                    // so the callback uses i to address the entity within it.
                    Iter iter = this.iterFor(iterSegment);

                    // Field indices 0 to 25 follow the argument order A to Z. The terms built into
                    // this observer must list the components in that same order, or each view
                    // reads another component's column with the wrong size.
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();

                    // The entity count of this callback bounds the loop. Every self-matched field
                    // is read at count rows of its own size from its base address.
                    int count = ecs_iter_t.count(iterSegment);

                    // This is read per callback, not once at build time, because whether a field
                    // comes from the entity itself or from a shared source can differ between
                    // tables.
                    boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    boolean selfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    boolean selfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    boolean selfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                    boolean selfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);

                    // Each field gets a stride: the component size if it is matched on the entity
                    // itself, zero otherwise. A zero stride keeps cur at base, so a shared value's
                    // view is pointed at it once here and never moved in the loop. For example,
                    // with sizeA = 12 and selfA true, entity 0 reads at baseA, entity 1 at baseA +
                    // 12, and entity 2 at baseA + 24.
                    final long strideA = selfA ? sizeA : 0L; long curA = baseA; if (!selfA) viewA.setBaseAddress(baseA);
                    final long strideB = selfB ? sizeB : 0L; long curB = baseB; if (!selfB) viewB.setBaseAddress(baseB);
                    final long strideC = selfC ? sizeC : 0L; long curC = baseC; if (!selfC) viewC.setBaseAddress(baseC);
                    final long strideD = selfD ? sizeD : 0L; long curD = baseD; if (!selfD) viewD.setBaseAddress(baseD);
                    final long strideE = selfE ? sizeE : 0L; long curE = baseE; if (!selfE) viewE.setBaseAddress(baseE);
                    final long strideF = selfF ? sizeF : 0L; long curF = baseF; if (!selfF) viewF.setBaseAddress(baseF);
                    final long strideG = selfG ? sizeG : 0L; long curG = baseG; if (!selfG) viewG.setBaseAddress(baseG);
                    final long strideH = selfH ? sizeH : 0L; long curH = baseH; if (!selfH) viewH.setBaseAddress(baseH);
                    final long strideI = selfI ? sizeI : 0L; long curI = baseI; if (!selfI) viewI.setBaseAddress(baseI);
                    final long strideJ = selfJ ? sizeJ : 0L; long curJ = baseJ; if (!selfJ) viewJ.setBaseAddress(baseJ);
                    final long strideK = selfK ? sizeK : 0L; long curK = baseK; if (!selfK) viewK.setBaseAddress(baseK);
                    final long strideL = selfL ? sizeL : 0L; long curL = baseL; if (!selfL) viewL.setBaseAddress(baseL);
                    final long strideM = selfM ? sizeM : 0L; long curM = baseM; if (!selfM) viewM.setBaseAddress(baseM);
                    final long strideN = selfN ? sizeN : 0L; long curN = baseN; if (!selfN) viewN.setBaseAddress(baseN);
                    final long strideO = selfO ? sizeO : 0L; long curO = baseO; if (!selfO) viewO.setBaseAddress(baseO);
                    final long strideP = selfP ? sizeP : 0L; long curP = baseP; if (!selfP) viewP.setBaseAddress(baseP);
                    final long strideQ = selfQ ? sizeQ : 0L; long curQ = baseQ; if (!selfQ) viewQ.setBaseAddress(baseQ);
                    final long strideR = selfR ? sizeR : 0L; long curR = baseR; if (!selfR) viewR.setBaseAddress(baseR);
                    final long strideS = selfS ? sizeS : 0L; long curS = baseS; if (!selfS) viewS.setBaseAddress(baseS);
                    final long strideT = selfT ? sizeT : 0L; long curT = baseT; if (!selfT) viewT.setBaseAddress(baseT);
                    final long strideU = selfU ? sizeU : 0L; long curU = baseU; if (!selfU) viewU.setBaseAddress(baseU);
                    final long strideV = selfV ? sizeV : 0L; long curV = baseV; if (!selfV) viewV.setBaseAddress(baseV);
                    final long strideW = selfW ? sizeW : 0L; long curW = baseW; if (!selfW) viewW.setBaseAddress(baseW);
                    final long strideX = selfX ? sizeX : 0L; long curX = baseX; if (!selfX) viewX.setBaseAddress(baseX);
                    final long strideY = selfY ? sizeY : 0L; long curY = baseY; if (!selfY) viewY.setBaseAddress(baseY);
                    final long strideZ = selfZ ? sizeZ : 0L; long curZ = baseZ; if (!selfZ) viewZ.setBaseAddress(baseZ);

                    // When count is zero the callback never runs, but the views have still been
                    // acquired. The finally block still pairs exitIteration with enterIteration.
                    for (int i = 0; i < count; i++) {
                        // Only self-matched views are moved per entity. The others keep the
                        // address set before the loop, so touching them here would only repeat the
                        // same write.
                        if (selfA) viewA.setBaseAddress(curA);
                        if (selfB) viewB.setBaseAddress(curB);
                        if (selfC) viewC.setBaseAddress(curC);
                        if (selfD) viewD.setBaseAddress(curD);
                        if (selfE) viewE.setBaseAddress(curE);
                        if (selfF) viewF.setBaseAddress(curF);
                        if (selfG) viewG.setBaseAddress(curG);
                        if (selfH) viewH.setBaseAddress(curH);
                        if (selfI) viewI.setBaseAddress(curI);
                        if (selfJ) viewJ.setBaseAddress(curJ);
                        if (selfK) viewK.setBaseAddress(curK);
                        if (selfL) viewL.setBaseAddress(curL);
                        if (selfM) viewM.setBaseAddress(curM);
                        if (selfN) viewN.setBaseAddress(curN);
                        if (selfO) viewO.setBaseAddress(curO);
                        if (selfP) viewP.setBaseAddress(curP);
                        if (selfQ) viewQ.setBaseAddress(curQ);
                        if (selfR) viewR.setBaseAddress(curR);
                        if (selfS) viewS.setBaseAddress(curS);
                        if (selfT) viewT.setBaseAddress(curT);
                        if (selfU) viewU.setBaseAddress(curU);
                        if (selfV) viewV.setBaseAddress(curV);
                        if (selfW) viewW.setBaseAddress(curW);
                        if (selfX) viewX.setBaseAddress(curX);
                        if (selfY) viewY.setBaseAddress(curY);
                        if (selfZ) viewZ.setBaseAddress(curZ);

                        // The same 26 view objects are passed for every entity and re-pointed
                        // before the next call. A view kept after accept returns will read
                        // whichever row it was last pointed at, not the entity it was given with.
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ);
                        // Cursors advance only after the callback, so entity i is read at base + i
                        // * stride. Moving this above the call would shift every self-matched view
                        // by one row.
                        curA += strideA; curB += strideB; curC += strideC; curD += strideD; curE += strideE; curF += strideF;
                        curG += strideG; curH += strideH; curI += strideI; curJ += strideJ; curK += strideK; curL += strideL;
                        curM += strideM; curN += strideN; curO += strideO; curP += strideP; curQ += strideQ; curR += strideR;
                        curS += strideS; curT += strideT; curU += strideU; curV += strideV; curW += strideW; curX += strideX;
                        curY += strideY; curZ += strideZ;
                    }
                } finally {
                    this.world.viewCache().exitIteration();
                }
            },
            this.world.arena()
        );
        // The callback is written into the descriptor before build, so the observer is created
        // with it.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        // build runs after the callback is stored in desc. Calling it first would create the
        // observer from a descriptor that has no callback yet.
        return this.build();
    }

}
