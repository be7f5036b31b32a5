package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders that install a Java callback into the native observer descriptor
 * before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor; eachView writes its callback field, and build() is expected to
     * read it.
     */
    protected final MemorySegment desc;

    // Registers an observer callback over 22 component types. The callback receives each matched
    // entity with a view per component, then the observer is built.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView>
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
            ComponentView22WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback
    ) {
        // Component lookups and sizes are resolved once, when the observer is built, so each
        // native callback avoids repeated registry lookups.
        var componentA = world.componentRegistry().getComponent(componentClassA);
        var componentB = world.componentRegistry().getComponent(componentClassB);
        var componentC = world.componentRegistry().getComponent(componentClassC);
        var componentD = world.componentRegistry().getComponent(componentClassD);
        var componentE = world.componentRegistry().getComponent(componentClassE);
        var componentF = world.componentRegistry().getComponent(componentClassF);
        var componentG = world.componentRegistry().getComponent(componentClassG);
        var componentH = world.componentRegistry().getComponent(componentClassH);
        var componentI = world.componentRegistry().getComponent(componentClassI);
        var componentJ = world.componentRegistry().getComponent(componentClassJ);
        var componentK = world.componentRegistry().getComponent(componentClassK);
        var componentL = world.componentRegistry().getComponent(componentClassL);
        var componentM = world.componentRegistry().getComponent(componentClassM);
        var componentN = world.componentRegistry().getComponent(componentClassN);
        var componentO = world.componentRegistry().getComponent(componentClassO);
        var componentP = world.componentRegistry().getComponent(componentClassP);
        var componentQ = world.componentRegistry().getComponent(componentClassQ);
        var componentR = world.componentRegistry().getComponent(componentClassR);
        var componentS = world.componentRegistry().getComponent(componentClassS);
        var componentT = world.componentRegistry().getComponent(componentClassT);
        var componentU = world.componentRegistry().getComponent(componentClassU);
        var componentV = world.componentRegistry().getComponent(componentClassV);

        // Sizes are captured as locals for the lambda and serve both as the expected field size
        // and as the per-entity stride.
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

        // The stub lives in the world arena because native code calls it after this method
        // returns, for as long as the observer exists.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Every acquire below happens after enterIteration, and the finally block pairs it
            // with exitIteration even when the callback throws.
            world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH vH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI vI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ vJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK vK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL vL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM vM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN vN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO vO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP vP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ vQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR vR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS vS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT vT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU vU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV vV = (VV) world.viewCache().acquireComponentMutView(componentClassV);

                // Entity ids are read as longs, one per row, indexed the same as the self fields.
                MemorySegment entities = ecs_iter_t.entities(iterSegment);
                // Field indexes 0 to 21 pair with componentClassA to componentClassV in argument
                // order. That order must match the term order of the observer's query, or views
                // will read another component's memory.
                long basePtrA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                long basePtrB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                long basePtrC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                long basePtrD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                long basePtrE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                long basePtrF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                long basePtrG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                long basePtrH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                long basePtrI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                long basePtrJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                long basePtrK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                long basePtrL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                long basePtrM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                long basePtrN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                long basePtrO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                long basePtrP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                long basePtrQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                long basePtrR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                long basePtrS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                long basePtrT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                long basePtrU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                long basePtrV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();

                // With a count of zero the loop never runs, but non-self views are still rebased
                // below.
                int count = ecs_iter_t.count(iterSegment);

                // A field that is not self comes from another entity, so it holds one value shared
                // by every row in this batch instead of one value per row.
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

                // A self field advances by its component size per row, and a shared field stays
                // put. For example, with sizeA of 12 and isSelfA true, row 3 reads basePtrA + 36;
                // with isSelfA false, every row reads basePtrA.
                long strideA = isSelfA ? sizeA : 0L;
                long currentPtrA = basePtrA;
                // A shared field's address never changes within the batch, so its view is rebased
                // once here instead of on every row.
                if (!isSelfA) vA.setBaseAddress(basePtrA);

                long strideB = isSelfB ? sizeB : 0L;
                long currentPtrB = basePtrB;
                if (!isSelfB) vB.setBaseAddress(basePtrB);

                long strideC = isSelfC ? sizeC : 0L;
                long currentPtrC = basePtrC;
                if (!isSelfC) vC.setBaseAddress(basePtrC);

                long strideD = isSelfD ? sizeD : 0L;
                long currentPtrD = basePtrD;
                if (!isSelfD) vD.setBaseAddress(basePtrD);

                long strideE = isSelfE ? sizeE : 0L;
                long currentPtrE = basePtrE;
                if (!isSelfE) vE.setBaseAddress(basePtrE);

                long strideF = isSelfF ? sizeF : 0L;
                long currentPtrF = basePtrF;
                if (!isSelfF) vF.setBaseAddress(basePtrF);

                long strideG = isSelfG ? sizeG : 0L;
                long currentPtrG = basePtrG;
                if (!isSelfG) vG.setBaseAddress(basePtrG);

                long strideH = isSelfH ? sizeH : 0L;
                long currentPtrH = basePtrH;
                if (!isSelfH) vH.setBaseAddress(basePtrH);

                long strideI = isSelfI ? sizeI : 0L;
                long currentPtrI = basePtrI;
                if (!isSelfI) vI.setBaseAddress(basePtrI);

                long strideJ = isSelfJ ? sizeJ : 0L;
                long currentPtrJ = basePtrJ;
                if (!isSelfJ) vJ.setBaseAddress(basePtrJ);

                long strideK = isSelfK ? sizeK : 0L;
                long currentPtrK = basePtrK;
                if (!isSelfK) vK.setBaseAddress(basePtrK);

                long strideL = isSelfL ? sizeL : 0L;
                long currentPtrL = basePtrL;
                if (!isSelfL) vL.setBaseAddress(basePtrL);

                long strideM = isSelfM ? sizeM : 0L;
                long currentPtrM = basePtrM;
                if (!isSelfM) vM.setBaseAddress(basePtrM);

                long strideN = isSelfN ? sizeN : 0L;
                long currentPtrN = basePtrN;
                if (!isSelfN) vN.setBaseAddress(basePtrN);

                long strideO = isSelfO ? sizeO : 0L;
                long currentPtrO = basePtrO;
                if (!isSelfO) vO.setBaseAddress(basePtrO);

                long strideP = isSelfP ? sizeP : 0L;
                long currentPtrP = basePtrP;
                if (!isSelfP) vP.setBaseAddress(basePtrP);

                long strideQ = isSelfQ ? sizeQ : 0L;
                long currentPtrQ = basePtrQ;
                if (!isSelfQ) vQ.setBaseAddress(basePtrQ);

                long strideR = isSelfR ? sizeR : 0L;
                long currentPtrR = basePtrR;
                if (!isSelfR) vR.setBaseAddress(basePtrR);

                long strideS = isSelfS ? sizeS : 0L;
                long currentPtrS = basePtrS;
                if (!isSelfS) vS.setBaseAddress(basePtrS);

                long strideT = isSelfT ? sizeT : 0L;
                long currentPtrT = basePtrT;
                if (!isSelfT) vT.setBaseAddress(basePtrT);

                long strideU = isSelfU ? sizeU : 0L;
                long currentPtrU = basePtrU;
                if (!isSelfU) vU.setBaseAddress(basePtrU);

                long strideV = isSelfV ? sizeV : 0L;
                long currentPtrV = basePtrV;
                if (!isSelfV) vV.setBaseAddress(basePtrV);

                // Only self fields are rebased per row. Shared views keep the address set before
                // the loop.
                for (int i = 0; i < count; i++) {
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    if (isSelfA) vA.setBaseAddress(currentPtrA);
                    if (isSelfB) vB.setBaseAddress(currentPtrB);
                    if (isSelfC) vC.setBaseAddress(currentPtrC);
                    if (isSelfD) vD.setBaseAddress(currentPtrD);
                    if (isSelfE) vE.setBaseAddress(currentPtrE);
                    if (isSelfF) vF.setBaseAddress(currentPtrF);
                    if (isSelfG) vG.setBaseAddress(currentPtrG);
                    if (isSelfH) vH.setBaseAddress(currentPtrH);
                    if (isSelfI) vI.setBaseAddress(currentPtrI);
                    if (isSelfJ) vJ.setBaseAddress(currentPtrJ);
                    if (isSelfK) vK.setBaseAddress(currentPtrK);
                    if (isSelfL) vL.setBaseAddress(currentPtrL);
                    if (isSelfM) vM.setBaseAddress(currentPtrM);
                    if (isSelfN) vN.setBaseAddress(currentPtrN);
                    if (isSelfO) vO.setBaseAddress(currentPtrO);
                    if (isSelfP) vP.setBaseAddress(currentPtrP);
                    if (isSelfQ) vQ.setBaseAddress(currentPtrQ);
                    if (isSelfR) vR.setBaseAddress(currentPtrR);
                    if (isSelfS) vS.setBaseAddress(currentPtrS);
                    if (isSelfT) vT.setBaseAddress(currentPtrT);
                    if (isSelfU) vU.setBaseAddress(currentPtrU);
                    if (isSelfV) vV.setBaseAddress(currentPtrV);
                    // The same view objects are passed for every row and rebased in place, so a
                    // callback that keeps a view past its own call will see later rows' data.
                    callback.accept(entityId, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV);
                    // Pointers advance after the callback, so row i is always read at base + i *
                    // stride. Shared fields add 0.
                    currentPtrA += strideA;
                    currentPtrB += strideB;
                    currentPtrC += strideC;
                    currentPtrD += strideD;
                    currentPtrE += strideE;
                    currentPtrF += strideF;
                    currentPtrG += strideG;
                    currentPtrH += strideH;
                    currentPtrI += strideI;
                    currentPtrJ += strideJ;
                    currentPtrK += strideK;
                    currentPtrL += strideL;
                    currentPtrM += strideM;
                    currentPtrN += strideN;
                    currentPtrO += strideO;
                    currentPtrP += strideP;
                    currentPtrQ += strideQ;
                    currentPtrR += strideR;
                    currentPtrS += strideS;
                    currentPtrT += strideT;
                    currentPtrU += strideU;
                    currentPtrV += strideV;
                }
            } finally {
                // Runs on both normal return and exception, keeping the view cache's iteration
                // count balanced.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback has to be stored in the descriptor before build(), which creates the
        // observer from it.
        ecs_observer_desc_t.callback(desc, callbackStub);

        return this.build();
    }
}
