package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for observer builders. It carries the native observer descriptor that the callback
 * registration methods fill in before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. Registration methods write the callback into it before build()
     * is called.
     */
    protected final MemorySegment desc;

    /**
     * Register an observer callback that receives 29 components as views.
     * <p>
     * The views are taken from the world's view cache and moved to each matched row
     * before the callback is invoked.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
            VL extends ComponentView, VM extends ComponentView, VN extends ComponentView,
            VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView,
            VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView,
            VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView,
            VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView>
    Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            Class<AB> componentClassAB, Class<AC> componentClassAC,
            ComponentView29Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback
    ) {
        // Components are resolved once at build time, not per event. The callback itself only uses
        // the classes, which it hands to the view cache.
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
        Component<?> compR = world.componentRegistry().getComponent(componentClassR);
        Component<?> compS = world.componentRegistry().getComponent(componentClassS);
        Component<?> compT = world.componentRegistry().getComponent(componentClassT);
        Component<?> compU = world.componentRegistry().getComponent(componentClassU);
        Component<?> compV = world.componentRegistry().getComponent(componentClassV);
        Component<?> compW = world.componentRegistry().getComponent(componentClassW);
        Component<?> compX = world.componentRegistry().getComponent(componentClassX);
        Component<?> compY = world.componentRegistry().getComponent(componentClassY);
        Component<?> compZ = world.componentRegistry().getComponent(componentClassZ);
        Component<?> compAA = world.componentRegistry().getComponent(componentClassAA);
        Component<?> compAB = world.componentRegistry().getComponent(componentClassAB);
        Component<?> compAC = world.componentRegistry().getComponent(componentClassAC);

        // Sizes are read once, when the observer is built, and captured by the callback. Every
        // event then uses the same element sizes without asking the registry again.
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
        long sizeW = compW.size();
        long sizeX = compX.size();
        long sizeY = compY.size();
        long sizeZ = compZ.size();
        long sizeAA = compAA.size();
        long sizeAB = compAB.size();
        long sizeAC = compAC.size();

        // The upcall stub is allocated in the world's arena, so it stays valid for that arena's
        // lifetime and is released with it, not with this builder.
        MemorySegment stubRun = ecs_iter_action_t.allocate((it) -> {
            // Entering iteration before any view is acquired, and exiting in the finally block,
            // keeps the cache's enter and exit calls paired even when the callback throws.
            world.viewCache().enterIteration();
            try {
                // These casts are unchecked. After erasure each one only checks for ComponentView,
                // so the VA to VAC type arguments must name the view types the cache returns for
                // each class, or the error first shows up inside the callback.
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
                VW viewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX viewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY viewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ viewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA viewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB viewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC viewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);

                // The byte argument is the field index and follows parameter order, with A as
                // field 0 through AC as field 28. The query's terms need the components in that
                // same order for each view to see matching data. Each component's size from build
                // time is passed along with its index.
                long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(it, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(it, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(it, sizeW, (byte) 22).address();
                long baseX = flecs_h.ecs_field_w_size(it, sizeX, (byte) 23).address();
                long baseY = flecs_h.ecs_field_w_size(it, sizeY, (byte) 24).address();
                long baseZ = flecs_h.ecs_field_w_size(it, sizeZ, (byte) 25).address();
                long baseAA = flecs_h.ecs_field_w_size(it, sizeAA, (byte) 26).address();
                long baseAB = flecs_h.ecs_field_w_size(it, sizeAB, (byte) 27).address();
                long baseAC = flecs_h.ecs_field_w_size(it, sizeAC, (byte) 28).address();

                // An event without a table still gets a single callback invocation
                int count = ecs_iter_t.count(it);
                // When count is forced to 1 here, every owned field is read once at its base
                // address, because the loop ends before any cursor moves. A table with zero rows
                // keeps count at 0, so the callback is not invoked at all.
                if (count == 0 && ecs_iter_t.table(it).address() == 0) count = 1;

                // A field that is not self comes from a single entity other than the matched rows,
                // so it holds one value shared by every row in this event.
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(it, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(it, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(it, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(it, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(it, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(it, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(it, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(it, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(it, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(it, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(it, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(it, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(it, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(it, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(it, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(it, (byte) 22);
                boolean selfX = flecs_h.ecs_field_is_self(it, (byte) 23);
                boolean selfY = flecs_h.ecs_field_is_self(it, (byte) 24);
                boolean selfZ = flecs_h.ecs_field_is_self(it, (byte) 25);
                boolean selfAA = flecs_h.ecs_field_is_self(it, (byte) 26);
                boolean selfAB = flecs_h.ecs_field_is_self(it, (byte) 27);
                boolean selfAC = flecs_h.ecs_field_is_self(it, (byte) 28);

                // Shared (non-self) fields stay at one address; owned fields advance per row
                long strideA = selfA ? sizeA : 0;
                // Worked example: with sizeA of 12 bytes and an owned field, row 3 reads at baseA
                // + 36. With a shared field the stride is 0, so every row reads baseA.
                long cursorA = baseA;
                // Shared views are positioned once, before the loop, because the loop only moves
                // owned views. Without this call a shared view would keep whatever address it last
                // held.
                if (!selfA) viewA.setBaseAddress(baseA);
                long strideB = selfB ? sizeB : 0;
                long cursorB = baseB;
                if (!selfB) viewB.setBaseAddress(baseB);
                long strideC = selfC ? sizeC : 0;
                long cursorC = baseC;
                if (!selfC) viewC.setBaseAddress(baseC);
                long strideD = selfD ? sizeD : 0;
                long cursorD = baseD;
                if (!selfD) viewD.setBaseAddress(baseD);
                long strideE = selfE ? sizeE : 0;
                long cursorE = baseE;
                if (!selfE) viewE.setBaseAddress(baseE);
                long strideF = selfF ? sizeF : 0;
                long cursorF = baseF;
                if (!selfF) viewF.setBaseAddress(baseF);
                long strideG = selfG ? sizeG : 0;
                long cursorG = baseG;
                if (!selfG) viewG.setBaseAddress(baseG);
                long strideH = selfH ? sizeH : 0;
                long cursorH = baseH;
                if (!selfH) viewH.setBaseAddress(baseH);
                long strideI = selfI ? sizeI : 0;
                long cursorI = baseI;
                if (!selfI) viewI.setBaseAddress(baseI);
                long strideJ = selfJ ? sizeJ : 0;
                long cursorJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(baseJ);
                long strideK = selfK ? sizeK : 0;
                long cursorK = baseK;
                if (!selfK) viewK.setBaseAddress(baseK);
                long strideL = selfL ? sizeL : 0;
                long cursorL = baseL;
                if (!selfL) viewL.setBaseAddress(baseL);
                long strideM = selfM ? sizeM : 0;
                long cursorM = baseM;
                if (!selfM) viewM.setBaseAddress(baseM);
                long strideN = selfN ? sizeN : 0;
                long cursorN = baseN;
                if (!selfN) viewN.setBaseAddress(baseN);
                long strideO = selfO ? sizeO : 0;
                long cursorO = baseO;
                if (!selfO) viewO.setBaseAddress(baseO);
                long strideP = selfP ? sizeP : 0;
                long cursorP = baseP;
                if (!selfP) viewP.setBaseAddress(baseP);
                long strideQ = selfQ ? sizeQ : 0;
                long cursorQ = baseQ;
                if (!selfQ) viewQ.setBaseAddress(baseQ);
                long strideR = selfR ? sizeR : 0;
                long cursorR = baseR;
                if (!selfR) viewR.setBaseAddress(baseR);
                long strideS = selfS ? sizeS : 0;
                long cursorS = baseS;
                if (!selfS) viewS.setBaseAddress(baseS);
                long strideT = selfT ? sizeT : 0;
                long cursorT = baseT;
                if (!selfT) viewT.setBaseAddress(baseT);
                long strideU = selfU ? sizeU : 0;
                long cursorU = baseU;
                if (!selfU) viewU.setBaseAddress(baseU);
                long strideV = selfV ? sizeV : 0;
                long cursorV = baseV;
                if (!selfV) viewV.setBaseAddress(baseV);
                long strideW = selfW ? sizeW : 0;
                long cursorW = baseW;
                if (!selfW) viewW.setBaseAddress(baseW);
                long strideX = selfX ? sizeX : 0;
                long cursorX = baseX;
                if (!selfX) viewX.setBaseAddress(baseX);
                long strideY = selfY ? sizeY : 0;
                long cursorY = baseY;
                if (!selfY) viewY.setBaseAddress(baseY);
                long strideZ = selfZ ? sizeZ : 0;
                long cursorZ = baseZ;
                if (!selfZ) viewZ.setBaseAddress(baseZ);
                long strideAA = selfAA ? sizeAA : 0;
                long cursorAA = baseAA;
                if (!selfAA) viewAA.setBaseAddress(baseAA);
                long strideAB = selfAB ? sizeAB : 0;
                long cursorAB = baseAB;
                if (!selfAB) viewAB.setBaseAddress(baseAB);
                long strideAC = selfAC ? sizeAC : 0;
                long cursorAC = baseAC;
                if (!selfAC) viewAC.setBaseAddress(baseAC);

                // With a non-empty table, count is the number of matched rows. Each row gets one
                // callback, after all of its owned views are moved to that row.
                for (int row = 0; row < count; row++) {
                    if (selfA) viewA.setBaseAddress(cursorA);
                    if (selfB) viewB.setBaseAddress(cursorB);
                    if (selfC) viewC.setBaseAddress(cursorC);
                    if (selfD) viewD.setBaseAddress(cursorD);
                    if (selfE) viewE.setBaseAddress(cursorE);
                    if (selfF) viewF.setBaseAddress(cursorF);
                    if (selfG) viewG.setBaseAddress(cursorG);
                    if (selfH) viewH.setBaseAddress(cursorH);
                    if (selfI) viewI.setBaseAddress(cursorI);
                    if (selfJ) viewJ.setBaseAddress(cursorJ);
                    if (selfK) viewK.setBaseAddress(cursorK);
                    if (selfL) viewL.setBaseAddress(cursorL);
                    if (selfM) viewM.setBaseAddress(cursorM);
                    if (selfN) viewN.setBaseAddress(cursorN);
                    if (selfO) viewO.setBaseAddress(cursorO);
                    if (selfP) viewP.setBaseAddress(cursorP);
                    if (selfQ) viewQ.setBaseAddress(cursorQ);
                    if (selfR) viewR.setBaseAddress(cursorR);
                    if (selfS) viewS.setBaseAddress(cursorS);
                    if (selfT) viewT.setBaseAddress(cursorT);
                    if (selfU) viewU.setBaseAddress(cursorU);
                    if (selfV) viewV.setBaseAddress(cursorV);
                    if (selfW) viewW.setBaseAddress(cursorW);
                    if (selfX) viewX.setBaseAddress(cursorX);
                    if (selfY) viewY.setBaseAddress(cursorY);
                    if (selfZ) viewZ.setBaseAddress(cursorZ);
                    if (selfAA) viewAA.setBaseAddress(cursorAA);
                    if (selfAB) viewAB.setBaseAddress(cursorAB);
                    if (selfAC) viewAC.setBaseAddress(cursorAC);

                    // The same view objects are passed on every row, and only their base address
                    // changes. A callback that keeps a view after it returns will see it point at
                    // whatever row was set last, not the row it was given.
                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                            viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT,
                            viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC);

                    // Cursors advance only after the callback, so row 0 always uses the base
                    // address. Shared fields add a stride of 0 and stay where they were set.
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
                    cursorZ += strideZ;
                    cursorAA += strideAA;
                    cursorAB += strideAB;
                    cursorAC += strideAC;
                }
            } finally {
                // This runs on normal return and on any exception from the callback, so one
                // failing event does not leave the view cache marked as inside an iteration.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback pointer has to be in the descriptor before build() is called.
        ecs_observer_desc_t.callback(desc, stubRun);
        return this.build();
    }

}
