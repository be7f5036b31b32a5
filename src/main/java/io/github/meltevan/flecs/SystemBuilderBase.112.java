package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. eachView installs a native run action in the system descriptor and
 * then builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor that eachView writes its run action into.
     */
    protected final MemorySegment desc;

    /*
     * Builds a system that runs the callback for each matched entity, passing one mutable view per
     * component. Fields that are not owned by the entity itself (shared) keep a fixed base address.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView,
            VN extends ComponentView,
            VO extends ComponentView,
            VP extends ComponentView,
            VQ extends ComponentView,
            VR extends ComponentView,
            VS extends ComponentView,
            VT extends ComponentView,
            VU extends ComponentView,
            VV extends ComponentView,
            VW extends ComponentView,
            VX extends ComponentView,
            VY extends ComponentView,
            VZ extends ComponentView,
            VAA extends ComponentView,
            VAB extends ComponentView,
            VAC extends ComponentView,
            VAD extends ComponentView>
    FlecsSystem eachView(
            Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD,
            Class<E> cE, Class<F> cF, Class<G> cG, Class<H> cH,
            Class<I> cI, Class<J> cJ, Class<K> cK, Class<L> cL,
            Class<M> cM, Class<N> cN, Class<O> cO, Class<P> cP,
            Class<Q> cQ, Class<R> cR, Class<S> cS, Class<T> cT,
            Class<U> cU, Class<V> cV, Class<W> cW, Class<X> cX,
            Class<Y> cY, Class<Z> cZ, Class<AA> cAA, Class<AB> cAB,
            Class<AC> cAC, Class<AD> cAD,
            ComponentView30WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {

        // All thirty components are resolved here, at build time, rather than inside the run
        // action.
        Component<?> rA = world.componentRegistry().getComponent(cA), rB = world.componentRegistry().getComponent(cB),
                rC = world.componentRegistry().getComponent(cC), rD = world.componentRegistry().getComponent(cD),
                rE = world.componentRegistry().getComponent(cE), rF = world.componentRegistry().getComponent(cF),
                rG = world.componentRegistry().getComponent(cG), rH = world.componentRegistry().getComponent(cH),
                rI = world.componentRegistry().getComponent(cI), rJ = world.componentRegistry().getComponent(cJ),
                rK = world.componentRegistry().getComponent(cK), rL = world.componentRegistry().getComponent(cL),
                rM = world.componentRegistry().getComponent(cM), rN = world.componentRegistry().getComponent(cN),
                rO = world.componentRegistry().getComponent(cO), rP = world.componentRegistry().getComponent(cP),
                rQ = world.componentRegistry().getComponent(cQ), rR = world.componentRegistry().getComponent(cR),
                rS = world.componentRegistry().getComponent(cS), rT = world.componentRegistry().getComponent(cT),
                rU = world.componentRegistry().getComponent(cU), rV = world.componentRegistry().getComponent(cV),
                rW = world.componentRegistry().getComponent(cW), rX = world.componentRegistry().getComponent(cX),
                rY = world.componentRegistry().getComponent(cY), rZ = world.componentRegistry().getComponent(cZ),
                rAA = world.componentRegistry().getComponent(cAA), rAB = world.componentRegistry().getComponent(cAB),
                rAC = world.componentRegistry().getComponent(cAC), rAD = world.componentRegistry().getComponent(cAD);

        // Sizes are looked up once, when the system is built, not once per batch. Each size is
        // both the size passed to ecs_field_w_size and the per-entity stride.
        long sA = rA.size(), sB = rB.size(), sC = rC.size(), sD = rD.size(),
                sE = rE.size(), sF = rF.size(), sG = rG.size(), sH = rH.size(),
                sI = rI.size(), sJ = rJ.size(), sK = rK.size(), sL = rL.size(),
                sM = rM.size(), sN = rN.size(), sO = rO.size(), sP = rP.size(),
                sQ = rQ.size(), sR = rR.size(), sS = rS.size(), sT = rT.size(),
                sU = rU.size(), sV = rV.size(), sW = rW.size(), sX = rX.size(),
                sY = rY.size(), sZ = rZ.size(), sAA = rAA.size(), sAB = rAB.size(),
                sAC = rAC.size(), sAD = rAD.size();

        // The upcall stub is allocated in the world's arena and stays callable only while that
        // arena is open. It captures the classes, sizes and callback given to this call.
        MemorySegment stub = ecs_run_action_t.allocate((MemorySegment iterSegment) -> {
            // Views are taken from the cache of the world the iterator reports, not from the
            // builder's world.
            World stageWorld = iterFor(iterSegment).world();
            // Every enterIteration is matched by the exitIteration in the finally block, even when
            // the callback throws, so the cache is never left inside an iteration.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every entity of every batch. The
                // callback must not keep a view past its own call, because the next entity
                // repoints it. The cast is unchecked since the view types are type variables, so a
                // view class that does not match the callback's declared type fails where the
                // callback uses it, not at this line.
                VA vA = (VA) stageWorld.viewCache().acquireComponentMutView(cA);
                VB vB = (VB) stageWorld.viewCache().acquireComponentMutView(cB);
                VC vC = (VC) stageWorld.viewCache().acquireComponentMutView(cC);
                VD vD = (VD) stageWorld.viewCache().acquireComponentMutView(cD);
                VE vE = (VE) stageWorld.viewCache().acquireComponentMutView(cE);
                VF vF = (VF) stageWorld.viewCache().acquireComponentMutView(cF);
                VG vG = (VG) stageWorld.viewCache().acquireComponentMutView(cG);
                VH vH = (VH) stageWorld.viewCache().acquireComponentMutView(cH);
                VI vI = (VI) stageWorld.viewCache().acquireComponentMutView(cI);
                VJ vJ = (VJ) stageWorld.viewCache().acquireComponentMutView(cJ);
                VK vK = (VK) stageWorld.viewCache().acquireComponentMutView(cK);
                VL vLv = (VL) stageWorld.viewCache().acquireComponentMutView(cL);
                VM vM = (VM) stageWorld.viewCache().acquireComponentMutView(cM);
                VN vN = (VN) stageWorld.viewCache().acquireComponentMutView(cN);
                VO vO = (VO) stageWorld.viewCache().acquireComponentMutView(cO);
                VP vP = (VP) stageWorld.viewCache().acquireComponentMutView(cP);
                VQ vQ = (VQ) stageWorld.viewCache().acquireComponentMutView(cQ);
                VR vR = (VR) stageWorld.viewCache().acquireComponentMutView(cR);
                VS vS = (VS) stageWorld.viewCache().acquireComponentMutView(cS);
                VT vT = (VT) stageWorld.viewCache().acquireComponentMutView(cT);
                VU vU = (VU) stageWorld.viewCache().acquireComponentMutView(cU);
                VV vV = (VV) stageWorld.viewCache().acquireComponentMutView(cV);
                VW vW = (VW) stageWorld.viewCache().acquireComponentMutView(cW);
                VX vX = (VX) stageWorld.viewCache().acquireComponentMutView(cX);
                VY vY = (VY) stageWorld.viewCache().acquireComponentMutView(cY);
                VZ vZ = (VZ) stageWorld.viewCache().acquireComponentMutView(cZ);
                VAA vAA = (VAA) stageWorld.viewCache().acquireComponentMutView(cAA);
                VAB vAB = (VAB) stageWorld.viewCache().acquireComponentMutView(cAB);
                VAC vAC = (VAC) stageWorld.viewCache().acquireComponentMutView(cAC);
                VAD vAD = (VAD) stageWorld.viewCache().acquireComponentMutView(cAD);

                // Each call yields the next batch of matched entities, with its own count and
                // field pointers. The loop ends when it returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSegment);
                    // Field index i is read with the size of the i-th class, so the query terms
                    // must be in the same order as cA through cAD. Addresses are re-read for every
                    // batch because each batch points at different storage.
                    long bA = flecs_h.ecs_field_w_size(iterSegment, sA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(iterSegment, sB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(iterSegment, sC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(iterSegment, sD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(iterSegment, sE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(iterSegment, sF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(iterSegment, sG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(iterSegment, sH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(iterSegment, sI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(iterSegment, sJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(iterSegment, sK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(iterSegment, sL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(iterSegment, sM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(iterSegment, sN, (byte) 13).address();
                    long bO = flecs_h.ecs_field_w_size(iterSegment, sO, (byte) 14).address();
                    long bP = flecs_h.ecs_field_w_size(iterSegment, sP, (byte) 15).address();
                    long bQ = flecs_h.ecs_field_w_size(iterSegment, sQ, (byte) 16).address();
                    long bR = flecs_h.ecs_field_w_size(iterSegment, sR, (byte) 17).address();
                    long bS = flecs_h.ecs_field_w_size(iterSegment, sS, (byte) 18).address();
                    long bT = flecs_h.ecs_field_w_size(iterSegment, sT, (byte) 19).address();
                    long bU = flecs_h.ecs_field_w_size(iterSegment, sU, (byte) 20).address();
                    long bV = flecs_h.ecs_field_w_size(iterSegment, sV, (byte) 21).address();
                    long bW = flecs_h.ecs_field_w_size(iterSegment, sW, (byte) 22).address();
                    long bX = flecs_h.ecs_field_w_size(iterSegment, sX, (byte) 23).address();
                    long bY = flecs_h.ecs_field_w_size(iterSegment, sY, (byte) 24).address();
                    long bZ = flecs_h.ecs_field_w_size(iterSegment, sZ, (byte) 25).address();
                    long bAA = flecs_h.ecs_field_w_size(iterSegment, sAA, (byte) 26).address();
                    long bAB = flecs_h.ecs_field_w_size(iterSegment, sAB, (byte) 27).address();
                    long bAC = flecs_h.ecs_field_w_size(iterSegment, sAC, (byte) 28).address();
                    long bAD = flecs_h.ecs_field_w_size(iterSegment, sAD, (byte) 29).address();

                    // With a count of 0 the entity loop does not run and the callback is not
                    // called, although shared views have already been repointed.
                    int count = ecs_iter_t.count(iterSegment);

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

                    // Each field gets a per-entity stride. A field the entity owns advances by its
                    // component size; a shared field advances by 0, so every entity sees the same
                    // value. Example: size 12 at base 0x1000 gives 0x1000, 0x100C and 0x1018 for
                    // the first three entities. Shared views get their base address once, here,
                    // because it never moves within the batch.
                    long iA = selfA ? sA : 0L, ptrA = bA;
                    if (!selfA) vA.setBaseAddress(ptrA);
                    long iB = selfB ? sB : 0L, ptrB = bB;
                    if (!selfB) vB.setBaseAddress(ptrB);
                    long iC = selfC ? sC : 0L, ptrC = bC;
                    if (!selfC) vC.setBaseAddress(ptrC);
                    long iD = selfD ? sD : 0L, ptrD = bD;
                    if (!selfD) vD.setBaseAddress(ptrD);
                    long iE = selfE ? sE : 0L, ptrE = bE;
                    if (!selfE) vE.setBaseAddress(ptrE);
                    long iF = selfF ? sF : 0L, ptrF = bF;
                    if (!selfF) vF.setBaseAddress(ptrF);
                    long iG = selfG ? sG : 0L, ptrG = bG;
                    if (!selfG) vG.setBaseAddress(ptrG);
                    long iH = selfH ? sH : 0L, ptrH = bH;
                    if (!selfH) vH.setBaseAddress(ptrH);
                    long iI = selfI ? sI : 0L, ptrI = bI;
                    if (!selfI) vI.setBaseAddress(ptrI);
                    long iJ = selfJ ? sJ : 0L, ptrJ = bJ;
                    if (!selfJ) vJ.setBaseAddress(ptrJ);
                    long iK = selfK ? sK : 0L, ptrK = bK;
                    if (!selfK) vK.setBaseAddress(ptrK);
                    long iL = selfL ? sL : 0L, ptrL = bL;
                    if (!selfL) vLv.setBaseAddress(ptrL);
                    long iM = selfM ? sM : 0L, ptrM = bM;
                    if (!selfM) vM.setBaseAddress(ptrM);
                    long iN = selfN ? sN : 0L, ptrN = bN;
                    if (!selfN) vN.setBaseAddress(ptrN);
                    long iO = selfO ? sO : 0L, ptrO = bO;
                    if (!selfO) vO.setBaseAddress(ptrO);
                    long iP = selfP ? sP : 0L, ptrP = bP;
                    if (!selfP) vP.setBaseAddress(ptrP);
                    long iQ = selfQ ? sQ : 0L, ptrQ = bQ;
                    if (!selfQ) vQ.setBaseAddress(ptrQ);
                    long iR = selfR ? sR : 0L, ptrR = bR;
                    if (!selfR) vR.setBaseAddress(ptrR);
                    long iS = selfS ? sS : 0L, ptrS = bS;
                    if (!selfS) vS.setBaseAddress(ptrS);
                    long iT = selfT ? sT : 0L, ptrT = bT;
                    if (!selfT) vT.setBaseAddress(ptrT);
                    long iU = selfU ? sU : 0L, ptrU = bU;
                    if (!selfU) vU.setBaseAddress(ptrU);
                    long iV = selfV ? sV : 0L, ptrV = bV;
                    if (!selfV) vV.setBaseAddress(ptrV);
                    long iW = selfW ? sW : 0L, ptrW = bW;
                    if (!selfW) vW.setBaseAddress(ptrW);
                    long iX = selfX ? sX : 0L, ptrX = bX;
                    if (!selfX) vX.setBaseAddress(ptrX);
                    long iY = selfY ? sY : 0L, ptrY = bY;
                    if (!selfY) vY.setBaseAddress(ptrY);
                    long iZ = selfZ ? sZ : 0L, ptrZ = bZ;
                    if (!selfZ) vZ.setBaseAddress(ptrZ);
                    long iAA = selfAA ? sAA : 0L, ptrAA = bAA;
                    if (!selfAA) vAA.setBaseAddress(ptrAA);
                    long iAB = selfAB ? sAB : 0L, ptrAB = bAB;
                    if (!selfAB) vAB.setBaseAddress(ptrAB);
                    long iAC = selfAC ? sAC : 0L, ptrAC = bAC;
                    if (!selfAC) vAC.setBaseAddress(ptrAC);
                    long iAD = selfAD ? sAD : 0L, ptrAD = bAD;
                    if (!selfAD) vAD.setBaseAddress(ptrAD);

                    for (int idx = 0; idx < count; idx++) {
                        // Entity ids are read as 64-bit values from the batch's entity array,
                        // using the same index as the owned field rows.
                        long eid = entities.getAtIndex(ValueLayout.JAVA_LONG, idx);
                        // Only owned views are repointed per entity, and this must happen before
                        // the callback so it sees the current entity's row. Shared views keep the
                        // address set before the loop.
                        if (selfA) vA.setBaseAddress(ptrA);
                        if (selfB) vB.setBaseAddress(ptrB);
                        if (selfC) vC.setBaseAddress(ptrC);
                        if (selfD) vD.setBaseAddress(ptrD);
                        if (selfE) vE.setBaseAddress(ptrE);
                        if (selfF) vF.setBaseAddress(ptrF);
                        if (selfG) vG.setBaseAddress(ptrG);
                        if (selfH) vH.setBaseAddress(ptrH);
                        if (selfI) vI.setBaseAddress(ptrI);
                        if (selfJ) vJ.setBaseAddress(ptrJ);
                        if (selfK) vK.setBaseAddress(ptrK);
                        if (selfL) vLv.setBaseAddress(ptrL);
                        if (selfM) vM.setBaseAddress(ptrM);
                        if (selfN) vN.setBaseAddress(ptrN);
                        if (selfO) vO.setBaseAddress(ptrO);
                        if (selfP) vP.setBaseAddress(ptrP);
                        if (selfQ) vQ.setBaseAddress(ptrQ);
                        if (selfR) vR.setBaseAddress(ptrR);
                        if (selfS) vS.setBaseAddress(ptrS);
                        if (selfT) vT.setBaseAddress(ptrT);
                        if (selfU) vU.setBaseAddress(ptrU);
                        if (selfV) vV.setBaseAddress(ptrV);
                        if (selfW) vW.setBaseAddress(ptrW);
                        if (selfX) vX.setBaseAddress(ptrX);
                        if (selfY) vY.setBaseAddress(ptrY);
                        if (selfZ) vZ.setBaseAddress(ptrZ);
                        if (selfAA) vAA.setBaseAddress(ptrAA);
                        if (selfAB) vAB.setBaseAddress(ptrAB);
                        if (selfAC) vAC.setBaseAddress(ptrAC);
                        if (selfAD) vAD.setBaseAddress(ptrAD);
                        callback.accept(eid, vA, vB, vC, vD, vE, vF, vG, vH,
                                vI, vJ, vK, vLv, vM, vN, vO, vP,
                                vQ, vR, vS, vT, vU, vV, vW, vX,
                                vY, vZ, vAA, vAB, vAC, vAD);
                        // Pointers advance only after the callback, so they stay on the current
                        // entity while it runs. Shared fields add 0 and do not move.
                        ptrA += iA;
                        ptrB += iB;
                        ptrC += iC;
                        ptrD += iD;
                        ptrE += iE;
                        ptrF += iF;
                        ptrG += iG;
                        ptrH += iH;
                        ptrI += iI;
                        ptrJ += iJ;
                        ptrK += iK;
                        ptrL += iL;
                        ptrM += iM;
                        ptrN += iN;
                        ptrO += iO;
                        ptrP += iP;
                        ptrQ += iQ;
                        ptrR += iR;
                        ptrS += iS;
                        ptrT += iT;
                        ptrU += iU;
                        ptrV += iV;
                        ptrW += iW;
                        ptrX += iX;
                        ptrY += iY;
                        ptrZ += iZ;
                        ptrAA += iAA;
                        ptrAB += iAB;
                        ptrAC += iAC;
                        ptrAD += iAD;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action is stored in desc before build() is called, so the system is created with
        // it.
        ecs_system_desc_t.run(desc, stub);
        return build();
    }

}
