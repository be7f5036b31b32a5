package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. It holds the owning world and the native query handle that iteration is
 * started from.
 */
public abstract class QueryBase {

    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter together with the world's pointer.
     */
    protected final MemorySegment querySeg;

    // Runs the query over its matching batches and passes component views for
    // nineteen component types to the callback, once per matched entity.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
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
            VS extends ComponentView>
    void eachView(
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
        ComponentView19Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback
    ) {
        // The check comes before any native call, so a destroyed query never reaches flecs.
        checkDestroyed();
        // The confined arena owns the iterator memory and frees it when this block exits, so
        // iterSeg must not escape the method. It can also be touched only from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Failing here avoids passing a null
            // pointer to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components and their sizes are looked up once per call rather than once per batch or
            // entity. The loop below then does no registry work.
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

            // Every enterIteration is matched by the exitIteration in the finally block. The
            // matching holds even when a lookup, a cast or the callback throws.
            world.viewCache().enterIteration();
            try {
                // The cast to a type variable is unchecked because generics are erased. A view
                // class that doesn't match what the callback declares fails only where the
                // callback first uses it as that type.
                final VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                final VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                final VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                final VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                final VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                final VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                final VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                final VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                final VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                final VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                final VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                final VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                final VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                final VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                final VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                final VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                final VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                final VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                final VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field indexes 0 to 18 follow the order of the class arguments, so A must
                    // match the query's first term and S its nineteenth. The component size passed
                    // here must match that term's type or the returned pointer is read with the
                    // wrong stride.
                    final long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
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

                    // The count is per batch, that is per table that matched, so the outer loop
                    // may visit several batches before ecs_iter_next returns false.
                    int count = ecs_iter_t.count(iterSeg);
                    // A result with zero entities and no table is not tied to a table, so it still
                    // counts as one call. The callback then runs once with the field pointers as
                    // returned, instead of being skipped.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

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

                    // A non-self field holds one shared value for the whole batch rather than one
                    // per entity. Its step is 0 so the cursor never moves, and its view is pointed
                    // once here instead of on every entity. For a self field of size 16 based at
                    // 0x1000 with count 3, the view sees 0x1000, 0x1010 and 0x1020 in turn.
                    long stepA = isSelfA ? sizeA : 0L, cursorA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0L, cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0L, cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0L, cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0L, cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0L, cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0L, cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0L, cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0L, cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0L, cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0L, cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0L, cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0L, cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0L, cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0L, cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0L, cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0L, cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0L, cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0L, cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);

                    // The same nineteen view objects are reused for every entity and every batch;
                    // only their base addresses change. A callback must read or write through them
                    // during the call and must not keep a view for later, because it will point at
                    // another entity's data.
                    for (int i = 0; i < count; i++) {
                        // Only self fields need a new address per entity; shared fields were
                        // already pointed before the loop.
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

                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS);

                        // Self cursors move one element forward, while non-self cursors add 0 and
                        // stay on their shared value.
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
                    }
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }
    }
}
