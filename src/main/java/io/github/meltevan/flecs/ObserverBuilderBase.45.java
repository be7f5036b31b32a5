package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // Builds an observer over nineteen components: reads each component's size, creates the native
    // iteration callback that hands per-component views to the user's callback, and registers that
    // callback on the observer descriptor.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView> Observer eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, ComponentView19Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {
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
        // Sizes are read once at build time and captured by the native callback. They are not
        // looked up again on each invocation.
        long sA = componentA.size();
        long sB = componentB.size();
        long sC = componentC.size();
        long sD = componentD.size();
        long sE = componentE.size();
        long sF = componentF.size();
        long sG = componentG.size();
        long sH = componentH.size();
        long sI = componentI.size();
        long sJ = componentJ.size();
        long sK = componentK.size();
        long sL = componentL.size();
        long sM = componentM.size();
        long sN = componentN.size();
        long sO = componentO.size();
        long sP = componentP.size();
        long sQ = componentQ.size();
        long sR = componentR.size();
        long sS = componentS.size();

        // The native stub is allocated in the world's arena. It stays callable only while that
        // arena is open, which must outlive the observer.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // Every exit path goes through the finally block, so each enterIteration is matched by
            // exactly one exitIteration, even when the user callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts are unchecked. A view type parameter that does not match what the
                // cache returns for the class fails only where the callback uses it.
                VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH vH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI vI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ vJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK vK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL vL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM vM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN vN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO vO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP vP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ vQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR vR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS vS = (VS) world.viewCache().acquireComponentMutView(componentClassS);

                // Field indexes 0 to 18 must follow the term order of the query, and each size
                // must match that term's component. Otherwise the returned addresses point at the
                // wrong data or use a wrong element size.
                long fA = flecs_h.ecs_field_w_size(it, sA, (byte) 0).address();
                long fB = flecs_h.ecs_field_w_size(it, sB, (byte) 1).address();
                long fC = flecs_h.ecs_field_w_size(it, sC, (byte) 2).address();
                long fD = flecs_h.ecs_field_w_size(it, sD, (byte) 3).address();
                long fE = flecs_h.ecs_field_w_size(it, sE, (byte) 4).address();
                long fF = flecs_h.ecs_field_w_size(it, sF, (byte) 5).address();
                long fG = flecs_h.ecs_field_w_size(it, sG, (byte) 6).address();
                long fH = flecs_h.ecs_field_w_size(it, sH, (byte) 7).address();
                long fI = flecs_h.ecs_field_w_size(it, sI, (byte) 8).address();
                long fJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9).address();
                long fK = flecs_h.ecs_field_w_size(it, sK, (byte) 10).address();
                long fL = flecs_h.ecs_field_w_size(it, sL, (byte) 11).address();
                long fM = flecs_h.ecs_field_w_size(it, sM, (byte) 12).address();
                long fN = flecs_h.ecs_field_w_size(it, sN, (byte) 13).address();
                long fO = flecs_h.ecs_field_w_size(it, sO, (byte) 14).address();
                long fP = flecs_h.ecs_field_w_size(it, sP, (byte) 15).address();
                long fQ = flecs_h.ecs_field_w_size(it, sQ, (byte) 16).address();
                long fR = flecs_h.ecs_field_w_size(it, sR, (byte) 17).address();
                long fS = flecs_h.ecs_field_w_size(it, sS, (byte) 18).address();

                int count = ecs_iter_t.count(it);
                // An invocation with zero rows and no table still runs the callback once, so
                // events not tied to table rows are delivered. When a table is present, a count of
                // zero means no callback calls.
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) count = 1;

                boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);

                // A self field has one value per row, so its pointer advances by the component
                // size each row. For example, with size 12, row 3 reads fA + 36. A non-self field
                // matched on another entity has a single value for all rows, so its stride is 0.
                long strideA = isSelfA ? sA : 0L;
                long pA = fA;
                // A non-self view is pointed once here and never moved in the loop, because every
                // row sees the same value.
                if (!isSelfA) vA.setBaseAddress(fA);
                long strideB = isSelfB ? sB : 0L;
                long pB = fB;
                if (!isSelfB) vB.setBaseAddress(fB);
                long strideC = isSelfC ? sC : 0L;
                long pC = fC;
                if (!isSelfC) vC.setBaseAddress(fC);
                long strideD = isSelfD ? sD : 0L;
                long pD = fD;
                if (!isSelfD) vD.setBaseAddress(fD);
                long strideE = isSelfE ? sE : 0L;
                long pE = fE;
                if (!isSelfE) vE.setBaseAddress(fE);
                long strideF = isSelfF ? sF : 0L;
                long pF = fF;
                if (!isSelfF) vF.setBaseAddress(fF);
                long strideG = isSelfG ? sG : 0L;
                long pG = fG;
                if (!isSelfG) vG.setBaseAddress(fG);
                long strideH = isSelfH ? sH : 0L;
                long pH = fH;
                if (!isSelfH) vH.setBaseAddress(fH);
                long strideI = isSelfI ? sI : 0L;
                long pI = fI;
                if (!isSelfI) vI.setBaseAddress(fI);
                long strideJ = isSelfJ ? sJ : 0L;
                long pJ = fJ;
                if (!isSelfJ) vJ.setBaseAddress(fJ);
                long strideK = isSelfK ? sK : 0L;
                long pK = fK;
                if (!isSelfK) vK.setBaseAddress(fK);
                long strideL = isSelfL ? sL : 0L;
                long pL = fL;
                if (!isSelfL) vL.setBaseAddress(fL);
                long strideM = isSelfM ? sM : 0L;
                long pM = fM;
                if (!isSelfM) vM.setBaseAddress(fM);
                long strideN = isSelfN ? sN : 0L;
                long pN = fN;
                if (!isSelfN) vN.setBaseAddress(fN);
                long strideO = isSelfO ? sO : 0L;
                long pO = fO;
                if (!isSelfO) vO.setBaseAddress(fO);
                long strideP = isSelfP ? sP : 0L;
                long pP = fP;
                if (!isSelfP) vP.setBaseAddress(fP);
                long strideQ = isSelfQ ? sQ : 0L;
                long pQ = fQ;
                if (!isSelfQ) vQ.setBaseAddress(fQ);
                long strideR = isSelfR ? sR : 0L;
                long pR = fR;
                if (!isSelfR) vR.setBaseAddress(fR);
                long strideS = isSelfS ? sS : 0L;
                long pS = fS;
                if (!isSelfS) vS.setBaseAddress(fS);

                for (int i = 0; i < count; i++) {
                    // The same view objects are re-pointed for every row. A callback that keeps a
                    // view past its call sees later rows, or memory that is no longer valid after
                    // the iteration ends.
                    if (isSelfA) vA.setBaseAddress(pA);
                    if (isSelfB) vB.setBaseAddress(pB);
                    if (isSelfC) vC.setBaseAddress(pC);
                    if (isSelfD) vD.setBaseAddress(pD);
                    if (isSelfE) vE.setBaseAddress(pE);
                    if (isSelfF) vF.setBaseAddress(pF);
                    if (isSelfG) vG.setBaseAddress(pG);
                    if (isSelfH) vH.setBaseAddress(pH);
                    if (isSelfI) vI.setBaseAddress(pI);
                    if (isSelfJ) vJ.setBaseAddress(pJ);
                    if (isSelfK) vK.setBaseAddress(pK);
                    if (isSelfL) vL.setBaseAddress(pL);
                    if (isSelfM) vM.setBaseAddress(pM);
                    if (isSelfN) vN.setBaseAddress(pN);
                    if (isSelfO) vO.setBaseAddress(pO);
                    if (isSelfP) vP.setBaseAddress(pP);
                    if (isSelfQ) vQ.setBaseAddress(pQ);
                    if (isSelfR) vR.setBaseAddress(pR);
                    if (isSelfS) vS.setBaseAddress(pS);

                    callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS);

                    // Pointers advance only after the callback, so row i always uses base + i *
                    // stride.
                    pA += strideA; pB += strideB; pC += strideC; pD += strideD; pE += strideE;
                    pF += strideF; pG += strideG; pH += strideH; pI += strideI; pJ += strideJ;
                    pK += strideK; pL += strideL; pM += strideM; pN += strideN; pO += strideO;
                    pP += strideP; pQ += strideQ; pR += strideR; pS += strideS;
                }
            } finally {
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build(), which creates the observer
        // from desc.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }

}
