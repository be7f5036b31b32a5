package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. Callback setters write into desc, and build() creates the observer
 * from it.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds an observer that calls the callback once per matched row with 22 component views, one
     * for each class argument in order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, VA extends ComponentView,
            VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView,
            VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView,
            VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView,
            VT extends ComponentView, VU extends ComponentView, VV extends ComponentView>
    Observer eachView(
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
            ComponentView22Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback) {

        // Component lookups and sizes are resolved once, when the observer is built, and captured
        // by the stub rather than repeated on every callback.
        var compRegistry = this.world.componentRegistry();
        var compA = compRegistry.getComponent(componentClassA);
        var compB = compRegistry.getComponent(componentClassB);
        var compC = compRegistry.getComponent(componentClassC);
        var compD = compRegistry.getComponent(componentClassD);
        var compE = compRegistry.getComponent(componentClassE);
        var compF = compRegistry.getComponent(componentClassF);
        var compG = compRegistry.getComponent(componentClassG);
        var compH = compRegistry.getComponent(componentClassH);
        var compI = compRegistry.getComponent(componentClassI);
        var compJ = compRegistry.getComponent(componentClassJ);
        var compK = compRegistry.getComponent(componentClassK);
        var compL = compRegistry.getComponent(componentClassL);
        var compM = compRegistry.getComponent(componentClassM);
        var compN = compRegistry.getComponent(componentClassN);
        var compO = compRegistry.getComponent(componentClassO);
        var compP = compRegistry.getComponent(componentClassP);
        var compQ = compRegistry.getComponent(componentClassQ);
        var compR = compRegistry.getComponent(componentClassR);
        var compS = compRegistry.getComponent(componentClassS);
        var compT = compRegistry.getComponent(componentClassT);
        var compU = compRegistry.getComponent(componentClassU);
        var compV = compRegistry.getComponent(componentClassV);

        long sizeA = compA.size();
        long sizeB = compB.size();
        long sizeC = compC.size();
        long sizeD = compD.size();
        long sizeE = compE.size();
        long sizeF = compF.size();
        long sizeG = compG.size();
        long sizeH = compH.size();
        long sizeI = compI.size();
        long sizeJ = compJ.size();
        long sizeK = compK.size();
        long sizeL = compL.size();
        long sizeM = compM.size();
        long sizeN = compN.size();
        long sizeO = compO.size();
        long sizeP = compP.size();
        long sizeQ = compQ.size();
        long sizeR = compR.size();
        long sizeS = compS.size();
        long sizeT = compT.size();
        long sizeU = compU.size();
        long sizeV = compV.size();

        // The native stub is allocated in the world's arena, so it lives as long as that arena and
        // not just as long as this builder.
        MemorySegment stub = ecs_iter_action_t.allocate(iter -> {
            // Every enterIteration is matched by the exitIteration in the finally block, so a
            // callback that throws still leaves the view cache balanced.
            world.viewCache().enterIteration();
            try {
                // The cast to the callback's view type is unchecked because of erasure, so a
                // mismatched view type only fails when the callback uses that view.
                VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP viewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR viewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS viewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT viewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU viewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV viewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);

                // Field indexes 0 to 21 follow the argument order A to V, so the query terms must
                // be declared in that same order. Passing the size asks for each column as
                // elements of that byte width.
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
                long baseR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21).address();

                // Row count for this callback; views are positioned once per row.
                int count = ecs_iter_t.count(iter);
                // Without a table and with a zero count, the callback still runs once.
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                    count = 1;
                }

                // A field that is not self has a single value shared by every row instead of one
                // value per entity.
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
                boolean selfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(iter, (byte) 21);

                // Self fields advance by one component size per row and non-self fields have
                // stride 0, so they are positioned once here. Example: sizeA = 12 and count = 3
                // give row addresses base, base + 12 and base + 24.
                long strideA = selfA ? sizeA : 0L;
                long curA = baseA;
                // Non-self fields are bound here, before the loop, since their address never
                // changes between rows.
                if (!selfA) viewA.setBaseAddress(curA);
                long strideB = selfB ? sizeB : 0L;
                long curB = baseB;
                if (!selfB) viewB.setBaseAddress(curB);
                long strideC = selfC ? sizeC : 0L;
                long curC = baseC;
                if (!selfC) viewC.setBaseAddress(curC);
                long strideD = selfD ? sizeD : 0L;
                long curD = baseD;
                if (!selfD) viewD.setBaseAddress(curD);
                long strideE = selfE ? sizeE : 0L;
                long curE = baseE;
                if (!selfE) viewE.setBaseAddress(curE);
                long strideF = selfF ? sizeF : 0L;
                long curF = baseF;
                if (!selfF) viewF.setBaseAddress(curF);
                long strideG = selfG ? sizeG : 0L;
                long curG = baseG;
                if (!selfG) viewG.setBaseAddress(curG);
                long strideH = selfH ? sizeH : 0L;
                long curH = baseH;
                if (!selfH) viewH.setBaseAddress(curH);
                long strideI = selfI ? sizeI : 0L;
                long curI = baseI;
                if (!selfI) viewI.setBaseAddress(curI);
                long strideJ = selfJ ? sizeJ : 0L;
                long curJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(curJ);
                long strideK = selfK ? sizeK : 0L;
                long curK = baseK;
                if (!selfK) viewK.setBaseAddress(curK);
                long strideL = selfL ? sizeL : 0L;
                long curL = baseL;
                if (!selfL) viewL.setBaseAddress(curL);
                long strideM = selfM ? sizeM : 0L;
                long curM = baseM;
                if (!selfM) viewM.setBaseAddress(curM);
                long strideN = selfN ? sizeN : 0L;
                long curN = baseN;
                if (!selfN) viewN.setBaseAddress(curN);
                long strideO = selfO ? sizeO : 0L;
                long curO = baseO;
                if (!selfO) viewO.setBaseAddress(curO);
                long strideP = selfP ? sizeP : 0L;
                long curP = baseP;
                if (!selfP) viewP.setBaseAddress(curP);
                long strideQ = selfQ ? sizeQ : 0L;
                long curQ = baseQ;
                if (!selfQ) viewQ.setBaseAddress(curQ);
                long strideR = selfR ? sizeR : 0L;
                long curR = baseR;
                if (!selfR) viewR.setBaseAddress(curR);
                long strideS = selfS ? sizeS : 0L;
                long curS = baseS;
                if (!selfS) viewS.setBaseAddress(curS);
                long strideT = selfT ? sizeT : 0L;
                long curT = baseT;
                if (!selfT) viewT.setBaseAddress(curT);
                long strideU = selfU ? sizeU : 0L;
                long curU = baseU;
                if (!selfU) viewU.setBaseAddress(curU);
                long strideV = selfV ? sizeV : 0L;
                long curV = baseV;
                if (!selfV) viewV.setBaseAddress(curV);

                // Each view object is moved in place for every row, so a view kept after accept
                // returns points at a later row.
                for (int i = 0; i < count; i++) {
                    // Only self fields need a new base address on each row.
                    if (selfA) viewA.setBaseAddress(curA);
                    if (selfB) viewB.setBaseAddress(curB);
                    if (selfC) viewC.setBaseAddress(curC);
                    if (selfD) viewD.setBaseAddress(curD);
                    if (selfE) viewE.setBaseAddress(curE);
                    if (selfF) viewF.setBaseAddress(curF);
                    if (selfG) viewG.setBaseAddress(curG);
                    if (selfH) viewH.setBaseAddress(curH);
                    if (selfI) viewI.setBaseAddress(curI);
                    if (selfJ) viewJ.setBaseAddress(curJ);
                    if (selfK) viewK.setBaseAddress(curK);
                    if (selfL) viewL.setBaseAddress(curL);
                    if (selfM) viewM.setBaseAddress(curM);
                    if (selfN) viewN.setBaseAddress(curN);
                    if (selfO) viewO.setBaseAddress(curO);
                    if (selfP) viewP.setBaseAddress(curP);
                    if (selfQ) viewQ.setBaseAddress(curQ);
                    if (selfR) viewR.setBaseAddress(curR);
                    if (selfS) viewS.setBaseAddress(curS);
                    if (selfT) viewT.setBaseAddress(curT);
                    if (selfU) viewU.setBaseAddress(curU);
                    if (selfV) viewV.setBaseAddress(curV);

                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV);

                    // Advancing after the callback keeps row i at base + i * stride; with stride 0
                    // a non-self field stays on the same value for every row.
                    curA += strideA;
                    curB += strideB;
                    curC += strideC;
                    curD += strideD;
                    curE += strideE;
                    curF += strideF;
                    curG += strideG;
                    curH += strideH;
                    curI += strideI;
                    curJ += strideJ;
                    curK += strideK;
                    curL += strideL;
                    curM += strideM;
                    curN += strideN;
                    curO += strideO;
                    curP += strideP;
                    curQ += strideQ;
                    curR += strideR;
                    curS += strideS;
                    curT += strideT;
                    curU += strideU;
                    curV += strideV;
                }
            } finally {
                // Runs even if a view lookup, a field query or the callback throws.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be stored in the descriptor before build() creates the observer from
        // it.
        ecs_observer_desc_t.callback(desc, stub);
        return build();
    }
}
