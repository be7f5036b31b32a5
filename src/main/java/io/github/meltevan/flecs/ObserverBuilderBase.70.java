package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Holds the native observer descriptor and adds the typed per-entity callback on top of the
 * term-building methods inherited from QueryTermBuilder.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /** The {@code ecs_observer_desc_t} segment being configured. */
    protected final MemorySegment desc;

    /**
     * Sets the specialized per-type entity callback and creates the observer.
     *
     * @param <A>               first component type
     * @param <VA>              first component view type
     * @param <B>               second component type
     * @param <VB>              second component view type
     * @param <C>               third component type
     * @param <VC>              third component view type
     * @param <D>               fourth component type
     * @param <VD>              fourth component view type
     * @param <E>               fifth component type
     * @param <VE>              fifth component view type
     * @param <F>               sixth component type
     * @param <VF>              sixth component view type
     * @param <G>               seventh component type
     * @param <VG>              seventh component view type
     * @param <H>               eighth component type
     * @param <VH>              eighth component view type
     * @param <I>               ninth component type
     * @param <VI>              ninth component view type
     * @param <J>               tenth component type
     * @param <VJ>              tenth component view type
     * @param <K>               eleventh component type
     * @param <VK>              eleventh component view type
     * @param <L>               twelfth component type
     * @param <VL>              twelfth component view type
     * @param <M>               thirteenth component type
     * @param <VM>              thirteenth component view type
     * @param <N>               fourteenth component type
     * @param <VN>              fourteenth component view type
     * @param <O>               fifteenth component type
     * @param <VO>              fifteenth component view type
     * @param <P>               sixteenth component type
     * @param <VP>              sixteenth component view type
     * @param <Q>               seventeenth component type
     * @param <VQ>              seventeenth component view type
     * @param <R>               eighteenth component type
     * @param <VR>              eighteenth component view type
     * @param <S>               nineteenth component type
     * @param <VS>              nineteenth component view type
     * @param <T>               twentieth component type
     * @param <VT>              twentieth component view type
     * @param <U>               twenty-first component type
     * @param <VU>              twenty-first component view type
     * @param <V>               twenty-second component type
     * @param <VV>              twenty-second component view type
     * @param <W>               twenty-third component type
     * @param <VW>              twenty-third component view type
     * @param componentClassA   first component type
     * @param componentClassB   second component type
     * @param componentClassC   third component type
     * @param componentClassD   fourth component type
     * @param componentClassE   fifth component type
     * @param componentClassF   sixth component type
     * @param componentClassG   seventh component type
     * @param componentClassH   eighth component type
     * @param componentClassI   ninth component type
     * @param componentClassJ   tenth component type
     * @param componentClassK   eleventh component type
     * @param componentClassL   twelfth component type
     * @param componentClassM   thirteenth component type
     * @param componentClassN   fourteenth component type
     * @param componentClassO   fifteenth component type
     * @param componentClassP   sixteenth component type
     * @param componentClassQ   seventeenth component type
     * @param componentClassR   eighteenth component type
     * @param componentClassS   nineteenth component type
     * @param componentClassT   twentieth component type
     * @param componentClassU   twenty-first component type
     * @param componentClassV   twenty-second component type
     * @param componentClassW   twenty-third component type
     * @param callback          specialized per-type callback
     * @return                  created observer
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW,
            ComponentView23WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK,
                    VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> callback) {
        // Components are resolved and their sizes read once, when the observer is built, and the
        // lambda captures them. No registry lookup runs on each event.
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
        // Each size is the byte stride between consecutive entities for a self field. The same
        // value is passed to the native field accessor, so the two always agree.
        long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
        long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size();
        long sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size();
        long sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();
        long sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size();
        long sizeP = componentP.size(), sizeQ = componentQ.size(), sizeR = componentR.size();
        long sizeS = componentS.size(), sizeT = componentT.size(), sizeU = componentU.size();
        long sizeV = componentV.size(), sizeW = componentW.size();

        // The upcall stub is allocated in the world's arena. It therefore stays callable for as
        // long as that arena is open, which must outlast every event this observer can receive.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                iterInPlaceSegment -> {
                    // Entry and exit of the view cache are paired in try/finally, so a callback
                    // that throws still leaves the cache balanced for the next invocation.
                    world.viewCache().enterIteration();
                    try {
                        // The views are acquired per native invocation rather than once at build
                        // time. Generic types are erased, so these casts are not checked here; a
                        // view of the wrong type only fails where the callback uses it.
                        VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                        VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                        VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                        VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                        VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                        VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                        VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                        VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                        VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                        VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                        VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                        VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                        VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                        VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                        VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                        VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                        VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                        VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                        VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                        VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                        VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                        VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                        VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                        // One Iter wrapper serves every row of this invocation; the row is told
                        // apart by the index passed to the callback.
                        Iter iterObject = iterFor(iterInPlaceSegment);

                        // Field indices 0 to 22 follow the order of the component classes passed
                        // in, so the terms of the query must be declared in that same order.
                        // Otherwise a view reads memory laid out for another component. Each size
                        // is handed to the native call so the field is read at the size this side
                        // expects.
                        long baseA = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeA, (byte) 0).address();
                        long baseB = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeB, (byte) 1).address();
                        long baseC = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeC, (byte) 2).address();
                        long baseD = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeD, (byte) 3).address();
                        long baseE = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeE, (byte) 4).address();
                        long baseF = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeF, (byte) 5).address();
                        long baseG = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeG, (byte) 6).address();
                        long baseH = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeH, (byte) 7).address();
                        long baseI = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeI, (byte) 8).address();
                        long baseJ = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeJ, (byte) 9).address();
                        long baseK = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeK, (byte) 10).address();
                        long baseL = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeL, (byte) 11).address();
                        long baseM = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeM, (byte) 12).address();
                        long baseN = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeN, (byte) 13).address();
                        long baseO = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeO, (byte) 14).address();
                        long baseP = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeP, (byte) 15).address();
                        long baseQ = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeQ, (byte) 16).address();
                        long baseR = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeR, (byte) 17).address();
                        long baseS = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeS, (byte) 18).address();
                        long baseT = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeT, (byte) 19).address();
                        long baseU = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeU, (byte) 20).address();
                        long baseV = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeV, (byte) 21).address();
                        long baseW = flecs_h.ecs_field_w_size(iterInPlaceSegment, sizeW, (byte) 22).address();

                        // With a count of 0 the loop body never runs and the callback is not
                        // called. The views are still acquired, and shared fields have already
                        // been rebased.
                        int entityCount = ecs_iter_t.count(iterInPlaceSegment);

                        // The byte casts match the native field index type; indices up to 22 fit
                        // without overflow.
                        boolean isSelfA = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 6);
                        boolean isSelfH = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 7);
                        boolean isSelfI = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 8);
                        boolean isSelfJ = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 9);
                        boolean isSelfK = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 10);
                        boolean isSelfL = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 11);
                        boolean isSelfM = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 12);
                        boolean isSelfN = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 13);
                        boolean isSelfO = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 14);
                        boolean isSelfP = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 15);
                        boolean isSelfQ = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 16);
                        boolean isSelfR = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 17);
                        boolean isSelfS = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 18);
                        boolean isSelfT = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 19);
                        boolean isSelfU = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 20);
                        boolean isSelfV = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 21);
                        boolean isSelfW = flecs_h.ecs_field_is_self(iterInPlaceSegment, (byte) 22);

                        // A field matched on the iterated entities themselves ("self") holds one
                        // value per entity, so its pointer advances by the component size each
                        // row; any other field resolves to a single value shared by every entity
                        // in this call, so its stride is 0 and its view is rebased once, here,
                        // before the loop. With sizeA = 8, row 3 of a self field A reads baseA +
                        // 24, while a shared field reads baseA on every row.
                        long strideA = isSelfA ? sizeA : 0L, currentA = baseA;
                        // Shared views are set before the loop and never touched inside it.
                        if (!isSelfA) componentViewA.setBaseAddress(baseA);
                        long strideB = isSelfB ? sizeB : 0L, currentB = baseB;
                        if (!isSelfB) componentViewB.setBaseAddress(baseB);
                        long strideC = isSelfC ? sizeC : 0L, currentC = baseC;
                        if (!isSelfC) componentViewC.setBaseAddress(baseC);
                        long strideD = isSelfD ? sizeD : 0L, currentD = baseD;
                        if (!isSelfD) componentViewD.setBaseAddress(baseD);
                        long strideE = isSelfE ? sizeE : 0L, currentE = baseE;
                        if (!isSelfE) componentViewE.setBaseAddress(baseE);
                        long strideF = isSelfF ? sizeF : 0L, currentF = baseF;
                        if (!isSelfF) componentViewF.setBaseAddress(baseF);
                        long strideG = isSelfG ? sizeG : 0L, currentG = baseG;
                        if (!isSelfG) componentViewG.setBaseAddress(baseG);
                        long strideH = isSelfH ? sizeH : 0L, currentH = baseH;
                        if (!isSelfH) componentViewH.setBaseAddress(baseH);
                        long strideI = isSelfI ? sizeI : 0L, currentI = baseI;
                        if (!isSelfI) componentViewI.setBaseAddress(baseI);
                        long strideJ = isSelfJ ? sizeJ : 0L, currentJ = baseJ;
                        if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                        long strideK = isSelfK ? sizeK : 0L, currentK = baseK;
                        if (!isSelfK) componentViewK.setBaseAddress(baseK);
                        long strideL = isSelfL ? sizeL : 0L, currentL = baseL;
                        if (!isSelfL) componentViewL.setBaseAddress(baseL);
                        long strideM = isSelfM ? sizeM : 0L, currentM = baseM;
                        if (!isSelfM) componentViewM.setBaseAddress(baseM);
                        long strideN = isSelfN ? sizeN : 0L, currentN = baseN;
                        if (!isSelfN) componentViewN.setBaseAddress(baseN);
                        long strideO = isSelfO ? sizeO : 0L, currentO = baseO;
                        if (!isSelfO) componentViewO.setBaseAddress(baseO);
                        long strideP = isSelfP ? sizeP : 0L, currentP = baseP;
                        if (!isSelfP) componentViewP.setBaseAddress(baseP);
                        long strideQ = isSelfQ ? sizeQ : 0L, currentQ = baseQ;
                        if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                        long strideR = isSelfR ? sizeR : 0L, currentR = baseR;
                        if (!isSelfR) componentViewR.setBaseAddress(baseR);
                        long strideS = isSelfS ? sizeS : 0L, currentS = baseS;
                        if (!isSelfS) componentViewS.setBaseAddress(baseS);
                        long strideT = isSelfT ? sizeT : 0L, currentT = baseT;
                        if (!isSelfT) componentViewT.setBaseAddress(baseT);
                        long strideU = isSelfU ? sizeU : 0L, currentU = baseU;
                        if (!isSelfU) componentViewU.setBaseAddress(baseU);
                        long strideV = isSelfV ? sizeV : 0L, currentV = baseV;
                        if (!isSelfV) componentViewV.setBaseAddress(baseV);
                        long strideW = isSelfW ? sizeW : 0L, currentW = baseW;
                        if (!isSelfW) componentViewW.setBaseAddress(baseW);

                        for (int i = 0; i < entityCount; i++) {
                            // Self views are rebased at the top of each row so they point at the
                            // current entity before the callback runs. The same view object is
                            // reused for every row, so a view kept past a callback call will later
                            // point at another entity's data.
                            if (isSelfA) componentViewA.setBaseAddress(currentA);
                            if (isSelfB) componentViewB.setBaseAddress(currentB);
                            if (isSelfC) componentViewC.setBaseAddress(currentC);
                            if (isSelfD) componentViewD.setBaseAddress(currentD);
                            if (isSelfE) componentViewE.setBaseAddress(currentE);
                            if (isSelfF) componentViewF.setBaseAddress(currentF);
                            if (isSelfG) componentViewG.setBaseAddress(currentG);
                            if (isSelfH) componentViewH.setBaseAddress(currentH);
                            if (isSelfI) componentViewI.setBaseAddress(currentI);
                            if (isSelfJ) componentViewJ.setBaseAddress(currentJ);
                            if (isSelfK) componentViewK.setBaseAddress(currentK);
                            if (isSelfL) componentViewL.setBaseAddress(currentL);
                            if (isSelfM) componentViewM.setBaseAddress(currentM);
                            if (isSelfN) componentViewN.setBaseAddress(currentN);
                            if (isSelfO) componentViewO.setBaseAddress(currentO);
                            if (isSelfP) componentViewP.setBaseAddress(currentP);
                            if (isSelfQ) componentViewQ.setBaseAddress(currentQ);
                            if (isSelfR) componentViewR.setBaseAddress(currentR);
                            if (isSelfS) componentViewS.setBaseAddress(currentS);
                            if (isSelfT) componentViewT.setBaseAddress(currentT);
                            if (isSelfU) componentViewU.setBaseAddress(currentU);
                            if (isSelfV) componentViewV.setBaseAddress(currentV);
                            if (isSelfW) componentViewW.setBaseAddress(currentW);

                            // The callback receives the row index and the 23 views in the same
                            // order as the component classes.
                            callback.accept(iterObject, i, componentViewA, componentViewB, componentViewC, componentViewD,
                                    componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                                    componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP,
                                    componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV,
                                    componentViewW);

                            // Pointers advance only after the callback, so row i always sees base
                            // + i * size. Shared fields add a stride of 0 and stay on their single
                            // value.
                            currentA += strideA; currentB += strideB; currentC += strideC;
                            currentD += strideD; currentE += strideE; currentF += strideF;
                            currentG += strideG; currentH += strideH; currentI += strideI;
                            currentJ += strideJ; currentK += strideK; currentL += strideL;
                            currentM += strideM; currentN += strideN; currentO += strideO;
                            currentP += strideP; currentQ += strideQ; currentR += strideR;
                            currentS += strideS; currentT += strideT; currentU += strideU;
                            currentV += strideV; currentW += strideW;
                        }
                    } finally {
                        // Runs even when the callback throws, so every enterIteration is matched
                        // by exactly one exitIteration.
                        world.viewCache().exitIteration();
                    }
                },
                world.arena());

        // The callback must be stored in the descriptor before build(), since build() creates the
        // observer from the descriptor as it stands at that moment.
        ecs_observer_desc_t.callback(desc, callbackStub);
        // The observer returned is the one created from this descriptor, with the callback set
        // above.
        return build();
    }

}
