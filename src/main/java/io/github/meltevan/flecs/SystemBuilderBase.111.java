package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

import static io.github.meltevan.flecs.flecs_h.ecs_field_is_self;
import static io.github.meltevan.flecs.flecs_h.ecs_field_w_size;
import static io.github.meltevan.flecs.flecs_h.ecs_iter_next;

/**
 * Base for system builders. It adds the per-entity view callbacks on top of the term methods of
 * QueryTermBuilder.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor that build reads. eachView writes its run callback into it.
     */
    protected final MemorySegment desc;

    // Builds a system that calls the callback once per matched entity with 30 component views.
    // Views of fields owned by the entity move by the component size each entity; the others stay on one address.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView> FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX, Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC, Class<AD> componentClassAD,
            ComponentView30Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {

        // Components are resolved once when the system is built, not on each run, and the lambda
        // below captures them.
        Component<?> compA = world.componentRegistry().getComponent(componentClassA); Component<?> compB = world.componentRegistry().getComponent(componentClassB); Component<?> compC = world.componentRegistry().getComponent(componentClassC); Component<?> compD = world.componentRegistry().getComponent(componentClassD); Component<?> compE = world.componentRegistry().getComponent(componentClassE); Component<?> compF = world.componentRegistry().getComponent(componentClassF); Component<?> compG = world.componentRegistry().getComponent(componentClassG); Component<?> compH = world.componentRegistry().getComponent(componentClassH); Component<?> compI = world.componentRegistry().getComponent(componentClassI); Component<?> compJ = world.componentRegistry().getComponent(componentClassJ); Component<?> compK = world.componentRegistry().getComponent(componentClassK); Component<?> compL = world.componentRegistry().getComponent(componentClassL); Component<?> compM = world.componentRegistry().getComponent(componentClassM); Component<?> compN = world.componentRegistry().getComponent(componentClassN); Component<?> compO = world.componentRegistry().getComponent(componentClassO); Component<?> compP = world.componentRegistry().getComponent(componentClassP); Component<?> compQ = world.componentRegistry().getComponent(componentClassQ); Component<?> compR = world.componentRegistry().getComponent(componentClassR); Component<?> compS = world.componentRegistry().getComponent(componentClassS); Component<?> compT = world.componentRegistry().getComponent(componentClassT); Component<?> compU = world.componentRegistry().getComponent(componentClassU); Component<?> compV = world.componentRegistry().getComponent(componentClassV); Component<?> compW = world.componentRegistry().getComponent(componentClassW); Component<?> compX = world.componentRegistry().getComponent(componentClassX); Component<?> compY = world.componentRegistry().getComponent(componentClassY); Component<?> compZ = world.componentRegistry().getComponent(componentClassZ); Component<?> compAA = world.componentRegistry().getComponent(componentClassAA); Component<?> compAB = world.componentRegistry().getComponent(componentClassAB); Component<?> compAC = world.componentRegistry().getComponent(componentClassAC); Component<?> compAD = world.componentRegistry().getComponent(componentClassAD);
        // Each component size is used both as the field size passed to ecs_field_w_size and as the
        // per-entity byte step for self fields.
        long stride0 = compA.size(); long stride1 = compB.size(); long stride2 = compC.size(); long stride3 = compD.size(); long stride4 = compE.size(); long stride5 = compF.size(); long stride6 = compG.size(); long stride7 = compH.size(); long stride8 = compI.size(); long stride9 = compJ.size(); long stride10 = compK.size(); long stride11 = compL.size(); long stride12 = compM.size(); long stride13 = compN.size(); long stride14 = compO.size(); long stride15 = compP.size(); long stride16 = compQ.size(); long stride17 = compR.size(); long stride18 = compS.size(); long stride19 = compT.size(); long stride20 = compU.size(); long stride21 = compV.size(); long stride22 = compW.size(); long stride23 = compX.size(); long stride24 = compY.size(); long stride25 = compZ.size(); long stride26 = compAA.size(); long stride27 = compAB.size(); long stride28 = compAC.size(); long stride29 = compAD.size();

        // The native stub is allocated in the world arena, so it stays valid for as long as that
        // arena does.
        MemorySegment callbackStub = ecs_run_action_t.allocate((itSeg) -> {
            // Views come from the world of this iterator, not from the builder's world, so a run
            // on a stage uses that stage's view cache.
            World stageWorld = this.iterFor(itSeg).world();
            // This call is paired with exitIteration in the finally block, so an exception thrown
            // by the callback still leaves the cache out of iteration.
            stageWorld.viewCache().enterIteration();

            try {
                // The views are taken once per run and shared by every result and entity. The
                // casts are unchecked, so each view type parameter has to be the view class the
                // cache returns for the matching component.
                VA va = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA); VB vb = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB); VC vc = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC); VD vd = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD); VE ve = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE); VF vf = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF); VG vg = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG); VH vh = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH); VI vi = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI); VJ vj = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ); VK vk = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK); VL vl = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL); VM vm = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM); VN vn = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN); VO vo = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO); VP vp = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP); VQ vq = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ); VR vr = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR); VS vs = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS); VT vt = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT); VU vu = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU); VV vv = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV); VW vw = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW); VX vx = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX); VY vy = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY); VZ vz = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ); VAA vaa = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA); VAB vab = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB); VAC vac = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC); VAD vad = (VAD) stageWorld.viewCache().acquireComponentMutView(componentClassAD);


                // The loop runs until the iterator has no more results. Source addresses, self
                // flags and count are read again for each result, because every table has its own
                // storage.
                while (ecs_iter_next(itSeg)) {
                    // Field i is read with the size of the i-th class, so the i-th term of the
                    // query has to be that component. Otherwise the strides and views will not
                    // match the data.
                    long src0 = ecs_field_w_size(itSeg, stride0, (byte) 0).address(); long src1 = ecs_field_w_size(itSeg, stride1, (byte) 1).address(); long src2 = ecs_field_w_size(itSeg, stride2, (byte) 2).address(); long src3 = ecs_field_w_size(itSeg, stride3, (byte) 3).address(); long src4 = ecs_field_w_size(itSeg, stride4, (byte) 4).address(); long src5 = ecs_field_w_size(itSeg, stride5, (byte) 5).address(); long src6 = ecs_field_w_size(itSeg, stride6, (byte) 6).address(); long src7 = ecs_field_w_size(itSeg, stride7, (byte) 7).address(); long src8 = ecs_field_w_size(itSeg, stride8, (byte) 8).address(); long src9 = ecs_field_w_size(itSeg, stride9, (byte) 9).address(); long src10 = ecs_field_w_size(itSeg, stride10, (byte) 10).address(); long src11 = ecs_field_w_size(itSeg, stride11, (byte) 11).address(); long src12 = ecs_field_w_size(itSeg, stride12, (byte) 12).address(); long src13 = ecs_field_w_size(itSeg, stride13, (byte) 13).address(); long src14 = ecs_field_w_size(itSeg, stride14, (byte) 14).address(); long src15 = ecs_field_w_size(itSeg, stride15, (byte) 15).address(); long src16 = ecs_field_w_size(itSeg, stride16, (byte) 16).address(); long src17 = ecs_field_w_size(itSeg, stride17, (byte) 17).address(); long src18 = ecs_field_w_size(itSeg, stride18, (byte) 18).address(); long src19 = ecs_field_w_size(itSeg, stride19, (byte) 19).address(); long src20 = ecs_field_w_size(itSeg, stride20, (byte) 20).address(); long src21 = ecs_field_w_size(itSeg, stride21, (byte) 21).address(); long src22 = ecs_field_w_size(itSeg, stride22, (byte) 22).address(); long src23 = ecs_field_w_size(itSeg, stride23, (byte) 23).address(); long src24 = ecs_field_w_size(itSeg, stride24, (byte) 24).address(); long src25 = ecs_field_w_size(itSeg, stride25, (byte) 25).address(); long src26 = ecs_field_w_size(itSeg, stride26, (byte) 26).address(); long src27 = ecs_field_w_size(itSeg, stride27, (byte) 27).address(); long src28 = ecs_field_w_size(itSeg, stride28, (byte) 28).address(); long src29 = ecs_field_w_size(itSeg, stride29, (byte) 29).address();

                    // Count is the number of entities in the current result and sets how many
                    // times the callback runs for it.
                    int count = ecs_iter_t.count(itSeg);
                    // A result with no entities and no table still runs the callback once, so a
                    // match whose fields all come from outside any table is not skipped.
                    if (count == 0 && ecs_iter_t.table(itSeg).address() == 0) count = 1;

                    // The self flag is read for each result, because the same field can be owned
                    // by the entity in one table and come from elsewhere in another.
                    boolean isSelf0 = ecs_field_is_self(itSeg, (byte) 0); boolean isSelf1 = ecs_field_is_self(itSeg, (byte) 1); boolean isSelf2 = ecs_field_is_self(itSeg, (byte) 2); boolean isSelf3 = ecs_field_is_self(itSeg, (byte) 3); boolean isSelf4 = ecs_field_is_self(itSeg, (byte) 4); boolean isSelf5 = ecs_field_is_self(itSeg, (byte) 5); boolean isSelf6 = ecs_field_is_self(itSeg, (byte) 6); boolean isSelf7 = ecs_field_is_self(itSeg, (byte) 7); boolean isSelf8 = ecs_field_is_self(itSeg, (byte) 8); boolean isSelf9 = ecs_field_is_self(itSeg, (byte) 9); boolean isSelf10 = ecs_field_is_self(itSeg, (byte) 10); boolean isSelf11 = ecs_field_is_self(itSeg, (byte) 11); boolean isSelf12 = ecs_field_is_self(itSeg, (byte) 12); boolean isSelf13 = ecs_field_is_self(itSeg, (byte) 13); boolean isSelf14 = ecs_field_is_self(itSeg, (byte) 14); boolean isSelf15 = ecs_field_is_self(itSeg, (byte) 15); boolean isSelf16 = ecs_field_is_self(itSeg, (byte) 16); boolean isSelf17 = ecs_field_is_self(itSeg, (byte) 17); boolean isSelf18 = ecs_field_is_self(itSeg, (byte) 18); boolean isSelf19 = ecs_field_is_self(itSeg, (byte) 19); boolean isSelf20 = ecs_field_is_self(itSeg, (byte) 20); boolean isSelf21 = ecs_field_is_self(itSeg, (byte) 21); boolean isSelf22 = ecs_field_is_self(itSeg, (byte) 22); boolean isSelf23 = ecs_field_is_self(itSeg, (byte) 23); boolean isSelf24 = ecs_field_is_self(itSeg, (byte) 24); boolean isSelf25 = ecs_field_is_self(itSeg, (byte) 25); boolean isSelf26 = ecs_field_is_self(itSeg, (byte) 26); boolean isSelf27 = ecs_field_is_self(itSeg, (byte) 27); boolean isSelf28 = ecs_field_is_self(itSeg, (byte) 28); boolean isSelf29 = ecs_field_is_self(itSeg, (byte) 29);
                    // Fields not owned by the matched entity point at one shared value. Their view
                    // is set here once per result, and their step of 0 keeps the address fixed for
                    // every entity in the loop.
                    long step0 = isSelf0 ? stride0 : 0; long curSrc0 = src0; if (!isSelf0) va.setBaseAddress(src0); long step1 = isSelf1 ? stride1 : 0; long curSrc1 = src1; if (!isSelf1) vb.setBaseAddress(src1); long step2 = isSelf2 ? stride2 : 0; long curSrc2 = src2; if (!isSelf2) vc.setBaseAddress(src2); long step3 = isSelf3 ? stride3 : 0; long curSrc3 = src3; if (!isSelf3) vd.setBaseAddress(src3); long step4 = isSelf4 ? stride4 : 0; long curSrc4 = src4; if (!isSelf4) ve.setBaseAddress(src4); long step5 = isSelf5 ? stride5 : 0; long curSrc5 = src5; if (!isSelf5) vf.setBaseAddress(src5); long step6 = isSelf6 ? stride6 : 0; long curSrc6 = src6; if (!isSelf6) vg.setBaseAddress(src6); long step7 = isSelf7 ? stride7 : 0; long curSrc7 = src7; if (!isSelf7) vh.setBaseAddress(src7); long step8 = isSelf8 ? stride8 : 0; long curSrc8 = src8; if (!isSelf8) vi.setBaseAddress(src8); long step9 = isSelf9 ? stride9 : 0; long curSrc9 = src9; if (!isSelf9) vj.setBaseAddress(src9); long step10 = isSelf10 ? stride10 : 0; long curSrc10 = src10; if (!isSelf10) vk.setBaseAddress(src10); long step11 = isSelf11 ? stride11 : 0; long curSrc11 = src11; if (!isSelf11) vl.setBaseAddress(src11); long step12 = isSelf12 ? stride12 : 0; long curSrc12 = src12; if (!isSelf12) vm.setBaseAddress(src12); long step13 = isSelf13 ? stride13 : 0; long curSrc13 = src13; if (!isSelf13) vn.setBaseAddress(src13); long step14 = isSelf14 ? stride14 : 0; long curSrc14 = src14; if (!isSelf14) vo.setBaseAddress(src14); long step15 = isSelf15 ? stride15 : 0; long curSrc15 = src15; if (!isSelf15) vp.setBaseAddress(src15); long step16 = isSelf16 ? stride16 : 0; long curSrc16 = src16; if (!isSelf16) vq.setBaseAddress(src16); long step17 = isSelf17 ? stride17 : 0; long curSrc17 = src17; if (!isSelf17) vr.setBaseAddress(src17); long step18 = isSelf18 ? stride18 : 0; long curSrc18 = src18; if (!isSelf18) vs.setBaseAddress(src18); long step19 = isSelf19 ? stride19 : 0; long curSrc19 = src19; if (!isSelf19) vt.setBaseAddress(src19); long step20 = isSelf20 ? stride20 : 0; long curSrc20 = src20; if (!isSelf20) vu.setBaseAddress(src20); long step21 = isSelf21 ? stride21 : 0; long curSrc21 = src21; if (!isSelf21) vv.setBaseAddress(src21); long step22 = isSelf22 ? stride22 : 0; long curSrc22 = src22; if (!isSelf22) vw.setBaseAddress(src22); long step23 = isSelf23 ? stride23 : 0; long curSrc23 = src23; if (!isSelf23) vx.setBaseAddress(src23); long step24 = isSelf24 ? stride24 : 0; long curSrc24 = src24; if (!isSelf24) vy.setBaseAddress(src24); long step25 = isSelf25 ? stride25 : 0; long curSrc25 = src25; if (!isSelf25) vz.setBaseAddress(src25); long step26 = isSelf26 ? stride26 : 0; long curSrc26 = src26; if (!isSelf26) vaa.setBaseAddress(src26); long step27 = isSelf27 ? stride27 : 0; long curSrc27 = src27; if (!isSelf27) vab.setBaseAddress(src27); long step28 = isSelf28 ? stride28 : 0; long curSrc28 = src28; if (!isSelf28) vac.setBaseAddress(src28); long step29 = isSelf29 ? stride29 : 0; long curSrc29 = src29; if (!isSelf29) vad.setBaseAddress(src29);

                    for (int i = 0; i < count; i++) {
                        // Each view is one object reused for every entity, so only self fields
                        // move it here. A callback that keeps a view after it returns will see it
                        // pointing at a later entity.
                        if (isSelf0) va.setBaseAddress(curSrc0); if (isSelf1) vb.setBaseAddress(curSrc1); if (isSelf2) vc.setBaseAddress(curSrc2); if (isSelf3) vd.setBaseAddress(curSrc3); if (isSelf4) ve.setBaseAddress(curSrc4); if (isSelf5) vf.setBaseAddress(curSrc5); if (isSelf6) vg.setBaseAddress(curSrc6); if (isSelf7) vh.setBaseAddress(curSrc7); if (isSelf8) vi.setBaseAddress(curSrc8); if (isSelf9) vj.setBaseAddress(curSrc9); if (isSelf10) vk.setBaseAddress(curSrc10); if (isSelf11) vl.setBaseAddress(curSrc11); if (isSelf12) vm.setBaseAddress(curSrc12); if (isSelf13) vn.setBaseAddress(curSrc13); if (isSelf14) vo.setBaseAddress(curSrc14); if (isSelf15) vp.setBaseAddress(curSrc15); if (isSelf16) vq.setBaseAddress(curSrc16); if (isSelf17) vr.setBaseAddress(curSrc17); if (isSelf18) vs.setBaseAddress(curSrc18); if (isSelf19) vt.setBaseAddress(curSrc19); if (isSelf20) vu.setBaseAddress(curSrc20); if (isSelf21) vv.setBaseAddress(curSrc21); if (isSelf22) vw.setBaseAddress(curSrc22); if (isSelf23) vx.setBaseAddress(curSrc23); if (isSelf24) vy.setBaseAddress(curSrc24); if (isSelf25) vz.setBaseAddress(curSrc25); if (isSelf26) vaa.setBaseAddress(curSrc26); if (isSelf27) vab.setBaseAddress(curSrc27); if (isSelf28) vac.setBaseAddress(curSrc28); if (isSelf29) vad.setBaseAddress(curSrc29);

                        callback.accept(va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn, vo, vp, vq, vr, vs, vt, vu, vv, vw, vx, vy, vz, vaa, vab, vac, vad);

                        // Self fields advance by their component size. For example, with a 12 byte
                        // component starting at address S, the entity at index 3 is read at S +
                        // 36.
                        curSrc0 += step0; curSrc1 += step1; curSrc2 += step2; curSrc3 += step3; curSrc4 += step4; curSrc5 += step5; curSrc6 += step6; curSrc7 += step7; curSrc8 += step8; curSrc9 += step9; curSrc10 += step10; curSrc11 += step11; curSrc12 += step12; curSrc13 += step13; curSrc14 += step14; curSrc15 += step15; curSrc16 += step16; curSrc17 += step17; curSrc18 += step18; curSrc19 += step19; curSrc20 += step20; curSrc21 += step21; curSrc22 += step22; curSrc23 += step23; curSrc24 += step24; curSrc25 += step25; curSrc26 += step26; curSrc27 += step27; curSrc28 += step28; curSrc29 += step29;
                    }
                }
            } finally {
                // This always runs, even when the callback throws.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action has to be stored in the descriptor before build, because build creates
        // the system from it.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }
}
