package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback once per matched entity, passing the entity id and one
     * view per component. The views are bound to that entity's data for the current row or to the
     * shared value of a non-self field. Exactly 22 component classes are expected, matching query
     * fields 0 to 21.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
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
            VV extends ComponentView> void eachView(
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
                    ComponentView22WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback) {
        // This runs before any native call so a destroyed query never reaches ecs_query_iter.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena, so it is valid only inside this
        // block and only on the calling thread. It is freed when the block exits, whether normally
        // or by exception.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced. Reading through it would touch native
            // memory at address 0, so this check fails early.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component lookups and sizes are resolved once per call rather than per batch,
            // because they do not change while iterating.
            Component<?> actualComponentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> actualComponentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> actualComponentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> actualComponentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> actualComponentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> actualComponentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> actualComponentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> actualComponentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> actualComponentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> actualComponentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> actualComponentK = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> actualComponentL = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> actualComponentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> actualComponentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> actualComponentO = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> actualComponentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> actualComponentQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> actualComponentR = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> actualComponentS = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> actualComponentT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> actualComponentU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> actualComponentV = this.world.componentRegistry().getComponent(componentClassV);

            // These sizes serve both as the element size checked by ecs_field_w_size and as the
            // per-row stride for self fields.
            long componentSizeA = actualComponentA.size();
            long componentSizeB = actualComponentB.size();
            long componentSizeC = actualComponentC.size();
            long componentSizeD = actualComponentD.size();
            long componentSizeE = actualComponentE.size();
            long componentSizeF = actualComponentF.size();
            long componentSizeG = actualComponentG.size();
            long componentSizeH = actualComponentH.size();
            long componentSizeI = actualComponentI.size();
            long componentSizeJ = actualComponentJ.size();
            long componentSizeK = actualComponentK.size();
            long componentSizeL = actualComponentL.size();
            long componentSizeM = actualComponentM.size();
            long componentSizeN = actualComponentN.size();
            long componentSizeO = actualComponentO.size();
            long componentSizeP = actualComponentP.size();
            long componentSizeQ = actualComponentQ.size();
            long componentSizeR = actualComponentR.size();
            long componentSizeS = actualComponentS.size();
            long componentSizeT = actualComponentT.size();
            long componentSizeU = actualComponentU.size();
            long componentSizeV = actualComponentV.size();

            // enterIteration and exitIteration are paired through try/finally, so the view cache
            // is left balanced even when the callback or a native call throws. Failures before
            // this point, such as a null iterator, never enter and so never exit.
            this.world.viewCache().enterIteration();
            try {
                // Each view is acquired once per call and then rebound for every row, so the
                // callback gets the same objects each time. A view kept after accept returns will
                // read whatever row it was last pointed at, not the entity it was handed with. The
                // cast is erased to ComponentView, so a view type that does not match the cache's
                // object for that class is not caught here. It shows up as a ClassCastException
                // when the callback uses the view.
                @SuppressWarnings("unchecked") VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);

                // Each step yields one batch of entities that share a table. Field addresses, self
                // flags and the count must all be re-read per batch, because they differ from one
                // table to the next.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);
                    // The field index is the parameter's position, so componentClassA to
                    // componentClassV must be given in the query's term order. Index 0 is A and
                    // index 21 is V. The size passed is the registered component size and must
                    // describe the same type as that term.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, componentSizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, componentSizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, componentSizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, componentSizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, componentSizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, componentSizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, componentSizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, componentSizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, componentSizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, componentSizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, componentSizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, componentSizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, componentSizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, componentSizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, componentSizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, componentSizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, componentSizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, componentSizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSeg, componentSizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSeg, componentSizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSeg, componentSizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSeg, componentSizeV, (byte) 21).address();

                    int count = ecs_iter_t.count(iterSeg);
                    // A field is self when its data lives in the matched table, with one element
                    // per row. Otherwise it comes from another source entity and is a single value
                    // shared by every row in the batch.
                    boolean itSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean itSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean itSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean itSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean itSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean itSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean itSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean itSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean itSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean itSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean itSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean itSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean itSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean itSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean itSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean itSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean itSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean itSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean itSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean itSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean itSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean itSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);

                    // Self fields hold one value per entity stored back to back, so the pointer
                    // steps by the component size for each row. Other fields hold one shared value
                    // for the whole batch, so their stride is 0 and the view is bound once here
                    // instead of once per row. Example: a 12-byte self field with base 0x1000
                    // gives rows at 0x1000, 0x100C and 0x1018.
                    long strideA = itSelfA ? componentSizeA : 0;
                    long ptrA = baseA;
                    if (!itSelfA) viewA.setBaseAddress(baseA);

                    long strideB = itSelfB ? componentSizeB : 0;
                    long ptrB = baseB;
                    if (!itSelfB) viewB.setBaseAddress(baseB);

                    long strideC = itSelfC ? componentSizeC : 0;
                    long ptrC = baseC;
                    if (!itSelfC) viewC.setBaseAddress(baseC);

                    long strideD = itSelfD ? componentSizeD : 0;
                    long ptrD = baseD;
                    if (!itSelfD) viewD.setBaseAddress(baseD);

                    long strideE = itSelfE ? componentSizeE : 0;
                    long ptrE = baseE;
                    if (!itSelfE) viewE.setBaseAddress(baseE);

                    long strideF = itSelfF ? componentSizeF : 0;
                    long ptrF = baseF;
                    if (!itSelfF) viewF.setBaseAddress(baseF);

                    long strideG = itSelfG ? componentSizeG : 0;
                    long ptrG = baseG;
                    if (!itSelfG) viewG.setBaseAddress(baseG);

                    long strideH = itSelfH ? componentSizeH : 0;
                    long ptrH = baseH;
                    if (!itSelfH) viewH.setBaseAddress(baseH);

                    long strideI = itSelfI ? componentSizeI : 0;
                    long ptrI = baseI;
                    if (!itSelfI) viewI.setBaseAddress(baseI);

                    long strideJ = itSelfJ ? componentSizeJ : 0;
                    long ptrJ = baseJ;
                    if (!itSelfJ) viewJ.setBaseAddress(baseJ);

                    long strideK = itSelfK ? componentSizeK : 0;
                    long ptrK = baseK;
                    if (!itSelfK) viewK.setBaseAddress(baseK);

                    long strideL = itSelfL ? componentSizeL : 0;
                    long ptrL = baseL;
                    if (!itSelfL) viewL.setBaseAddress(baseL);

                    long strideM = itSelfM ? componentSizeM : 0;
                    long ptrM = baseM;
                    if (!itSelfM) viewM.setBaseAddress(baseM);

                    long strideN = itSelfN ? componentSizeN : 0;
                    long ptrN = baseN;
                    if (!itSelfN) viewN.setBaseAddress(baseN);

                    long strideO = itSelfO ? componentSizeO : 0;
                    long ptrO = baseO;
                    if (!itSelfO) viewO.setBaseAddress(baseO);

                    long strideP = itSelfP ? componentSizeP : 0;
                    long ptrP = baseP;
                    if (!itSelfP) viewP.setBaseAddress(baseP);

                    long strideQ = itSelfQ ? componentSizeQ : 0;
                    long ptrQ = baseQ;
                    if (!itSelfQ) viewQ.setBaseAddress(baseQ);

                    long strideR = itSelfR ? componentSizeR : 0;
                    long ptrR = baseR;
                    if (!itSelfR) viewR.setBaseAddress(baseR);

                    long strideS = itSelfS ? componentSizeS : 0;
                    long ptrS = baseS;
                    if (!itSelfS) viewS.setBaseAddress(baseS);

                    long strideT = itSelfT ? componentSizeT : 0;
                    long ptrT = baseT;
                    if (!itSelfT) viewT.setBaseAddress(baseT);

                    long strideU = itSelfU ? componentSizeU : 0;
                    long ptrU = baseU;
                    if (!itSelfU) viewU.setBaseAddress(baseU);

                    long strideV = itSelfV ? componentSizeV : 0;
                    long ptrV = baseV;
                    if (!itSelfV) viewV.setBaseAddress(baseV);

                    // A batch with count 0 makes no callback, although shared views were already
                    // rebound above.
                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values stored contiguously, one per row, in the
                        // same order as the self field data.
                        long eid = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self views move per row, and they must be rebound before accept so
                        // the callback sees row i's data. Shared views keep the address set before
                        // the loop.
                        if (itSelfA) viewA.setBaseAddress(ptrA);
                        if (itSelfB) viewB.setBaseAddress(ptrB);
                        if (itSelfC) viewC.setBaseAddress(ptrC);
                        if (itSelfD) viewD.setBaseAddress(ptrD);
                        if (itSelfE) viewE.setBaseAddress(ptrE);
                        if (itSelfF) viewF.setBaseAddress(ptrF);
                        if (itSelfG) viewG.setBaseAddress(ptrG);
                        if (itSelfH) viewH.setBaseAddress(ptrH);
                        if (itSelfI) viewI.setBaseAddress(ptrI);
                        if (itSelfJ) viewJ.setBaseAddress(ptrJ);
                        if (itSelfK) viewK.setBaseAddress(ptrK);
                        if (itSelfL) viewL.setBaseAddress(ptrL);
                        if (itSelfM) viewM.setBaseAddress(ptrM);
                        if (itSelfN) viewN.setBaseAddress(ptrN);
                        if (itSelfO) viewO.setBaseAddress(ptrO);
                        if (itSelfP) viewP.setBaseAddress(ptrP);
                        if (itSelfQ) viewQ.setBaseAddress(ptrQ);
                        if (itSelfR) viewR.setBaseAddress(ptrR);
                        if (itSelfS) viewS.setBaseAddress(ptrS);
                        if (itSelfT) viewT.setBaseAddress(ptrT);
                        if (itSelfU) viewU.setBaseAddress(ptrU);
                        if (itSelfV) viewV.setBaseAddress(ptrV);

                        callback.accept(eid, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI,
                                viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS,
                                viewT, viewU, viewV);

                        // Pointers advance only after the callback, so row i is read at base plus
                        // i times the stride. Shared fields add 0 and stay on their single value.
                        ptrA += strideA;
                        ptrB += strideB;
                        ptrC += strideC;
                        ptrD += strideD;
                        ptrE += strideE;
                        ptrF += strideF;
                        ptrG += strideG;
                        ptrH += strideH;
                        ptrI += strideI;
                        ptrJ += strideJ;
                        ptrK += strideK;
                        ptrL += strideL;
                        ptrM += strideM;
                        ptrN += strideN;
                        ptrO += strideO;
                        ptrP += strideP;
                        ptrQ += strideQ;
                        ptrR += strideR;
                        ptrS += strideS;
                        ptrT += strideT;
                        ptrU += strideU;
                        ptrV += strideV;
                    }
                }
            } finally {
                // This always runs once the try block is entered, even if acquiring a view or the
                // callback throws.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
