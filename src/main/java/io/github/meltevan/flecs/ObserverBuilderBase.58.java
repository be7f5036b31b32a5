package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for observer builders. It fills the native observer descriptor held in desc and adds
 * typed per-row view callbacks on top of the term building from QueryTermBuilder. The unchecked
 * warnings come from casting cached views to the caller's view type parameters.
 */
@SuppressWarnings("unchecked")
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t that build() turns into an observer; eachView writes its callback
     * slot.
     */
    protected final MemorySegment desc;

    /**
     * Bind an observer callback to the term registered for A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, and U.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView> Observer eachView(
        Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
        Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
        Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
        Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
        Class<U> componentClassU, ComponentView21WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback
    ) {
        // Components are looked up once, when the observer is built, not on every event. Field i
        // in the callback reads the i-th term, so A to U must be given in the order their terms
        // were added. If the order differs, a view reads another component's memory with the wrong
        // size.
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

        // Sizes are captured in the closure so each upcall can pass them to ecs_field_w_size and
        // use them as the row stride without going back to the registry.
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

        // The upcall stub is allocated in the world arena, so it stays valid only as long as that
        // arena does; the observer must not fire after the arena is closed.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Iteration is entered before any view is acquired and left in the finally block. This
            // keeps the cache's iteration state balanced even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // One cached view per component is reused for every row of this event. The
                // callback gets the same object each time with a moved base address, so it must
                // not keep a view past its own call.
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

                // A single Iter wraps the native iterator for the whole batch and is passed
                // unchanged to every row.
                Iter iter = iterFor(iterSegment);

                // The byte argument is the field index, 0 for A up to 20 for U, and must follow
                // the term order.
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

                // With a count of zero the loop never runs and the callback is not called. Fields
                // that are not self still get their base address set below.
                int count = ecs_iter_t.count(iterSegment);

                // A field that is not self is read from a source other than the matched entities.
                // It holds one value shared by all rows rather than an array with one entry per
                // row.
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

                // Self fields advance by the component size for each row. Shared fields use a step
                // of 0 and are pointed at their single value once, here, before the loop. For
                // example, with sizeA of 8 and A self, row 3 reads baseA + 24.
                long stepA = isSelfA ? sizeA : 0;
                long cursorA = baseA;
                if (!isSelfA) componentViewA.setBaseAddress(baseA);

                long stepB = isSelfB ? sizeB : 0;
                long cursorB = baseB;
                if (!isSelfB) componentViewB.setBaseAddress(baseB);

                long stepC = isSelfC ? sizeC : 0;
                long cursorC = baseC;
                if (!isSelfC) componentViewC.setBaseAddress(baseC);

                long stepD = isSelfD ? sizeD : 0;
                long cursorD = baseD;
                if (!isSelfD) componentViewD.setBaseAddress(baseD);

                long stepE = isSelfE ? sizeE : 0;
                long cursorE = baseE;
                if (!isSelfE) componentViewE.setBaseAddress(baseE);

                long stepF = isSelfF ? sizeF : 0;
                long cursorF = baseF;
                if (!isSelfF) componentViewF.setBaseAddress(baseF);

                long stepG = isSelfG ? sizeG : 0;
                long cursorG = baseG;
                if (!isSelfG) componentViewG.setBaseAddress(baseG);

                long stepH = isSelfH ? sizeH : 0;
                long cursorH = baseH;
                if (!isSelfH) componentViewH.setBaseAddress(baseH);

                long stepI = isSelfI ? sizeI : 0;
                long cursorI = baseI;
                if (!isSelfI) componentViewI.setBaseAddress(baseI);

                long stepJ = isSelfJ ? sizeJ : 0;
                long cursorJ = baseJ;
                if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                long stepK = isSelfK ? sizeK : 0;
                long cursorK = baseK;
                if (!isSelfK) componentViewK.setBaseAddress(baseK);

                long stepL = isSelfL ? sizeL : 0;
                long cursorL = baseL;
                if (!isSelfL) componentViewL.setBaseAddress(baseL);

                long stepM = isSelfM ? sizeM : 0;
                long cursorM = baseM;
                if (!isSelfM) componentViewM.setBaseAddress(baseM);

                long stepN = isSelfN ? sizeN : 0;
                long cursorN = baseN;
                if (!isSelfN) componentViewN.setBaseAddress(baseN);

                long stepO = isSelfO ? sizeO : 0;
                long cursorO = baseO;
                if (!isSelfO) componentViewO.setBaseAddress(baseO);

                long stepP = isSelfP ? sizeP : 0;
                long cursorP = baseP;
                if (!isSelfP) componentViewP.setBaseAddress(baseP);

                long stepQ = isSelfQ ? sizeQ : 0;
                long cursorQ = baseQ;
                if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);

                long stepR = isSelfR ? sizeR : 0;
                long cursorR = baseR;
                if (!isSelfR) componentViewR.setBaseAddress(baseR);

                long stepS = isSelfS ? sizeS : 0;
                long cursorS = baseS;
                if (!isSelfS) componentViewS.setBaseAddress(baseS);

                long stepT = isSelfT ? sizeT : 0;
                long cursorT = baseT;
                if (!isSelfT) componentViewT.setBaseAddress(baseT);

                long stepU = isSelfU ? sizeU : 0;
                long cursorU = baseU;
                if (!isSelfU) componentViewU.setBaseAddress(baseU);

                // Each row first points the self views at the current row, then runs the callback,
                // then advances every cursor. Advancing before the call would skip row 0 and read
                // one row past the end.
                for (int i = 0; i < count; i++) {
                    if (isSelfA) componentViewA.setBaseAddress(cursorA);
                    if (isSelfB) componentViewB.setBaseAddress(cursorB);
                    if (isSelfC) componentViewC.setBaseAddress(cursorC);
                    if (isSelfD) componentViewD.setBaseAddress(cursorD);
                    if (isSelfE) componentViewE.setBaseAddress(cursorE);
                    if (isSelfF) componentViewF.setBaseAddress(cursorF);
                    if (isSelfG) componentViewG.setBaseAddress(cursorG);
                    if (isSelfH) componentViewH.setBaseAddress(cursorH);
                    if (isSelfI) componentViewI.setBaseAddress(cursorI);
                    if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                    if (isSelfK) componentViewK.setBaseAddress(cursorK);
                    if (isSelfL) componentViewL.setBaseAddress(cursorL);
                    if (isSelfM) componentViewM.setBaseAddress(cursorM);
                    if (isSelfN) componentViewN.setBaseAddress(cursorN);
                    if (isSelfO) componentViewO.setBaseAddress(cursorO);
                    if (isSelfP) componentViewP.setBaseAddress(cursorP);
                    if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                    if (isSelfR) componentViewR.setBaseAddress(cursorR);
                    if (isSelfS) componentViewS.setBaseAddress(cursorS);
                    if (isSelfT) componentViewT.setBaseAddress(cursorT);
                    if (isSelfU) componentViewU.setBaseAddress(cursorU);

                    callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU);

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
                }
            } finally {
                // Runs on both normal return and exception, so a throwing callback still leaves
                // the view cache's iteration state balanced.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback has to be stored in the descriptor before build() reads it to create the
        // observer.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return this.build();
    }
}
