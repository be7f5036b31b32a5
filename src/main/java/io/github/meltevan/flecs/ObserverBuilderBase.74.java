package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders; eachView turns a typed per-entity callback into a single native
 * iteration callback.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that eachView fills with the callback stub before building.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer callback over 24 components using typed component views taken from the world's view cache.
     *
     * @param componentClassA the component class for the first term
     * @param componentClassB the component class for the second term
     * @param componentClassC the component class for the third term
     * @param componentClassD the component class for the fourth term
     * @param componentClassE the component class for the fifth term
     * @param componentClassF the component class for the sixth term
     * @param componentClassG the component class for the seventh term
     * @param componentClassH the component class for the eighth term
     * @param componentClassI the component class for the ninth term
     * @param componentClassJ the component class for the tenth term
     * @param componentClassK the component class for the eleventh term
     * @param componentClassL the component class for the twelfth term
     * @param componentClassM the component class for the thirteenth term
     * @param componentClassN the component class for the fourteenth term
     * @param componentClassO the component class for the fifteenth term
     * @param componentClassP the component class for the sixteenth term
     * @param componentClassQ the component class for the seventeenth term
     * @param componentClassR the component class for the eighteenth term
     * @param componentClassS the component class for the nineteenth term
     * @param componentClassT the component class for the twentieth term
     * @param componentClassU the component class for the twenty-first term
     * @param componentClassV the component class for the twenty-second term
     * @param componentClassW the component class for the twenty-third term
     * @param componentClassX the component class for the twenty-fourth term
     * @param <VA> the view type for the first component
     * @param <VB> the view type for the second component
     * @param <VC> the view type for the third component
     * @param <VD> the view type for the fourth component
     * @param <VE> the view type for the fifth component
     * @param <VF> the view type for the sixth component
     * @param <VG> the view type for the seventh component
     * @param <VH> the view type for the eighth component
     * @param <VI> the view type for the ninth component
     * @param <VJ> the view type for the tenth component
     * @param <VK> the view type for the eleventh component
     * @param <VL> the view type for the twelfth component
     * @param <VM> the view type for the thirteenth component
     * @param <VN> the view type for the fourteenth component
     * @param <VO> the view type for the fifteenth component
     * @param <VP> the view type for the sixteenth component
     * @param <VQ> the view type for the seventeenth component
     * @param <VR> the view type for the eighteenth component
     * @param <VS> the view type for the nineteenth component
     * @param <VT> the view type for the twentieth component
     * @param <VU> the view type for the twenty-first component
     * @param <VV> the view type for the twenty-second component
     * @param <VW> the view type for the twenty-third component
     * @param <VX> the view type for the twenty-fourth component
     * @param callback the typed callback to invoke when the observer triggers
     * @return the built observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                       Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                       Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                       Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                       Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                       Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                       Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
                       Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                       ComponentView24Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL,
                               VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {
        // Each class is resolved through the registry here, at build time. A failing lookup
        // therefore stops the build before any native callback is allocated.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = world.componentRegistry().getComponent(componentClassP);
        Component<?> compQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> compR = world.componentRegistry().getComponent(componentClassR);
        Component<?> compS = world.componentRegistry().getComponent(componentClassS);
        Component<?> compT = world.componentRegistry().getComponent(componentClassT);
        Component<?> compU = world.componentRegistry().getComponent(componentClassU);
        Component<?> compV = world.componentRegistry().getComponent(componentClassV);
        Component<?> compW = world.componentRegistry().getComponent(componentClassW);
        Component<?> compX = world.componentRegistry().getComponent(componentClassX);

        // Sizes are read once when the observer is built and captured by the stub, so each trigger
        // does no registry lookups. A size that changed after this point would not be seen.
        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size();
        long sizeE = compE.size(); long sizeF = compF.size(); long sizeG = compG.size(); long sizeH = compH.size();
        long sizeI = compI.size(); long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
        long sizeM = compM.size(); long sizeN = compN.size(); long sizeO = compO.size(); long sizeP = compP.size();
        long sizeQ = compQ.size(); long sizeR = compR.size(); long sizeS = compS.size(); long sizeT = compT.size();
        long sizeU = compU.size(); long sizeV = compV.size(); long sizeW = compW.size(); long sizeX = compX.size();

        // This lambda is what the native side invokes on each trigger. Everything below it,
        // including view acquisition and field lookup, is redone per trigger.
        MemorySegment obsStub = ecs_iter_action_t.allocate((it) -> {
            // Entering the iteration comes before any view is acquired, and the acquires sit
            // inside the try. The finally block then pairs every enter with an exit, even if an
            // acquire or the callback throws.
            world.viewCache().enterIteration();
            try {
                // This cast is not checked at run time because VA is erased. A view type that does
                // not match the one cached for componentClassA fails only where the callback first
                // uses it as its concrete type.
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP viewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR viewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS viewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT viewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU viewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV viewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") VW viewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") VX viewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);

                // The field index is the parameter position, 0 for componentClassA through 23 for
                // componentClassX. The size passed must be the size of the component at that
                // index, which holds because the sizes were read in the same order.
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

                // Without a table, an empty count still invokes the callback once
                int count = ecs_iter_t.count(it);
                if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

                // Self-ownership is decided per trigger, not at build time, because the same term
                // can be matched on the entity in one batch and shared in another.
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0); boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2); boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4); boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6); boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8); boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10); boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12); boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14); boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16); boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18); boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20); boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22); boolean selfX = flecs_h.ecs_field_is_self(it, (byte) 23);

                // A field that is not self-owned holds one shared value for the whole batch, so
                // its stride is 0 and its view is pointed at that value once, before the loop. A
                // self-owned field is an array with one element per entity, stepped by the
                // component size. For example, with sizeA = 8 and count = 3, viewA sees baseA,
                // baseA + 8 and baseA + 16.
                long strideA = selfA ? sizeA : 0; long cursorA = baseA;
                if (!selfA) viewA.setBaseAddress(baseA);

                long strideB = selfB ? sizeB : 0; long cursorB = baseB;
                if (!selfB) viewB.setBaseAddress(baseB);

                long strideC = selfC ? sizeC : 0; long cursorC = baseC;
                if (!selfC) viewC.setBaseAddress(baseC);

                long strideD = selfD ? sizeD : 0; long cursorD = baseD;
                if (!selfD) viewD.setBaseAddress(baseD);

                long strideE = selfE ? sizeE : 0; long cursorE = baseE;
                if (!selfE) viewE.setBaseAddress(baseE);

                long strideF = selfF ? sizeF : 0; long cursorF = baseF;
                if (!selfF) viewF.setBaseAddress(baseF);

                long strideG = selfG ? sizeG : 0; long cursorG = baseG;
                if (!selfG) viewG.setBaseAddress(baseG);

                long strideH = selfH ? sizeH : 0; long cursorH = baseH;
                if (!selfH) viewH.setBaseAddress(baseH);

                long strideI = selfI ? sizeI : 0; long cursorI = baseI;
                if (!selfI) viewI.setBaseAddress(baseI);

                long strideJ = selfJ ? sizeJ : 0; long cursorJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(baseJ);

                long strideK = selfK ? sizeK : 0; long cursorK = baseK;
                if (!selfK) viewK.setBaseAddress(baseK);

                long strideL = selfL ? sizeL : 0; long cursorL = baseL;
                if (!selfL) viewL.setBaseAddress(baseL);

                long strideM = selfM ? sizeM : 0; long cursorM = baseM;
                if (!selfM) viewM.setBaseAddress(baseM);

                long strideN = selfN ? sizeN : 0; long cursorN = baseN;
                if (!selfN) viewN.setBaseAddress(baseN);

                long strideO = selfO ? sizeO : 0; long cursorO = baseO;
                if (!selfO) viewO.setBaseAddress(baseO);

                long strideP = selfP ? sizeP : 0; long cursorP = baseP;
                if (!selfP) viewP.setBaseAddress(baseP);

                long strideQ = selfQ ? sizeQ : 0; long cursorQ = baseQ;
                if (!selfQ) viewQ.setBaseAddress(baseQ);

                long strideR = selfR ? sizeR : 0; long cursorR = baseR;
                if (!selfR) viewR.setBaseAddress(baseR);

                long strideS = selfS ? sizeS : 0; long cursorS = baseS;
                if (!selfS) viewS.setBaseAddress(baseS);

                long strideT = selfT ? sizeT : 0; long cursorT = baseT;
                if (!selfT) viewT.setBaseAddress(baseT);

                long strideU = selfU ? sizeU : 0; long cursorU = baseU;
                if (!selfU) viewU.setBaseAddress(baseU);

                long strideV = selfV ? sizeV : 0; long cursorV = baseV;
                if (!selfV) viewV.setBaseAddress(baseV);

                long strideW = selfW ? sizeW : 0; long cursorW = baseW;
                if (!selfW) viewW.setBaseAddress(baseW);

                long strideX = selfX ? sizeX : 0; long cursorX = baseX;
                if (!selfX) viewX.setBaseAddress(baseX);

                // The same 24 view objects are reused for every entity and only rebased between
                // calls. A callback that keeps a view after it returns will see it move to the
                // next entity, or keep a stale address once the trigger ends.
                for (int i = 0; i < count; i++) {
                    // Only self-owned views are rebased per entity; shared views keep the address
                    // set before the loop.
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    if (selfE) viewE.setBaseAddress(cursorE);
                    if (selfF) viewF.setBaseAddress(cursorF);
                    if (selfG) viewG.setBaseAddress(cursorG);
                    if (selfH) viewH.setBaseAddress(cursorH);
                    if (selfI) viewI.setBaseAddress(cursorI);
                    if (selfJ) viewJ.setBaseAddress(cursorJ);
                    if (selfK) viewK.setBaseAddress(cursorK);
                    if (selfL) viewL.setBaseAddress(cursorL);
                    if (selfM) viewM.setBaseAddress(cursorM);
                    if (selfN) viewN.setBaseAddress(cursorN);
                    if (selfO) viewO.setBaseAddress(cursorO);
                    if (selfP) viewP.setBaseAddress(cursorP);
                    if (selfQ) viewQ.setBaseAddress(cursorQ);
                    if (selfR) viewR.setBaseAddress(cursorR);
                    if (selfS) viewS.setBaseAddress(cursorS);
                    if (selfT) viewT.setBaseAddress(cursorT);
                    if (selfU) viewU.setBaseAddress(cursorU);
                    if (selfV) viewV.setBaseAddress(cursorV);
                    if (selfW) viewW.setBaseAddress(cursorW);
                    if (selfX) viewX.setBaseAddress(cursorX);

                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                            viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP,
                            viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX);
                    // Cursors advance only after the callback returns, so the callback always sees
                    // the current entity. Shared fields add a stride of 0 and stay on their single
                    // value.
                    cursorA += strideA; cursorB += strideB; cursorC += strideC; cursorD += strideD;
                    cursorE += strideE; cursorF += strideF; cursorG += strideG; cursorH += strideH;
                    cursorI += strideI; cursorJ += strideJ; cursorK += strideK; cursorL += strideL;
                    cursorM += strideM; cursorN += strideN; cursorO += strideO; cursorP += strideP;
                    cursorQ += strideQ; cursorR += strideR; cursorS += strideS; cursorT += strideT;
                    cursorU += strideU; cursorV += strideV; cursorW += strideW; cursorX += strideX;
                }
            } finally {
                // Runs on every exit path, so a throwing callback cannot leave the view cache
                // marked as inside an iteration.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub must be stored in the descriptor before build(), which is what passes the
        // descriptor on. Setting it afterwards would not affect the built observer.
        ecs_observer_desc_t.callback(desc, obsStub);
        return build();
    }

}
