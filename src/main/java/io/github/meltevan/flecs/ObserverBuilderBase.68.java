package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Observer builder that turns a typed Java callback into a native iteration action stored in the
 * observer descriptor.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * The native observer descriptor is filled in by builder calls such as eachView and then
     * consumed by build().
     */
    protected final MemorySegment desc;
    /**
     * Registers a callback invoked for each matching entity with 23 mutable component views,
     * one view per component class, and builds the observer.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView> Observer eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD, Class<E> classE,
            Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI, Class<J> classJ,
            Class<K> classK, Class<L> classL, Class<M> classM, Class<N> classN, Class<O> classO,
            Class<P> classP, Class<Q> classQ, Class<R> classR, Class<S> classS, Class<T> classT,
            Class<U> classU, Class<V> classV, Class<W> classW,
            ComponentView23Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> callback) {

        // Resolution captures
        Component<?> ca = world.componentRegistry().getComponent(classA);
        // Components are resolved once, when the observer is built, not on every event. A class
        // must therefore be registered with the world before this call.
        Component<?> cb = world.componentRegistry().getComponent(classB);
        Component<?> cc = world.componentRegistry().getComponent(classC);
        Component<?> cd = world.componentRegistry().getComponent(classD);
        Component<?> ce = world.componentRegistry().getComponent(classE);
        Component<?> cf = world.componentRegistry().getComponent(classF);
        Component<?> cg = world.componentRegistry().getComponent(classG);
        Component<?> ch = world.componentRegistry().getComponent(classH);
        Component<?> ci = world.componentRegistry().getComponent(classI);
        Component<?> cj = world.componentRegistry().getComponent(classJ);
        Component<?> ck = world.componentRegistry().getComponent(classK);
        Component<?> cl = world.componentRegistry().getComponent(classL);
        Component<?> cm = world.componentRegistry().getComponent(classM);
        Component<?> cn = world.componentRegistry().getComponent(classN);
        Component<?> co = world.componentRegistry().getComponent(classO);
        Component<?> cp = world.componentRegistry().getComponent(classP);
        Component<?> cq = world.componentRegistry().getComponent(classQ);
        Component<?> cr = world.componentRegistry().getComponent(classR);
        Component<?> cs = world.componentRegistry().getComponent(classS);
        Component<?> ct = world.componentRegistry().getComponent(classT);
        Component<?> cu = world.componentRegistry().getComponent(classU);
        Component<?> cv = world.componentRegistry().getComponent(classV);
        Component<?> cw = world.componentRegistry().getComponent(classW);

        // Size captures
        long sizeA = ca.size();
        // Sizes are read here so the native callback does not need the registry. Each size is used
        // both to fetch the field and as the per-row stride.
        long sizeB = cb.size();
        long sizeC = cc.size();
        long sizeD = cd.size();
        long sizeE = ce.size();
        long sizeF = cf.size();
        long sizeG = cg.size();
        long sizeH = ch.size();
        long sizeI = ci.size();
        long sizeJ = cj.size();
        long sizeK = ck.size();
        long sizeL = cl.size();
        long sizeM = cm.size();
        long sizeN = cn.size();
        long sizeO = co.size();
        long sizeP = cp.size();
        long sizeQ = cq.size();
        long sizeR = cr.size();
        long sizeS = cs.size();
        long sizeT = ct.size();
        long sizeU = cu.size();
        long sizeV = cv.size();
        long sizeW = cw.size();

        // The native callback stub is allocated in the world arena, so it lives as long as that
        // arena. The component lookups, sizes and callback captured below stay reachable for the
        // same span.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(iterSegment -> {
            // Every invocation brackets its view use between enterIteration and exitIteration. The
            // finally block below runs exitIteration even if a view lookup or the user callback
            // throws.
            world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA viewA = (VA) world.viewCache().acquireComponentMutView(classA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) world.viewCache().acquireComponentMutView(classB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) world.viewCache().acquireComponentMutView(classC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) world.viewCache().acquireComponentMutView(classD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) world.viewCache().acquireComponentMutView(classE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) world.viewCache().acquireComponentMutView(classF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) world.viewCache().acquireComponentMutView(classG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) world.viewCache().acquireComponentMutView(classH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) world.viewCache().acquireComponentMutView(classI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(classJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) world.viewCache().acquireComponentMutView(classK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) world.viewCache().acquireComponentMutView(classL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) world.viewCache().acquireComponentMutView(classM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) world.viewCache().acquireComponentMutView(classN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) world.viewCache().acquireComponentMutView(classO);
                @SuppressWarnings("unchecked")
                VP viewP = (VP) world.viewCache().acquireComponentMutView(classP);
                @SuppressWarnings("unchecked")
                VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(classQ);
                @SuppressWarnings("unchecked")
                VR viewR = (VR) world.viewCache().acquireComponentMutView(classR);
                @SuppressWarnings("unchecked")
                VS viewS = (VS) world.viewCache().acquireComponentMutView(classS);
                @SuppressWarnings("unchecked")
                VT viewT = (VT) world.viewCache().acquireComponentMutView(classT);
                @SuppressWarnings("unchecked")
                VU viewU = (VU) world.viewCache().acquireComponentMutView(classU);
                @SuppressWarnings("unchecked")
                VV viewV = (VV) world.viewCache().acquireComponentMutView(classV);
                @SuppressWarnings("unchecked")
                VW viewW = (VW) world.viewCache().acquireComponentMutView(classW);

                // Field indexes 0 to 22 follow the order of the class arguments. Swapping a class
                // argument without swapping its index and size would read one component's memory
                // through another component's view. Each base address is the field's data for the
                // first row.
                long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                long baseI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                long baseJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                long baseK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                long baseL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                long baseM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                long baseN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                long baseO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                long baseP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                long baseQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                long baseR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                long baseS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                long baseT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                long baseU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                long baseV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                long baseW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();

                // Without a table the callback still runs once
                int count = ecs_iter_t.count(iterSegment);
                // When the iterator has no rows and a table address of 0, the callback still fires
                // once using the field base addresses. A zero count with a non-null table gives no
                // calls at all.
                if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) count = 1;

                // A field matched on self holds one value per iterated row. A field matched
                // elsewhere holds a single value that every row shares.
                boolean selfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean selfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean selfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean selfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                boolean selfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                boolean selfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                boolean selfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                boolean selfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                boolean selfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                boolean selfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                boolean selfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                boolean selfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                boolean selfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                boolean selfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                boolean selfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                boolean selfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                boolean selfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                boolean selfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);

                // Self fields advance per row; other fields keep one fixed address
                long steppingA = selfA ? sizeA : 0L;
                long cursorA = baseA;
                if (!selfA) viewA.setBaseAddress(baseA);
                long steppingB = selfB ? sizeB : 0L;
                long cursorB = baseB;
                if (!selfB) viewB.setBaseAddress(baseB);
                long steppingC = selfC ? sizeC : 0L;
                long cursorC = baseC;
                if (!selfC) viewC.setBaseAddress(baseC);
                long steppingD = selfD ? sizeD : 0L;
                long cursorD = baseD;
                if (!selfD) viewD.setBaseAddress(baseD);
                long steppingE = selfE ? sizeE : 0L;
                long cursorE = baseE;
                if (!selfE) viewE.setBaseAddress(baseE);
                long steppingF = selfF ? sizeF : 0L;
                long cursorF = baseF;
                if (!selfF) viewF.setBaseAddress(baseF);
                long steppingG = selfG ? sizeG : 0L;
                long cursorG = baseG;
                if (!selfG) viewG.setBaseAddress(baseG);
                long steppingH = selfH ? sizeH : 0L;
                long cursorH = baseH;
                if (!selfH) viewH.setBaseAddress(baseH);
                long steppingI = selfI ? sizeI : 0L;
                long cursorI = baseI;
                if (!selfI) viewI.setBaseAddress(baseI);
                long steppingJ = selfJ ? sizeJ : 0L;
                long cursorJ = baseJ;
                if (!selfJ) viewJ.setBaseAddress(baseJ);
                long steppingK = selfK ? sizeK : 0L;
                long cursorK = baseK;
                if (!selfK) viewK.setBaseAddress(baseK);
                long steppingL = selfL ? sizeL : 0L;
                long cursorL = baseL;
                if (!selfL) viewL.setBaseAddress(baseL);
                long steppingM = selfM ? sizeM : 0L;
                long cursorM = baseM;
                if (!selfM) viewM.setBaseAddress(baseM);
                long steppingN = selfN ? sizeN : 0L;
                long cursorN = baseN;
                if (!selfN) viewN.setBaseAddress(baseN);
                long steppingO = selfO ? sizeO : 0L;
                long cursorO = baseO;
                if (!selfO) viewO.setBaseAddress(baseO);
                long steppingP = selfP ? sizeP : 0L;
                long cursorP = baseP;
                if (!selfP) viewP.setBaseAddress(baseP);
                long steppingQ = selfQ ? sizeQ : 0L;
                long cursorQ = baseQ;
                if (!selfQ) viewQ.setBaseAddress(baseQ);
                long steppingR = selfR ? sizeR : 0L;
                long cursorR = baseR;
                if (!selfR) viewR.setBaseAddress(baseR);
                long steppingS = selfS ? sizeS : 0L;
                long cursorS = baseS;
                if (!selfS) viewS.setBaseAddress(baseS);
                long steppingT = selfT ? sizeT : 0L;
                long cursorT = baseT;
                if (!selfT) viewT.setBaseAddress(baseT);
                long steppingU = selfU ? sizeU : 0L;
                long cursorU = baseU;
                if (!selfU) viewU.setBaseAddress(baseU);
                long steppingV = selfV ? sizeV : 0L;
                long cursorV = baseV;
                if (!selfV) viewV.setBaseAddress(baseV);
                long steppingW = selfW ? sizeW : 0L;
                long cursorW = baseW;
                if (!selfW) viewW.setBaseAddress(baseW);

                // Exactly count rows are visited, with count forced to 1 in the table-less case
                // above.
                for (int i = 0; i < count; i++) {
                    // Only self fields are repositioned inside the loop. Shared views keep the
                    // address set before the loop.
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
                    // The callback runs once per row and always receives all 23 views, in the same
                    // order as the class arguments.
                    callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW);
                    // Cursors advance after the callback so that row 0 uses the unmodified base
                    // addresses.
                    cursorA += steppingA;
                    cursorB += steppingB;
                    cursorC += steppingC;
                    cursorD += steppingD;
                    cursorE += steppingE;
                    cursorF += steppingF;
                    cursorG += steppingG;
                    cursorH += steppingH;
                    cursorI += steppingI;
                    cursorJ += steppingJ;
                    cursorK += steppingK;
                    cursorL += steppingL;
                    cursorM += steppingM;
                    cursorN += steppingN;
                    cursorO += steppingO;
                    cursorP += steppingP;
                    cursorQ += steppingQ;
                    cursorR += steppingR;
                    cursorS += steppingS;
                    cursorT += steppingT;
                    cursorU += steppingU;
                    cursorV += steppingV;
                    cursorW += steppingW;
                }
            } finally {
                // This is reached on normal completion and on any exception, keeping
                // enterIteration and exitIteration balanced.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The callback must be written into the descriptor before build() runs, because build()
        // produces the observer from this descriptor.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }
}
