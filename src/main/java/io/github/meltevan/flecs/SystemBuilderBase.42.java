package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Holds the native system descriptor that the builder methods fill in before the system is
 * created.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    // Builds a system whose callback gets views over eighteen components for each matched entity.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView> FlecsSystem eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI,
            Class<J> classJ, Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO, Class<P> classP, Class<Q> classQ, Class<R> classR,
            ComponentView18Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {

        // Components are resolved once when the system is built, so the registry is not consulted
        // on each run.
        Component<?> viewA = world.componentRegistry().getComponent(classA);
        Component<?> viewB = world.componentRegistry().getComponent(classB);
        Component<?> viewC = world.componentRegistry().getComponent(classC);
        Component<?> viewD = world.componentRegistry().getComponent(classD);
        Component<?> viewE = world.componentRegistry().getComponent(classE);
        Component<?> viewF = world.componentRegistry().getComponent(classF);
        Component<?> viewG = world.componentRegistry().getComponent(classG);
        Component<?> viewH = world.componentRegistry().getComponent(classH);
        Component<?> viewI = world.componentRegistry().getComponent(classI);
        Component<?> viewJ = world.componentRegistry().getComponent(classJ);
        Component<?> viewK = world.componentRegistry().getComponent(classK);
        Component<?> viewL = world.componentRegistry().getComponent(classL);
        Component<?> viewM = world.componentRegistry().getComponent(classM);
        Component<?> viewN = world.componentRegistry().getComponent(classN);
        Component<?> viewO = world.componentRegistry().getComponent(classO);
        Component<?> viewP = world.componentRegistry().getComponent(classP);
        Component<?> viewQ = world.componentRegistry().getComponent(classQ);
        Component<?> viewR = world.componentRegistry().getComponent(classR);

        // Sizes are captured by the lambda so the per-table field lookups need no registry access.
        long sizeA = viewA.size();
        long sizeB = viewB.size();
        long sizeC = viewC.size();
        long sizeD = viewD.size();
        long sizeE = viewE.size();
        long sizeF = viewF.size();
        long sizeG = viewG.size();
        long sizeH = viewH.size();
        long sizeI = viewI.size();
        long sizeJ = viewJ.size();
        long sizeK = viewK.size();
        long sizeL = viewL.size();
        long sizeM = viewM.size();
        long sizeN = viewN.size();
        long sizeO = viewO.size();
        long sizeP = viewP.size();
        long sizeQ = viewQ.size();
        long sizeR = viewR.size();

        // The upcall stub is allocated in the world's arena, so it stays valid only while that
        // arena is open.
        MemorySegment sys = ecs_run_action_t.allocate((iter) -> {
            // The world comes from the iterator passed to the run action rather than from the
            // builder's world.
            World joined = iterFor(iter).world();
            // This is paired with exitIteration in the finally block, so the cache leaves
            // iteration mode even when the callback or the native iterator throws.
            joined.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every table and entity. Only
                // their base address changes, so a callback must not keep a view and expect it to
                // stay on one entity. The cast is unchecked, so a view type that does not match
                // what the cache returns for that class fails only when the callback uses it.
                VA cvA = (VA) joined.viewCache().acquireComponentMutView(classA);
                VB cvB = (VB) joined.viewCache().acquireComponentMutView(classB);
                VC cvC = (VC) joined.viewCache().acquireComponentMutView(classC);
                VD cvD = (VD) joined.viewCache().acquireComponentMutView(classD);
                VE cvE = (VE) joined.viewCache().acquireComponentMutView(classE);
                VF cvF = (VF) joined.viewCache().acquireComponentMutView(classF);
                VG cvG = (VG) joined.viewCache().acquireComponentMutView(classG);
                VH cvH = (VH) joined.viewCache().acquireComponentMutView(classH);
                VI cvI = (VI) joined.viewCache().acquireComponentMutView(classI);
                VJ cvJ = (VJ) joined.viewCache().acquireComponentMutView(classJ);
                VK cvK = (VK) joined.viewCache().acquireComponentMutView(classK);
                VL cvL = (VL) joined.viewCache().acquireComponentMutView(classL);
                VM cvM = (VM) joined.viewCache().acquireComponentMutView(classM);
                VN cvN = (VN) joined.viewCache().acquireComponentMutView(classN);
                VO cvO = (VO) joined.viewCache().acquireComponentMutView(classO);
                VP cvP = (VP) joined.viewCache().acquireComponentMutView(classP);
                VQ cvQ = (VQ) joined.viewCache().acquireComponentMutView(classQ);
                VR cvR = (VR) joined.viewCache().acquireComponentMutView(classR);
                
                // As a run action, this callback drives the iteration itself, and each step yields
                // one table's worth of entities.
                while (flecs_h.ecs_iter_next(iter)) {
                    // classA is read as field 0 through classR as field 17, so the query terms
                    // must be declared in the same order as these classes, and each size must
                    // match that component's layout.
                    long srcA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                    long srcB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                    long srcC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                    long srcD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                    long srcE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                    long srcF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                    long srcG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                    long srcH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                    long srcI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                    long srcJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                    long srcK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                    long srcL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                    long srcM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                    long srcN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                    long srcO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                    long srcP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                    long srcQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();
                    long srcR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();
                    int count = ecs_iter_t.count(iter);
                    // Without a table the callback still runs once
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0) count = 1;
                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    boolean selfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    boolean selfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    boolean selfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    boolean selfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    boolean selfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    boolean selfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    boolean selfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    boolean selfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    boolean selfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                    boolean selfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    boolean selfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                    boolean selfR = flecs_h.ecs_field_is_self(iter, (byte) 17);

                    // Shared (non-self) fields point at one value, so their views stay fixed
                    long bA = selfA ? sizeA : 0;
                    // Self fields step by the component size and shared ones by zero. With sizeA
                    // of 12 and three entities, cvA points at srcA, srcA+12 and srcA+24, while a
                    // shared field stays at srcA all three times.
                    long curA = srcA;
                    if (!selfA) cvA.setBaseAddress(srcA);
                    long bB = selfB ? sizeB : 0;
                    long curB = srcB;
                    if (!selfB) cvB.setBaseAddress(srcB);
                    long bC = selfC ? sizeC : 0;
                    long curC = srcC;
                    if (!selfC) cvC.setBaseAddress(srcC);
                    long bD = selfD ? sizeD : 0;
                    long curD = srcD;
                    if (!selfD) cvD.setBaseAddress(srcD);
                    long bE = selfE ? sizeE : 0;
                    long curE = srcE;
                    if (!selfE) cvE.setBaseAddress(srcE);
                    long bF = selfF ? sizeF : 0;
                    long curF = srcF;
                    if (!selfF) cvF.setBaseAddress(srcF);
                    long bG = selfG ? sizeG : 0;
                    long curG = srcG;
                    if (!selfG) cvG.setBaseAddress(srcG);
                    long bH = selfH ? sizeH : 0;
                    long curH = srcH;
                    if (!selfH) cvH.setBaseAddress(srcH);
                    long bI = selfI ? sizeI : 0;
                    long curI = srcI;
                    if (!selfI) cvI.setBaseAddress(srcI);
                    long bJ = selfJ ? sizeJ : 0;
                    long curJ = srcJ;
                    if (!selfJ) cvJ.setBaseAddress(srcJ);
                    long bK = selfK ? sizeK : 0;
                    long curK = srcK;
                    if (!selfK) cvK.setBaseAddress(srcK);
                    long bL = selfL ? sizeL : 0;
                    long curL = srcL;
                    if (!selfL) cvL.setBaseAddress(srcL);
                    long bM = selfM ? sizeM : 0;
                    long curM = srcM;
                    if (!selfM) cvM.setBaseAddress(srcM);
                    long bN = selfN ? sizeN : 0;
                    long curN = srcN;
                    if (!selfN) cvN.setBaseAddress(srcN);
                    long bO = selfO ? sizeO : 0;
                    long curO = srcO;
                    if (!selfO) cvO.setBaseAddress(srcO);
                    long bP = selfP ? sizeP : 0;
                    long curP = srcP;
                    if (!selfP) cvP.setBaseAddress(srcP);
                    long bQ = selfQ ? sizeQ : 0;
                    long curQ = srcQ;
                    if (!selfQ) cvQ.setBaseAddress(srcQ);
                    long bR = selfR ? sizeR : 0;
                    long curR = srcR;
                    if (!selfR) cvR.setBaseAddress(srcR);
                    // Self views are repointed before each call, while shared ones were set once
                    // above for the whole table.
                    for (int i = 0; i < count; i++) {
                        if (selfA) { cvA.setBaseAddress(curA); }
                        if (selfB) { cvB.setBaseAddress(curB); }
                        if (selfC) { cvC.setBaseAddress(curC); }
                        if (selfD) { cvD.setBaseAddress(curD); }
                        if (selfE) { cvE.setBaseAddress(curE); }
                        if (selfF) { cvF.setBaseAddress(curF); }
                        if (selfG) { cvG.setBaseAddress(curG); }
                        if (selfH) { cvH.setBaseAddress(curH); }
                        if (selfI) { cvI.setBaseAddress(curI); }
                        if (selfJ) { cvJ.setBaseAddress(curJ); }
                        if (selfK) { cvK.setBaseAddress(curK); }
                        if (selfL) { cvL.setBaseAddress(curL); }
                        if (selfM) { cvM.setBaseAddress(curM); }
                        if (selfN) { cvN.setBaseAddress(curN); }
                        if (selfO) { cvO.setBaseAddress(curO); }
                        if (selfP) { cvP.setBaseAddress(curP); }
                        if (selfQ) { cvQ.setBaseAddress(curQ); }
                        if (selfR) { cvR.setBaseAddress(curR); }

                        callback.accept(cvA, cvB, cvC, cvD, cvE, cvF, cvG, cvH, cvI, cvJ, cvK, cvL, cvM, cvN, cvO, cvP, cvQ, cvR);
                        
                        // The pointers advance after the callback so it sees the current entity,
                        // and adding zero keeps shared fields in place without a branch.
                        curA += bA;
                        curB += bB;
                        curC += bC;
                        curD += bD;
                        curE += bE;
                        curF += bF;
                        curG += bG;
                        curH += bH;
                        curI += bI;
                        curJ += bJ;
                        curK += bK;
                        curL += bL;
                        curM += bM;
                        curN += bN;
                        curO += bO;
                        curP += bP;
                        curQ += bQ;
                        curR += bR;
                    }
                }
            } finally {
                // This must stay in finally to balance enterIteration on every exit path.
                joined.viewCache().exitIteration();
            }
        }, world.arena());
        // The run action must be set on the descriptor before build(), so that the created system
        // carries it.
        ecs_system_desc_t.run(desc, sys);
        return build();
    }
}
