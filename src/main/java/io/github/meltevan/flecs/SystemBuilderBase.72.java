package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * This is the shared base for system builders. It holds the system descriptor and the eachView
 * registration for 23 components with views.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This is the native system descriptor. eachView writes its run action into it before
     * building.
     */
    protected final MemorySegment desc;

    // Registers a run action that walks every matched table and hands the callback one view per component,
    // pointed at the current entity's data (or at the shared data for fields that are not owned by the entity).
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView,
            VW extends ComponentView>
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
            Class<U> componentClassU,
            Class<V> componentClassV,
            Class<W> componentClassW,
            ComponentView23WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                    VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> callback) {

        // Components are looked up once when the system is built, not on every run. Each class
        // must already be known to the world's registry.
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
        Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);

        // Sizes are captured here, and the run action uses them both to read each field and as the
        // per-entity stride.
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
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only as long as
        // that arena does.
        MemorySegment stub = ecs_run_action_t.allocate((iterRaw) -> {
            // Views come from the world the iterator runs in, not from the builder's world, so
            // each stage uses its own view cache.
            World stageWorld = iterFor(iterRaw).world();
            // Views are acquired after entering iteration and released only when it ends, so the
            // same view instances are reused across every table in this run.
            stageWorld.viewCache().enterIteration();
            try {
                // These casts are unchecked because of erasure, so they never fail here. If the
                // cache returns a view of the wrong type, the ClassCastException appears where the
                // callback uses the view.
                @SuppressWarnings("unchecked")
                VA va = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB vb = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC vc = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD vd = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE ve = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF vf = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG vg = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH vh = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI vi = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ vj = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK vk = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL vl = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM vm = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN vn = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO vo = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP vp = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ vq = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR vr = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS vs = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT vt = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU vu = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV vv = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked")
                VW vw = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                // The run action drives iteration itself, and each step yields one matched table.
                // The loop ends when the iterator is exhausted.
                while (flecs_h.ecs_iter_next(iterRaw)) {
                    // The Iter wrapper is fetched again for each table so the callback sees the
                    // current table's state alongside index i.
                    Iter it = iterFor(iterRaw);

                    // Field indices 0 to 22 follow the order of the class arguments, so the
                    // query's terms must be declared in that same order. The size passed must
                    // match the registered component size for that field.
                    long baseA = flecs_h.ecs_field_w_size(iterRaw, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterRaw, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterRaw, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterRaw, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterRaw, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterRaw, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterRaw, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterRaw, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterRaw, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterRaw, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterRaw, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterRaw, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterRaw, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterRaw, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterRaw, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterRaw, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterRaw, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterRaw, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterRaw, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterRaw, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterRaw, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterRaw, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterRaw, sizeW, (byte) 22).address();

                    // Count is the number of entities in the current table. When it is 0, the
                    // inner loop does not run.
                    int count = ecs_iter_t.count(iterRaw);

                    // A field that is not self is read from another entity rather than the matched
                    // one. These flags can change from table to table, so they are recomputed for
                    // each table.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterRaw, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterRaw, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterRaw, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterRaw, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterRaw, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterRaw, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterRaw, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterRaw, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterRaw, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterRaw, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterRaw, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterRaw, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterRaw, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterRaw, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterRaw, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterRaw, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterRaw, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterRaw, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterRaw, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterRaw, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterRaw, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterRaw, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterRaw, (byte) 22);

                    // Owned fields advance by the component size per entity, and shared fields use
                    // a stride of 0 so every entity sees the same value. For example, with sizeA =
                    // 12 and count = 3, an owned field gives addresses base, base+12 and base+24,
                    // while a shared field gives base three times.
                    long strideA = isSelfA ? sizeA : 0;
                    long ptrA = baseA;
                    // A shared field's address is fixed for the whole table, so it is set once
                    // here and not again inside the per-entity loop. This happens even when count
                    // is 0.
                    if (!isSelfA) va.setBaseAddress(baseA);
                    long strideB = isSelfB ? sizeB : 0;
                    long ptrB = baseB;
                    if (!isSelfB) vb.setBaseAddress(baseB);
                    long strideC = isSelfC ? sizeC : 0;
                    long ptrC = baseC;
                    if (!isSelfC) vc.setBaseAddress(baseC);
                    long strideD = isSelfD ? sizeD : 0;
                    long ptrD = baseD;
                    if (!isSelfD) vd.setBaseAddress(baseD);
                    long strideE = isSelfE ? sizeE : 0;
                    long ptrE = baseE;
                    if (!isSelfE) ve.setBaseAddress(baseE);
                    long strideF = isSelfF ? sizeF : 0;
                    long ptrF = baseF;
                    if (!isSelfF) vf.setBaseAddress(baseF);
                    long strideG = isSelfG ? sizeG : 0;
                    long ptrG = baseG;
                    if (!isSelfG) vg.setBaseAddress(baseG);
                    long strideH = isSelfH ? sizeH : 0;
                    long ptrH = baseH;
                    if (!isSelfH) vh.setBaseAddress(baseH);
                    long strideI = isSelfI ? sizeI : 0;
                    long ptrI = baseI;
                    if (!isSelfI) vi.setBaseAddress(baseI);
                    long strideJ = isSelfJ ? sizeJ : 0;
                    long ptrJ = baseJ;
                    if (!isSelfJ) vj.setBaseAddress(baseJ);
                    long strideK = isSelfK ? sizeK : 0;
                    long ptrK = baseK;
                    if (!isSelfK) vk.setBaseAddress(baseK);
                    long strideL = isSelfL ? sizeL : 0;
                    long ptrL = baseL;
                    if (!isSelfL) vl.setBaseAddress(baseL);
                    long strideM = isSelfM ? sizeM : 0;
                    long ptrM = baseM;
                    if (!isSelfM) vm.setBaseAddress(baseM);
                    long strideN = isSelfN ? sizeN : 0;
                    long ptrN = baseN;
                    if (!isSelfN) vn.setBaseAddress(baseN);
                    long strideO = isSelfO ? sizeO : 0;
                    long ptrO = baseO;
                    if (!isSelfO) vo.setBaseAddress(baseO);
                    long strideP = isSelfP ? sizeP : 0;
                    long ptrP = baseP;
                    if (!isSelfP) vp.setBaseAddress(baseP);
                    long strideQ = isSelfQ ? sizeQ : 0;
                    long ptrQ = baseQ;
                    if (!isSelfQ) vq.setBaseAddress(baseQ);
                    long strideR = isSelfR ? sizeR : 0;
                    long ptrR = baseR;
                    if (!isSelfR) vr.setBaseAddress(baseR);
                    long strideS = isSelfS ? sizeS : 0;
                    long ptrS = baseS;
                    if (!isSelfS) vs.setBaseAddress(baseS);
                    long strideT = isSelfT ? sizeT : 0;
                    long ptrT = baseT;
                    if (!isSelfT) vt.setBaseAddress(baseT);
                    long strideU = isSelfU ? sizeU : 0;
                    long ptrU = baseU;
                    if (!isSelfU) vu.setBaseAddress(baseU);
                    long strideV = isSelfV ? sizeV : 0;
                    long ptrV = baseV;
                    if (!isSelfV) vv.setBaseAddress(baseV);
                    long strideW = isSelfW ? sizeW : 0;
                    long ptrW = baseW;
                    if (!isSelfW) vw.setBaseAddress(baseW);

                    // The index i is the entity's row within the current table and is passed
                    // unchanged to the callback.
                    for (int i = 0; i < count; i++) {
                        // Only owned fields are moved for each entity. Shared fields keep the
                        // address set before the loop.
                        if (isSelfA) va.setBaseAddress(ptrA);
                        if (isSelfB) vb.setBaseAddress(ptrB);
                        if (isSelfC) vc.setBaseAddress(ptrC);
                        if (isSelfD) vd.setBaseAddress(ptrD);
                        if (isSelfE) ve.setBaseAddress(ptrE);
                        if (isSelfF) vf.setBaseAddress(ptrF);
                        if (isSelfG) vg.setBaseAddress(ptrG);
                        if (isSelfH) vh.setBaseAddress(ptrH);
                        if (isSelfI) vi.setBaseAddress(ptrI);
                        if (isSelfJ) vj.setBaseAddress(ptrJ);
                        if (isSelfK) vk.setBaseAddress(ptrK);
                        if (isSelfL) vl.setBaseAddress(ptrL);
                        if (isSelfM) vm.setBaseAddress(ptrM);
                        if (isSelfN) vn.setBaseAddress(ptrN);
                        if (isSelfO) vo.setBaseAddress(ptrO);
                        if (isSelfP) vp.setBaseAddress(ptrP);
                        if (isSelfQ) vq.setBaseAddress(ptrQ);
                        if (isSelfR) vr.setBaseAddress(ptrR);
                        if (isSelfS) vs.setBaseAddress(ptrS);
                        if (isSelfT) vt.setBaseAddress(ptrT);
                        if (isSelfU) vu.setBaseAddress(ptrU);
                        if (isSelfV) vv.setBaseAddress(ptrV);
                        if (isSelfW) vw.setBaseAddress(ptrW);

                        // The callback gets the same view objects for every entity, with only
                        // their base addresses changed. A view kept past this call will later
                        // point at another entity's data, or at memory from a finished table.
                        callback.accept(it, i, va, vb, vc, vd, ve, vf, vg, vh, vi, vj,
                                vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv, vw);

                        // Pointers advance after the callback so the first entity uses the table's
                        // base address.
                        ptrA += strideA; ptrB += strideB; ptrC += strideC; ptrD += strideD;
                        ptrE += strideE; ptrF += strideF; ptrG += strideG; ptrH += strideH;
                        ptrI += strideI; ptrJ += strideJ; ptrK += strideK; ptrL += strideL;
                        ptrM += strideM; ptrN += strideN; ptrO += strideO; ptrP += strideP;
                        ptrQ += strideQ; ptrR += strideR; ptrS += strideS; ptrT += strideT;
                        ptrU += strideU; ptrV += strideV; ptrW += strideW;
                    }
                }
            } finally {
                // This always runs, even if the callback or a native call throws, so every
                // enterIteration is matched by an exit.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build() reads it.
        ecs_system_desc_t.run(this.desc, stub);
        // The returned system uses this descriptor, including the run action just set.
        return this.build();
    }
}
