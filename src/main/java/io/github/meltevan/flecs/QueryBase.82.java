package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base implementation for queries in the Flecs ECS framework.
 * This abstract class provides common functionality for iterating over component data of matching entities.
 */
public abstract class QueryBase {
    /**
     * The world this query operates in.
     */
    protected final World world;
    /**
     * The native Flecs query segment.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates over matching entities and provides component views through a callback.
     * This method accesses 22 components at a time.
     *
     * @param <A>             the first component type
     * @param <B>             the second component type
     * @param <VA>            the view type for the first component
     * @param <VB>            the view type for the second component
     * @param componentClassA the class of the first component
     * @param componentClassB the class of the second component
     * @param callback        the callback function to handle each matching entity
     * @throws IllegalStateException if the query iterator is null
     */
    public <
            A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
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
            VV extends ComponentView
    > void eachView(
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
            ComponentView22Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback
    ) {
        // This check comes first so no native call is made on a destroyed query.
        this.checkDestroyed();
        // The iterator lives in this confined arena, so it is valid only on this thread and only
        // inside this block. It is freed when the block exits, normally or by an exception.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced; failing here keeps the loop from
            // reading through a null pointer.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Component lookups and sizes are taken once per call, outside the loop, so iterating
            // rows needs no registry access.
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

            long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size(), sizeD = componentD.size();
            long sizeE = componentE.size(), sizeF = componentF.size(), sizeG = componentG.size(), sizeH = componentH.size();
            long sizeI = componentI.size(), sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();
            long sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size(), sizeP = componentP.size();
            long sizeQ = componentQ.size(), sizeR = componentR.size(), sizeS = componentS.size(), sizeT = componentT.size();
            long sizeU = componentU.size(), sizeV = componentV.size();

            // enterIteration must run before any view is acquired. exitIteration runs in the
            // finally block so the cache leaves iteration mode even if the callback or a native
            // call throws.
            this.world.viewCache().enterIteration();
            try {
                // The cast is unchecked. If the cache returns a view of another type than the
                // callback expects, the error does not surface here but where the callback uses
                // the view.
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN componentViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO componentViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP componentViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ componentViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR componentViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS componentViewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT componentViewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU componentViewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV componentViewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);

                // Each pass yields one result, a run of matching rows that share one layout. The
                // loop ends when the iterator reports no more results.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field indexes 0 through 21 follow the order of the query's terms, so
                    // componentClassA through componentClassV must be passed in that same order.
                    // The size passed at each index must be the size of the type at that index.
                    // Bases are fetched again for every result because each result can come from a
                    // different table.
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

                    // This is the number of rows in the current result. With a count of 0 and a
                    // table present, the callback is not called for this result.
                    int count = ecs_iter_t.count(iterSeg);
                    // A result with no table and a zero count still gets exactly one callback, so
                    // a query whose fields are all resolved outside a table runs once for that
                    // result instead of being skipped.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                    // Whether a field is matched on self can change from one result to the next,
                    // so it is read per result rather than once before the loop.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0), isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1),
                            isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2), isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3),
                            isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4), isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5),
                            isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6), isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7),
                            isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8), isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9),
                            isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10), isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11),
                            isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12), isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13),
                            isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14), isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15),
                            isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16), isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17),
                            isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18), isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19),
                            isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20), isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);

                    // A field matched on the entity itself is an array with one value per row, so
                    // its view moves by the component size each row. Any other field is one shared
                    // value, so its stride is 0 and its view is pointed at that value once, here,
                    // before the row loop.
                    long strideA = isSelfA ? sizeA : 0L, currentAddressA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long strideB = isSelfB ? sizeB : 0L, currentAddressB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long strideC = isSelfC ? sizeC : 0L, currentAddressC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long strideD = isSelfD ? sizeD : 0L, currentAddressD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long strideE = isSelfE ? sizeE : 0L, currentAddressE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long strideF = isSelfF ? sizeF : 0L, currentAddressF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long strideG = isSelfG ? sizeG : 0L, currentAddressG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long strideH = isSelfH ? sizeH : 0L, currentAddressH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long strideI = isSelfI ? sizeI : 0L, currentAddressI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long strideJ = isSelfJ ? sizeJ : 0L, currentAddressJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long strideK = isSelfK ? sizeK : 0L, currentAddressK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long strideL = isSelfL ? sizeL : 0L, currentAddressL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long strideM = isSelfM ? sizeM : 0L, currentAddressM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long strideN = isSelfN ? sizeN : 0L, currentAddressN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long strideO = isSelfO ? sizeO : 0L, currentAddressO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long strideP = isSelfP ? sizeP : 0L, currentAddressP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long strideQ = isSelfQ ? sizeQ : 0L, currentAddressQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long strideR = isSelfR ? sizeR : 0L, currentAddressR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long strideS = isSelfS ? sizeS : 0L, currentAddressS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    long strideT = isSelfT ? sizeT : 0L, currentAddressT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long strideU = isSelfU ? sizeU : 0L, currentAddressU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long strideV = isSelfV ? sizeV : 0L, currentAddressV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);

                    for (int i = 0; i < count; i++) {
                        // Only self fields are rebased per row. The same view objects are reused
                        // for every row and every result, so a callback must not keep a view past
                        // its own call.
                        if (isSelfA) componentViewA.setBaseAddress(currentAddressA);
                        if (isSelfB) componentViewB.setBaseAddress(currentAddressB);
                        if (isSelfC) componentViewC.setBaseAddress(currentAddressC);
                        if (isSelfD) componentViewD.setBaseAddress(currentAddressD);
                        if (isSelfE) componentViewE.setBaseAddress(currentAddressE);
                        if (isSelfF) componentViewF.setBaseAddress(currentAddressF);
                        if (isSelfG) componentViewG.setBaseAddress(currentAddressG);
                        if (isSelfH) componentViewH.setBaseAddress(currentAddressH);
                        if (isSelfI) componentViewI.setBaseAddress(currentAddressI);
                        if (isSelfJ) componentViewJ.setBaseAddress(currentAddressJ);
                        if (isSelfK) componentViewK.setBaseAddress(currentAddressK);
                        if (isSelfL) componentViewL.setBaseAddress(currentAddressL);
                        if (isSelfM) componentViewM.setBaseAddress(currentAddressM);
                        if (isSelfN) componentViewN.setBaseAddress(currentAddressN);
                        if (isSelfO) componentViewO.setBaseAddress(currentAddressO);
                        if (isSelfP) componentViewP.setBaseAddress(currentAddressP);
                        if (isSelfQ) componentViewQ.setBaseAddress(currentAddressQ);
                        if (isSelfR) componentViewR.setBaseAddress(currentAddressR);
                        if (isSelfS) componentViewS.setBaseAddress(currentAddressS);
                        if (isSelfT) componentViewT.setBaseAddress(currentAddressT);
                        if (isSelfU) componentViewU.setBaseAddress(currentAddressU);
                        if (isSelfV) componentViewV.setBaseAddress(currentAddressV);

                        // The callback receives the views in the same order as the component
                        // classes were passed.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV);

                        // Rows are packed at the component size. For example, with sizeA = 12 and
                        // baseA = 0x2000, row 0 reads 0x2000, row 1 reads 0x200C and row 2 reads
                        // 0x2018. Shared fields add 0 and stay on the same value.
                        currentAddressA += strideA;
                        currentAddressB += strideB;
                        currentAddressC += strideC;
                        currentAddressD += strideD;
                        currentAddressE += strideE;
                        currentAddressF += strideF;
                        currentAddressG += strideG;
                        currentAddressH += strideH;
                        currentAddressI += strideI;
                        currentAddressJ += strideJ;
                        currentAddressK += strideK;
                        currentAddressL += strideL;
                        currentAddressM += strideM;
                        currentAddressN += strideN;
                        currentAddressO += strideO;
                        currentAddressP += strideP;
                        currentAddressQ += strideQ;
                        currentAddressR += strideR;
                        currentAddressS += strideS;
                        currentAddressT += strideT;
                        currentAddressU += strideU;
                        currentAddressV += strideV;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
    }
}
