package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Builder de système ECS. Configure la requête interne via {@link QueryTermBuilder}.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Enregistre un système partageant la vue de 20 composants avec le callback donné.
     * Les adresses de base de chaque composant sont mises à jour sans réallocation entre chaque
     * appel de callback.
     *
     * @param componentClassA classe du premier type de composant à itérer
     * @param componentViewCallback le callback de vue recevant une {@link ComponentView} par type de composant
     * @return le {@link FlecsSystem} enregistré
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView>
    FlecsSystem eachView(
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
            ComponentView20Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> componentViewCallback) {
        Component<?> cA = world.componentRegistry().getComponent(componentClassA);
        Component<?> cB = world.componentRegistry().getComponent(componentClassB);
        Component<?> cC = world.componentRegistry().getComponent(componentClassC);
        Component<?> cD = world.componentRegistry().getComponent(componentClassD);
        Component<?> cE = world.componentRegistry().getComponent(componentClassE);
        Component<?> cF = world.componentRegistry().getComponent(componentClassF);
        Component<?> cG = world.componentRegistry().getComponent(componentClassG);
        Component<?> cH = world.componentRegistry().getComponent(componentClassH);
        Component<?> cI = world.componentRegistry().getComponent(componentClassI);
        Component<?> cJ = world.componentRegistry().getComponent(componentClassJ);
        Component<?> cK = world.componentRegistry().getComponent(componentClassK);
        Component<?> cL = world.componentRegistry().getComponent(componentClassL);
        Component<?> cM = world.componentRegistry().getComponent(componentClassM);
        Component<?> cN = world.componentRegistry().getComponent(componentClassN);
        Component<?> cO = world.componentRegistry().getComponent(componentClassO);
        Component<?> cP = world.componentRegistry().getComponent(componentClassP);
        Component<?> cQ = world.componentRegistry().getComponent(componentClassQ);
        Component<?> cR = world.componentRegistry().getComponent(componentClassR);
        Component<?> cS = world.componentRegistry().getComponent(componentClassS);
        Component<?> cT = world.componentRegistry().getComponent(componentClassT);
        // Each size is both the size checked by ecs_field_w_size and the stride between two
        // consecutive rows of a self-owned field.
        long sA = cA.size(), sB = cB.size(), sC = cC.size(), sD = cD.size(), sE = cE.size();
        long sF = cF.size(), sG = cG.size(), sH = cH.size(), sI = cI.size(), sJ = cJ.size();
        long sK = cK.size(), sL = cL.size(), sM = cM.size(), sN = cN.size(), sO = cO.size();
        long sP = cP.size(), sQ = cQ.size(), sR = cR.size(), sS2 = cS.size(), sT = cT.size();
        // The stub lives in the world's arena, so it stays callable for as long as that arena is
        // open. The component sizes are read before this point, so each run reuses them and no
        // registry lookup happens per run.
        MemorySegment callbackStub = ecs_run_action_t.allocate(itSeg -> {
            // Views come from the cache of the iterator's world rather than from the builder's
            // world, so each stage uses its own views.
            io.github.meltevan.flecs.World stageWorld = iterFor(itSeg).world();
            // Every enterIteration is matched by the exitIteration in the finally block, including
            // when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // The same twenty view objects are reused for every entity, and only their base
                // address changes. A view kept after the callback returns will point at whatever
                // row was set last. The cast is unchecked, so a view type that does not match the
                // class only fails where the callback uses it.
                VA vA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH vH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI vI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ vJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK vK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL vL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM vM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN vN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO vO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP vP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ vQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR vR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS vS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT vT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                // Each step of the iterator yields one batch of matched entities, and both the
                // field addresses and the self flags are read again for each batch.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    // Field indices 0 to 19 are taken to follow the order componentClassA to
                    // componentClassT, so the query terms must be declared in that same order.
                    long rawA = flecs_h.ecs_field_w_size(itSeg, sA, (byte) 0).address();
                    long rawB = flecs_h.ecs_field_w_size(itSeg, sB, (byte) 1).address();
                    long rawC = flecs_h.ecs_field_w_size(itSeg, sC, (byte) 2).address();
                    long rawD = flecs_h.ecs_field_w_size(itSeg, sD, (byte) 3).address();
                    long rawE = flecs_h.ecs_field_w_size(itSeg, sE, (byte) 4).address();
                    long rawF = flecs_h.ecs_field_w_size(itSeg, sF, (byte) 5).address();
                    long rawG = flecs_h.ecs_field_w_size(itSeg, sG, (byte) 6).address();
                    long rawH = flecs_h.ecs_field_w_size(itSeg, sH, (byte) 7).address();
                    long rawI = flecs_h.ecs_field_w_size(itSeg, sI, (byte) 8).address();
                    long rawJ = flecs_h.ecs_field_w_size(itSeg, sJ, (byte) 9).address();
                    long rawK = flecs_h.ecs_field_w_size(itSeg, sK, (byte) 10).address();
                    long rawL = flecs_h.ecs_field_w_size(itSeg, sL, (byte) 11).address();
                    long rawM = flecs_h.ecs_field_w_size(itSeg, sM, (byte) 12).address();
                    long rawN = flecs_h.ecs_field_w_size(itSeg, sN, (byte) 13).address();
                    long rawO = flecs_h.ecs_field_w_size(itSeg, sO, (byte) 14).address();
                    long rawP = flecs_h.ecs_field_w_size(itSeg, sP, (byte) 15).address();
                    long rawQ = flecs_h.ecs_field_w_size(itSeg, sQ, (byte) 16).address();
                    long rawR = flecs_h.ecs_field_w_size(itSeg, sR, (byte) 17).address();
                    long rawS = flecs_h.ecs_field_w_size(itSeg, sS2, (byte) 18).address();
                    long rawT = flecs_h.ecs_field_w_size(itSeg, sT, (byte) 19).address();
                    int count = ecs_iter_t.count(itSeg);
                    // Itération sans table : le callback est tout de même appelé une fois
                    if (count == 0 && ecs_iter_t.table(itSeg).address() == 0L) count = 1;
                    // A field that is not self is shared, for example taken from another entity.
                    // It then holds one value for the whole batch instead of one value per row.
                    boolean isSelfA = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(itSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(itSeg, (byte) 19);
                    // A shared field gets a step of 0, so its cursor never moves and every row
                    // sees the same value. A self field moves forward by its size: with a size of
                    // 12, rows 0, 1 and 2 sit at raw, raw+12 and raw+24.
                    long stepA = isSelfA ? sA : 0L, curA = rawA;
                    // A shared field's base address is set once per batch, outside the per-entity
                    // loop.
                    if (!isSelfA) vA.setBaseAddress(rawA);
                    long stepB = isSelfB ? sB : 0L, curB = rawB;
                    if (!isSelfB) vB.setBaseAddress(rawB);
                    long stepC = isSelfC ? sC : 0L, curC = rawC;
                    if (!isSelfC) vC.setBaseAddress(rawC);
                    long stepD = isSelfD ? sD : 0L, curD = rawD;
                    if (!isSelfD) vD.setBaseAddress(rawD);
                    long stepE = isSelfE ? sE : 0L, curE = rawE;
                    if (!isSelfE) vE.setBaseAddress(rawE);
                    long stepF = isSelfF ? sF : 0L, curF = rawF;
                    if (!isSelfF) vF.setBaseAddress(rawF);
                    long stepG = isSelfG ? sG : 0L, curG = rawG;
                    if (!isSelfG) vG.setBaseAddress(rawG);
                    long stepH = isSelfH ? sH : 0L, curH = rawH;
                    if (!isSelfH) vH.setBaseAddress(rawH);
                    long stepI = isSelfI ? sI : 0L, curI = rawI;
                    if (!isSelfI) vI.setBaseAddress(rawI);
                    long stepJ = isSelfJ ? sJ : 0L, curJ = rawJ;
                    if (!isSelfJ) vJ.setBaseAddress(rawJ);
                    long stepK = isSelfK ? sK : 0L, curK = rawK;
                    if (!isSelfK) vK.setBaseAddress(rawK);
                    long stepL = isSelfL ? sL : 0L, curL = rawL;
                    if (!isSelfL) vL.setBaseAddress(rawL);
                    long stepM = isSelfM ? sM : 0L, curM = rawM;
                    if (!isSelfM) vM.setBaseAddress(rawM);
                    long stepN = isSelfN ? sN : 0L, curN = rawN;
                    if (!isSelfN) vN.setBaseAddress(rawN);
                    long stepO = isSelfO ? sO : 0L, curO = rawO;
                    if (!isSelfO) vO.setBaseAddress(rawO);
                    long stepP = isSelfP ? sP : 0L, curP = rawP;
                    if (!isSelfP) vP.setBaseAddress(rawP);
                    long stepQ = isSelfQ ? sQ : 0L, curQ = rawQ;
                    if (!isSelfQ) vQ.setBaseAddress(rawQ);
                    long stepR = isSelfR ? sR : 0L, curR = rawR;
                    if (!isSelfR) vR.setBaseAddress(rawR);
                    long stepS = isSelfS ? sS2 : 0L, curS = rawS;
                    if (!isSelfS) vS.setBaseAddress(rawS);
                    long stepT = isSelfT ? sT : 0L, curT = rawT;
                    if (!isSelfT) vT.setBaseAddress(rawT);
                    // When there is no table, count was forced to 1 just above, so the callback
                    // still runs once with the raw field addresses.
                    for (int i = 0; i < count; i++) {
                        // Self views are pointed at the current row before each callback call.
                        if (isSelfA) vA.setBaseAddress(curA);
                        if (isSelfB) vB.setBaseAddress(curB);
                        if (isSelfC) vC.setBaseAddress(curC);
                        if (isSelfD) vD.setBaseAddress(curD);
                        if (isSelfE) vE.setBaseAddress(curE);
                        if (isSelfF) vF.setBaseAddress(curF);
                        if (isSelfG) vG.setBaseAddress(curG);
                        if (isSelfH) vH.setBaseAddress(curH);
                        if (isSelfI) vI.setBaseAddress(curI);
                        if (isSelfJ) vJ.setBaseAddress(curJ);
                        if (isSelfK) vK.setBaseAddress(curK);
                        if (isSelfL) vL.setBaseAddress(curL);
                        if (isSelfM) vM.setBaseAddress(curM);
                        if (isSelfN) vN.setBaseAddress(curN);
                        if (isSelfO) vO.setBaseAddress(curO);
                        if (isSelfP) vP.setBaseAddress(curP);
                        if (isSelfQ) vQ.setBaseAddress(curQ);
                        if (isSelfR) vR.setBaseAddress(curR);
                        if (isSelfS) vS.setBaseAddress(curS);
                        if (isSelfT) vT.setBaseAddress(curT);
                        componentViewCallback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ,
                                vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT);
                        // The cursors move forward only after the callback, so call i sees row i.
                        // Shared fields add 0 here.
                        curA += stepA; curB += stepB; curC += stepC; curD += stepD; curE += stepE;
                        curF += stepF; curG += stepG; curH += stepH; curI += stepI; curJ += stepJ;
                        curK += stepK; curL += stepL; curM += stepM; curN += stepN; curO += stepO;
                        curP += stepP; curQ += stepQ; curR += stepR; curS += stepS; curT += stepT;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // The stub is installed as the run action, so Flecs hands the whole iterator to this code
        // and the per-entity loop above does the work. build() then registers the system from
        // desc.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
