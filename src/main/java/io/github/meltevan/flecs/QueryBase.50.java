package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query wrappers: holds the owning world and the native query handle that every iteration
 * passes to the flecs C API.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates the query over seventeen component types, pointing a reusable mutable view at each
    // matched entity's components and invoking the callback once per entity.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ,
            ComponentView17WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> callback) {
        // Checked before any native call so a destroyed query fails here instead of handing a
        // stale handle to ecs_query_iter.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block exits,
        // so iterSeg and anything derived from it must not outlive this call or be used from
        // another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // An iterator at address zero cannot be advanced, so this fails early instead of
            // passing it to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Registry lookups happen once per call, not once per table or row, so the loops below
            // do only native calls and address arithmetic.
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

            // Each size serves twice: it tells ecs_field_w_size the element size, and it is the
            // step between consecutive rows of an owned field.
            long typeSizeA = componentA.size();
            long typeSizeB = componentB.size();
            long typeSizeC = componentC.size();
            long typeSizeD = componentD.size();
            long typeSizeE = componentE.size();
            long typeSizeF = componentF.size();
            long typeSizeG = componentG.size();
            long typeSizeH = componentH.size();
            long typeSizeI = componentI.size();
            long typeSizeJ = componentJ.size();
            long typeSizeK = componentK.size();
            long typeSizeL = componentL.size();
            long typeSizeM = componentM.size();
            long typeSizeN = componentN.size();
            long typeSizeO = componentO.size();
            long typeSizeP = componentP.size();
            long typeSizeQ = componentQ.size();

            // Paired with exitIteration in the finally block, so the cache leaves iteration mode
            // even when the callback or a native call throws.
            world.viewCache().enterIteration();
            try {

                // One view per component is acquired for the whole call and only re-pointed
                // afterwards. A callback that keeps a view after returning will see it move to
                // later rows. The cast is unchecked, so VA must match the view type the cache
                // holds for componentClassA.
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

                // A single Iter wrapper is reused across all batches and re-pointed at the start
                // of each one.
                Iter iter = new Iter(iterSeg, world);

                // Each successful step yields one batch of matched entities; false ends the
                // iteration.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // Field indices 0 to 16 follow the order of the query's terms, so
                    // componentClassA through componentClassQ must be passed in the same order the
                    // query declared them. Otherwise each view reads another component's memory
                    // using the wrong size.
                    MemorySegment baseA = flecs_h.ecs_field_w_size(iterSeg, typeSizeA, (byte) 0);
                    MemorySegment baseB = flecs_h.ecs_field_w_size(iterSeg, typeSizeB, (byte) 1);
                    MemorySegment baseC = flecs_h.ecs_field_w_size(iterSeg, typeSizeC, (byte) 2);
                    MemorySegment baseD = flecs_h.ecs_field_w_size(iterSeg, typeSizeD, (byte) 3);
                    MemorySegment baseE = flecs_h.ecs_field_w_size(iterSeg, typeSizeE, (byte) 4);
                    MemorySegment baseF = flecs_h.ecs_field_w_size(iterSeg, typeSizeF, (byte) 5);
                    MemorySegment baseG = flecs_h.ecs_field_w_size(iterSeg, typeSizeG, (byte) 6);
                    MemorySegment baseH = flecs_h.ecs_field_w_size(iterSeg, typeSizeH, (byte) 7);
                    MemorySegment baseI = flecs_h.ecs_field_w_size(iterSeg, typeSizeI, (byte) 8);
                    MemorySegment baseJ = flecs_h.ecs_field_w_size(iterSeg, typeSizeJ, (byte) 9);
                    MemorySegment baseK = flecs_h.ecs_field_w_size(iterSeg, typeSizeK, (byte) 10);
                    MemorySegment baseL = flecs_h.ecs_field_w_size(iterSeg, typeSizeL, (byte) 11);
                    MemorySegment baseM = flecs_h.ecs_field_w_size(iterSeg, typeSizeM, (byte) 12);
                    MemorySegment baseN = flecs_h.ecs_field_w_size(iterSeg, typeSizeN, (byte) 13);
                    MemorySegment baseO = flecs_h.ecs_field_w_size(iterSeg, typeSizeO, (byte) 14);
                    MemorySegment baseP = flecs_h.ecs_field_w_size(iterSeg, typeSizeP, (byte) 15);
                    MemorySegment baseQ = flecs_h.ecs_field_w_size(iterSeg, typeSizeQ, (byte) 16);

                    // Number of rows in this batch. With zero, the row loop below does not run and
                    // no callback is made.
                    int count = ecs_iter_t.count(iterSeg);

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

                    // Shared (non-self) fields point at a single value, so their view is set once and never advanced.
                    long strideA = isSelfA ? typeSizeA : 0L;
                    // The cursor starts at the field's first element. For a shared field it never
                    // moves, because its stride is zero.
                    long cursorA = baseA.address();
                    if (!isSelfA) viewA.setBaseAddress(baseA.address());

                    long strideB = isSelfB ? typeSizeB : 0L;
                    long cursorB = baseB.address();
                    if (!isSelfB) viewB.setBaseAddress(baseB.address());

                    long strideC = isSelfC ? typeSizeC : 0L;
                    long cursorC = baseC.address();
                    if (!isSelfC) viewC.setBaseAddress(baseC.address());

                    long strideD = isSelfD ? typeSizeD : 0L;
                    long cursorD = baseD.address();
                    if (!isSelfD) viewD.setBaseAddress(baseD.address());

                    long strideE = isSelfE ? typeSizeE : 0L;
                    long cursorE = baseE.address();
                    if (!isSelfE) viewE.setBaseAddress(baseE.address());

                    long strideF = isSelfF ? typeSizeF : 0L;
                    long cursorF = baseF.address();
                    if (!isSelfF) viewF.setBaseAddress(baseF.address());

                    long strideG = isSelfG ? typeSizeG : 0L;
                    long cursorG = baseG.address();
                    if (!isSelfG) viewG.setBaseAddress(baseG.address());

                    long strideH = isSelfH ? typeSizeH : 0L;
                    long cursorH = baseH.address();
                    if (!isSelfH) viewH.setBaseAddress(baseH.address());

                    long strideI = isSelfI ? typeSizeI : 0L;
                    long cursorI = baseI.address();
                    if (!isSelfI) viewI.setBaseAddress(baseI.address());

                    long strideJ = isSelfJ ? typeSizeJ : 0L;
                    long cursorJ = baseJ.address();
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ.address());

                    long strideK = isSelfK ? typeSizeK : 0L;
                    long cursorK = baseK.address();
                    if (!isSelfK) viewK.setBaseAddress(baseK.address());

                    long strideL = isSelfL ? typeSizeL : 0L;
                    long cursorL = baseL.address();
                    if (!isSelfL) viewL.setBaseAddress(baseL.address());

                    long strideM = isSelfM ? typeSizeM : 0L;
                    long cursorM = baseM.address();
                    if (!isSelfM) viewM.setBaseAddress(baseM.address());

                    long strideN = isSelfN ? typeSizeN : 0L;
                    long cursorN = baseN.address();
                    if (!isSelfN) viewN.setBaseAddress(baseN.address());

                    long strideO = isSelfO ? typeSizeO : 0L;
                    long cursorO = baseO.address();
                    if (!isSelfO) viewO.setBaseAddress(baseO.address());

                    long strideP = isSelfP ? typeSizeP : 0L;
                    long cursorP = baseP.address();
                    if (!isSelfP) viewP.setBaseAddress(baseP.address());

                    long strideQ = isSelfQ ? typeSizeQ : 0L;
                    long cursorQ = baseQ.address();
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ.address());

                    // Row r reads an owned field at base + r * size. For example, a 12-byte
                    // component at row 3 is read at base + 36.
                    for (int row=0; row<count; row++) {
                        // Only owned fields are re-pointed per row. Shared views already point at
                        // their single value.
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

                        // The same view objects are passed on every row. Only their base addresses
                        // change between calls.
                        callback.accept(iter, row, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ);
                        // Cursors advance after the callback, so row 0 reads the base address
                        // itself. Shared fields add 0 and keep pointing at the same value.
                        cursorA += strideA; cursorB += strideB; cursorC += strideC;
                        cursorD += strideD; cursorE += strideE; cursorF += strideF;
                        cursorG += strideG; cursorH += strideH; cursorI += strideI;
                        cursorJ += strideJ; cursorK += strideK; cursorL += strideL;
                        cursorM += strideM; cursorN += strideN; cursorO += strideO;
                        cursorP += strideP; cursorQ += strideQ;
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }
}
