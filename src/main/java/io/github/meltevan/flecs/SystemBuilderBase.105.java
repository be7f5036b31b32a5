package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Abstract base for system builders, with an eachView overload that installs a per-entity run
 * action on desc and then builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor; eachView writes its run field just before build(), so that field
     * must not be set anywhere after that call.
     */
    protected final MemorySegment desc;

    // Builds a system whose run action walks all matched tables and calls the callback once per
    // entity with 29 mutable component views; shared (non-self) fields keep a fixed address.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S2, T, U, V, W, X, Y, Z,
            AA, AB, AC, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
            VAB extends ComponentView, VAC extends ComponentView> FlecsSystem eachView(
            Class<A> caA, Class<B> caB, Class<C> caC, Class<D> caD, Class<E> caE,
            Class<F> caF, Class<G> caG, Class<H> caH, Class<I> caI, Class<J> caJ,
            Class<K> caK, Class<L> caL, Class<M> caM, Class<N> caN, Class<O> caO,
            Class<P> caP, Class<Q> caQ, Class<R> caR, Class<S2> caS, Class<T> caT, Class<U> caU,
            Class<V> caV, Class<W> caW, Class<X> caX, Class<Y> caY, Class<Z> caZ,
            Class<AA> caAA, Class<AB> caAB, Class<AC> caAC,
            ComponentView29Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM,
                    VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> fn) {

        // Components are looked up once, when the system is built. Only their sizes and the class
        // objects are captured by the run action, so a run does no registry lookups.
        Component<?> cA = world.componentRegistry().getComponent(caA);
        Component<?> cB = world.componentRegistry().getComponent(caB);
        Component<?> cC = world.componentRegistry().getComponent(caC);
        Component<?> cD = world.componentRegistry().getComponent(caD);
        Component<?> cE = world.componentRegistry().getComponent(caE);
        Component<?> cF = world.componentRegistry().getComponent(caF);
        Component<?> cG = world.componentRegistry().getComponent(caG);
        Component<?> cH = world.componentRegistry().getComponent(caH);
        Component<?> cI = world.componentRegistry().getComponent(caI);
        Component<?> cJ = world.componentRegistry().getComponent(caJ);
        Component<?> cK = world.componentRegistry().getComponent(caK);
        Component<?> cL = world.componentRegistry().getComponent(caL);
        Component<?> cM = world.componentRegistry().getComponent(caM);
        Component<?> cN = world.componentRegistry().getComponent(caN);
        Component<?> cO = world.componentRegistry().getComponent(caO);
        Component<?> cP = world.componentRegistry().getComponent(caP);
        Component<?> cQ = world.componentRegistry().getComponent(caQ);
        Component<?> cR = world.componentRegistry().getComponent(caR);
        Component<?> cS = world.componentRegistry().getComponent(caS);
        Component<?> cT = world.componentRegistry().getComponent(caT);
        Component<?> cU = world.componentRegistry().getComponent(caU);
        Component<?> cV = world.componentRegistry().getComponent(caV);
        Component<?> cW = world.componentRegistry().getComponent(caW);
        Component<?> cX = world.componentRegistry().getComponent(caX);
        Component<?> cY = world.componentRegistry().getComponent(caY);
        Component<?> cZ = world.componentRegistry().getComponent(caZ);
        Component<?> cAA = world.componentRegistry().getComponent(caAA);
        Component<?> cAB = world.componentRegistry().getComponent(caAB);
        Component<?> cAC = world.componentRegistry().getComponent(caAC);

        // Each size is used in two ways: as the expected element size passed to ecs_field_w_size,
        // and as the byte stride between consecutive entities of a self-owned field.
        final long sA = cA.size();
        final long sB = cB.size();
        final long sC = cC.size();
        final long sD = cD.size();
        final long sE = cE.size();
        final long sF = cF.size();
        final long sG = cG.size();
        final long sH = cH.size();
        final long sI = cI.size();
        final long sJ = cJ.size();
        final long sK = cK.size();
        final long sL = cL.size();
        final long sM = cM.size();
        final long sN = cN.size();
        final long sO = cO.size();
        final long sP = cP.size();
        final long sQ = cQ.size();
        final long sR = cR.size();
        final long sS = cS.size();
        final long sT = cT.size();
        final long sU = cU.size();
        final long sV = cV.size();
        final long sW = cW.size();
        final long sX = cX.size();
        final long sY = cY.size();
        final long sZ = cZ.size();
        final long sAA = cAA.size();
        final long sAB = cAB.size();
        final long sAC = cAC.size();

        // The action is bound to world.arena(), so it stays callable only while that arena is
        // open; the system must not run after the arena closes.
        final MemorySegment runLinker = ecs_run_action_t.allocate((it) -> {
            // The world comes from the iterator, not from this builder, so views are taken from
            // whichever world is running the system.
            World w = iterFor(it).world();
            // Every enterIteration has a matching exitIteration in the finally block, even when
            // the callback throws. The views are acquired only after entering.
            w.viewCache().enterIteration();
            try {
                // The 29 views are acquired once per run and reused for every table and entity.
                // Each one is rebound before every accept, so a view kept after accept returns
                // will point at a later entity's data. The casts are unchecked, so each view type
                // parameter must match the view type produced for its component class.
                VA vA = (VA) w.viewCache().acquireComponentMutView(caA);
                VB vB = (VB) w.viewCache().acquireComponentMutView(caB);
                VC vC = (VC) w.viewCache().acquireComponentMutView(caC);
                VD vD = (VD) w.viewCache().acquireComponentMutView(caD);
                VE vE = (VE) w.viewCache().acquireComponentMutView(caE);
                VF vF = (VF) w.viewCache().acquireComponentMutView(caF);
                VG vG = (VG) w.viewCache().acquireComponentMutView(caG);
                VH vH = (VH) w.viewCache().acquireComponentMutView(caH);
                VI vI = (VI) w.viewCache().acquireComponentMutView(caI);
                VJ vJ = (VJ) w.viewCache().acquireComponentMutView(caJ);
                VK vK = (VK) w.viewCache().acquireComponentMutView(caK);
                VL vL = (VL) w.viewCache().acquireComponentMutView(caL);
                VM vM = (VM) w.viewCache().acquireComponentMutView(caM);
                VN vN = (VN) w.viewCache().acquireComponentMutView(caN);
                VO vO = (VO) w.viewCache().acquireComponentMutView(caO);
                VP vP = (VP) w.viewCache().acquireComponentMutView(caP);
                VQ vQ = (VQ) w.viewCache().acquireComponentMutView(caQ);
                VR vR = (VR) w.viewCache().acquireComponentMutView(caR);
                VS vS = (VS) w.viewCache().acquireComponentMutView(caS);
                VT vT = (VT) w.viewCache().acquireComponentMutView(caT);
                VU vU = (VU) w.viewCache().acquireComponentMutView(caU);
                VV vV = (VV) w.viewCache().acquireComponentMutView(caV);
                VW vW = (VW) w.viewCache().acquireComponentMutView(caW);
                VX vX = (VX) w.viewCache().acquireComponentMutView(caX);
                VY vY = (VY) w.viewCache().acquireComponentMutView(caY);
                VZ vZ = (VZ) w.viewCache().acquireComponentMutView(caZ);
                VAA vAA = (VAA) w.viewCache().acquireComponentMutView(caAA);
                VAB vAB = (VAB) w.viewCache().acquireComponentMutView(caAB);
                VAC vAC = (VAC) w.viewCache().acquireComponentMutView(caAC);

                // Each step yields one matched result, usually one table. Field addresses, counts
                // and the self flags are all read again on every step.
                while (flecs_h.ecs_iter_next(it)) {
                    // Field indexes 0 to 28 follow the order in which the terms were added. caA
                    // must describe term 0, caB term 1, and so on; otherwise the sizes and views
                    // are paired with the wrong columns.
                    long bA = flecs_h.ecs_field_w_size(it, sA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(it, sB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(it, sC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(it, sD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(it, sE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(it, sF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(it, sG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(it, sH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(it, sI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(it, sJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(it, sK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(it, sL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(it, sM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(it, sN, (byte) 13).address();
                    long bO = flecs_h.ecs_field_w_size(it, sO, (byte) 14).address();
                    long bP = flecs_h.ecs_field_w_size(it, sP, (byte) 15).address();
                    long bQ = flecs_h.ecs_field_w_size(it, sQ, (byte) 16).address();
                    long bR = flecs_h.ecs_field_w_size(it, sR, (byte) 17).address();
                    long bS = flecs_h.ecs_field_w_size(it, sS, (byte) 18).address();
                    long bT = flecs_h.ecs_field_w_size(it, sT, (byte) 19).address();
                    long bU = flecs_h.ecs_field_w_size(it, sU, (byte) 20).address();
                    long bV = flecs_h.ecs_field_w_size(it, sV, (byte) 21).address();
                    long bW = flecs_h.ecs_field_w_size(it, sW, (byte) 22).address();
                    long bX = flecs_h.ecs_field_w_size(it, sX, (byte) 23).address();
                    long bY = flecs_h.ecs_field_w_size(it, sY, (byte) 24).address();
                    long bZ = flecs_h.ecs_field_w_size(it, sZ, (byte) 25).address();
                    long bAA = flecs_h.ecs_field_w_size(it, sAA, (byte) 26).address();
                    long bAB = flecs_h.ecs_field_w_size(it, sAB, (byte) 27).address();
                    long bAC = flecs_h.ecs_field_w_size(it, sAC, (byte) 28).address();
                    int cnt = ecs_iter_t.count(it);
                    // A result without a table (e.g. a singleton-only match) still runs once
                    if (cnt == 0 && ecs_iter_t.table(it).address() == 0L) {
                        // For a result with no table, the callback still receives one set of
                        // views. Non-self fields stay at their shared address during that single
                        // call.
                        cnt = 1;
                    }

                    // A true result means the field is stored per entity in the matched table. A
                    // false result means one shared value, taken from another entity, serves every
                    // entity in this result.
                    boolean sA2 = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean sB2 = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean sC2 = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean sD2 = flecs_h.ecs_field_is_self(it, (byte) 3);
                    boolean sE2 = flecs_h.ecs_field_is_self(it, (byte) 4);
                    boolean sF2 = flecs_h.ecs_field_is_self(it, (byte) 5);
                    boolean sG2 = flecs_h.ecs_field_is_self(it, (byte) 6);
                    boolean sH2 = flecs_h.ecs_field_is_self(it, (byte) 7);
                    boolean sI2 = flecs_h.ecs_field_is_self(it, (byte) 8);
                    boolean sJ2 = flecs_h.ecs_field_is_self(it, (byte) 9);
                    boolean sK2 = flecs_h.ecs_field_is_self(it, (byte) 10);
                    boolean sL2 = flecs_h.ecs_field_is_self(it, (byte) 11);
                    boolean sM2 = flecs_h.ecs_field_is_self(it, (byte) 12);
                    boolean sN2 = flecs_h.ecs_field_is_self(it, (byte) 13);
                    boolean sO2 = flecs_h.ecs_field_is_self(it, (byte) 14);
                    boolean sP2 = flecs_h.ecs_field_is_self(it, (byte) 15);
                    boolean sQ2 = flecs_h.ecs_field_is_self(it, (byte) 16);
                    boolean sR2 = flecs_h.ecs_field_is_self(it, (byte) 17);
                    boolean sS2 = flecs_h.ecs_field_is_self(it, (byte) 18);
                    boolean sT2 = flecs_h.ecs_field_is_self(it, (byte) 19);
                    boolean sU2 = flecs_h.ecs_field_is_self(it, (byte) 20);
                    boolean sV2 = flecs_h.ecs_field_is_self(it, (byte) 21);
                    boolean sW2 = flecs_h.ecs_field_is_self(it, (byte) 22);
                    boolean sX2 = flecs_h.ecs_field_is_self(it, (byte) 23);
                    boolean sY2 = flecs_h.ecs_field_is_self(it, (byte) 24);
                    boolean sZ2 = flecs_h.ecs_field_is_self(it, (byte) 25);
                    boolean sAA2 = flecs_h.ecs_field_is_self(it, (byte) 26);
                    boolean sAB2 = flecs_h.ecs_field_is_self(it, (byte) 27);
                    boolean sAC2 = flecs_h.ecs_field_is_self(it, (byte) 28);

                    // Self fields advance by the component size and shared fields advance by 0.
                    // For a 12-byte component at base 1000, entities 0, 1 and 2 see 1000, 1012 and
                    // 1024. A shared field stays at 1000 for every entity.
                    long stA = sA2 ? sA : 0;
                    long adA = bA;
                    // A shared field's address does not move within a result, so its view is bound
                    // once here and the inner loop skips it.
                    if (!sA2) vA.setBaseAddress(bA);

                    long stB = sB2 ? sB : 0;
                    long adB = bB;
                    if (!sB2) vB.setBaseAddress(bB);

                    long stC = sC2 ? sC : 0;
                    long adC = bC;
                    if (!sC2) vC.setBaseAddress(bC);

                    long stD = sD2 ? sD : 0;
                    long adD = bD;
                    if (!sD2) vD.setBaseAddress(bD);

                    long stE = sE2 ? sE : 0;
                    long adE = bE;
                    if (!sE2) vE.setBaseAddress(bE);

                    long stF = sF2 ? sF : 0;
                    long adF = bF;
                    if (!sF2) vF.setBaseAddress(bF);

                    long stG = sG2 ? sG : 0;
                    long adG = bG;
                    if (!sG2) vG.setBaseAddress(bG);

                    long stH = sH2 ? sH : 0;
                    long adH = bH;
                    if (!sH2) vH.setBaseAddress(bH);

                    long stI = sI2 ? sI : 0;
                    long adI = bI;
                    if (!sI2) vI.setBaseAddress(bI);

                    long stJ = sJ2 ? sJ : 0;
                    long adJ = bJ;
                    if (!sJ2) vJ.setBaseAddress(bJ);

                    long stK = sK2 ? sK : 0;
                    long adK = bK;
                    if (!sK2) vK.setBaseAddress(bK);

                    long stL = sL2 ? sL : 0;
                    long adL = bL;
                    if (!sL2) vL.setBaseAddress(bL);

                    long stM = sM2 ? sM : 0;
                    long adM = bM;
                    if (!sM2) vM.setBaseAddress(bM);

                    long stN = sN2 ? sN : 0;
                    long adN = bN;
                    if (!sN2) vN.setBaseAddress(bN);

                    long stO = sO2 ? sO : 0;
                    long adO = bO;
                    if (!sO2) vO.setBaseAddress(bO);

                    long stP = sP2 ? sP : 0;
                    long adP = bP;
                    if (!sP2) vP.setBaseAddress(bP);

                    long stQ = sQ2 ? sQ : 0;
                    long adQ = bQ;
                    if (!sQ2) vQ.setBaseAddress(bQ);

                    long stR = sR2 ? sR : 0;
                    long adR = bR;
                    if (!sR2) vR.setBaseAddress(bR);

                    long stS = sS2 ? sS : 0;
                    long adS = bS;
                    if (!sS2) vS.setBaseAddress(bS);

                    long stT = sT2 ? sT : 0;
                    long adT = bT;
                    if (!sT2) vT.setBaseAddress(bT);

                    long stU = sU2 ? sU : 0;
                    long adU = bU;
                    if (!sU2) vU.setBaseAddress(bU);

                    long stV = sV2 ? sV : 0;
                    long adV = bV;
                    if (!sV2) vV.setBaseAddress(bV);

                    long stW = sW2 ? sW : 0;
                    long adW = bW;
                    if (!sW2) vW.setBaseAddress(bW);

                    long stX = sX2 ? sX : 0;
                    long adX = bX;
                    if (!sX2) vX.setBaseAddress(bX);

                    long stY = sY2 ? sY : 0;
                    long adY = bY;
                    if (!sY2) vY.setBaseAddress(bY);

                    long stZ = sZ2 ? sZ : 0;
                    long adZ = bZ;
                    if (!sZ2) vZ.setBaseAddress(bZ);

                    long stAA = sAA2 ? sAA : 0;
                    long adAA = bAA;
                    if (!sAA2) vAA.setBaseAddress(bAA);

                    long stAB = sAB2 ? sAB : 0;
                    long adAB = bAB;
                    if (!sAB2) vAB.setBaseAddress(bAB);

                    long stAC = sAC2 ? sAC : 0;
                    long adAC = bAC;
                    if (!sAC2) vAC.setBaseAddress(bAC);

                    // cnt is the number of entities in this result, or 1 for a result with no
                    // table. The same 29 views are passed on every call.
                    for (int i = 0; i < cnt; i++) {
                        // Only self fields are rebound here, each to the address of entity i,
                        // which is its base plus i times the component size.
                        if (sA2) vA.setBaseAddress(adA);
                        if (sB2) vB.setBaseAddress(adB);
                        if (sC2) vC.setBaseAddress(adC);
                        if (sD2) vD.setBaseAddress(adD);
                        if (sE2) vE.setBaseAddress(adE);
                        if (sF2) vF.setBaseAddress(adF);
                        if (sG2) vG.setBaseAddress(adG);
                        if (sH2) vH.setBaseAddress(adH);
                        if (sI2) vI.setBaseAddress(adI);
                        if (sJ2) vJ.setBaseAddress(adJ);
                        if (sK2) vK.setBaseAddress(adK);
                        if (sL2) vL.setBaseAddress(adL);
                        if (sM2) vM.setBaseAddress(adM);
                        if (sN2) vN.setBaseAddress(adN);
                        if (sO2) vO.setBaseAddress(adO);
                        if (sP2) vP.setBaseAddress(adP);
                        if (sQ2) vQ.setBaseAddress(adQ);
                        if (sR2) vR.setBaseAddress(adR);
                        if (sS2) vS.setBaseAddress(adS);
                        if (sT2) vT.setBaseAddress(adT);
                        if (sU2) vU.setBaseAddress(adU);
                        if (sV2) vV.setBaseAddress(adV);
                        if (sW2) vW.setBaseAddress(adW);
                        if (sX2) vX.setBaseAddress(adX);
                        if (sY2) vY.setBaseAddress(adY);
                        if (sZ2) vZ.setBaseAddress(adZ);
                        if (sAA2) vAA.setBaseAddress(adAA);
                        if (sAB2) vAB.setBaseAddress(adAB);
                        if (sAC2) vAC.setBaseAddress(adAC);

                        // All 29 views point at entity i when this call is made. Writes through
                        // them go to the memory they are bound to, which is shared storage for
                        // non-self fields.
                        fn.accept(
                                vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN, vO, vP,
                                vQ, vR, vS, vT, vU, vV, vW, vX, vY, vZ, vAA, vAB, vAC
                        );

                        // Addresses advance only after the callback returns, which keeps the
                        // entity handled by call i at base plus i times the size.
                        adA += stA;
                        adB += stB;
                        adC += stC;
                        adD += stD;
                        adE += stE;
                        adF += stF;
                        adG += stG;
                        adH += stH;
                        adI += stI;
                        adJ += stJ;
                        adK += stK;
                        adL += stL;
                        adM += stM;
                        adN += stN;
                        adO += stO;
                        adP += stP;
                        adQ += stQ;
                        adR += stR;
                        adS += stS;
                        adT += stT;
                        adU += stU;
                        adV += stV;
                        adW += stW;
                        adX += stX;
                        adY += stY;
                        adZ += stZ;
                        adAA += stAA;
                        adAB += stAB;
                        adAC += stAC;
                    }
                }
            } finally {
                // Always runs after the last result or after an exception, which keeps the view
                // cache's iteration depth balanced.
                w.viewCache().exitIteration();
            }
        }, world.arena());
        // Overwrites any run action already set on desc, so this overload's action is the one the
        // built system uses.
        ecs_system_desc_t.run(desc, runLinker);
        // build() reads desc, so the run action has to be stored first.
        return build();
    }
}
