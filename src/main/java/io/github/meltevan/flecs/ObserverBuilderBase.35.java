package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Abstract base for observer builders that fills in the native observer descriptor and turns typed
 * view callbacks into a native iteration action.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor that the callback is written into before build() reads it.
     */
    protected final MemorySegment desc;

    /**
     * Runs the callback once per matched entity with seventeen reusable views. Component A maps to
     * field 0 and Q to field 16, so the query terms must be declared in that same order. The view
     * type parameters are cast without checks, so a view class that does not match its component
     * only fails when the callback uses it.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ,
            ComponentView17Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> callback) {
        // Components are resolved once at registration, not on every event, so each class must
        // already be known to the registry when the observer is built.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = world.componentRegistry().getComponent(componentClassP);
        Component<?> compQ = world.componentRegistry().getComponent(componentClassQ);

        // Sizes are captured here so the native callback reads plain locals instead of querying
        // the registry each time it fires.
        long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(), sizeD = compD.size(), sizeE =
                compE.size(), sizeF = compF.size(), sizeG = compG.size(), sizeH = compH.size(), sizeI =
                compI.size(), sizeJ = compJ.size(), sizeK = compK.size(), sizeL = compL.size(), sizeM =
                compM.size(), sizeN = compN.size(), sizeO = compO.size(), sizeP = compP.size(), sizeQ =
                compQ.size();

        // The upcall stub lives in the world arena, so it stays valid only as long as that arena
        // and is freed with it, not with this builder.
        MemorySegment action = ecs_iter_action_t.allocate(iter -> {
            // Iteration is entered before any view is acquired, and the finally block always exits
            // it, even when the callback throws.
            this.world.viewCache().enterIteration();
            try {
                // One view per component is acquired per event and moved from entity to entity, so
                // a callback must not keep a view after it returns.
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);

                // The size passed with each field index must be that component's size. Shifting an
                // index or a size reads the wrong column.
                long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();

                int count = ecs_iter_t.count(iter);
                // Without a table the event is still delivered once.
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                    count = 1;
                }

                // A field that is not self is matched on another entity, such as a shared or
                // inherited value, rather than on the iterated rows.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);

                // Shared (non-self) fields point at one value for every entity, so they never advance.
                long strideA = isSelfA ? sizeA : 0, cursorA = baseA;
                // Shared views are pointed once here and never moved inside the loop.
                if (!isSelfA) viewA.setBaseAddress(baseA);

                long strideB = isSelfB ? sizeB : 0, cursorB = baseB;
                if (!isSelfB) viewB.setBaseAddress(baseB);

                long strideC = isSelfC ? sizeC : 0, cursorC = baseC;
                if (!isSelfC) viewC.setBaseAddress(baseC);

                long strideD = isSelfD ? sizeD : 0, cursorD = baseD;
                if (!isSelfD) viewD.setBaseAddress(baseD);

                long strideE = isSelfE ? sizeE : 0, cursorE = baseE;
                if (!isSelfE) viewE.setBaseAddress(baseE);

                long strideF = isSelfF ? sizeF : 0, cursorF = baseF;
                if (!isSelfF) viewF.setBaseAddress(baseF);

                long strideG = isSelfG ? sizeG : 0, cursorG = baseG;
                if (!isSelfG) viewG.setBaseAddress(baseG);

                long strideH = isSelfH ? sizeH : 0, cursorH = baseH;
                if (!isSelfH) viewH.setBaseAddress(baseH);

                long strideI = isSelfI ? sizeI : 0, cursorI = baseI;
                if (!isSelfI) viewI.setBaseAddress(baseI);

                long strideJ = isSelfJ ? sizeJ : 0, cursorJ = baseJ;
                if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                long strideK = isSelfK ? sizeK : 0, cursorK = baseK;
                if (!isSelfK) viewK.setBaseAddress(baseK);

                long strideL = isSelfL ? sizeL : 0, cursorL = baseL;
                if (!isSelfL) viewL.setBaseAddress(baseL);

                long strideM = isSelfM ? sizeM : 0, cursorM = baseM;
                if (!isSelfM) viewM.setBaseAddress(baseM);

                long strideN = isSelfN ? sizeN : 0, cursorN = baseN;
                if (!isSelfN) viewN.setBaseAddress(baseN);

                long strideO = isSelfO ? sizeO : 0, cursorO = baseO;
                if (!isSelfO) viewO.setBaseAddress(baseO);

                long strideP = isSelfP ? sizeP : 0, cursorP = baseP;
                if (!isSelfP) viewP.setBaseAddress(baseP);

                long strideQ = isSelfQ ? sizeQ : 0, cursorQ = baseQ;
                if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                // Entity i of a self field sits at base + i * size. For example, with size 12 the
                // third entity (i = 2) starts 24 bytes past base.
                for (int i = 0; i < count; i++) {
                    // Self views must be moved to the current row before the callback, or it would
                    // see the previous entity's data.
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

                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL,
                            viewM, viewN, viewO, viewP, viewQ);

                    // Cursors advance only after the callback, so entity 0 is served from base. A
                    // stride of 0 keeps shared cursors fixed.
                    cursorA += strideA;
                    cursorB += strideB;
                    cursorC += strideC;
                    cursorD += strideD;
                    cursorE += strideE;
                    cursorF += strideF;
                    cursorG += strideG;
                    cursorH += strideH;
                    cursorI += strideI;
                    cursorJ += strideJ;
                    cursorK += strideK;
                    cursorL += strideL;
                    cursorM += strideM;
                    cursorN += strideN;
                    cursorO += strideO;
                    cursorP += strideP;
                    cursorQ += strideQ;
                }
            } finally {
                // Paired with enterIteration and runs on every exit path.
                this.world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build(), which creates the observer
        // from it.
        ecs_observer_desc_t.callback(desc, action);
        return build();
    }
}
