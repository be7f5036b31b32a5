package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. It holds the native observer descriptor that the builder methods
 * fill in.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t that the callback stub is written into before build().
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer whose callback receives one mutable view per component, twenty in all.
     * Field index k (0 to 19) is read as the component given as the k-th class argument, so the
     * observer's terms must list them in that same order. The unchecked casts are erased to
     * ComponentView, so a wrong view type parameter fails with ClassCastException inside the
     * callback, not here.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            ComponentView20Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {

        // Resolved once at registration, outside the native callback.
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

        // Element sizes are used both as the expected field size and as the per-row stride for
        // self-owned fields.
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

        // The upcall stub is allocated in the world arena, so it stays valid until that arena
        // closes. The lookups and sizes above are captured once, which keeps registry access out
        // of every native invocation.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Entering and exiting are paired through the finally block, so an exception thrown by
            // the callback still leaves the view cache balanced.
            world.viewCache().enterIteration();
            try {
                // Views are acquired on every invocation, after enterIteration, so they belong to
                // this iteration.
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

                // The field index is passed as a byte, which matches the native int8 parameter.
                // Indices 0 to 19 fit in that range.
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

                int count = ecs_iter_t.count(iterSegment);
                // Without a table, the callback still runs once
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                    count = 1;
                }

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

                // A self-owned field is an array with one element per row, so its cursor advances
                // by the component size. A field that is not self-owned holds one value shared by
                // every row, so its step is 0 and its base is set once here. Example: sizeA = 12,
                // self, count = 3 gives addresses base, base+12 and base+24.
                long stepA = isSelfA ? sizeA : 0;
                long cursorA = baseA;
                // Shared fields point at the same address for the whole loop, so they are not
                // updated per row.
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

                // The same view objects are reused for every row and only their base address
                // moves. A callback that keeps a view after it returns will see later rows or
                // stale memory.
                for (int i = 0; i < count; i++) {
                    // Only self-owned fields are repositioned for each row.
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

                    // Exactly count calls are made, or one call when there is no table.
                    callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE,
                                    componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ,
                                    componentViewK, componentViewL, componentViewM, componentViewN, componentViewO,
                                    componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT);

                    // Cursors are advanced only after the callback, so row i always sees element
                    // i. Shared fields add 0 and stay on their single value.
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
                }
            } finally {
                // Runs even when a view lookup or the callback throws.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub has to be stored in desc before build() is called. Otherwise the observer is
        // built without this callback.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
