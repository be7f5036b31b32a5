package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders; desc is the native observer descriptor that eachView fills in before
 * build() reads it.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    protected final MemorySegment desc;

    /**
     * Argument order fixes field indices: componentClassA is read as field 0 and componentClassQ
     * as field 16, so the query terms must be declared in that same order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView>
    Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, ComponentView17WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> callback) {
        // Components are looked up once when the observer is built, not on every callback, so each
        // invocation only does native field reads.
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
        // Each size is used twice: to fetch the field column and as the byte stride between rows.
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
        // The upcall stub is allocated in world.arena(), so it stays valid only while that arena
        // is open, and each eachView call adds another stub to it.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // This is paired with exitIteration in the finally block, so an exception from the
            // callback still ends the iteration.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked, so a mismatch between VA and the view type only fails
                // where the callback uses the view. One view object serves every row and is
                // rebased each time, so the callback must not keep a view past its own call.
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
                Iter iter = iterFor(iterSegment);
                // The byte argument is the field index, 0 to 16, and it matches the argument
                // letter.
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
                // If count is zero, the row loop is skipped, but views for shared fields are still
                // rebased below.
                int count = ecs_iter_t.count(iterSegment);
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
                // Fields not owned by the entity itself hold one shared value, so their view stays on the base address
                long stepA = isSelfA ? sizeA : 0L;
                long cursorA = baseA;
                if (!isSelfA) componentViewA.setBaseAddress(baseA);
                long stepB = isSelfB ? sizeB : 0L;
                long cursorB = baseB;
                if (!isSelfB) componentViewB.setBaseAddress(baseB);
                long stepC = isSelfC ? sizeC : 0L;
                long cursorC = baseC;
                if (!isSelfC) componentViewC.setBaseAddress(baseC);
                long stepD = isSelfD ? sizeD : 0L;
                long cursorD = baseD;
                if (!isSelfD) componentViewD.setBaseAddress(baseD);
                long stepE = isSelfE ? sizeE : 0L;
                long cursorE = baseE;
                if (!isSelfE) componentViewE.setBaseAddress(baseE);
                long stepF = isSelfF ? sizeF : 0L;
                long cursorF = baseF;
                if (!isSelfF) componentViewF.setBaseAddress(baseF);
                long stepG = isSelfG ? sizeG : 0L;
                long cursorG = baseG;
                if (!isSelfG) componentViewG.setBaseAddress(baseG);
                long stepH = isSelfH ? sizeH : 0L;
                long cursorH = baseH;
                if (!isSelfH) componentViewH.setBaseAddress(baseH);
                long stepI = isSelfI ? sizeI : 0L;
                long cursorI = baseI;
                if (!isSelfI) componentViewI.setBaseAddress(baseI);
                long stepJ = isSelfJ ? sizeJ : 0L;
                long cursorJ = baseJ;
                if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                long stepK = isSelfK ? sizeK : 0L;
                long cursorK = baseK;
                if (!isSelfK) componentViewK.setBaseAddress(baseK);
                long stepL = isSelfL ? sizeL : 0L;
                long cursorL = baseL;
                if (!isSelfL) componentViewL.setBaseAddress(baseL);
                long stepM = isSelfM ? sizeM : 0L;
                long cursorM = baseM;
                if (!isSelfM) componentViewM.setBaseAddress(baseM);
                long stepN = isSelfN ? sizeN : 0L;
                long cursorN = baseN;
                if (!isSelfN) componentViewN.setBaseAddress(baseN);
                long stepO = isSelfO ? sizeO : 0L;
                long cursorO = baseO;
                if (!isSelfO) componentViewO.setBaseAddress(baseO);
                long stepP = isSelfP ? sizeP : 0L;
                long cursorP = baseP;
                if (!isSelfP) componentViewP.setBaseAddress(baseP);
                long stepQ = isSelfQ ? sizeQ : 0L;
                long cursorQ = baseQ;
                if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                // Example: with sizeA = 12, baseA = 0x1000 and A owned by the entity, rows 0, 1
                // and 2 see A at 0x1000, 0x100C and 0x1018. A shared field keeps step 0 and points
                // at its base address for every row.
                for (int i = 0; i < count; i++) {
                    // Views are rebased before the callback and cursors advance after it, so row i
                    // always sees base + i * size.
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
                    callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ);
                    // For shared fields this adds zero, so their cursor never moves.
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
                }
            } finally {
                // This runs on every exit from the callback, including exceptions.
                world.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub must be stored in desc before build(), because build() creates the observer
        // from desc.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
