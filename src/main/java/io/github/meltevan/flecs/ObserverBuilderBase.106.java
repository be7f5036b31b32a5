package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * The views returned by the view cache are cast to the caller's view type parameters. These casts
 * are unchecked, so a mismatched view type is not caught at the point of the cast.
 */
@SuppressWarnings("unchecked")
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor that this builder fills in. eachView writes the iteration
     * callback into it before building.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback is invoked once per matched row with the iterator, the row
     * index and 29 component views, one per class argument in the same order. Component types are
     * resolved when this method runs, not when the observer fires.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView,
            VN extends ComponentView,
            VO extends ComponentView,
            VP extends ComponentView,
            VQ extends ComponentView,
            VR extends ComponentView,
            VS extends ComponentView,
            VT extends ComponentView,
            VU extends ComponentView,
            VV extends ComponentView,
            VW extends ComponentView,
            VX extends ComponentView,
            VY extends ComponentView,
            VZ extends ComponentView,
            VAA extends ComponentView,
            VAB extends ComponentView,
            VAC extends ComponentView
            > Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB, Class<AC> componentClassAC, ComponentView29WithIterCallback<
            VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {
        // Components are resolved from the registry at build time. Their sizes drive both the
        // field reads and the per-row stride below.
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
        Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
        Component<?> componentAC = world.componentRegistry().getComponent(componentClassAC);
        // Sizes are read once when the observer is built and captured by the stub. Each invocation
        // reuses them instead of consulting the component registry again.
        long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size(); long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size(); long sizeQ = componentQ.size(); long sizeR = componentR.size(); long sizeS = componentS.size(); long sizeT = componentT.size(); long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size(); long sizeX = componentX.size(); long sizeY = componentY.size(); long sizeZ = componentZ.size(); long sizeAA = componentAA.size(); long sizeAB = componentAB.size(); long sizeAC = componentAC.size(); 

        // The native stub is allocated in the world's arena, so it stays valid for as long as that
        // arena does. It captures the classes, sizes and callback given here.
        MemorySegment iterActionStub = ecs_iter_action_t.allocate(
                (MemorySegment iterSegment) -> {
                    // Mark the view cache as iterating for the duration of the callback
                    world.viewCache().enterIteration();
                    try {
                        // The same view objects are reused for every row and rebased in place, so
                        // a callback must not keep a view past its own call and expect it to still
                        // point at that row. Acquiring happens inside the try, so exitIteration
                        // runs even if an acquire throws.
                        VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA); VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB); VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC); VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD); VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE); VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF); VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG); VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH); VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI); VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ); VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK); VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL); VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM); VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN); VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO); VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP); VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ); VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR); VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS); VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT); VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU); VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV); VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW); VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX); VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY); VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ); VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA); VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB); VAC componentViewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                        // A single Iter wrapper is made per invocation and passed unchanged to
                        // every row of that invocation.
                        Iter iterWrapper = iterFor(iterSegment);

                        // Field index n is read with the size of the n-th class argument, so index
                        // 0 is A and index 28 is AC. This relies on the observer's terms being in
                        // the same order as the class arguments; otherwise a field is read with
                        // another component's size.
                        long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address(); long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address(); long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address(); long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address(); long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address(); long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address(); long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address(); long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address(); long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address(); long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address(); long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address(); long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address(); long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address(); long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address(); long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address(); long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address(); long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address(); long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address(); long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address(); long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address(); long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address(); long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address(); long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address(); long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address(); long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address(); long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address(); long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address(); long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address(); long baseAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28).address(); 

                        // Count is the number of rows in this invocation. It bounds the loop below
                        // and is not used for anything else.
                        int count = ecs_iter_t.count(iterSegment);
                        // Self fields advance by the component size per row; other fields keep one base address with a zero step
                        boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11); boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13); boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14); boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15); boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16); boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17); boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18); boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19); boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20); boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21); boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22); boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23); boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24); boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25); boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26); boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27); boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28); 

                        // A non-self field is set to its single base address once, here, and its
                        // step of 0 keeps its cursor fixed. Only self fields are rebased again
                        // inside the row loop.
                        long stepA = isSelfA ? sizeA : 0; long cursorA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA);
                        long stepB = isSelfB ? sizeB : 0; long cursorB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB);
                        long stepC = isSelfC ? sizeC : 0; long cursorC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC);
                        long stepD = isSelfD ? sizeD : 0; long cursorD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD);
                        long stepE = isSelfE ? sizeE : 0; long cursorE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE);
                        long stepF = isSelfF ? sizeF : 0; long cursorF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF);
                        long stepG = isSelfG ? sizeG : 0; long cursorG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG);
                        long stepH = isSelfH ? sizeH : 0; long cursorH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH);
                        long stepI = isSelfI ? sizeI : 0; long cursorI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI);
                        long stepJ = isSelfJ ? sizeJ : 0; long cursorJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                        long stepK = isSelfK ? sizeK : 0; long cursorK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK);
                        long stepL = isSelfL ? sizeL : 0; long cursorL = baseL; if (!isSelfL) componentViewL.setBaseAddress(baseL);
                        long stepM = isSelfM ? sizeM : 0; long cursorM = baseM; if (!isSelfM) componentViewM.setBaseAddress(baseM);
                        long stepN = isSelfN ? sizeN : 0; long cursorN = baseN; if (!isSelfN) componentViewN.setBaseAddress(baseN);
                        long stepO = isSelfO ? sizeO : 0; long cursorO = baseO; if (!isSelfO) componentViewO.setBaseAddress(baseO);
                        long stepP = isSelfP ? sizeP : 0; long cursorP = baseP; if (!isSelfP) componentViewP.setBaseAddress(baseP);
                        long stepQ = isSelfQ ? sizeQ : 0; long cursorQ = baseQ; if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                        long stepR = isSelfR ? sizeR : 0; long cursorR = baseR; if (!isSelfR) componentViewR.setBaseAddress(baseR);
                        long stepS = isSelfS ? sizeS : 0; long cursorS = baseS; if (!isSelfS) componentViewS.setBaseAddress(baseS);
                        long stepT = isSelfT ? sizeT : 0; long cursorT = baseT; if (!isSelfT) componentViewT.setBaseAddress(baseT);
                        long stepU = isSelfU ? sizeU : 0; long cursorU = baseU; if (!isSelfU) componentViewU.setBaseAddress(baseU);
                        long stepV = isSelfV ? sizeV : 0; long cursorV = baseV; if (!isSelfV) componentViewV.setBaseAddress(baseV);
                        long stepW = isSelfW ? sizeW : 0; long cursorW = baseW; if (!isSelfW) componentViewW.setBaseAddress(baseW);
                        long stepX = isSelfX ? sizeX : 0; long cursorX = baseX; if (!isSelfX) componentViewX.setBaseAddress(baseX);
                        long stepY = isSelfY ? sizeY : 0; long cursorY = baseY; if (!isSelfY) componentViewY.setBaseAddress(baseY);
                        long stepZ = isSelfZ ? sizeZ : 0; long cursorZ = baseZ; if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);
                        long stepAA = isSelfAA ? sizeAA : 0; long cursorAA = baseAA; if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);
                        long stepAB = isSelfAB ? sizeAB : 0; long cursorAB = baseAB; if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);
                        long stepAC = isSelfAC ? sizeAC : 0; long cursorAC = baseAC; if (!isSelfAC) componentViewAC.setBaseAddress(baseAC);

                        // Each row moves every self field's view to that row's element before the
                        // callback runs. Non-self views stay where they were set before the loop.
                        // For example, if sizeA is 12, row 3 reads field 0 at baseA + 36. When
                        // count is 0 the callback is never called, though the field pointers and
                        // self flags have still been read.
                        for (int i = 0; i < count; i++) {
                            // Only self fields are rebased here. Rebasing a non-self view to its
                            // cursor would be redundant, because that cursor never leaves the base
                            // address.
                            if (isSelfA) componentViewA.setBaseAddress(cursorA); if (isSelfB) componentViewB.setBaseAddress(cursorB); if (isSelfC) componentViewC.setBaseAddress(cursorC); if (isSelfD) componentViewD.setBaseAddress(cursorD); if (isSelfE) componentViewE.setBaseAddress(cursorE); if (isSelfF) componentViewF.setBaseAddress(cursorF); if (isSelfG) componentViewG.setBaseAddress(cursorG); if (isSelfH) componentViewH.setBaseAddress(cursorH); if (isSelfI) componentViewI.setBaseAddress(cursorI); if (isSelfJ) componentViewJ.setBaseAddress(cursorJ); if (isSelfK) componentViewK.setBaseAddress(cursorK); if (isSelfL) componentViewL.setBaseAddress(cursorL); if (isSelfM) componentViewM.setBaseAddress(cursorM); if (isSelfN) componentViewN.setBaseAddress(cursorN); if (isSelfO) componentViewO.setBaseAddress(cursorO); if (isSelfP) componentViewP.setBaseAddress(cursorP); if (isSelfQ) componentViewQ.setBaseAddress(cursorQ); if (isSelfR) componentViewR.setBaseAddress(cursorR); if (isSelfS) componentViewS.setBaseAddress(cursorS); if (isSelfT) componentViewT.setBaseAddress(cursorT); if (isSelfU) componentViewU.setBaseAddress(cursorU); if (isSelfV) componentViewV.setBaseAddress(cursorV); if (isSelfW) componentViewW.setBaseAddress(cursorW); if (isSelfX) componentViewX.setBaseAddress(cursorX); if (isSelfY) componentViewY.setBaseAddress(cursorY); if (isSelfZ) componentViewZ.setBaseAddress(cursorZ); if (isSelfAA) componentViewAA.setBaseAddress(cursorAA); if (isSelfAB) componentViewAB.setBaseAddress(cursorAB); if (isSelfAC) componentViewAC.setBaseAddress(cursorAC);
                            // The views passed here are the same objects on every row; only their
                            // base addresses differ between calls.
                            callback.accept(iterWrapper, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC);
                            // Cursors advance only after the callback returns, so the callback
                            // sees the address of row i. For non-self fields the step is 0 and the
                            // cursor never moves.
                            cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH; cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL; cursorM += stepM; cursorN += stepN; cursorO += stepO; cursorP += stepP; cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT; cursorU += stepU; cursorV += stepV; cursorW += stepW; cursorX += stepX; cursorY += stepY; cursorZ += stepZ; cursorAA += stepAA; cursorAB += stepAB; cursorAC += stepAC;
                        }
                    } finally {
                        // This pairs with enterIteration and runs in finally, so the view cache
                        // leaves iteration mode even when the callback or a field read throws.
                        world.viewCache().exitIteration();
                    }
                },
                world.arena());

        // The callback has to be stored in the descriptor before build() so that the observer is
        // created with it.
        ecs_observer_desc_t.callback(desc, iterActionStub);
        // Returns whatever build() produces from the descriptor as filled at this point, including
        // the callback just set.
        return build();
    }
}
