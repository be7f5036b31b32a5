package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder base for observers. It fills the native observer descriptor and finishes with build,
 * turning a Java callback into a native iteration action.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor. The callback slot is written into it just before build.
     */
    protected final MemorySegment desc;

    public <A,B,C,D,E,F,G,H,
            I,J,K,L,M,N,O,P,
            Q,R,S,T,U,V,W,X,
            Y,Z,AA,AB,AC,AD,AE,AF,
            VA extends ComponentView,VB extends ComponentView,VC extends ComponentView,VD extends ComponentView,
    VE extends ComponentView,VF extends ComponentView,VG extends ComponentView,VH extends ComponentView,
            VI extends ComponentView,VJ extends ComponentView,VK extends ComponentView,VL extends ComponentView,
    VM extends ComponentView,VN extends ComponentView,VO extends ComponentView,VP extends ComponentView,
            VQ extends ComponentView,VR extends ComponentView,VS extends ComponentView,VT extends ComponentView,
    VU extends ComponentView,VV extends ComponentView,VW extends ComponentView,VX extends ComponentView,
            VY extends ComponentView,VZ extends ComponentView,VAA extends ComponentView,VAB extends ComponentView,
    VAC extends ComponentView,VAD extends ComponentView,VAE extends ComponentView,VAF extends ComponentView>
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
            Class<AD> componentClassAD,
            Class<AE> componentClassAE,
            Class<AF> componentClassAF,
            ComponentView32WithIterCallback<
                    VA,   VB,   VC,   VD,
                    VE,   VF,   VG,   VH,
                    VI,   VJ,   VK,   VL,
                    VM,   VN,   VO,   VP,
                    VQ,   VR,   VS,   VT,
                    VU,   VV,   VW,   VX,
                    VY,   VZ,   VAA,  VAB,
                    VAC,  VAD,  VAE,  VAF> callback) {
        // Each component class is resolved through the world's registry before the native callback
        // exists. A class that fails to resolve therefore shows up here, at build time, and not
        // during event delivery.
        var compA   = world.componentRegistry().getComponent(componentClassA);
        var compB   = world.componentRegistry().getComponent(componentClassB);
        var compC   = world.componentRegistry().getComponent(componentClassC);
        var compD   = world.componentRegistry().getComponent(componentClassD);
        var compE   = world.componentRegistry().getComponent(componentClassE);
        var compF   = world.componentRegistry().getComponent(componentClassF);
        var compG   = world.componentRegistry().getComponent(componentClassG);
        var compH   = world.componentRegistry().getComponent(componentClassH);
        var compI   = world.componentRegistry().getComponent(componentClassI);
        var compJ   = world.componentRegistry().getComponent(componentClassJ);
        var compK   = world.componentRegistry().getComponent(componentClassK);
        var compL   = world.componentRegistry().getComponent(componentClassL);
        var compM   = world.componentRegistry().getComponent(componentClassM);
        var compN   = world.componentRegistry().getComponent(componentClassN);
        var compO   = world.componentRegistry().getComponent(componentClassO);
        var compP   = world.componentRegistry().getComponent(componentClassP);
        var compQ   = world.componentRegistry().getComponent(componentClassQ);
        var compR   = world.componentRegistry().getComponent(componentClassR);
        var compS   = world.componentRegistry().getComponent(componentClassS);
        var compT   = world.componentRegistry().getComponent(componentClassT);
        var compU   = world.componentRegistry().getComponent(componentClassU);
        var compV   = world.componentRegistry().getComponent(componentClassV);
        var compW   = world.componentRegistry().getComponent(componentClassW);
        var compX   = world.componentRegistry().getComponent(componentClassX);
        var compY   = world.componentRegistry().getComponent(componentClassY);
        var compZ   = world.componentRegistry().getComponent(componentClassZ);
        var compAA  = world.componentRegistry().getComponent(componentClassAA);
        var compAB  = world.componentRegistry().getComponent(componentClassAB);
        var compAC  = world.componentRegistry().getComponent(componentClassAC);
        var compAD  = world.componentRegistry().getComponent(componentClassAD);
        var compAE  = world.componentRegistry().getComponent(componentClassAE);
        var compAF  = world.componentRegistry().getComponent(componentClassAF);

        // Component sizes are read once, when the observer is built, and captured by the callback.
        // The native callback then never consults the registry per row.
        long sizeA   = compA.size();
        long sizeB   = compB.size();
        long sizeC   = compC.size();
        long sizeD   = compD.size();
        long sizeE   = compE.size();
        long sizeF   = compF.size();
        long sizeG   = compG.size();
        long sizeH   = compH.size();
        long sizeI   = compI.size();
        long sizeJ   = compJ.size();
        long sizeK   = compK.size();
        long sizeL   = compL.size();
        long sizeM   = compM.size();
        long sizeN   = compN.size();
        long sizeO   = compO.size();
        long sizeP   = compP.size();
        long sizeQ   = compQ.size();
        long sizeR   = compR.size();
        long sizeS   = compS.size();
        long sizeT   = compT.size();
        long sizeU   = compU.size();
        long sizeV   = compV.size();
        long sizeW   = compW.size();
        long sizeX   = compX.size();
        long sizeY   = compY.size();
        long sizeZ   = compZ.size();
        long sizeAA  = compAA.size();
        long sizeAB  = compAB.size();
        long sizeAC  = compAC.size();
        long sizeAD  = compAD.size();
        long sizeAE  = compAE.size();
        long sizeAF  = compAF.size();

        // The upcall stub is allocated in the world's arena, so the native function pointer stays
        // valid as long as that arena. The stub is not tied to the lifetime of this builder.
        var cb = ecs_iter_action_t.allocate((MemorySegment it) -> {
            // enterIteration and exitIteration bracket every native invocation. The finally block
            // makes sure the exit runs even when the user callback throws, so the cache is never
            // left inside an iteration.
            world.viewCache().enterIteration();
            try {
                // Views are acquired inside the bracket on every invocation rather than once at
                // build time. The casts are unchecked because of generic erasure, so nothing here
                // verifies that the cached view really is a VA.
                VA   vA   = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB   vB   = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC   vC   = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD   vD   = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE   vE   = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF   vF   = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG   vG   = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH   vH   = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI   vI   = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ   vJ   = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK   vK   = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL   vL   = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM   vM   = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN   vN   = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO   vO   = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP   vP   = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ   vQ   = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR   vR   = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS   vS   = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT   vT   = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU   vU   = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV   vV   = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW   vW   = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX   vX   = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY   vY   = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ   vZ   = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA  vAA  = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB  vAB  = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC  vAC  = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                VAD  vAD  = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                VAE  vAE  = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);
                VAF  vAF  = (VAF) world.viewCache().acquireComponentMutView(componentClassAF);

                // A single Iter wraps the native iterator for this invocation and is passed
                // unchanged with each row index.
                Iter iter = iterFor(it);

                // Field indices 0 to 31 follow the order of the class parameters, so the query
                // terms must be declared in that same order. The size passed for each field is the
                // one the registry returned for that class.
                long baseA  = flecs_h.ecs_field_w_size(it, sizeA,  (byte) 0).address();
                long baseB  = flecs_h.ecs_field_w_size(it, sizeB,  (byte) 1).address();
                long baseC  = flecs_h.ecs_field_w_size(it, sizeC,  (byte) 2).address();
                long baseD  = flecs_h.ecs_field_w_size(it, sizeD,  (byte) 3).address();
                long baseE  = flecs_h.ecs_field_w_size(it, sizeE,  (byte) 4).address();
                long baseF  = flecs_h.ecs_field_w_size(it, sizeF,  (byte) 5).address();
                long baseG  = flecs_h.ecs_field_w_size(it, sizeG,  (byte) 6).address();
                long baseH  = flecs_h.ecs_field_w_size(it, sizeH,  (byte) 7).address();
                long baseI  = flecs_h.ecs_field_w_size(it, sizeI,  (byte) 8).address();
                long baseJ  = flecs_h.ecs_field_w_size(it, sizeJ,  (byte) 9).address();
                long baseK  = flecs_h.ecs_field_w_size(it, sizeK,  (byte) 10).address();
                long baseL  = flecs_h.ecs_field_w_size(it, sizeL,  (byte) 11).address();
                long baseM  = flecs_h.ecs_field_w_size(it, sizeM,  (byte) 12).address();
                long baseN  = flecs_h.ecs_field_w_size(it, sizeN,  (byte) 13).address();
                long baseO  = flecs_h.ecs_field_w_size(it, sizeO,  (byte) 14).address();
                long baseP  = flecs_h.ecs_field_w_size(it, sizeP,  (byte) 15).address();
                long baseQ  = flecs_h.ecs_field_w_size(it, sizeQ,  (byte) 16).address();
                long baseR  = flecs_h.ecs_field_w_size(it, sizeR,  (byte) 17).address();
                long baseS  = flecs_h.ecs_field_w_size(it, sizeS,  (byte) 18).address();
                long baseT  = flecs_h.ecs_field_w_size(it, sizeT,  (byte) 19).address();
                long baseU  = flecs_h.ecs_field_w_size(it, sizeU,  (byte) 20).address();
                long baseV  = flecs_h.ecs_field_w_size(it, sizeV,  (byte) 21).address();
                long baseW  = flecs_h.ecs_field_w_size(it, sizeW,  (byte) 22).address();
                long baseX  = flecs_h.ecs_field_w_size(it, sizeX,  (byte) 23).address();
                long baseY  = flecs_h.ecs_field_w_size(it, sizeY,  (byte) 24).address();
                long baseZ  = flecs_h.ecs_field_w_size(it, sizeZ,  (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26).address();
                long baseAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27).address();
                long baseAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28).address();
                long baseAD = flecs_h.ecs_field_w_size(it, sizeAD, (byte) 29).address();
                long baseAE = flecs_h.ecs_field_w_size(it, sizeAE, (byte) 30).address();
                long baseAF = flecs_h.ecs_field_w_size(it, sizeAF, (byte) 31).address();

                // The row count is read from the native iterator after the field pointers have
                // been taken. It bounds the index passed to the callback.
                int count = ecs_iter_t.count(it);

                // The self flag is taken per invocation because a field can be matched on the
                // entity itself in one call and from elsewhere in another. The stride and the
                // binding strategy below depend on this flag.
                boolean selfA   = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB   = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC   = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD   = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE   = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF   = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG   = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH   = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI   = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ   = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK   = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL   = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM   = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN   = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean selfO   = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean selfP   = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean selfQ   = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean selfR   = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean selfS   = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean selfT   = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean selfU   = flecs_h.ecs_field_is_self(it, (byte) 20);
                boolean selfV   = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean selfW   = flecs_h.ecs_field_is_self(it, (byte) 22);
                boolean selfX   = flecs_h.ecs_field_is_self(it, (byte) 23);
                boolean selfY   = flecs_h.ecs_field_is_self(it, (byte) 24);
                boolean selfZ   = flecs_h.ecs_field_is_self(it, (byte) 25);
                boolean selfAA  = flecs_h.ecs_field_is_self(it, (byte) 26);
                boolean selfAB  = flecs_h.ecs_field_is_self(it, (byte) 27);
                boolean selfAC  = flecs_h.ecs_field_is_self(it, (byte) 28);
                boolean selfAD  = flecs_h.ecs_field_is_self(it, (byte) 29);
                boolean selfAE  = flecs_h.ecs_field_is_self(it, (byte) 30);
                boolean selfAF  = flecs_h.ecs_field_is_self(it, (byte) 31);

                // Non-self fields point at one shared value, so their cursor does not advance.
                long curA   = baseA,   strideA   = selfA   ? sizeA   : 0;
                long curB   = baseB,   strideB   = selfB   ? sizeB   : 0;
                long curC   = baseC,   strideC   = selfC   ? sizeC   : 0;
                long curD   = baseD,   strideD   = selfD   ? sizeD   : 0;
                long curE   = baseE,   strideE   = selfE   ? sizeE   : 0;
                long curF   = baseF,   strideF   = selfF   ? sizeF   : 0;
                long curG   = baseG,   strideG   = selfG   ? sizeG   : 0;
                long curH   = baseH,   strideH   = selfH   ? sizeH   : 0;
                long curI   = baseI,   strideI   = selfI   ? sizeI   : 0;
                long curJ   = baseJ,   strideJ   = selfJ   ? sizeJ   : 0;
                long curK   = baseK,   strideK   = selfK   ? sizeK   : 0;
                long curL   = baseL,   strideL   = selfL   ? sizeL   : 0;
                long curM   = baseM,   strideM   = selfM   ? sizeM   : 0;
                long curN   = baseN,   strideN   = selfN   ? sizeN   : 0;
                long curO   = baseO,   strideO   = selfO   ? sizeO   : 0;
                long curP   = baseP,   strideP   = selfP   ? sizeP   : 0;
                long curQ   = baseQ,   strideQ   = selfQ   ? sizeQ   : 0;
                long curR   = baseR,   strideR   = selfR   ? sizeR   : 0;
                long curS   = baseS,   strideS   = selfS   ? sizeS   : 0;
                long curT   = baseT,   strideT   = selfT   ? sizeT   : 0;
                long curU   = baseU,   strideU   = selfU   ? sizeU   : 0;
                long curV   = baseV,   strideV   = selfV   ? sizeV   : 0;
                long curW   = baseW,   strideW   = selfW   ? sizeW   : 0;
                long curX   = baseX,   strideX   = selfX   ? sizeX   : 0;
                long curY   = baseY,   strideY   = selfY   ? sizeY   : 0;
                long curZ   = baseZ,   strideZ   = selfZ   ? sizeZ   : 0;
                long curAA  = baseAA,  strideAA  = selfAA  ? sizeAA  : 0;
                long curAB  = baseAB,  strideAB  = selfAB  ? sizeAB  : 0;
                long curAC  = baseAC,  strideAC  = selfAC  ? sizeAC  : 0;
                long curAD  = baseAD,  strideAD  = selfAD  ? sizeAD  : 0;
                long curAE  = baseAE,  strideAE  = selfAE  ? sizeAE  : 0;
                long curAF  = baseAF,  strideAF  = selfAF  ? sizeAF  : 0;

                // Shared fields are bound once here, before the loop, because their stride is zero
                // and the address would not change from row to row. Self fields are left unset
                // until the loop binds each row.
                if (!selfA)   vA.setBaseAddress(baseA);
                if (!selfB)   vB.setBaseAddress(baseB);
                if (!selfC)   vC.setBaseAddress(baseC);
                if (!selfD)   vD.setBaseAddress(baseD);
                if (!selfE)   vE.setBaseAddress(baseE);
                if (!selfF)   vF.setBaseAddress(baseF);
                if (!selfG)   vG.setBaseAddress(baseG);
                if (!selfH)   vH.setBaseAddress(baseH);
                if (!selfI)   vI.setBaseAddress(baseI);
                if (!selfJ)   vJ.setBaseAddress(baseJ);
                if (!selfK)   vK.setBaseAddress(baseK);
                if (!selfL)   vL.setBaseAddress(baseL);
                if (!selfM)   vM.setBaseAddress(baseM);
                if (!selfN)   vN.setBaseAddress(baseN);
                if (!selfO)   vO.setBaseAddress(baseO);
                if (!selfP)   vP.setBaseAddress(baseP);
                if (!selfQ)   vQ.setBaseAddress(baseQ);
                if (!selfR)   vR.setBaseAddress(baseR);
                if (!selfS)   vS.setBaseAddress(baseS);
                if (!selfT)   vT.setBaseAddress(baseT);
                if (!selfU)   vU.setBaseAddress(baseU);
                if (!selfV)   vV.setBaseAddress(baseV);
                if (!selfW)   vW.setBaseAddress(baseW);
                if (!selfX)   vX.setBaseAddress(baseX);
                if (!selfY)   vY.setBaseAddress(baseY);
                if (!selfZ)   vZ.setBaseAddress(baseZ);
                if (!selfAA)  vAA.setBaseAddress(baseAA);
                if (!selfAB)  vAB.setBaseAddress(baseAB);
                if (!selfAC)  vAC.setBaseAddress(baseAC);
                if (!selfAD)  vAD.setBaseAddress(baseAD);
                if (!selfAE)  vAE.setBaseAddress(baseAE);
                if (!selfAF)  vAF.setBaseAddress(baseAF);

                // When count is zero the loop does not run: the views are acquired and the fields
                // queried, but the callback is never invoked.
                for (int i = 0; i < count; i++) {
                    // Each self view is moved to the current row before the callback runs, so the
                    // callback always sees row i. The same view object is reused for every row, so
                    // any reference the callback keeps will point at a later row after it returns.
                    if (selfA)   vA.setBaseAddress(curA);
                    if (selfB)   vB.setBaseAddress(curB);
                    if (selfC)   vC.setBaseAddress(curC);
                    if (selfD)   vD.setBaseAddress(curD);
                    if (selfE)   vE.setBaseAddress(curE);
                    if (selfF)   vF.setBaseAddress(curF);
                    if (selfG)   vG.setBaseAddress(curG);
                    if (selfH)   vH.setBaseAddress(curH);
                    if (selfI)   vI.setBaseAddress(curI);
                    if (selfJ)   vJ.setBaseAddress(curJ);
                    if (selfK)   vK.setBaseAddress(curK);
                    if (selfL)   vL.setBaseAddress(curL);
                    if (selfM)   vM.setBaseAddress(curM);
                    if (selfN)   vN.setBaseAddress(curN);
                    if (selfO)   vO.setBaseAddress(curO);
                    if (selfP)   vP.setBaseAddress(curP);
                    if (selfQ)   vQ.setBaseAddress(curQ);
                    if (selfR)   vR.setBaseAddress(curR);
                    if (selfS)   vS.setBaseAddress(curS);
                    if (selfT)   vT.setBaseAddress(curT);
                    if (selfU)   vU.setBaseAddress(curU);
                    if (selfV)   vV.setBaseAddress(curV);
                    if (selfW)   vW.setBaseAddress(curW);
                    if (selfX)   vX.setBaseAddress(curX);
                    if (selfY)   vY.setBaseAddress(curY);
                    if (selfZ)   vZ.setBaseAddress(curZ);
                    if (selfAA)  vAA.setBaseAddress(curAA);
                    if (selfAB)  vAB.setBaseAddress(curAB);
                    if (selfAC)  vAC.setBaseAddress(curAC);
                    if (selfAD)  vAD.setBaseAddress(curAD);
                    if (selfAE)  vAE.setBaseAddress(curAE);
                    if (selfAF)  vAF.setBaseAddress(curAF);

                    callback.accept(iter, i,
                            vA, vB, vC, vD, vE, vF, vG, vH,
                            vI, vJ, vK, vL, vM, vN, vO, vP,
                            vQ, vR, vS, vT, vU, vV, vW, vX,
                            vY, vZ, vAA, vAB, vAC, vAD, vAE, vAF);

                    // Cursors advance only after the callback, so row i is read at base + i *
                    // size. With a 12-byte component, row 3 starts 36 bytes past the base. Shared
                    // fields add zero and stay on their single value.
                    curA += strideA;   curB += strideB;   curC += strideC;   curD += strideD;
                    curE += strideE;   curF += strideF;   curG += strideG;   curH += strideH;
                    curI += strideI;   curJ += strideJ;   curK += strideK;   curL += strideL;
                    curM += strideM;   curN += strideN;   curO += strideO;   curP += strideP;
                    curQ += strideQ;   curR += strideR;   curS += strideS;   curT += strideT;
                    curU += strideU;   curV += strideV;   curW += strideW;   curX += strideX;
                    curY += strideY;   curZ += strideZ;   curAA += strideAA; curAB += strideAB;
                    curAC += strideAC; curAD += strideAD; curAE += strideAE; curAF += strideAF;
                }
            } finally {
                // Runs whether the loop finished or the callback threw, pairing with
                // enterIteration above.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build is called, because build
        // works from the contents of desc.
        ecs_observer_desc_t.callback(desc, cb);
        return build();
    }

    /**
     * This variant invokes the callback once per row with only the Iter and the row index. It
     * reads no fields and does not enter the view cache, so the callback has to fetch any
     * component data itself.
     */
    public Observer each(IterWithIndexCallback callback) {
        var cb = ecs_iter_action_t.allocate((MemorySegment it) -> {
            Iter iter = iterFor(it);
            int count = ecs_iter_t.count(it);
            // When count is zero the callback is not invoked for this event.
            for (int i = 0; i < count; i++) {
                callback.accept(iter, i);
            }
        }, world.arena());

        // As with eachView, the callback is installed in desc before build reads the descriptor.
        ecs_observer_desc_t.callback(desc, cb);
        return build();
    }
}
