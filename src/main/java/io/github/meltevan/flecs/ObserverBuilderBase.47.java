package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * The casts from the cache's view type to the caller's view type parameters are unchecked. A view
 * class that does not match the callback's declared types fails only when the callback uses it.
 */
@SuppressWarnings("unchecked")
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    // ========== Each ==========

    // Builds an observer whose callback receives the iterator, the row index and one view per component.
    // Fields matched on the entity itself advance per row; fields matched elsewhere keep a fixed address.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS,
            ComponentView19WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS>
                    callback) {

        // Component lookups run once, when the observer is built, not on every event. A class with
        // no registered component fails here rather than inside the native callback.
        final Component<?> ccA = world.componentRegistry().getComponent(componentClassA);
        final Component<?> ccB = world.componentRegistry().getComponent(componentClassB);
        final Component<?> ccC = world.componentRegistry().getComponent(componentClassC);
        final Component<?> ccD = world.componentRegistry().getComponent(componentClassD);
        final Component<?> ccE = world.componentRegistry().getComponent(componentClassE);
        final Component<?> ccF = world.componentRegistry().getComponent(componentClassF);
        final Component<?> ccG = world.componentRegistry().getComponent(componentClassG);
        final Component<?> ccH = world.componentRegistry().getComponent(componentClassH);
        final Component<?> ccI = world.componentRegistry().getComponent(componentClassI);
        final Component<?> ccJ = world.componentRegistry().getComponent(componentClassJ);
        final Component<?> ccK = world.componentRegistry().getComponent(componentClassK);
        final Component<?> ccL = world.componentRegistry().getComponent(componentClassL);
        final Component<?> ccM = world.componentRegistry().getComponent(componentClassM);
        final Component<?> ccN = world.componentRegistry().getComponent(componentClassN);
        final Component<?> ccO = world.componentRegistry().getComponent(componentClassO);
        final Component<?> ccP = world.componentRegistry().getComponent(componentClassP);
        final Component<?> ccQ = world.componentRegistry().getComponent(componentClassQ);
        final Component<?> ccR = world.componentRegistry().getComponent(componentClassR);
        final Component<?> ccS = world.componentRegistry().getComponent(componentClassS);

        // Sizes are copied into locals so the callback captures plain longs. It then never reaches
        // the registry while running.
        final long sA = ccA.size(); final long sB = ccB.size(); final long sC = ccC.size();
        final long sD = ccD.size(); final long sE = ccE.size(); final long sF = ccF.size();
        final long sG = ccG.size(); final long sH = ccH.size(); final long sI = ccI.size();
        final long sJ = ccJ.size(); final long sK = ccK.size(); final long sL = ccL.size();
        final long sM = ccM.size(); final long sN = ccN.size(); final long sO = ccO.size();
        final long sP = ccP.size(); final long sQ = ccQ.size(); final long sR = ccR.size();
        final long sS = ccS.size();

        // The stub is allocated in the world's arena, so it stays callable only as long as that
        // arena is open. It is not freed when the observer is deleted.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSeg -> {
            // Every enterIteration here is paired with the exitIteration in the finally block. The
            // pairing holds even when the callback or a view lookup throws, so the cache is never
            // left inside an iteration.
            world.viewCache().enterIteration();

            try {
                // Views come from the world's view cache on each native invocation, inside the
                // enter/exit pair. They are never created per row, so there are nineteen
                // acquisitions per table no matter how many rows it has.
                final VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                final VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                final VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                final VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                final VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                final VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                final VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                final VH vH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                final VI vI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                final VJ vJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                final VK vK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                final VL vL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                final VM vM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                final VN vN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                final VO vO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                final VP vP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                final VQ vQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                final VR vR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                final VS vS = (VS) world.viewCache().acquireComponentMutView(componentClassS);

                Iter iter = iterFor(iterSeg);

                // Field indexes 0 to 18 follow the order of the component class arguments, so the
                // query terms must be declared in that same order. The size passed here must match
                // the component's size, which is why it is taken from the registry rather than
                // from the view.
                final long baseA = flecs_h.ecs_field_w_size(iterSeg, sA, (byte)0).address();
                final long baseB = flecs_h.ecs_field_w_size(iterSeg, sB, (byte)1).address();
                final long baseC = flecs_h.ecs_field_w_size(iterSeg, sC, (byte)2).address();
                final long baseD = flecs_h.ecs_field_w_size(iterSeg, sD, (byte)3).address();
                final long baseE = flecs_h.ecs_field_w_size(iterSeg, sE, (byte)4).address();
                final long baseF = flecs_h.ecs_field_w_size(iterSeg, sF, (byte)5).address();
                final long baseG = flecs_h.ecs_field_w_size(iterSeg, sG, (byte)6).address();
                final long baseH = flecs_h.ecs_field_w_size(iterSeg, sH, (byte)7).address();
                final long baseI = flecs_h.ecs_field_w_size(iterSeg, sI, (byte)8).address();
                final long baseJ = flecs_h.ecs_field_w_size(iterSeg, sJ, (byte)9).address();
                final long baseK = flecs_h.ecs_field_w_size(iterSeg, sK, (byte)10).address();
                final long baseL = flecs_h.ecs_field_w_size(iterSeg, sL, (byte)11).address();
                final long baseM = flecs_h.ecs_field_w_size(iterSeg, sM, (byte)12).address();
                final long baseN = flecs_h.ecs_field_w_size(iterSeg, sN, (byte)13).address();
                final long baseO = flecs_h.ecs_field_w_size(iterSeg, sO, (byte)14).address();
                final long baseP = flecs_h.ecs_field_w_size(iterSeg, sP, (byte)15).address();
                final long baseQ = flecs_h.ecs_field_w_size(iterSeg, sQ, (byte)16).address();
                final long baseR = flecs_h.ecs_field_w_size(iterSeg, sR, (byte)17).address();
                final long baseS = flecs_h.ecs_field_w_size(iterSeg, sS, (byte)18).address();

                // When count is 0 the loop never runs and the callback is not called. Views for
                // fields matched on the entity are then left wherever an earlier invocation placed
                // them.
                final int count = ecs_iter_t.count(iterSeg);
                final boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);

                // A field matched on the entity gets a stride of its component size, and any other
                // field gets 0, so its address never moves. With a 12-byte component, row 3 is
                // read at base + 36 when the field is matched on the entity, and at base for every
                // row otherwise.
                final long strideA = selfA ? sA : 0L;
                long addrA = baseA;
                // A field not matched on the entity has one fixed address for the whole table, so
                // its view is placed once here and is not touched inside the loop.
                if (!selfA) vA.setBaseAddress(baseA);

                final long strideB = selfB ? sB : 0L;
                long addrB = baseB;
                if (!selfB) vB.setBaseAddress(baseB);

                final long strideC = selfC ? sC : 0L;
                long addrC = baseC;
                if (!selfC) vC.setBaseAddress(baseC);

                final long strideD = selfD ? sD : 0L;
                long addrD = baseD;
                if (!selfD) vD.setBaseAddress(baseD);

                final long strideE = selfE ? sE : 0L;
                long addrE = baseE;
                if (!selfE) vE.setBaseAddress(baseE);

                final long strideF = selfF ? sF : 0L;
                long addrF = baseF;
                if (!selfF) vF.setBaseAddress(baseF);

                final long strideG = selfG ? sG : 0L;
                long addrG = baseG;
                if (!selfG) vG.setBaseAddress(baseG);

                final long strideH = selfH ? sH : 0L;
                long addrH = baseH;
                if (!selfH) vH.setBaseAddress(baseH);

                final long strideI = selfI ? sI : 0L;
                long addrI = baseI;
                if (!selfI) vI.setBaseAddress(baseI);

                final long strideJ = selfJ ? sJ : 0L;
                long addrJ = baseJ;
                if (!selfJ) vJ.setBaseAddress(baseJ);

                final long strideK = selfK ? sK : 0L;
                long addrK = baseK;
                if (!selfK) vK.setBaseAddress(baseK);

                final long strideL = selfL ? sL : 0L;
                long addrL = baseL;
                if (!selfL) vL.setBaseAddress(baseL);

                final long strideM = selfM ? sM : 0L;
                long addrM = baseM;
                if (!selfM) vM.setBaseAddress(baseM);

                final long strideN = selfN ? sN : 0L;
                long addrN = baseN;
                if (!selfN) vN.setBaseAddress(baseN);

                final long strideO = selfO ? sO : 0L;
                long addrO = baseO;
                if (!selfO) vO.setBaseAddress(baseO);

                final long strideP = selfP ? sP : 0L;
                long addrP = baseP;
                if (!selfP) vP.setBaseAddress(baseP);

                final long strideQ = selfQ ? sQ : 0L;
                long addrQ = baseQ;
                if (!selfQ) vQ.setBaseAddress(baseQ);

                final long strideR = selfR ? sR : 0L;
                long addrR = baseR;
                if (!selfR) vR.setBaseAddress(baseR);

                final long strideS = selfS ? sS : 0L;
                long addrS = baseS;
                if (!selfS) vS.setBaseAddress(baseS);

                for (int i = 0; i < count; i++) {
                    // The same view objects are reused for every row and only moved here. A view
                    // kept past one callback call will point at whichever row was set last, not at
                    // the row it was handed for.
                    if (selfA) vA.setBaseAddress(addrA);
                    if (selfB) vB.setBaseAddress(addrB);
                    if (selfC) vC.setBaseAddress(addrC);
                    if (selfD) vD.setBaseAddress(addrD);
                    if (selfE) vE.setBaseAddress(addrE);
                    if (selfF) vF.setBaseAddress(addrF);
                    if (selfG) vG.setBaseAddress(addrG);
                    if (selfH) vH.setBaseAddress(addrH);
                    if (selfI) vI.setBaseAddress(addrI);
                    if (selfJ) vJ.setBaseAddress(addrJ);
                    if (selfK) vK.setBaseAddress(addrK);
                    if (selfL) vL.setBaseAddress(addrL);
                    if (selfM) vM.setBaseAddress(addrM);
                    if (selfN) vN.setBaseAddress(addrN);
                    if (selfO) vO.setBaseAddress(addrO);
                    if (selfP) vP.setBaseAddress(addrP);
                    if (selfQ) vQ.setBaseAddress(addrQ);
                    if (selfR) vR.setBaseAddress(addrR);
                    if (selfS) vS.setBaseAddress(addrS);

                    callback.accept(iter, i,
                            vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ,
                            vK, vL, vM, vN, vO, vP, vQ, vR, vS);

                    // Addresses advance only after the callback returns, so row i always sees base
                    // + i * stride.
                    addrA += strideA; addrB += strideB; addrC += strideC; addrD += strideD; addrE += strideE;
                    addrF += strideF; addrG += strideG; addrH += strideH; addrI += strideI; addrJ += strideJ;
                    addrK += strideK; addrL += strideL; addrM += strideM; addrN += strideN; addrO += strideO;
                    addrP += strideP; addrQ += strideQ; addrR += strideR; addrS += strideS;
                }
            } finally {
                // This runs after all rows, or after the first exception, and undoes the
                // enterIteration above.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub has to be stored in the descriptor before build(), which reads the descriptor
        // to create the observer.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

}
