package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Observer builder base that fills the native observer descriptor held in desc.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives eighteen component views, one per class argument,
     * for every matched row. Views for self-owned fields move row by row, while views for other
     * fields stay on their single value.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                      Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                      Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                      Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                      Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                      Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                      ComponentView18Callback<VA, VB, VC, VD, VE, VF,
                              VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {

        // Components are resolved once, when the observer is built, not on each event.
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

        // Sizes are read once here and captured by the stub. They serve both as the size argument
        // to ecs_field_w_size and as the per-row stride.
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

        // The native stub is allocated in the world's arena. It therefore stays callable for as
        // long as that arena lives, not just for the length of this call.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((iterSegment) -> {
            // Every entry into iteration is paired with the exit in the finally block, so an
            // exception thrown by the callback still leaves the view cache balanced.
            this.world.viewCache().enterIteration();
            try {

                // The views are fetched from the cache on each invocation of the stub, after
                // entering iteration, rather than once at build time. The casts are unchecked, so
                // each view type parameter has to match the view the cache returns for its class.
                VA cachedA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB cachedB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC cachedC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD cachedD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE cachedE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF cachedF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG cachedG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH cachedH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI cachedI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ cachedJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK cachedK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL cachedL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM cachedM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN cachedN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO cachedO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP cachedP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ cachedQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR cachedR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);

                // Field indices 0 to 17 follow the order of the class arguments: A is field 0 and
                // R is field 17. The size passed with each index is the size of that same
                // component.
                long ptrToA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                long ptrToB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                long ptrToC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                long ptrToD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                long ptrToE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                long ptrToF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                long ptrToG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                long ptrToH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                long ptrToI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                long ptrToJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                long ptrToK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                long ptrToL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                long ptrToM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                long ptrToN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                long ptrToO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                long ptrToP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                long ptrToQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                long ptrToR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();

                // An iterator without a table still invokes the callback once
                int count = ecs_iter_t.count(iterSegment);
                // Only a missing table forces one call. A table with zero rows still runs the loop
                // zero times.
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) count = 1;

                boolean aIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean bIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean cIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean dIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean eIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean fIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean gIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean hIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean iIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean jIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean kIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean lIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean mIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean nIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean oIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean pIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean qIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean rIsSelf = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);

                // A field that is not matched on the entity itself holds one shared value, so its
                // stride is 0 and its view is pointed there once, before the loop. A self field
                // steps by its component size per row: with sizeA 12 and count 3, view A reads at
                // ptrToA, ptrToA + 12 and ptrToA + 24.
                long addA = aIsSelf ? sizeA : 0; long basePtrA = ptrToA; if (!aIsSelf) cachedA.setBaseAddress(ptrToA);
                long addB = bIsSelf ? sizeB : 0; long basePtrB = ptrToB; if (!bIsSelf) cachedB.setBaseAddress(ptrToB);
                long addC = cIsSelf ? sizeC : 0; long basePtrC = ptrToC; if (!cIsSelf) cachedC.setBaseAddress(ptrToC);
                long addD = dIsSelf ? sizeD : 0; long basePtrD = ptrToD; if (!dIsSelf) cachedD.setBaseAddress(ptrToD);
                long addE = eIsSelf ? sizeE : 0; long basePtrE = ptrToE; if (!eIsSelf) cachedE.setBaseAddress(ptrToE);
                long addF = fIsSelf ? sizeF : 0; long basePtrF = ptrToF; if (!fIsSelf) cachedF.setBaseAddress(ptrToF);
                long addG = gIsSelf ? sizeG : 0; long basePtrG = ptrToG; if (!gIsSelf) cachedG.setBaseAddress(ptrToG);
                long addH = hIsSelf ? sizeH : 0; long basePtrH = ptrToH; if (!hIsSelf) cachedH.setBaseAddress(ptrToH);
                long addI = iIsSelf ? sizeI : 0; long basePtrI = ptrToI; if (!iIsSelf) cachedI.setBaseAddress(ptrToI);
                long addJ = jIsSelf ? sizeJ : 0; long basePtrJ = ptrToJ; if (!jIsSelf) cachedJ.setBaseAddress(ptrToJ);
                long addK = kIsSelf ? sizeK : 0; long basePtrK = ptrToK; if (!kIsSelf) cachedK.setBaseAddress(ptrToK);
                long addL = lIsSelf ? sizeL : 0; long basePtrL = ptrToL; if (!lIsSelf) cachedL.setBaseAddress(ptrToL);
                long addM = mIsSelf ? sizeM : 0; long basePtrM = ptrToM; if (!mIsSelf) cachedM.setBaseAddress(ptrToM);
                long addN = nIsSelf ? sizeN : 0; long basePtrN = ptrToN; if (!nIsSelf) cachedN.setBaseAddress(ptrToN);
                long addO = oIsSelf ? sizeO : 0; long basePtrO = ptrToO; if (!oIsSelf) cachedO.setBaseAddress(ptrToO);
                long addP = pIsSelf ? sizeP : 0; long basePtrP = ptrToP; if (!pIsSelf) cachedP.setBaseAddress(ptrToP);
                long addQ = qIsSelf ? sizeQ : 0; long basePtrQ = ptrToQ; if (!qIsSelf) cachedQ.setBaseAddress(ptrToQ);
                long addR = rIsSelf ? sizeR : 0; long basePtrR = ptrToR; if (!rIsSelf) cachedR.setBaseAddress(ptrToR);

                // Every callback gets the same eighteen view objects, and only their base
                // addresses move. A view kept after one call will show whichever row it was moved
                // to last.
                for (int i = 0; i < count; i++) {
                    // Self views are reset on every row before the callback runs, so the callback
                    // always sees the current row even if it moved a view's address itself.
                    if (aIsSelf) cachedA.setBaseAddress(basePtrA);
                    if (bIsSelf) cachedB.setBaseAddress(basePtrB);
                    if (cIsSelf) cachedC.setBaseAddress(basePtrC);
                    if (dIsSelf) cachedD.setBaseAddress(basePtrD);
                    if (eIsSelf) cachedE.setBaseAddress(basePtrE);
                    if (fIsSelf) cachedF.setBaseAddress(basePtrF);
                    if (gIsSelf) cachedG.setBaseAddress(basePtrG);
                    if (hIsSelf) cachedH.setBaseAddress(basePtrH);
                    if (iIsSelf) cachedI.setBaseAddress(basePtrI);
                    if (jIsSelf) cachedJ.setBaseAddress(basePtrJ);
                    if (kIsSelf) cachedK.setBaseAddress(basePtrK);
                    if (lIsSelf) cachedL.setBaseAddress(basePtrL);
                    if (mIsSelf) cachedM.setBaseAddress(basePtrM);
                    if (nIsSelf) cachedN.setBaseAddress(basePtrN);
                    if (oIsSelf) cachedO.setBaseAddress(basePtrO);
                    if (pIsSelf) cachedP.setBaseAddress(basePtrP);
                    if (qIsSelf) cachedQ.setBaseAddress(basePtrQ);
                    if (rIsSelf) cachedR.setBaseAddress(basePtrR);

                    callback.accept(cachedA, cachedB, cachedC, cachedD, cachedE, cachedF, cachedG, cachedH,
                            cachedI, cachedJ, cachedK, cachedL, cachedM, cachedN, cachedO, cachedP, cachedQ, cachedR);
                    
                    // Pointers advance only after the callback, so row 0 reads each field at its
                    // start.
                    basePtrA += addA; basePtrB += addB; basePtrC += addC; basePtrD += addD; basePtrE += addE;
                    basePtrF += addF; basePtrG += addG; basePtrH += addH; basePtrI += addI; basePtrJ += addJ;
                    basePtrK += addK; basePtrL += addL; basePtrM += addM; basePtrN += addN; basePtrO += addO;
                    basePtrP += addP; basePtrQ += addQ; basePtrR += addR;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // This sets the callback on the shared descriptor, replacing any callback stored there
        // before, and build() has to run after it.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
