package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Builds a system over 25 components whose run callback walks every matched row itself. Before
     * each call it points one mutable view per component at that row's data. The class arguments
     * give the field order, A as field 0 through Y as field 24, so they must match the term order
     * of the query. The result is whatever build() returns after the run action is installed.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                         Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                         Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                         Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                         Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                         Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                         Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
                         Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                         Class<Y> componentClassY,
                         ComponentView25Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM,
                                 VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {
        // Components are resolved once, when the system is built, rather than on every run. A
        // class the registry cannot resolve fails here, before any native callback is allocated.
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
        Component<?> componentU = world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = world.componentRegistry().getComponent(componentClassY);

        // Sizes are read into final locals so the lambda can capture them. Each size serves twice:
        // as the element size passed to ecs_field_w_size and as the row stride for self-owned
        // fields.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();
        final long sizeV = componentV.size();
        final long sizeW = componentW.size();
        final long sizeX = componentX.size();
        final long sizeY = componentY.size();

        // The stub is allocated in the world's arena, so it stays valid only as long as that
        // arena. This is a run action, not a per-entity callback, so it must drive ecs_iter_next
        // itself. Dropping that loop would make the system process nothing.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            // Views are taken from the cache of the iterator's world, not from this.world.
            // Acquisition and the enter/exit pair therefore apply to the world the iterator
            // reports.
            Iter queryIter = this.iterFor(iter);
            World stageWorld = queryIter.world();

            // Every enterIteration is balanced by the exitIteration in the finally block, even
            // when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Acquire all 25 views once, before iterating
                final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                // The casts are unchecked. If a view type argument does not match what the cache
                // returns for that class, the failure shows up only where the callback uses the
                // view.
                final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                final VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                final VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                final VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                final VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                final VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                final VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                final VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                final VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                final VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                final VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                final VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                final VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                final VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                final VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                final VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                final VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);

                while (flecs_h.ecs_iter_next(iter)) {
                    // The field index is the term position, 0 for A up to 24 for Y; all of these
                    // fit in the byte parameter. The pointers are re-read on every ecs_iter_next,
                    // because each result can point at different storage.
                    final long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                    final long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                    final long baseC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                    final long baseD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                    final long baseE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                    final long baseF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                    final long baseG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                    final long baseH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                    final long baseI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                    final long baseJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                    final long baseK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                    final long baseL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                    final long baseM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                    final long baseN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                    final long baseO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                    final long baseP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                    final long baseQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();
                    final long baseR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();
                    final long baseS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18).address();
                    final long baseT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19).address();
                    final long baseU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20).address();
                    final long baseV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21).address();
                    final long baseW = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22).address();
                    final long baseX = flecs_h.ecs_field_w_size(iter, sizeX, (byte) 23).address();
                    final long baseY = flecs_h.ecs_field_w_size(iter, sizeY, (byte) 24).address();

                    // A result with no table reports a count of 0. It is run once so the callback
                    // still receives the field values. For example, count 0 with table address 0
                    // becomes 1 call. Count 0 with a non-null table stays 0, giving no calls.
                    int count = ecs_iter_t.count(iter);
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                        count = 1;
                    }

                    // A field that is not self is read from a source other than the row's own
                    // entity, so one value is shared by every row in this result.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte) 22);
                    final boolean isSelfX = flecs_h.ecs_field_is_self(iter, (byte) 23);
                    final boolean isSelfY = flecs_h.ecs_field_is_self(iter, (byte) 24);

                    // Stride 0 keeps a shared field's cursor on its single value. For example,
                    // with sizeA = 8 a self field is read at base, base+8, base+16, while a shared
                    // field is read at base for every row.
                    final long strideA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    // A shared field's view is pointed once per result. The row loop below
                    // repositions only self fields, so skipping this line would leave the view on
                    // a previous result's address.
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    final long strideB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    final long strideC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    final long strideD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    final long strideE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    final long strideF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    final long strideG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    final long strideH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    final long strideI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    final long strideJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                    final long strideK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) viewK.setBaseAddress(baseK);

                    final long strideL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) viewL.setBaseAddress(baseL);

                    final long strideM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) viewM.setBaseAddress(baseM);

                    final long strideN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) viewN.setBaseAddress(baseN);

                    final long strideO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) viewO.setBaseAddress(baseO);

                    final long strideP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) viewP.setBaseAddress(baseP);

                    final long strideQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                    final long strideR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) viewR.setBaseAddress(baseR);

                    final long strideS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) viewS.setBaseAddress(baseS);

                    final long strideT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) viewT.setBaseAddress(baseT);

                    final long strideU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) viewU.setBaseAddress(baseU);

                    final long strideV = isSelfV ? sizeV : 0L;
                    long cursorV = baseV;
                    if (!isSelfV) viewV.setBaseAddress(baseV);

                    final long strideW = isSelfW ? sizeW : 0L;
                    long cursorW = baseW;
                    if (!isSelfW) viewW.setBaseAddress(baseW);

                    final long strideX = isSelfX ? sizeX : 0L;
                    long cursorX = baseX;
                    if (!isSelfX) viewX.setBaseAddress(baseX);

                    final long strideY = isSelfY ? sizeY : 0L;
                    long cursorY = baseY;
                    if (!isSelfY) viewY.setBaseAddress(baseY);

                    // Rows run from 0 to count - 1. Each self view is moved to its cursor before
                    // the callback, so the callback always sees the current row.
                    for (int i = 0; i < count; i++) {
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
                        if (isSelfR) viewR.setBaseAddress(cursorR);
                        if (isSelfS) viewS.setBaseAddress(cursorS);
                        if (isSelfT) viewT.setBaseAddress(cursorT);
                        if (isSelfU) viewU.setBaseAddress(cursorU);
                        if (isSelfV) viewV.setBaseAddress(cursorV);
                        if (isSelfW) viewW.setBaseAddress(cursorW);
                        if (isSelfX) viewX.setBaseAddress(cursorX);
                        if (isSelfY) viewY.setBaseAddress(cursorY);

                        // The same 25 view objects are passed for every row of every result. A
                        // view kept after the call will see whatever row it is moved to next.
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                                viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT,
                                viewU, viewV, viewW, viewX, viewY);

                        // Cursors advance only after the callback, so row i is read at base + i *
                        // size. Shared fields add 0 and never move.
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
                        cursorR += strideR;
                        cursorS += strideS;
                        cursorT += strideT;
                        cursorU += strideU;
                        cursorV += strideV;
                        cursorW += strideW;
                        cursorX += strideX;
                        cursorY += strideY;
                    }
                }
            } finally {
                // This must run even when the callback throws. Without it, enterIteration would be
                // left unbalanced on the stage world's cache.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The stub is stored as the descriptor's run action before build() reads the descriptor.
        // Reversing these two lines would build the system without this callback.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }
}
