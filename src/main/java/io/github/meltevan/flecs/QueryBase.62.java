package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 *
 * Base class providing common functionality for iteration and view generation.
 *
 */
public abstract class QueryBase {
    protected final World world;
    /**
     * Native handle of the query; it is passed to ecs_query_iter together with the world handle
     * every time iteration starts.
     */
    protected final MemorySegment querySeg;

    /*===================================================
     * Public API
     *===================================================*/

    /**
     *
     * Iterates over the query results and provides a {@link ComponentView} for each of VA through VS.
     * The component views are taken from the world's view cache and repositioned for each entity.
     *
     * @param componentClassA the class of the first component to include in the views
     * @param componentClassB the class of the second component to include in the views
     * @param componentClassC the class of the third component to include in the views
     * @param callback the callback to invoke for each matching entity, receiving an {@link Iter} and the specified component views
     * @param <A> the type of the first component
     * @param <B> the type of the second component
     * @param <C> the type of the third component
     * @param <VA> the view type for the first component
     * @param <VB> the view type for the second component
     * @param <VC> the view type for the third component
     *
     */public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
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
            VS extends ComponentView
        > void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS,
            ComponentView19WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback
    ) {
        // The destroyed check comes first, so no native call is made with a query that has already
        // been released.
        checkDestroyed();
        // The iterator struct is allocated in a confined arena, so it can be used only on this
        // thread and becomes invalid when the try block ends. The Iter handed to the callback must
        // not be kept past this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no usable iterator was produced, so the method stops before any
            // field access.
            if (iterSeg.address() == 0L) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Component metadata is looked up once per call rather than once per result or per
            // entity. The sizes read from it serve both as the field size given to
            // ecs_field_w_size and as the stride.
            final Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
            final Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
            final Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
            final Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
            final Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
            final Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
            final Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
            final Component<?> componentH = world.componentRegistry().getComponent(componentClassH);
            final Component<?> componentI = world.componentRegistry().getComponent(componentClassI);
            final Component<?> componentJ = world.componentRegistry().getComponent(componentClassJ);
            final Component<?> componentK = world.componentRegistry().getComponent(componentClassK);
            final Component<?> componentL = world.componentRegistry().getComponent(componentClassL);
            final Component<?> componentM = world.componentRegistry().getComponent(componentClassM);
            final Component<?> componentN = world.componentRegistry().getComponent(componentClassN);
            final Component<?> componentO = world.componentRegistry().getComponent(componentClassO);
            final Component<?> componentP = world.componentRegistry().getComponent(componentClassP);
            final Component<?> componentQ = world.componentRegistry().getComponent(componentClassQ);
            final Component<?> componentR = world.componentRegistry().getComponent(componentClassR);
            final Component<?> componentS = world.componentRegistry().getComponent(componentClassS);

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

            // Every enterIteration is paired with the exitIteration in the finally block, so it
            // runs even if acquiring a view or the callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts are unchecked. A VA that does not match the view the cache returns
                // for componentClassA is not caught here and fails later, where the callback uses
                // the view.
                VA v0 = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB v1 = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC v2 = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD v3 = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE v4 = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF v5 = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG v6 = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH v7 = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI v8 = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ v9 = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK v10 = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL v11 = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM v12 = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN v13 = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO v14 = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP v15 = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ v16 = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR v17 = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS v18 = (VS) world.viewCache().acquireComponentMutView(componentClassS);

                // One Iter wraps the native iterator for the whole loop and is refreshed for each
                // result instead of being reallocated.
                final Iter iter = new Iter(iterSeg, world);

                // Each pass handles one matched result; the loop ends when ecs_iter_next returns
                // false.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Each ecs_iter_next moves the iterator to a new result, so Iter is reset
                    // before any field data for that result is read.
                    iter.setIterSeg(iterSeg);

                    // Base address of each field's data in the current result
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    // Field indexes 0 to 18 follow the order of the class arguments. The query's
                    // terms must be in that same order, or a view is paired with another term's
                    // data and read with the wrong size.
                    final long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    // When count is 0 the row loop does not run. Non-self views are still
                    // positioned, but the callback is never called for this result.
                    final int count = ecs_iter_t.count(iterSeg);

                    // The self flag is read again for every result, because one field can be
                    // matched on the entity itself in one table and elsewhere in another.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                    // A self field points at an array with one value per entity, so the cursor
                    // advances by the component size. Any other field, such as one matched on
                    // another entity, points at a single shared value, so its stride is 0. For
                    // example, with sizeA = 8 and count = 3, a self field is read at base, base+8
                    // and base+16, while a non-self field is read at base three times.
                    final long strideA = isSelfA ? sizeA : 0L;
                    long curA = baseA;
                    // A non-self field's address is the same for every entity in this result, so
                    // its view is positioned once here rather than inside the row loop.
                    if(!isSelfA) v0.setBaseAddress(baseA);

                    final long strideB = isSelfB ? sizeB : 0L;
                    long curB = baseB;
                    if(!isSelfB) v1.setBaseAddress(baseB);

                    final long strideC = isSelfC ? sizeC : 0L;
                    long curC = baseC;
                    if(!isSelfC) v2.setBaseAddress(baseC);

                    final long strideD = isSelfD ? sizeD : 0L;
                    long curD = baseD;
                    if(!isSelfD) v3.setBaseAddress(baseD);

                    final long strideE = isSelfE ? sizeE : 0L;
                    long curE = baseE;
                    if(!isSelfE) v4.setBaseAddress(baseE);

                    final long strideF = isSelfF ? sizeF : 0L;
                    long curF = baseF;
                    if(!isSelfF) v5.setBaseAddress(baseF);

                    final long strideG = isSelfG ? sizeG : 0L;
                    long curG = baseG;
                    if(!isSelfG) v6.setBaseAddress(baseG);

                    final long strideH = isSelfH ? sizeH : 0L;
                    long curH = baseH;
                    if(!isSelfH) v7.setBaseAddress(baseH);

                    final long strideI = isSelfI ? sizeI : 0L;
                    long curI = baseI;
                    if(!isSelfI) v8.setBaseAddress(baseI);

                    final long strideJ = isSelfJ ? sizeJ : 0L;
                    long curJ = baseJ;
                    if(!isSelfJ) v9.setBaseAddress(baseJ);

                    final long strideK = isSelfK ? sizeK : 0L;
                    long curK = baseK;
                    if(!isSelfK) v10.setBaseAddress(baseK);

                    final long strideL = isSelfL ? sizeL : 0L;
                    long curL = baseL;
                    if(!isSelfL) v11.setBaseAddress(baseL);

                    final long strideM = isSelfM ? sizeM : 0L;
                    long curM = baseM;
                    if(!isSelfM) v12.setBaseAddress(baseM);

                    final long strideN = isSelfN ? sizeN : 0L;
                    long curN = baseN;
                    if(!isSelfN) v13.setBaseAddress(baseN);

                    final long strideO = isSelfO ? sizeO : 0L;
                    long curO = baseO;
                    if(!isSelfO) v14.setBaseAddress(baseO);

                    final long strideP = isSelfP ? sizeP : 0L;
                    long curP = baseP;
                    if(!isSelfP) v15.setBaseAddress(baseP);

                    final long strideQ = isSelfQ ? sizeQ : 0L;
                    long curQ = baseQ;
                    if(!isSelfQ) v16.setBaseAddress(baseQ);

                    final long strideR = isSelfR ? sizeR : 0L;
                    long curR = baseR;
                    if(!isSelfR) v17.setBaseAddress(baseR);

                    final long strideS = isSelfS ? sizeS : 0L;
                    long curS = baseS;
                    if(!isSelfS) v18.setBaseAddress(baseS);

                    for (int i = 0; i < count; i++) {
                        // The same view objects are passed for every entity and only their base
                        // address moves. A view kept after the callback returns will point at a
                        // later entity, or at memory from an earlier result.
                        if (isSelfA) v0.setBaseAddress(curA);
                        if (isSelfB) v1.setBaseAddress(curB);
                        if (isSelfC) v2.setBaseAddress(curC);
                        if (isSelfD) v3.setBaseAddress(curD);
                        if (isSelfE) v4.setBaseAddress(curE);
                        if (isSelfF) v5.setBaseAddress(curF);
                        if (isSelfG) v6.setBaseAddress(curG);
                        if (isSelfH) v7.setBaseAddress(curH);
                        if (isSelfI) v8.setBaseAddress(curI);
                        if (isSelfJ) v9.setBaseAddress(curJ);
                        if (isSelfK) v10.setBaseAddress(curK);
                        if (isSelfL) v11.setBaseAddress(curL);
                        if (isSelfM) v12.setBaseAddress(curM);
                        if (isSelfN) v13.setBaseAddress(curN);
                        if (isSelfO) v14.setBaseAddress(curO);
                        if (isSelfP) v15.setBaseAddress(curP);
                        if (isSelfQ) v16.setBaseAddress(curQ);
                        if (isSelfR) v17.setBaseAddress(curR);
                        if (isSelfS) v18.setBaseAddress(curS);

                        // i is the row within the current result, from 0 to count - 1. It is not a
                        // running index across all results.
                        callback.accept(iter, i, v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11,
                                v12, v13, v14, v15, v16, v17, v18);

                        // Cursors advance only after the callback, so row i always sees base + i *
                        // size. Zero-stride cursors stay on their shared value.
                        curA += strideA; curB += strideB; curC += strideC; curD += strideD; curE += strideE;
                        curF += strideF; curG += strideG; curH += strideH; curI += strideI; curJ += strideJ;
                        curK += strideK; curL += strideL; curM += strideM; curN += strideN; curO += strideO;
                        curP += strideP; curQ += strideQ; curR += strideR; curS += strideS;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }
}
