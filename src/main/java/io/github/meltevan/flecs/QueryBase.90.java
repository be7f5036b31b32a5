package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The casts of cached views to VA through VW below cannot be checked against the type parameters,
 * so their warnings are silenced for the whole class.
 */
@SuppressWarnings("unchecked")
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every match of this query with 23 component fields. The class arguments must follow
     * the query's term order: componentClassA is read as field 0 and componentClassW as field 22.
     * The callback gets the same 23 view objects for every entity, repointed between calls. A view
     * kept after its call will see whatever entity came later, or memory that is no longer valid.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView>
    void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW,
            ComponentView23Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                    VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT,
                    VU, VV, VW> callback
    ) {
        // Fails before any native call if this query has been destroyed.
        checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the method returns
        // and can only be used on the calling thread, so iteration must not escape this block.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // A zero address means no usable iterator. Passing it to ecs_iter_next would read
            // native memory through a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, not once per table or entity. The registry
            // must already know every class passed in.
            Component<?> componentA = world.componentRegistry().getComponent(componentClassA); Component<?> componentB = world.componentRegistry().getComponent(componentClassB); Component<?> componentC = world.componentRegistry().getComponent(componentClassC); Component<?> componentD = world.componentRegistry().getComponent(componentClassD); Component<?> componentE = world.componentRegistry().getComponent(componentClassE); Component<?> componentF = world.componentRegistry().getComponent(componentClassF); Component<?> componentG = world.componentRegistry().getComponent(componentClassG); Component<?> componentH = world.componentRegistry().getComponent(componentClassH); Component<?> componentI = world.componentRegistry().getComponent(componentClassI); Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ); Component<?> componentK = world.componentRegistry().getComponent(componentClassK); Component<?> componentL = world.componentRegistry().getComponent(componentClassL); Component<?> componentM = world.componentRegistry().getComponent(componentClassM); Component<?> componentN = world.componentRegistry().getComponent(componentClassN); Component<?> componentO = world.componentRegistry().getComponent(componentClassO); Component<?> componentP = world.componentRegistry().getComponent(componentClassP); Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ); Component<?> componentR = world.componentRegistry().getComponent(componentClassR); Component<?> componentS = world.componentRegistry().getComponent(componentClassS); Component<?> componentT = world.componentRegistry().getComponent(componentClassT); Component<?> componentU = world.componentRegistry().getComponent(componentClassU); Component<?> componentV = world.componentRegistry().getComponent(componentClassV); Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
            // Each size serves twice. It is the element size checked by ecs_field_w_size, and it
            // is the step between entities of one table.
            long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size(); long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size(); long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size(); long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size(); long sizeQ = componentQ.size(); long sizeR = componentR.size(); long sizeS = componentS.size(); long sizeT = componentT.size(); long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size();

            // Marks the view cache as in use. The finally block below always pairs this with
            // exitIteration, even when the callback or a native call throws.
            world.viewCache().enterIteration();
            try {
                // Views are taken once and reused for every entity. The casts are unchecked here,
                // so a view class that does not match VA to VW only fails where the callback uses
                // it.
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA); VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB); VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC); VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD); VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE); VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF); VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG); VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH); VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI); VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ); VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK); VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL); VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM); VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN); VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO); VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP); VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ); VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR); VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS); VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT); VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU); VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV); VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);

                // Each step yields one result, usually a table's worth of entities. Field pointers
                // and counts are valid only until the next step.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Column addresses are fetched again for every result because each table
                    // stores its columns elsewhere. The byte passed is the field index and must
                    // match the letter's position in the argument list.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address(); long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address(); long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address(); long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address(); long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address(); long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address(); long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address(); long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address(); long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address(); long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address(); long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address(); long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address(); long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address(); long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address(); long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address(); long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address(); long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address(); long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address(); long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address(); long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address(); long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address(); long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address(); long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();

                    // Number of entities in this result, one row per entity in every self field's
                    // column.
                    int count = ecs_iter_t.count(iterSeg);

                    // A result without a table is handled as a single match
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                    // Whether each field comes from the entity itself can change from one result
                    // to the next, so it is read again for every result.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11); boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13); boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14); boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15); boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16); boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17); boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18); boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19); boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20); boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21); boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);

                    // Fields not matched on the entity itself point to one shared value, so they never advance
                    long strideA = isSelfA ? sizeA : 0; long currentA = baseA; if (!isSelfA) componentViewA.setBaseAddress(baseA); long strideB = isSelfB ? sizeB : 0; long currentB = baseB; if (!isSelfB) componentViewB.setBaseAddress(baseB); long strideC = isSelfC ? sizeC : 0; long currentC = baseC; if (!isSelfC) componentViewC.setBaseAddress(baseC); long strideD = isSelfD ? sizeD : 0; long currentD = baseD; if (!isSelfD) componentViewD.setBaseAddress(baseD); long strideE = isSelfE ? sizeE : 0; long currentE = baseE; if (!isSelfE) componentViewE.setBaseAddress(baseE); long strideF = isSelfF ? sizeF : 0; long currentF = baseF; if (!isSelfF) componentViewF.setBaseAddress(baseF); long strideG = isSelfG ? sizeG : 0; long currentG = baseG; if (!isSelfG) componentViewG.setBaseAddress(baseG); long strideH = isSelfH ? sizeH : 0; long currentH = baseH; if (!isSelfH) componentViewH.setBaseAddress(baseH); long strideI = isSelfI ? sizeI : 0; long currentI = baseI; if (!isSelfI) componentViewI.setBaseAddress(baseI); long strideJ = isSelfJ ? sizeJ : 0; long currentJ = baseJ; if (!isSelfJ) componentViewJ.setBaseAddress(baseJ); long strideK = isSelfK ? sizeK : 0; long currentK = baseK; if (!isSelfK) componentViewK.setBaseAddress(baseK); long strideL = isSelfL ? sizeL : 0; long currentL = baseL; if (!isSelfL) componentViewL.setBaseAddress(baseL); long strideM = isSelfM ? sizeM : 0; long currentM = baseM; if (!isSelfM) componentViewM.setBaseAddress(baseM); long strideN = isSelfN ? sizeN : 0; long currentN = baseN; if (!isSelfN) componentViewN.setBaseAddress(baseN); long strideO = isSelfO ? sizeO : 0; long currentO = baseO; if (!isSelfO) componentViewO.setBaseAddress(baseO); long strideP = isSelfP ? sizeP : 0; long currentP = baseP; if (!isSelfP) componentViewP.setBaseAddress(baseP); long strideQ = isSelfQ ? sizeQ : 0; long currentQ = baseQ; if (!isSelfQ) componentViewQ.setBaseAddress(baseQ); long strideR = isSelfR ? sizeR : 0; long currentR = baseR; if (!isSelfR) componentViewR.setBaseAddress(baseR); long strideS = isSelfS ? sizeS : 0; long currentS = baseS; if (!isSelfS) componentViewS.setBaseAddress(baseS); long strideT = isSelfT ? sizeT : 0; long currentT = baseT; if (!isSelfT) componentViewT.setBaseAddress(baseT); long strideU = isSelfU ? sizeU : 0; long currentU = baseU; if (!isSelfU) componentViewU.setBaseAddress(baseU); long strideV = isSelfV ? sizeV : 0; long currentV = baseV; if (!isSelfV) componentViewV.setBaseAddress(baseV); long strideW = isSelfW ? sizeW : 0; long currentW = baseW; if (!isSelfW) componentViewW.setBaseAddress(baseW);

                    // Worked example: for a self field with size 8, base 0x1000 and count 3, the
                    // callback sees addresses 0x1000, 0x1008 and 0x1010. A field with stride 0
                    // stays at its base for all three.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are repointed per entity. Shared fields were set once
                        // before this loop, because their address does not change within the
                        // result.
                        if (isSelfA) componentViewA.setBaseAddress(currentA); if (isSelfB) componentViewB.setBaseAddress(currentB); if (isSelfC) componentViewC.setBaseAddress(currentC); if (isSelfD) componentViewD.setBaseAddress(currentD); if (isSelfE) componentViewE.setBaseAddress(currentE); if (isSelfF) componentViewF.setBaseAddress(currentF); if (isSelfG) componentViewG.setBaseAddress(currentG); if (isSelfH) componentViewH.setBaseAddress(currentH); if (isSelfI) componentViewI.setBaseAddress(currentI); if (isSelfJ) componentViewJ.setBaseAddress(currentJ); if (isSelfK) componentViewK.setBaseAddress(currentK); if (isSelfL) componentViewL.setBaseAddress(currentL); if (isSelfM) componentViewM.setBaseAddress(currentM); if (isSelfN) componentViewN.setBaseAddress(currentN); if (isSelfO) componentViewO.setBaseAddress(currentO); if (isSelfP) componentViewP.setBaseAddress(currentP); if (isSelfQ) componentViewQ.setBaseAddress(currentQ); if (isSelfR) componentViewR.setBaseAddress(currentR); if (isSelfS) componentViewS.setBaseAddress(currentS); if (isSelfT) componentViewT.setBaseAddress(currentT); if (isSelfU) componentViewU.setBaseAddress(currentU); if (isSelfV) componentViewV.setBaseAddress(currentV); if (isSelfW) componentViewW.setBaseAddress(currentW);
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW);
                        // Advancing after the callback makes the first entity use the base address
                        // itself. Stride 0 keeps shared fields in place.
                        currentA += strideA; currentB += strideB; currentC += strideC; currentD += strideD; currentE += strideE; currentF += strideF; currentG += strideG; currentH += strideH; currentI += strideI; currentJ += strideJ; currentK += strideK; currentL += strideL; currentM += strideM; currentN += strideN; currentO += strideO; currentP += strideP; currentQ += strideQ; currentR += strideR; currentS += strideS; currentT += strideT; currentU += strideU; currentV += strideV; currentW += strideW;
                    }
                }
            } finally {
                // Runs even when the callback throws, so the cache never stays marked as in
                // iteration.
                world.viewCache().exitIteration();
            }
        }
    }

}
