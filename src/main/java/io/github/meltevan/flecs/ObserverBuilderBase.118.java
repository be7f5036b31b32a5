package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * The view casts inside the stub are unchecked, because each view is fetched by component class
 * and cast to the caller's view type parameter.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    // Observer descriptor that this builder fills in; eachView writes its callback slot just
    // before building.
    protected final MemorySegment desc;

    /*
     * Resolves each component's size, wraps the callback in a native stub that binds the component
     * views to the field data of every row, registers that stub on the observer descriptor and builds
     * the observer. Fields that are not owned by the entity itself keep a single shared address.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            Class<AE> componentClassAE,
            ComponentView31WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback) {
        // Component lookups run once, when the observer is built, not on every event. The class
        // order A..AE fixes which query field each component is read from, so it must match the
        // order in which the terms were added.
        var compA = world.componentRegistry().getComponent(componentClassA);
        var compB = world.componentRegistry().getComponent(componentClassB);
        var compC = world.componentRegistry().getComponent(componentClassC);
        var compD = world.componentRegistry().getComponent(componentClassD);
        var compE = world.componentRegistry().getComponent(componentClassE);
        var compF = world.componentRegistry().getComponent(componentClassF);
        var compG = world.componentRegistry().getComponent(componentClassG);
        var compH = world.componentRegistry().getComponent(componentClassH);
        var compI = world.componentRegistry().getComponent(componentClassI);
        var compJ = world.componentRegistry().getComponent(componentClassJ);
        var compK = world.componentRegistry().getComponent(componentClassK);
        var compL = world.componentRegistry().getComponent(componentClassL);
        var compM = world.componentRegistry().getComponent(componentClassM);
        var compN = world.componentRegistry().getComponent(componentClassN);
        var compO = world.componentRegistry().getComponent(componentClassO);
        var compP = world.componentRegistry().getComponent(componentClassP);
        var compQ = world.componentRegistry().getComponent(componentClassQ);
        var compR = world.componentRegistry().getComponent(componentClassR);
        var compS = world.componentRegistry().getComponent(componentClassS);
        var compT = world.componentRegistry().getComponent(componentClassT);
        var compU = world.componentRegistry().getComponent(componentClassU);
        var compV = world.componentRegistry().getComponent(componentClassV);
        var compW = world.componentRegistry().getComponent(componentClassW);
        var compX = world.componentRegistry().getComponent(componentClassX);
        var compY = world.componentRegistry().getComponent(componentClassY);
        var compZ = world.componentRegistry().getComponent(componentClassZ);
        var compAA = world.componentRegistry().getComponent(componentClassAA);
        var compAB = world.componentRegistry().getComponent(componentClassAB);
        var compAC = world.componentRegistry().getComponent(componentClassAC);
        var compAD = world.componentRegistry().getComponent(componentClassAD);
        var compAE = world.componentRegistry().getComponent(componentClassAE);

        // Sizes are copied into final longs so the stub captures plain numbers and needs no
        // registry lookup per event. Each size is both the size checked by ecs_field_w_size and
        // the per-row stride of an owned field.
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        final long sizeN = compN.size();
        final long sizeO = compO.size();
        final long sizeP = compP.size();
        final long sizeQ = compQ.size();
        final long sizeR = compR.size();
        final long sizeS = compS.size();
        final long sizeT = compT.size();
        final long sizeU = compU.size();
        final long sizeV = compV.size();
        final long sizeW = compW.size();
        final long sizeX = compX.size();
        final long sizeY = compY.size();
        final long sizeZ = compZ.size();
        final long sizeAA = compAA.size();
        final long sizeAB = compAB.size();
        final long sizeAC = compAC.size();
        final long sizeAD = compAD.size();
        final long sizeAE = compAE.size();

        // The stub is allocated in the world's arena, so it stays callable for as long as that
        // arena is open. Native code calls it once per matched batch of rows, and each call
        // handles every row of that batch.
        MemorySegment stubMS = ecs_iter_action_t.allocate(
                (MemorySegment itSeg) -> {
                    // This is entered before the try so that exitIteration runs only after a
                    // successful enterIteration. The finally pairs the two even if acquiring a
                    // view or the callback throws. It only restores the view cache and does not
                    // catch the exception.
                    world.viewCache().enterIteration();

                    try {
                        // One view object per component is fetched per native call and reused for
                        // every row. A callback that keeps a view past accept will see it rebound
                        // to later rows.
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
                        VAB viewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                        VAC viewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                        VAD viewAD = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                        VAE viewAE = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);

                        // The same Iter is passed to the callback for every row of this call; only
                        // the row index changes.
                        Iter iter = iterFor(itSeg);

                        // The field index (byte) 0..30 is the term position in the query.
                        // Component A must be term 0, B term 1, and so on up to AE at 30. Each
                        // size passed must be the size of that term's component, which is why it
                        // comes from the registry entry of the same class.
                        long aBase = flecs_h.ecs_field_w_size(itSeg, sizeA, (byte) 0).address();
                        long bBase = flecs_h.ecs_field_w_size(itSeg, sizeB, (byte) 1).address();
                        long cBase = flecs_h.ecs_field_w_size(itSeg, sizeC, (byte) 2).address();
                        long dBase = flecs_h.ecs_field_w_size(itSeg, sizeD, (byte) 3).address();
                        long eBase = flecs_h.ecs_field_w_size(itSeg, sizeE, (byte) 4).address();
                        long fBase = flecs_h.ecs_field_w_size(itSeg, sizeF, (byte) 5).address();
                        long gBase = flecs_h.ecs_field_w_size(itSeg, sizeG, (byte) 6).address();
                        long hBase = flecs_h.ecs_field_w_size(itSeg, sizeH, (byte) 7).address();
                        long iBase = flecs_h.ecs_field_w_size(itSeg, sizeI, (byte) 8).address();
                        long jBase = flecs_h.ecs_field_w_size(itSeg, sizeJ, (byte) 9).address();
                        long kBase = flecs_h.ecs_field_w_size(itSeg, sizeK, (byte) 10).address();
                        long lBase = flecs_h.ecs_field_w_size(itSeg, sizeL, (byte) 11).address();
                        long mBase = flecs_h.ecs_field_w_size(itSeg, sizeM, (byte) 12).address();
                        long nBase = flecs_h.ecs_field_w_size(itSeg, sizeN, (byte) 13).address();
                        long oBase = flecs_h.ecs_field_w_size(itSeg, sizeO, (byte) 14).address();
                        long pBase = flecs_h.ecs_field_w_size(itSeg, sizeP, (byte) 15).address();
                        long qBase = flecs_h.ecs_field_w_size(itSeg, sizeQ, (byte) 16).address();
                        long rBase = flecs_h.ecs_field_w_size(itSeg, sizeR, (byte) 17).address();
                        long sBase = flecs_h.ecs_field_w_size(itSeg, sizeS, (byte) 18).address();
                        long tBase = flecs_h.ecs_field_w_size(itSeg, sizeT, (byte) 19).address();
                        long uBase = flecs_h.ecs_field_w_size(itSeg, sizeU, (byte) 20).address();
                        long vBase = flecs_h.ecs_field_w_size(itSeg, sizeV, (byte) 21).address();
                        long wBase = flecs_h.ecs_field_w_size(itSeg, sizeW, (byte) 22).address();
                        long xBase = flecs_h.ecs_field_w_size(itSeg, sizeX, (byte) 23).address();
                        long yBase = flecs_h.ecs_field_w_size(itSeg, sizeY, (byte) 24).address();
                        long zBase = flecs_h.ecs_field_w_size(itSeg, sizeZ, (byte) 25).address();
                        long aaBase = flecs_h.ecs_field_w_size(itSeg, sizeAA, (byte) 26).address();
                        long abBase = flecs_h.ecs_field_w_size(itSeg, sizeAB, (byte) 27).address();
                        long acBase = flecs_h.ecs_field_w_size(itSeg, sizeAC, (byte) 28).address();
                        long adBase = flecs_h.ecs_field_w_size(itSeg, sizeAD, (byte) 29).address();
                        long aeBase = flecs_h.ecs_field_w_size(itSeg, sizeAE, (byte) 30).address();

                        // The row count of this batch. When it is zero the loop body never runs
                        // and the callback is not called, although views are still acquired and
                        // shared fields are still bound.
                        int count = ecs_iter_t.count(itSeg);

                        // A field is not self when its data comes from an entity other than the
                        // matched one. In that case the address points at one value that all rows
                        // share, not at an array with one element per row.
                        boolean aIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                        boolean bIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                        boolean cIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                        boolean dIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                        boolean eIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                        boolean fIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                        boolean gIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                        boolean hIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                        boolean iIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                        boolean jIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                        boolean kIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                        boolean lIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                        boolean mIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                        boolean nIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                        boolean oIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                        boolean pIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                        boolean qIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                        boolean rIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                        boolean sIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                        boolean tIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                        boolean uIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                        boolean vIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 21);
                        boolean wIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 22);
                        boolean xIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                        boolean yIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 24);
                        boolean zIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 25);
                        boolean aaIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 26);
                        boolean abIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 27);
                        boolean acIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 28);
                        boolean adIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 29);
                        boolean aeIsSelf = flecs_h.ecs_field_is_self(itSeg, (byte) 30);

                        // A shared field gets stride 0, so its cursor never moves and every row
                        // sees the same address. For an owned field with sizeA = 16, row 0 reads
                        // aBase, row 1 reads aBase + 16, and row 3 reads aBase + 48.
                        long aStride = aIsSelf ? sizeA : 0L;
                        long aCursor = aBase;
                        // Shared fields are bound once here, since their address does not change
                        // across rows. The loop then only rebinds owned fields.
                        if (!aIsSelf) viewA.setBaseAddress(aBase);
                        long bStride = bIsSelf ? sizeB : 0L;
                        long bCursor = bBase;
                        if (!bIsSelf) viewB.setBaseAddress(bBase);
                        long cStride = cIsSelf ? sizeC : 0L;
                        long cCursor = cBase;
                        if (!cIsSelf) viewC.setBaseAddress(cBase);
                        long dStride = dIsSelf ? sizeD : 0L;
                        long dCursor = dBase;
                        if (!dIsSelf) viewD.setBaseAddress(dBase);
                        long eStride = eIsSelf ? sizeE : 0L;
                        long eCursor = eBase;
                        if (!eIsSelf) viewE.setBaseAddress(eBase);
                        long fStride = fIsSelf ? sizeF : 0L;
                        long fCursor = fBase;
                        if (!fIsSelf) viewF.setBaseAddress(fBase);
                        long gStride = gIsSelf ? sizeG : 0L;
                        long gCursor = gBase;
                        if (!gIsSelf) viewG.setBaseAddress(gBase);
                        long hStride = hIsSelf ? sizeH : 0L;
                        long hCursor = hBase;
                        if (!hIsSelf) viewH.setBaseAddress(hBase);
                        long iStride = iIsSelf ? sizeI : 0L;
                        long iCursor = iBase;
                        if (!iIsSelf) viewI.setBaseAddress(iBase);
                        long jStride = jIsSelf ? sizeJ : 0L;
                        long jCursor = jBase;
                        if (!jIsSelf) viewJ.setBaseAddress(jBase);
                        long kStride = kIsSelf ? sizeK : 0L;
                        long kCursor = kBase;
                        if (!kIsSelf) viewK.setBaseAddress(kBase);
                        long lStride = lIsSelf ? sizeL : 0L;
                        long lCursor = lBase;
                        if (!lIsSelf) viewL.setBaseAddress(lBase);
                        long mStride = mIsSelf ? sizeM : 0L;
                        long mCursor = mBase;
                        if (!mIsSelf) viewM.setBaseAddress(mBase);
                        long nStride = nIsSelf ? sizeN : 0L;
                        long nCursor = nBase;
                        if (!nIsSelf) viewN.setBaseAddress(nBase);
                        long oStride = oIsSelf ? sizeO : 0L;
                        long oCursor = oBase;
                        if (!oIsSelf) viewO.setBaseAddress(oBase);
                        long pStride = pIsSelf ? sizeP : 0L;
                        long pCursor = pBase;
                        if (!pIsSelf) viewP.setBaseAddress(pBase);
                        long qStride = qIsSelf ? sizeQ : 0L;
                        long qCursor = qBase;
                        if (!qIsSelf) viewQ.setBaseAddress(qBase);
                        long rStride = rIsSelf ? sizeR : 0L;
                        long rCursor = rBase;
                        if (!rIsSelf) viewR.setBaseAddress(rBase);
                        long sStride = sIsSelf ? sizeS : 0L;
                        long sCursor = sBase;
                        if (!sIsSelf) viewS.setBaseAddress(sBase);
                        long tStride = tIsSelf ? sizeT : 0L;
                        long tCursor = tBase;
                        if (!tIsSelf) viewT.setBaseAddress(tBase);
                        long uStride = uIsSelf ? sizeU : 0L;
                        long uCursor = uBase;
                        if (!uIsSelf) viewU.setBaseAddress(uBase);
                        long vStride = vIsSelf ? sizeV : 0L;
                        long vCursor = vBase;
                        if (!vIsSelf) viewV.setBaseAddress(vBase);
                        long wStride = wIsSelf ? sizeW : 0L;
                        long wCursor = wBase;
                        if (!wIsSelf) viewW.setBaseAddress(wBase);
                        long xStride = xIsSelf ? sizeX : 0L;
                        long xCursor = xBase;
                        if (!xIsSelf) viewX.setBaseAddress(xBase);
                        long yStride = yIsSelf ? sizeY : 0L;
                        long yCursor = yBase;
                        if (!yIsSelf) viewY.setBaseAddress(yBase);
                        long zStride = zIsSelf ? sizeZ : 0L;
                        long zCursor = zBase;
                        if (!zIsSelf) viewZ.setBaseAddress(zBase);
                        long aaStride = aaIsSelf ? sizeAA : 0L;
                        long aaCursor = aaBase;
                        if (!aaIsSelf) viewAA.setBaseAddress(aaBase);
                        long abStride = abIsSelf ? sizeAB : 0L;
                        long abCursor = abBase;
                        if (!abIsSelf) viewAB.setBaseAddress(abBase);
                        long acStride = acIsSelf ? sizeAC : 0L;
                        long acCursor = acBase;
                        if (!acIsSelf) viewAC.setBaseAddress(acBase);
                        long adStride = adIsSelf ? sizeAD : 0L;
                        long adCursor = adBase;
                        if (!adIsSelf) viewAD.setBaseAddress(adBase);
                        long aeStride = aeIsSelf ? sizeAE : 0L;
                        long aeCursor = aeBase;
                        if (!aeIsSelf) viewAE.setBaseAddress(aeBase);

                        // The index i counts rows within this batch, starting from 0. It is passed
                        // to the callback as the row index.
                        for (int i = 0; i < count; i++) {
                            // Owned views are rebound before each callback so they point at the
                            // current row. Binding happens before the cursor advance, so row 0
                            // uses the field's base address.
                            if (aIsSelf) viewA.setBaseAddress(aCursor);
                            if (bIsSelf) viewB.setBaseAddress(bCursor);
                            if (cIsSelf) viewC.setBaseAddress(cCursor);
                            if (dIsSelf) viewD.setBaseAddress(dCursor);
                            if (eIsSelf) viewE.setBaseAddress(eCursor);
                            if (fIsSelf) viewF.setBaseAddress(fCursor);
                            if (gIsSelf) viewG.setBaseAddress(gCursor);
                            if (hIsSelf) viewH.setBaseAddress(hCursor);
                            if (iIsSelf) viewI.setBaseAddress(iCursor);
                            if (jIsSelf) viewJ.setBaseAddress(jCursor);
                            if (kIsSelf) viewK.setBaseAddress(kCursor);
                            if (lIsSelf) viewL.setBaseAddress(lCursor);
                            if (mIsSelf) viewM.setBaseAddress(mCursor);
                            if (nIsSelf) viewN.setBaseAddress(nCursor);
                            if (oIsSelf) viewO.setBaseAddress(oCursor);
                            if (pIsSelf) viewP.setBaseAddress(pCursor);
                            if (qIsSelf) viewQ.setBaseAddress(qCursor);
                            if (rIsSelf) viewR.setBaseAddress(rCursor);
                            if (sIsSelf) viewS.setBaseAddress(sCursor);
                            if (tIsSelf) viewT.setBaseAddress(tCursor);
                            if (uIsSelf) viewU.setBaseAddress(uCursor);
                            if (vIsSelf) viewV.setBaseAddress(vCursor);
                            if (wIsSelf) viewW.setBaseAddress(wCursor);
                            if (xIsSelf) viewX.setBaseAddress(xCursor);
                            if (yIsSelf) viewY.setBaseAddress(yCursor);
                            if (zIsSelf) viewZ.setBaseAddress(zCursor);
                            if (aaIsSelf) viewAA.setBaseAddress(aaCursor);
                            if (abIsSelf) viewAB.setBaseAddress(abCursor);
                            if (acIsSelf) viewAC.setBaseAddress(acCursor);
                            if (adIsSelf) viewAD.setBaseAddress(adCursor);
                            if (aeIsSelf) viewAE.setBaseAddress(aeCursor);

                            // Every view is bound before this call, shared ones before the loop
                            // and owned ones just above. Adding a component means updating the
                            // acquire, field, is_self, bind and advance steps all at the same
                            // index.
                            callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC, viewAD, viewAE);

                            // Cursors move only after the callback. For shared fields the stride
                            // is 0, so adding it leaves the cursor on the shared value.
                            aCursor += aStride;
                            bCursor += bStride;
                            cCursor += cStride;
                            dCursor += dStride;
                            eCursor += eStride;
                            fCursor += fStride;
                            gCursor += gStride;
                            hCursor += hStride;
                            iCursor += iStride;
                            jCursor += jStride;
                            kCursor += kStride;
                            lCursor += lStride;
                            mCursor += mStride;
                            nCursor += nStride;
                            oCursor += oStride;
                            pCursor += pStride;
                            qCursor += qStride;
                            rCursor += rStride;
                            sCursor += sStride;
                            tCursor += tStride;
                            uCursor += uStride;
                            vCursor += vStride;
                            wCursor += wStride;
                            xCursor += xStride;
                            yCursor += yStride;
                            zCursor += zStride;
                            aaCursor += aaStride;
                            abCursor += abStride;
                            acCursor += acStride;
                            adCursor += adStride;
                            aeCursor += aeStride;
                        }
                    } finally {
                        // This runs on every exit from the stub, including when count is zero or
                        // the callback throws.
                        world.viewCache().exitIteration();
                    }
                },
                world.arena());

        // The stub must be written into the descriptor before build(), because build creates the
        // observer from desc.
        ecs_observer_desc_t.callback(desc, stubMS);
        // The observer is created from the descriptor as filled in by the builder's earlier calls,
        // plus the callback set above.
        return build();
    }
}
