package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders. It holds the native descriptor that term methods and the each
 * variants fill in before build() is called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * This is the flecs observer descriptor. The callback and terms are written into it, and
     * build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Registers a callback that receives each matched entity id and 24 component views, one per
     * component class, in argument order. The views are mutable and are re-pointed at each
     * entity's data before every call.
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
                      ComponentView24WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback) {

        // Components are looked up once, when the observer is built, not on each invocation. A
        // class that is not registered fails here and not inside the callback.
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

        // Sizes are read once, before the stub is created, so the native callback only captures
        // primitive longs.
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

        // One upcall stub is allocated per call, in the world's arena, so it lives as long as that
        // arena and not as long as this builder. It captures the component classes and sizes
        // above, so later registry changes do not affect an observer that is already built.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSeg -> {
            // Every acquire happens after enterIteration, and the finally block always pairs it
            // with exitIteration, even when the callback throws. Moving an acquire above this line
            // takes it outside that bracket.
            world.viewCache().enterIteration();
            try {
                // The cast to each view type is unchecked. A view type that does not match its
                // component class only fails later, where the callback uses the view.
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

                MemorySegment entitiesPtr = ecs_iter_t.entities(iterSeg);
                // Field index k, from 0 to 23, must match the order in which terms were added to
                // this builder. Component A is read from field 0, B from field 1, and so on.
                // Passing the size lets flecs return the column for elements of that width.
                long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();

                int count = ecs_iter_t.count(iterSeg);

                // A self field holds one value per matched entity in table order. A field that is
                // not self holds one value shared by every entity in this batch. That difference
                // decides the step chosen below.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);

                // Shared (non-self) fields point at a single value, so their view is set once and never advanced.
                final long stepA = isSelfA ? sizeA : 0;
                long cursorA = baseA;
                if (!isSelfA) viewA.setBaseAddress(baseA);

                final long stepB = isSelfB ? sizeB : 0;
                long cursorB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);

                final long stepC = isSelfC ? sizeC : 0;
                long cursorC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);

                final long stepD = isSelfD ? sizeD : 0;
                long cursorD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);

                final long stepE = isSelfE ? sizeE : 0;
                long cursorE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                final long stepF = isSelfF ? sizeF : 0;
                long cursorF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);

                final long stepG = isSelfG ? sizeG : 0;
                long cursorG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);

                final long stepH = isSelfH ? sizeH : 0;
                long cursorH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);

                final long stepI = isSelfI ? sizeI : 0;
                long cursorI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);

                final long stepJ = isSelfJ ? sizeJ : 0;
                long cursorJ = baseJ;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                final long stepK = isSelfK ? sizeK : 0;
                long cursorK = baseK;
                if (!isSelfK) viewK.setBaseAddress(baseK);

                final long stepL = isSelfL ? sizeL : 0;
                long cursorL = baseL;
                if (!isSelfL) viewL.setBaseAddress(baseL);

                final long stepM = isSelfM ? sizeM : 0;
                long cursorM = baseM;
                if (!isSelfM) viewM.setBaseAddress(baseM);

                final long stepN = isSelfN ? sizeN : 0;
                long cursorN = baseN;
                if (!isSelfN) viewN.setBaseAddress(baseN);

                final long stepO = isSelfO ? sizeO : 0;
                long cursorO = baseO;
                if (!isSelfO) viewO.setBaseAddress(baseO);

                final long stepP = isSelfP ? sizeP : 0;
                long cursorP = baseP;
                if (!isSelfP) viewP.setBaseAddress(baseP);

                final long stepQ = isSelfQ ? sizeQ : 0;
                long cursorQ = baseQ;
                if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                final long stepR = isSelfR ? sizeR : 0;
                long cursorR = baseR;
                if (!isSelfR) viewR.setBaseAddress(baseR);

                final long stepS = isSelfS ? sizeS : 0;
                long cursorS = baseS;
                if (!isSelfS) viewS.setBaseAddress(baseS);

                final long stepT = isSelfT ? sizeT : 0;
                long cursorT = baseT;
                if (!isSelfT) viewT.setBaseAddress(baseT);

                final long stepU = isSelfU ? sizeU : 0;
                long cursorU = baseU;
                if (!isSelfU) viewU.setBaseAddress(baseU);

                final long stepV = isSelfV ? sizeV : 0;
                long cursorV = baseV;
                if (!isSelfV) viewV.setBaseAddress(baseV);

                final long stepW = isSelfW ? sizeW : 0;
                long cursorW = baseW;
                if (!isSelfW) viewW.setBaseAddress(baseW);

                final long stepX = isSelfX ? sizeX : 0;
                long cursorX = baseX;
                if (!isSelfX) viewX.setBaseAddress(baseX);

                // When count is 0 the callback is never invoked. The shared views are still
                // positioned, but nothing reads them.
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit, and the one at position i lines up with element i of
                    // every self field.
                    long entityId = entitiesPtr.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Views are reused objects that are re-pointed for each entity. A callback
                    // must not keep a view past its own call, because the next pass moves it to
                    // another entity's value.
                    if (isSelfA) viewA.setBaseAddress(cursorA);
                    if (isSelfB) viewB.setBaseAddress(cursorB);
                    if (isSelfC) viewC.setBaseAddress(cursorC);
                    if (isSelfD) viewD.setBaseAddress(cursorD);
                    if (isSelfE) viewE.setBaseAddress(cursorE);
                    if (isSelfF) viewF.setBaseAddress(cursorF);
                    if (isSelfG) viewG.setBaseAddress(cursorG);
                    if (isSelfH) viewH.setBaseAddress(cursorH);
                    if (isSelfI) viewI.setBaseAddress(cursorI);
                    if (isSelfJ) viewJ.setBaseAddress(cursorJ);
                    if (isSelfK) viewK.setBaseAddress(cursorK);
                    if (isSelfL) viewL.setBaseAddress(cursorL);
                    if (isSelfM) viewM.setBaseAddress(cursorM);
                    if (isSelfN) viewN.setBaseAddress(cursorN);
                    if (isSelfO) viewO.setBaseAddress(cursorO);
                    if (isSelfP) viewP.setBaseAddress(cursorP);
                    if (isSelfQ) viewQ.setBaseAddress(cursorQ);
                    if (isSelfR) viewR.setBaseAddress(cursorR);
                    if (isSelfS) viewS.setBaseAddress(cursorS);
                    if (isSelfT) viewT.setBaseAddress(cursorT);
                    if (isSelfU) viewU.setBaseAddress(cursorU);
                    if (isSelfV) viewV.setBaseAddress(cursorV);
                    if (isSelfW) viewW.setBaseAddress(cursorW);
                    if (isSelfX) viewX.setBaseAddress(cursorX);

                    callback.accept(entityId,
                            viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                            viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP,
                            viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX);

                    // Cursors advance only after the callback has run for entity i. For a self
                    // field of size 12, entity 3 reads from base + 36. Shared fields have step 0,
                    // so their cursor never moves.
                    cursorA += stepA;
                    cursorB += stepB;
                    cursorC += stepC;
                    cursorD += stepD;
                    cursorE += stepE;
                    cursorF += stepF;
                    cursorG += stepG;
                    cursorH += stepH;
                    cursorI += stepI;
                    cursorJ += stepJ;
                    cursorK += stepK;
                    cursorL += stepL;
                    cursorM += stepM;
                    cursorN += stepN;
                    cursorO += stepO;
                    cursorP += stepP;
                    cursorQ += stepQ;
                    cursorR += stepR;
                    cursorS += stepS;
                    cursorT += stepT;
                    cursorU += stepU;
                    cursorV += stepV;
                    cursorW += stepW;
                    cursorX += stepX;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build() runs, because build()
        // creates the observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }
}
