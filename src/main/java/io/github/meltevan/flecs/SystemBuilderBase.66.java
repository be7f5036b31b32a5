package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose run action iterates the query and calls the callback once per matched
     * entity with 22 component views. The Nth class is paired with query field N (0 to 21), so the
     * classes must be passed in the same order as the query terms. Each view object is reused and
     * re-pointed for every entity, so the callback must not keep a view after it returns.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V,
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
            VS extends ComponentView,
            VT extends ComponentView,
            VU extends ComponentView,
            VV extends ComponentView>
    FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV,
            ComponentView22WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback) {

        // Components are resolved once, when the system is built, not on every run.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);

        // Element sizes serve both as the size passed to ecs_field_w_size and as the per-entity
        // stride for self-owned fields.
        long sA = componentA.size(); long sB = componentB.size(); long sC = componentC.size();
        long sD = componentD.size(); long sE = componentE.size(); long sF = componentF.size();
        long sG = componentG.size(); long sH = componentH.size(); long sI = componentI.size();
        long sJ = componentJ.size(); long sK = componentK.size(); long sL = componentL.size();
        long sM = componentM.size(); long sN = componentN.size(); long sO = componentO.size();
        long sP = componentP.size(); long sQ = componentQ.size(); long sR = componentR.size();
        long sS = componentS.size(); long sT = componentT.size(); long sU = componentU.size();
        long sV = componentV.size();

        // The stub is allocated in the world's arena because native code keeps calling it after
        // this method returns. It stays valid only while that arena is open.
        MemorySegment stub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the world the iterator belongs to, which can differ
            // from this.world.
            World stageWorld = this.iterFor(iterSegment).world();
            // Views are acquired only after entering iteration, and the finally block exits it
            // even when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // This cast is unchecked. The view type the cache returns for componentClassA must
                // be VA, or the callback fails when it receives the view.
                VA va = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB vb = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC vc = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD vd = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE ve = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF vf = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG vg = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH vh = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI vi = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ vj = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK vk = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL vl = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM vm = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN vn = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO vo = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP vp = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ vq = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR vr = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS vs = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT vt = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                VU vu = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                VV vv = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);

                // A run action drives iteration itself. Each ecs_iter_next step yields one table
                // of matching entities.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Re-read after each step so the callback sees the current table's iterator
                    // state.
                    Iter it = this.iterFor(iterSegment);
                    // Field pointers change per table, so they are fetched again on every step.
                    long bA = flecs_h.ecs_field_w_size(iterSegment, sA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(iterSegment, sB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(iterSegment, sC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(iterSegment, sD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(iterSegment, sE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(iterSegment, sF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(iterSegment, sG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(iterSegment, sH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(iterSegment, sI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(iterSegment, sJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(iterSegment, sK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(iterSegment, sL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(iterSegment, sM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(iterSegment, sN, (byte) 13).address();
                    long bO = flecs_h.ecs_field_w_size(iterSegment, sO, (byte) 14).address();
                    long bP = flecs_h.ecs_field_w_size(iterSegment, sP, (byte) 15).address();
                    long bQ = flecs_h.ecs_field_w_size(iterSegment, sQ, (byte) 16).address();
                    long bR = flecs_h.ecs_field_w_size(iterSegment, sR, (byte) 17).address();
                    long bS = flecs_h.ecs_field_w_size(iterSegment, sS, (byte) 18).address();
                    long bT = flecs_h.ecs_field_w_size(iterSegment, sT, (byte) 19).address();
                    long bU = flecs_h.ecs_field_w_size(iterSegment, sU, (byte) 20).address();
                    long bV = flecs_h.ecs_field_w_size(iterSegment, sV, (byte) 21).address();

                    // When count is zero the per-entity loop is skipped, but the views of shared
                    // fields are still re-pointed below.
                    int count = ecs_iter_t.count(iterSegment);

                    // A field that is not self-owned is shared by every entity in this table
                    // rather than stored per entity.
                    final boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    final boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    final boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    final boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    final boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    final boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    final boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    final boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    final boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    final boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    final boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    final boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    final boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    final boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    final boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    final boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);

                    // For a self-owned field the stride is the element size, so the view walks the
                    // column one element per entity. For a shared field the stride is 0 and the
                    // base address is set once for the whole table. For example, with size 12 and
                    // base 0x1000, self entities 0, 1 and 2 see 0x1000, 0x100C and 0x1018, while a
                    // shared field shows 0x1000 to all of them.
                    long pA = selfA ? sA : 0; long cA = bA;
                    if (!selfA) va.setBaseAddress(bA);
                    long pB = selfB ? sB : 0; long cB = bB;
                    if (!selfB) vb.setBaseAddress(bB);
                    long pC = selfC ? sC : 0; long cC = bC;
                    if (!selfC) vc.setBaseAddress(bC);
                    long pD = selfD ? sD : 0; long cD = bD;
                    if (!selfD) vd.setBaseAddress(bD);
                    long pE = selfE ? sE : 0; long cE = bE;
                    if (!selfE) ve.setBaseAddress(bE);
                    long pF = selfF ? sF : 0; long cF = bF;
                    if (!selfF) vf.setBaseAddress(bF);
                    long pG = selfG ? sG : 0; long cG = bG;
                    if (!selfG) vg.setBaseAddress(bG);
                    long pH = selfH ? sH : 0; long cH = bH;
                    if (!selfH) vh.setBaseAddress(bH);
                    long pI = selfI ? sI : 0; long cI = bI;
                    if (!selfI) vi.setBaseAddress(bI);
                    long pJ = selfJ ? sJ : 0; long cJ = bJ;
                    if (!selfJ) vj.setBaseAddress(bJ);
                    long pK = selfK ? sK : 0; long cK = bK;
                    if (!selfK) vk.setBaseAddress(bK);
                    long pL = selfL ? sL : 0; long cL = bL;
                    if (!selfL) vl.setBaseAddress(bL);
                    long pM = selfM ? sM : 0; long cM = bM;
                    if (!selfM) vm.setBaseAddress(bM);
                    long pN = selfN ? sN : 0; long cN = bN;
                    if (!selfN) vn.setBaseAddress(bN);
                    long pO = selfO ? sO : 0; long cO = bO;
                    if (!selfO) vo.setBaseAddress(bO);
                    long pP = selfP ? sP : 0; long cP = bP;
                    if (!selfP) vp.setBaseAddress(bP);
                    long pQ = selfQ ? sQ : 0; long cQ = bQ;
                    if (!selfQ) vq.setBaseAddress(bQ);
                    long pR = selfR ? sR : 0; long cR = bR;
                    if (!selfR) vr.setBaseAddress(bR);
                    long pS = selfS ? sS : 0; long cS = bS;
                    if (!selfS) vs.setBaseAddress(bS);
                    long pT = selfT ? sT : 0; long cT = bT;
                    if (!selfT) vt.setBaseAddress(bT);
                    long pU = selfU ? sU : 0; long cU = bU;
                    if (!selfU) vu.setBaseAddress(bU);
                    long pV = selfV ? sV : 0; long cV = bV;
                    if (!selfV) vv.setBaseAddress(bV);
                    // Only self-owned views are re-pointed per entity. Shared views keep the
                    // address set above.
                    for (int i = 0; i < count; i++) {
                        if (selfA) va.setBaseAddress(cA);
                        if (selfB) vb.setBaseAddress(cB);
                        if (selfC) vc.setBaseAddress(cC);
                        if (selfD) vd.setBaseAddress(cD);
                        if (selfE) ve.setBaseAddress(cE);
                        if (selfF) vf.setBaseAddress(cF);
                        if (selfG) vg.setBaseAddress(cG);
                        if (selfH) vh.setBaseAddress(cH);
                        if (selfI) vi.setBaseAddress(cI);
                        if (selfJ) vj.setBaseAddress(cJ);
                        if (selfK) vk.setBaseAddress(cK);
                        if (selfL) vl.setBaseAddress(cL);
                        if (selfM) vm.setBaseAddress(cM);
                        if (selfN) vn.setBaseAddress(cN);
                        if (selfO) vo.setBaseAddress(cO);
                        if (selfP) vp.setBaseAddress(cP);
                        if (selfQ) vq.setBaseAddress(cQ);
                        if (selfR) vr.setBaseAddress(cR);
                        if (selfS) vs.setBaseAddress(cS);
                        if (selfT) vt.setBaseAddress(cT);
                        if (selfU) vu.setBaseAddress(cU);
                        if (selfV) vv.setBaseAddress(cV);

                        // The same view instances are passed on every call. Only their base
                        // addresses differ.
                        callback.accept(it, i, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv);

                        // Cursors advance after the callback, so entity i sees base plus i times
                        // the stride. A stride of 0 leaves shared cursors fixed.
                        cA += pA; cB += pB; cC += pC; cD += pD; cE += pE; cF += pF; cG += pG;
                        cH += pH; cI += pI; cJ += pJ; cK += pK; cL += pL; cM += pM; cN += pN;
                        cO += pO; cP += pP; cQ += pQ; cR += pR; cS += pS; cT += pT; cU += pU; cV += pV;
                    }
                }
            } finally {
                // Always paired with the enterIteration call made before the views were acquired.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build(), because build() creates
        // the system from it.
        ecs_system_desc_t.run(this.desc, stub);
        return this.build();
    }
}
