package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract builder base that wires typed view callbacks into the native observer descriptor kept
 * in desc.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor; eachView writes its callback stub into it before build is
     * called.
     */
    protected final MemorySegment desc;

    /**
     * Builds an observer whose callback receives 21 component views per matched row. Argument i
     * (ca through cu) is bound to term field i (0 through 20), so the class order must match the
     * order of the observer's terms.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView>
    Observer eachView(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce,
            Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj,
            Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Class<O> co,
            Class<P> cp, Class<Q> cq, Class<R> cr, Class<S> cs, Class<T> ct,
            Class<U> cu,
            ComponentView21Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback) {

        // Components are looked up once here, when the observer is built, and not on every event.
        Component<?> compA = world.componentRegistry().getComponent(ca);
        Component<?> compB = world.componentRegistry().getComponent(cb);
        Component<?> compC = world.componentRegistry().getComponent(cc);
        Component<?> compD = world.componentRegistry().getComponent(cd);
        Component<?> compE = world.componentRegistry().getComponent(ce);
        Component<?> compF = world.componentRegistry().getComponent(cf);
        Component<?> compG = world.componentRegistry().getComponent(cg);
        Component<?> compH = world.componentRegistry().getComponent(ch);
        Component<?> compI = world.componentRegistry().getComponent(ci);
        Component<?> compJ = world.componentRegistry().getComponent(cj);
        Component<?> compK = world.componentRegistry().getComponent(ck);
        Component<?> compL = world.componentRegistry().getComponent(cl);
        Component<?> compM = world.componentRegistry().getComponent(cm);
        Component<?> compN = world.componentRegistry().getComponent(cn);
        Component<?> compO = world.componentRegistry().getComponent(co);
        Component<?> compP = world.componentRegistry().getComponent(cp);
        Component<?> compQ = world.componentRegistry().getComponent(cq);
        Component<?> compR = world.componentRegistry().getComponent(cr);
        Component<?> compS = world.componentRegistry().getComponent(cs);
        Component<?> compT = world.componentRegistry().getComponent(ct);
        Component<?> compU = world.componentRegistry().getComponent(cu);

        // Sizes are read once and captured by the callback. Each is both the element size expected
        // for its field and the byte step between rows.
        long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size();
        long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size();
        long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size();
        long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size();
        long sizeM = compM.size(); long sizeN = compN.size(); long sizeO = compO.size();
        long sizeP = compP.size(); long sizeQ = compQ.size(); long sizeR = compR.size();
        long sizeS = compS.size(); long sizeT = compT.size(); long sizeU = compU.size();

        // The upcall stub is allocated in the world arena, so it stays valid only as long as that
        // arena.
        MemorySegment callbackStub = ecs_iter_action_t.allocate((iter) -> {
            // Every enterIteration is paired with the exitIteration in finally, so an exception
            // thrown by the callback still leaves the view cache balanced.
            this.world.viewCache().enterIteration();
            try {
                // Views are taken from the cache on every event, and each one is rebased row by
                // row. A view kept after callback.accept returns points at whatever row was set
                // last.
                VA vA = (VA) this.world.viewCache().acquireComponentMutView(ca);
                VB vB = (VB) this.world.viewCache().acquireComponentMutView(cb);
                VC vC = (VC) this.world.viewCache().acquireComponentMutView(cc);
                VD vD = (VD) this.world.viewCache().acquireComponentMutView(cd);
                VE vE = (VE) this.world.viewCache().acquireComponentMutView(ce);
                VF vF = (VF) this.world.viewCache().acquireComponentMutView(cf);
                VG vG = (VG) this.world.viewCache().acquireComponentMutView(cg);
                VH vH = (VH) this.world.viewCache().acquireComponentMutView(ch);
                VI vI = (VI) this.world.viewCache().acquireComponentMutView(ci);
                VJ vJ = (VJ) this.world.viewCache().acquireComponentMutView(cj);
                VK vK = (VK) this.world.viewCache().acquireComponentMutView(ck);
                VL vL = (VL) this.world.viewCache().acquireComponentMutView(cl);
                VM vM = (VM) this.world.viewCache().acquireComponentMutView(cm);
                VN vN = (VN) this.world.viewCache().acquireComponentMutView(cn);
                VO vO = (VO) this.world.viewCache().acquireComponentMutView(co);
                VP vP = (VP) this.world.viewCache().acquireComponentMutView(cp);
                VQ vQ = (VQ) this.world.viewCache().acquireComponentMutView(cq);
                VR vR = (VR) this.world.viewCache().acquireComponentMutView(cr);
                VS vS = (VS) this.world.viewCache().acquireComponentMutView(cs);
                VT vT = (VT) this.world.viewCache().acquireComponentMutView(ct);
                VU vU = (VU) this.world.viewCache().acquireComponentMutView(cu);

                // The byte argument is the field index and must follow the same 0 to 20 order as
                // the class arguments.
                long startA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                long startB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                long startC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2).address();
                long startD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3).address();
                long startE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4).address();
                long startF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5).address();
                long startG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6).address();
                long startH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7).address();
                long startI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8).address();
                long startJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9).address();
                long startK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10).address();
                long startL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11).address();
                long startM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12).address();
                long startN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13).address();
                long startO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14).address();
                long startP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15).address();
                long startQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16).address();
                long startR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17).address();
                long startS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18).address();
                long startT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19).address();
                long startU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20).address();

                // With no table and no entities the callback still runs once
                int count = ecs_iter_t.count(iter);
                // A table-backed event with zero rows keeps count at 0, so the callback is not
                // called.
                if (count == 0 && ecs_iter_t.table(iter).address() == 0)
                    count = 1;

                // A field that is not matched on the iterated entity itself has one shared value
                // for the whole batch instead of one value per row.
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

                // Self fields step by their component size. For example, with sizeA = 12, rows 0,
                // 1 and 2 read at startA, startA + 12 and startA + 24. Non-self fields get stride
                // 0 and stay on startA.
                long strideA = selfA ? sizeA : 0; long addrA = startA;
                // Non-self views are positioned once here, and the row loop never moves them.
                if (!selfA) vA.setBaseAddress(startA);
                long strideB = selfB ? sizeB : 0; long addrB = startB;
                if (!selfB) vB.setBaseAddress(startB);
                long strideC = selfC ? sizeC : 0; long addrC = startC;
                if (!selfC) vC.setBaseAddress(startC);
                long strideD = selfD ? sizeD : 0; long addrD = startD;
                if (!selfD) vD.setBaseAddress(startD);
                long strideE = selfE ? sizeE : 0; long addrE = startE;
                if (!selfE) vE.setBaseAddress(startE);
                long strideF = selfF ? sizeF : 0; long addrF = startF;
                if (!selfF) vF.setBaseAddress(startF);
                long strideG = selfG ? sizeG : 0; long addrG = startG;
                if (!selfG) vG.setBaseAddress(startG);
                long strideH = selfH ? sizeH : 0; long addrH = startH;
                if (!selfH) vH.setBaseAddress(startH);
                long strideI = selfI ? sizeI : 0; long addrI = startI;
                if (!selfI) vI.setBaseAddress(startI);
                long strideJ = selfJ ? sizeJ : 0; long addrJ = startJ;
                if (!selfJ) vJ.setBaseAddress(startJ);
                long strideK = selfK ? sizeK : 0; long addrK = startK;
                if (!selfK) vK.setBaseAddress(startK);
                long strideL = selfL ? sizeL : 0; long addrL = startL;
                if (!selfL) vL.setBaseAddress(startL);
                long strideM = selfM ? sizeM : 0; long addrM = startM;
                if (!selfM) vM.setBaseAddress(startM);
                long strideN = selfN ? sizeN : 0; long addrN = startN;
                if (!selfN) vN.setBaseAddress(startN);
                long strideO = selfO ? sizeO : 0; long addrO = startO;
                if (!selfO) vO.setBaseAddress(startO);
                long strideP = selfP ? sizeP : 0; long addrP = startP;
                if (!selfP) vP.setBaseAddress(startP);
                long strideQ = selfQ ? sizeQ : 0; long addrQ = startQ;
                if (!selfQ) vQ.setBaseAddress(startQ);
                long strideR = selfR ? sizeR : 0; long addrR = startR;
                if (!selfR) vR.setBaseAddress(startR);
                long strideS = selfS ? sizeS : 0; long addrS = startS;
                if (!selfS) vS.setBaseAddress(startS);
                long strideT = selfT ? sizeT : 0; long addrT = startT;
                if (!selfT) vT.setBaseAddress(startT);
                long strideU = selfU ? sizeU : 0; long addrU = startU;
                if (!selfU) vU.setBaseAddress(startU);

                // Self views must be rebased before each callback because all rows share the same
                // view instances.
                for (int i = 0; i < count; i++) {
                    if (selfA) vA.setBaseAddress(addrA); if (selfB) vB.setBaseAddress(addrB);
                    if (selfC) vC.setBaseAddress(addrC); if (selfD) vD.setBaseAddress(addrD);
                    if (selfE) vE.setBaseAddress(addrE); if (selfF) vF.setBaseAddress(addrF);
                    if (selfG) vG.setBaseAddress(addrG); if (selfH) vH.setBaseAddress(addrH);
                    if (selfI) vI.setBaseAddress(addrI); if (selfJ) vJ.setBaseAddress(addrJ);
                    if (selfK) vK.setBaseAddress(addrK); if (selfL) vL.setBaseAddress(addrL);
                    if (selfM) vM.setBaseAddress(addrM); if (selfN) vN.setBaseAddress(addrN);
                    if (selfO) vO.setBaseAddress(addrO); if (selfP) vP.setBaseAddress(addrP);
                    if (selfQ) vQ.setBaseAddress(addrQ); if (selfR) vR.setBaseAddress(addrR);
                    if (selfS) vS.setBaseAddress(addrS); if (selfT) vT.setBaseAddress(addrT);
                    if (selfU) vU.setBaseAddress(addrU);

                    callback.accept(vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU);

                    // Addresses advance only after the callback has returned, so the callback
                    // always sees the current row. These are raw addresses and are not checked
                    // against the column length.
                    addrA += strideA; addrB += strideB; addrC += strideC; addrD += strideD;
                    addrE += strideE; addrF += strideF; addrG += strideG; addrH += strideH;
                    addrI += strideI; addrJ += strideJ; addrK += strideK; addrL += strideL;
                    addrM += strideM; addrN += strideN; addrO += strideO; addrP += strideP;
                    addrQ += strideQ; addrR += strideR; addrS += strideS; addrT += strideT;
                    addrU += strideU;
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }, this.world.arena());

        // Stores the stub as the descriptor's callback, replacing any callback set earlier on this
        // builder.
        ecs_observer_desc_t.callback(this.desc, callbackStub);

        // The stub must already be in desc at this point, because build creates the observer from
        // the descriptor's current contents.
        return this.build();
    }
}
