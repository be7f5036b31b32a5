package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for observer builders; subclasses get the query-term methods from QueryTermBuilder
 * and fill in the native descriptor kept here.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor; eachView writes the upcall stub into its callback slot before
     * build() reads it.
     */
    protected final MemorySegment desc;


    /**
     * Sets a callback that receives mutable views over the thirty given components for each matched entity.
     *
     * @return the built {@link Observer}
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O,
            P, Q, R, S, T, U, V, W, X, Y, Z,
            AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView> Observer eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC, Class<AD> componentClassAD,
            ComponentView30Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO,
                    VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {

        // Components are resolved once, when the observer is registered, not on each event.
        // Argument order is significant: the class in position k is read as iterator field k (A is
        // field 0, AD is field 29), so the arguments must follow the order of the query terms.
        Component<?> compA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> compB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> compC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> compD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> compE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> compF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> compG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> compH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> compI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> compJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> compK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> compL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> compM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> compN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> compO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> compP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> compQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> compR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> compS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> compT = this.world.componentRegistry().getComponent(componentClassT);
        Component<?> compU = this.world.componentRegistry().getComponent(componentClassU);
        Component<?> compV = this.world.componentRegistry().getComponent(componentClassV);
        Component<?> compW = this.world.componentRegistry().getComponent(componentClassW);
        Component<?> compX = this.world.componentRegistry().getComponent(componentClassX);
        Component<?> compY = this.world.componentRegistry().getComponent(componentClassY);
        Component<?> compZ = this.world.componentRegistry().getComponent(componentClassZ);
        Component<?> compAA = this.world.componentRegistry().getComponent(componentClassAA);
        Component<?> compAB = this.world.componentRegistry().getComponent(componentClassAB);
        Component<?> compAC = this.world.componentRegistry().getComponent(componentClassAC);
        Component<?> compAD = this.world.componentRegistry().getComponent(componentClassAD);

        // Each size serves twice: as the element size given to ecs_field_w_size, and as the byte
        // stride between consecutive entities in a self field. Capturing them here keeps the
        // component lookups out of the callback.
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
        long sizeAD = compAD.size();

        // Every call to eachView allocates a new upcall stub in the world arena, so the stub stays
        // valid for as long as that arena does. The lambda runs once per native iterator delivery,
        // which can cover many entities.
        MemorySegment callbackStub = ecs_iter_action_t
                .allocate(iterSegment -> {
                    // Paired with exitIteration in the finally block, so the view cache leaves
                    // iteration mode even when the user callback throws.
                    this.world.viewCache().enterIteration();

                    try {
                        // These casts are unchecked. VA erases to ComponentView, so a view whose
                        // type does not match the declared type parameter is not caught here; it
                        // fails later, where the callback uses it as its declared type.
                        VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                        VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                        VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                        VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                        VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                        VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                        VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                        VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                        VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                        VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                        VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                        VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                        VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                        VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                        VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                        VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                        VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                        VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                        VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                        VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                        VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                        VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                        VW viewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                        VX viewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                        VY viewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                        VZ viewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                        VAA viewAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                        VAB viewAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);
                        VAC viewAC = (VAC) this.world.viewCache().acquireComponentMutView(componentClassAC);
                        VAD viewAD = (VAD) this.world.viewCache().acquireComponentMutView(componentClassAD);

                        // Gets the start address of each field's data for this delivery. The byte
                        // argument is the field index and must match the position used for the
                        // same letter in the ecs_field_is_self calls below.
                        long baseAddressA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                        long baseAddressB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                        long baseAddressC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                        long baseAddressD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                        long baseAddressE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                        long baseAddressF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                        long baseAddressG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                        long baseAddressH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                        long baseAddressI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8).address();
                        long baseAddressJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9).address();
                        long baseAddressK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10).address();
                        long baseAddressL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11).address();
                        long baseAddressM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12).address();
                        long baseAddressN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13).address();
                        long baseAddressO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14).address();
                        long baseAddressP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15).address();
                        long baseAddressQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16).address();
                        long baseAddressR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17).address();
                        long baseAddressS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18).address();
                        long baseAddressT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19).address();
                        long baseAddressU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20).address();
                        long baseAddressV = flecs_h.ecs_field_w_size(iterSegment, sizeV, (byte) 21).address();
                        long baseAddressW = flecs_h.ecs_field_w_size(iterSegment, sizeW, (byte) 22).address();
                        long baseAddressX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                        long baseAddressY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                        long baseAddressZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                        long baseAddressAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();
                        long baseAddressAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address();
                        long baseAddressAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28).address();
                        long baseAddressAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29).address();

                        // The number of entities in this delivery, which is also the number of
                        // callback invocations below. If count is zero and a table is present, the
                        // loop below never runs.
                        int count = ecs_iter_t.count(iterSegment);
                        // An iteration without a table still invokes the callback once
                        if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                            count = 1;
                        }

                        // Indicates whether each field's data is stored per entity or points to a
                        // single shared value. This decides the stride used below.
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
                        boolean selfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                        boolean selfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                        boolean selfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                        boolean selfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                        boolean selfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
                        boolean selfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
                        boolean selfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);

                        // Shared (non-self) fields point at a single value, so their views are set once and never advance
                        long currentAddrA = baseAddressA;
                        // A zero step keeps a shared field's address fixed for the whole loop.
                        // Example: with sizeA = 12, selfA true and count 3, viewA points at base,
                        // base+12 and base+24. With selfB false, viewB stays at its base address
                        // for all three invocations.
                        long step_a = selfA ? sizeA : 0L;
                        // A shared view is positioned once, here, outside the loop. The loop below
                        // only repositions self views.
                        if (!selfA) viewA.setBaseAddress(currentAddrA);

                        long currentAddrB = baseAddressB;
                        long step_b = selfB ? sizeB : 0L;
                        if (!selfB) viewB.setBaseAddress(currentAddrB);

                        long currentAddrC = baseAddressC;
                        long step_c = selfC ? sizeC : 0L;
                        if (!selfC) viewC.setBaseAddress(currentAddrC);

                        long currentAddrD = baseAddressD;
                        long step_d = selfD ? sizeD : 0L;
                        if (!selfD) viewD.setBaseAddress(currentAddrD);

                        long currentAddrE = baseAddressE;
                        long step_e = selfE ? sizeE : 0L;
                        if (!selfE) viewE.setBaseAddress(currentAddrE);

                        long currentAddrF = baseAddressF;
                        long step_f = selfF ? sizeF : 0L;
                        if (!selfF) viewF.setBaseAddress(currentAddrF);

                        long currentAddrG = baseAddressG;
                        long step_g = selfG ? sizeG : 0L;
                        if (!selfG) viewG.setBaseAddress(currentAddrG);

                        long currentAddrH = baseAddressH;
                        long step_h = selfH ? sizeH : 0L;
                        if (!selfH) viewH.setBaseAddress(currentAddrH);

                        long currentAddrI = baseAddressI;
                        long step_i = selfI ? sizeI : 0L;
                        if (!selfI) viewI.setBaseAddress(currentAddrI);

                        long currentAddrJ = baseAddressJ;
                        long step_j = selfJ ? sizeJ : 0L;
                        if (!selfJ) viewJ.setBaseAddress(currentAddrJ);

                        long currentAddrK = baseAddressK;
                        long step_k = selfK ? sizeK : 0L;
                        if (!selfK) viewK.setBaseAddress(currentAddrK);

                        long currentAddrL = baseAddressL;
                        long step_l = selfL ? sizeL : 0L;
                        if (!selfL) viewL.setBaseAddress(currentAddrL);

                        long currentAddrM = baseAddressM;
                        long step_m = selfM ? sizeM : 0L;
                        if (!selfM) viewM.setBaseAddress(currentAddrM);

                        long currentAddrN = baseAddressN;
                        long step_n = selfN ? sizeN : 0L;
                        if (!selfN) viewN.setBaseAddress(currentAddrN);

                        long currentAddrO = baseAddressO;
                        long step_o = selfO ? sizeO : 0L;
                        if (!selfO) viewO.setBaseAddress(currentAddrO);

                        long currentAddrP = baseAddressP;
                        long step_p = selfP ? sizeP : 0L;
                        if (!selfP) viewP.setBaseAddress(currentAddrP);

                        long currentAddrQ = baseAddressQ;
                        long step_q = selfQ ? sizeQ : 0L;
                        if (!selfQ) viewQ.setBaseAddress(currentAddrQ);

                        long currentAddrR = baseAddressR;
                        long step_r = selfR ? sizeR : 0L;
                        if (!selfR) viewR.setBaseAddress(currentAddrR);

                        long currentAddrS = baseAddressS;
                        long step_s = selfS ? sizeS : 0L;
                        if (!selfS) viewS.setBaseAddress(currentAddrS);

                        long currentAddrT = baseAddressT;
                        long step_t = selfT ? sizeT : 0L;
                        if (!selfT) viewT.setBaseAddress(currentAddrT);

                        long currentAddrU = baseAddressU;
                        long step_u = selfU ? sizeU : 0L;
                        if (!selfU) viewU.setBaseAddress(currentAddrU);

                        long currentAddrV = baseAddressV;
                        long step_v = selfV ? sizeV : 0L;
                        if (!selfV) viewV.setBaseAddress(currentAddrV);

                        long currentAddrW = baseAddressW;
                        long step_w = selfW ? sizeW : 0L;
                        if (!selfW) viewW.setBaseAddress(currentAddrW);

                        long currentAddrX = baseAddressX;
                        long step_x = selfX ? sizeX : 0L;
                        if (!selfX) viewX.setBaseAddress(currentAddrX);

                        long currentAddrY = baseAddressY;
                        long step_y = selfY ? sizeY : 0L;
                        if (!selfY) viewY.setBaseAddress(currentAddrY);

                        long currentAddrZ = baseAddressZ;
                        long step_z = selfZ ? sizeZ : 0L;
                        if (!selfZ) viewZ.setBaseAddress(currentAddrZ);

                        long currentAddrAA = baseAddressAA;
                        long step_aa = selfAA ? sizeAA : 0L;
                        if (!selfAA) viewAA.setBaseAddress(currentAddrAA);

                        long currentAddrAB = baseAddressAB;
                        long step_ab = selfAB ? sizeAB : 0L;
                        if (!selfAB) viewAB.setBaseAddress(currentAddrAB);

                        long currentAddrAC = baseAddressAC;
                        long step_ac = selfAC ? sizeAC : 0L;
                        if (!selfAC) viewAC.setBaseAddress(currentAddrAC);

                        long currentAddrAD = baseAddressAD;
                        long step_ad = selfAD ? sizeAD : 0L;
                        if (!selfAD) viewAD.setBaseAddress(currentAddrAD);

                        // The same thirty view objects are reused for every entity and every
                        // delivery. A view kept after accept returns will point at a later
                        // entity's data, so the callback must not hold on to views beyond the
                        // call.
                        for (int i = 0; i < count; i++) {
                            // Each self view must be positioned before accept, so that the
                            // callback sees entity i and not the previous one.
                            if (selfA) viewA.setBaseAddress(currentAddrA);
                            if (selfB) viewB.setBaseAddress(currentAddrB);
                            if (selfC) viewC.setBaseAddress(currentAddrC);
                            if (selfD) viewD.setBaseAddress(currentAddrD);
                            if (selfE) viewE.setBaseAddress(currentAddrE);
                            if (selfF) viewF.setBaseAddress(currentAddrF);
                            if (selfG) viewG.setBaseAddress(currentAddrG);
                            if (selfH) viewH.setBaseAddress(currentAddrH);
                            if (selfI) viewI.setBaseAddress(currentAddrI);
                            if (selfJ) viewJ.setBaseAddress(currentAddrJ);
                            if (selfK) viewK.setBaseAddress(currentAddrK);
                            if (selfL) viewL.setBaseAddress(currentAddrL);
                            if (selfM) viewM.setBaseAddress(currentAddrM);
                            if (selfN) viewN.setBaseAddress(currentAddrN);
                            if (selfO) viewO.setBaseAddress(currentAddrO);
                            if (selfP) viewP.setBaseAddress(currentAddrP);
                            if (selfQ) viewQ.setBaseAddress(currentAddrQ);
                            if (selfR) viewR.setBaseAddress(currentAddrR);
                            if (selfS) viewS.setBaseAddress(currentAddrS);
                            if (selfT) viewT.setBaseAddress(currentAddrT);
                            if (selfU) viewU.setBaseAddress(currentAddrU);
                            if (selfV) viewV.setBaseAddress(currentAddrV);
                            if (selfW) viewW.setBaseAddress(currentAddrW);
                            if (selfX) viewX.setBaseAddress(currentAddrX);
                            if (selfY) viewY.setBaseAddress(currentAddrY);
                            if (selfZ) viewZ.setBaseAddress(currentAddrZ);
                            if (selfAA) viewAA.setBaseAddress(currentAddrAA);
                            if (selfAB) viewAB.setBaseAddress(currentAddrAB);
                            if (selfAC) viewAC.setBaseAddress(currentAddrAC);
                            if (selfAD) viewAD.setBaseAddress(currentAddrAD);

                            // Views are passed in declaration order A to AD, matching the
                            // component class arguments. A user exception here ends the loop for
                            // this delivery; the finally block still runs.
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC, viewAD);

                            // Addresses advance only after the callback returns, so entity 0 is
                            // read at the base address. For shared fields the step is zero and the
                            // address does not change.
                            currentAddrA += step_a;
                            currentAddrB += step_b;
                            currentAddrC += step_c;
                            currentAddrD += step_d;
                            currentAddrE += step_e;
                            currentAddrF += step_f;
                            currentAddrG += step_g;
                            currentAddrH += step_h;
                            currentAddrI += step_i;
                            currentAddrJ += step_j;
                            currentAddrK += step_k;
                            currentAddrL += step_l;
                            currentAddrM += step_m;
                            currentAddrN += step_n;
                            currentAddrO += step_o;
                            currentAddrP += step_p;
                            currentAddrQ += step_q;
                            currentAddrR += step_r;
                            currentAddrS += step_s;
                            currentAddrT += step_t;
                            currentAddrU += step_u;
                            currentAddrV += step_v;
                            currentAddrW += step_w;
                            currentAddrX += step_x;
                            currentAddrY += step_y;
                            currentAddrZ += step_z;
                            currentAddrAA += step_aa;
                            currentAddrAB += step_ab;
                            currentAddrAC += step_ac;
                            currentAddrAD += step_ad;
                        }
                    } finally {
                        // This always runs, whether the loop completes, count is zero, or the
                        // callback throws.
                        this.world.viewCache().exitIteration();
                    }
                }, this.world.arena());

        // The stub has to be in the descriptor before build() creates the observer from desc. If
        // this line ran after build(), the observer would be registered without this callback.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        // The observer created from the descriptor as configured so far, including any terms added
        // earlier through QueryTermBuilder.
        return this.build();
    }
}
