package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the shared base for observer builders. Query terms come from QueryTermBuilder, and the
 * eachView variants attach a per-entity callback to desc before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * This is the native observer descriptor. Builder methods fill in its fields before build()
     * turns it into an observer.
     */
    protected final MemorySegment desc;

    // Registers a per-entity callback over thirty component views; fields that are not owned by the
    // matched entity (not "self") keep one fixed address, the others advance by the component size.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>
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
            Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
            ComponentView30WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {
        // All thirty classes are resolved against the world's registry before the stub exists. The
        // returned components supply only their sizes; the classes themselves are captured again
        // for view acquisition.
        var componentA = world.componentRegistry().getComponent(componentClassA);
        var componentB = world.componentRegistry().getComponent(componentClassB);
        var componentC = world.componentRegistry().getComponent(componentClassC);
        var componentD = world.componentRegistry().getComponent(componentClassD);
        var componentE = world.componentRegistry().getComponent(componentClassE);
        var componentF = world.componentRegistry().getComponent(componentClassF);
        var componentG = world.componentRegistry().getComponent(componentClassG);
        var componentH = world.componentRegistry().getComponent(componentClassH);
        var componentI = world.componentRegistry().getComponent(componentClassI);
        var componentJ = world.componentRegistry().getComponent(componentClassJ);
        var componentK = world.componentRegistry().getComponent(componentClassK);
        var componentL = world.componentRegistry().getComponent(componentClassL);
        var componentM = world.componentRegistry().getComponent(componentClassM);
        var componentN = world.componentRegistry().getComponent(componentClassN);
        var componentO = world.componentRegistry().getComponent(componentClassO);
        var componentP = world.componentRegistry().getComponent(componentClassP);
        var componentQ = world.componentRegistry().getComponent(componentClassQ);
        var componentR = world.componentRegistry().getComponent(componentClassR);
        var componentS = world.componentRegistry().getComponent(componentClassS);
        var componentT = world.componentRegistry().getComponent(componentClassT);
        var componentU = world.componentRegistry().getComponent(componentClassU);
        var componentV = world.componentRegistry().getComponent(componentClassV);
        var componentW = world.componentRegistry().getComponent(componentClassW);
        var componentX = world.componentRegistry().getComponent(componentClassX);
        var componentY = world.componentRegistry().getComponent(componentClassY);
        var componentZ = world.componentRegistry().getComponent(componentClassZ);
        var componentAA = world.componentRegistry().getComponent(componentClassAA);
        var componentAB = world.componentRegistry().getComponent(componentClassAB);
        var componentAC = world.componentRegistry().getComponent(componentClassAC);
        var componentAD = world.componentRegistry().getComponent(componentClassAD);

        // Sizes are read once, when the observer is registered. They are captured as finals so the
        // stub does no registry lookup on each invocation, and they serve both as the size passed
        // to ecs_field_w_size and as the per-row stride.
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
        final long sizeZ = componentZ.size();
        final long sizeAA = componentAA.size();
        final long sizeAB = componentAB.size();
        final long sizeAC = componentAC.size();
        final long sizeAD = componentAD.size();

        // The native side keeps only the address of this upcall stub. It is allocated in the
        // world's arena, so it stays callable only while that arena is alive.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(
                (iterSeg) -> {
                    // Every view acquisition happens between enterIteration and exitIteration. The
                    // finally block keeps the pair balanced even when the user callback throws, so
                    // the view cache is not left in iteration state.
                    world.viewCache().enterIteration();
                    try {
                        // Because of erasure, this cast is checked only against the ComponentView
                        // bound, not VA. If the caller picks a view type that does not match
                        // componentClassA, the ClassCastException is raised inside the callback,
                        // where the concrete type is first used.
                        @SuppressWarnings("unchecked")
                        VA viewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                        @SuppressWarnings("unchecked")
                        VB viewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                        @SuppressWarnings("unchecked")
                        VC viewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                        @SuppressWarnings("unchecked")
                        VD viewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                        @SuppressWarnings("unchecked")
                        VE viewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                        @SuppressWarnings("unchecked")
                        VF viewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                        @SuppressWarnings("unchecked")
                        VG viewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                        @SuppressWarnings("unchecked")
                        VH viewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                        @SuppressWarnings("unchecked")
                        VI viewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                        @SuppressWarnings("unchecked")
                        VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                        @SuppressWarnings("unchecked")
                        VK viewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                        @SuppressWarnings("unchecked")
                        VL viewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                        @SuppressWarnings("unchecked")
                        VM viewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                        @SuppressWarnings("unchecked")
                        VN viewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                        @SuppressWarnings("unchecked")
                        VO viewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                        @SuppressWarnings("unchecked")
                        VP viewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                        @SuppressWarnings("unchecked")
                        VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                        @SuppressWarnings("unchecked")
                        VR viewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                        @SuppressWarnings("unchecked")
                        VS viewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                        @SuppressWarnings("unchecked")
                        VT viewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                        @SuppressWarnings("unchecked")
                        VU viewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                        @SuppressWarnings("unchecked")
                        VV viewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                        @SuppressWarnings("unchecked")
                        VW viewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                        @SuppressWarnings("unchecked")
                        VX viewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                        @SuppressWarnings("unchecked")
                        VY viewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                        @SuppressWarnings("unchecked")
                        VZ viewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                        @SuppressWarnings("unchecked")
                        VAA viewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                        @SuppressWarnings("unchecked")
                        VAB viewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                        @SuppressWarnings("unchecked")
                        VAC viewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                        @SuppressWarnings("unchecked")
                        VAD viewAD = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);

                        // There is one 64-bit entity id per matched row, read with the same index
                        // i used to step through the component columns.
                        MemorySegment entitiesSegment = ecs_iter_t.entities(iterSeg);
                        // Field index n is read as the component of the n-th class argument, using
                        // that component's registered size. This assumes the observer's terms were
                        // added in the same order as componentClassA through componentClassAD. The
                        // indices 0 to 29 fit in the byte parameter.
                        long ptrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                        long ptrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                        long ptrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                        long ptrD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                        long ptrE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                        long ptrF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                        long ptrG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                        long ptrH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                        long ptrI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                        long ptrJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                        long ptrK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                        long ptrL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                        long ptrM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                        long ptrN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                        long ptrO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                        long ptrP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                        long ptrQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                        long ptrR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                        long ptrS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                        long ptrT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                        long ptrU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                        long ptrV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                        long ptrW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                        long ptrX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                        long ptrY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                        long ptrZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                        long ptrAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                        long ptrAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                        long ptrAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                        long ptrAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();

                        // When count is zero the loop body never runs and the callback is not
                        // called. The views are still acquired, non-self bases are still set, and
                        // exitIteration still runs.
                        int count = ecs_iter_t.count(iterSeg);

                        // ecs_field_is_self tells whether the field's data belongs to the matched
                        // entities themselves. When it is false, flecs supplies one value for the
                        // whole batch instead of an array with one element per entity.
                        boolean selfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                        boolean selfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                        boolean selfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                        boolean selfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                        boolean selfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                        boolean selfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                        boolean selfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                        boolean selfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                        boolean selfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                        boolean selfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                        boolean selfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                        boolean selfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                        boolean selfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                        boolean selfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                        boolean selfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                        boolean selfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                        boolean selfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                        boolean selfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                        boolean selfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                        boolean selfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                        boolean selfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                        boolean selfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                        boolean selfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                        boolean selfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                        boolean selfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                        boolean selfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                        boolean selfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                        boolean selfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                        boolean selfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);
                        boolean selfAD = flecs_h.ecs_field_is_self(iterSeg, (byte) 29);

                        // A stride of zero pins a non-self field to its single shared value for
                        // the whole batch. Example with sizeA = 12 and selfA true: rows 0, 1 and 2
                        // read at ptrA, ptrA + 12 and ptrA + 24. With selfA false, every row reads
                        // at ptrA.
                        long strideA = selfA ? sizeA : 0;
                        long currentA = ptrA;
                        if (!selfA) {
                            // Non-self views are rebased once per invocation here, before the
                            // loop. Inside the loop only self fields are touched.
                            viewA.setBaseAddress(ptrA);
                        }
                        long strideB = selfB ? sizeB : 0;
                        long currentB = ptrB;
                        if (!selfB) {
                            viewB.setBaseAddress(ptrB);
                        }
                        long strideC = selfC ? sizeC : 0;
                        long currentC = ptrC;
                        if (!selfC) {
                            viewC.setBaseAddress(ptrC);
                        }
                        long strideD = selfD ? sizeD : 0;
                        long currentD = ptrD;
                        if (!selfD) {
                            viewD.setBaseAddress(ptrD);
                        }
                        long strideE = selfE ? sizeE : 0;
                        long currentE = ptrE;
                        if (!selfE) {
                            viewE.setBaseAddress(ptrE);
                        }
                        long strideF = selfF ? sizeF : 0;
                        long currentF = ptrF;
                        if (!selfF) {
                            viewF.setBaseAddress(ptrF);
                        }
                        long strideG = selfG ? sizeG : 0;
                        long currentG = ptrG;
                        if (!selfG) {
                            viewG.setBaseAddress(ptrG);
                        }
                        long strideH = selfH ? sizeH : 0;
                        long currentH = ptrH;
                        if (!selfH) {
                            viewH.setBaseAddress(ptrH);
                        }
                        long strideI = selfI ? sizeI : 0;
                        long currentI = ptrI;
                        if (!selfI) {
                            viewI.setBaseAddress(ptrI);
                        }
                        long strideJ = selfJ ? sizeJ : 0;
                        long currentJ = ptrJ;
                        if (!selfJ) {
                            viewJ.setBaseAddress(ptrJ);
                        }
                        long strideK = selfK ? sizeK : 0;
                        long currentK = ptrK;
                        if (!selfK) {
                            viewK.setBaseAddress(ptrK);
                        }
                        long strideL = selfL ? sizeL : 0;
                        long currentL = ptrL;
                        if (!selfL) {
                            viewL.setBaseAddress(ptrL);
                        }
                        long strideM = selfM ? sizeM : 0;
                        long currentM = ptrM;
                        if (!selfM) {
                            viewM.setBaseAddress(ptrM);
                        }
                        long strideN = selfN ? sizeN : 0;
                        long currentN = ptrN;
                        if (!selfN) {
                            viewN.setBaseAddress(ptrN);
                        }
                        long strideO = selfO ? sizeO : 0;
                        long currentO = ptrO;
                        if (!selfO) {
                            viewO.setBaseAddress(ptrO);
                        }
                        long strideP = selfP ? sizeP : 0;
                        long currentP = ptrP;
                        if (!selfP) {
                            viewP.setBaseAddress(ptrP);
                        }
                        long strideQ = selfQ ? sizeQ : 0;
                        long currentQ = ptrQ;
                        if (!selfQ) {
                            viewQ.setBaseAddress(ptrQ);
                        }
                        long strideR = selfR ? sizeR : 0;
                        long currentR = ptrR;
                        if (!selfR) {
                            viewR.setBaseAddress(ptrR);
                        }
                        long strideS = selfS ? sizeS : 0;
                        long currentS = ptrS;
                        if (!selfS) {
                            viewS.setBaseAddress(ptrS);
                        }
                        long strideT = selfT ? sizeT : 0;
                        long currentT = ptrT;
                        if (!selfT) {
                            viewT.setBaseAddress(ptrT);
                        }
                        long strideU = selfU ? sizeU : 0;
                        long currentU = ptrU;
                        if (!selfU) {
                            viewU.setBaseAddress(ptrU);
                        }
                        long strideV = selfV ? sizeV : 0;
                        long currentV = ptrV;
                        if (!selfV) {
                            viewV.setBaseAddress(ptrV);
                        }
                        long strideW = selfW ? sizeW : 0;
                        long currentW = ptrW;
                        if (!selfW) {
                            viewW.setBaseAddress(ptrW);
                        }
                        long strideX = selfX ? sizeX : 0;
                        long currentX = ptrX;
                        if (!selfX) {
                            viewX.setBaseAddress(ptrX);
                        }
                        long strideY = selfY ? sizeY : 0;
                        long currentY = ptrY;
                        if (!selfY) {
                            viewY.setBaseAddress(ptrY);
                        }
                        long strideZ = selfZ ? sizeZ : 0;
                        long currentZ = ptrZ;
                        if (!selfZ) {
                            viewZ.setBaseAddress(ptrZ);
                        }
                        long strideAA = selfAA ? sizeAA : 0;
                        long currentAA = ptrAA;
                        if (!selfAA) {
                            viewAA.setBaseAddress(ptrAA);
                        }
                        long strideAB = selfAB ? sizeAB : 0;
                        long currentAB = ptrAB;
                        if (!selfAB) {
                            viewAB.setBaseAddress(ptrAB);
                        }
                        long strideAC = selfAC ? sizeAC : 0;
                        long currentAC = ptrAC;
                        if (!selfAC) {
                            viewAC.setBaseAddress(ptrAC);
                        }
                        long strideAD = selfAD ? sizeAD : 0;
                        long currentAD = ptrAD;
                        if (!selfAD) {
                            viewAD.setBaseAddress(ptrAD);
                        }

                        // The same thirty view objects are reused for every row and only rebased,
                        // so a view kept past one callback call will show whatever row it was last
                        // pointed at, not the entity it was passed with. Only self fields are
                        // rebased here; non-self views keep the base they were given before the
                        // loop.
                        for (int i = 0; i < count; i++) {
                            long entity = entitiesSegment.getAtIndex(ValueLayout.JAVA_LONG, i);
                            if (selfA) {
                                viewA.setBaseAddress(currentA);
                            }
                            if (selfB) {
                                viewB.setBaseAddress(currentB);
                            }
                            if (selfC) {
                                viewC.setBaseAddress(currentC);
                            }
                            if (selfD) {
                                viewD.setBaseAddress(currentD);
                            }
                            if (selfE) {
                                viewE.setBaseAddress(currentE);
                            }
                            if (selfF) {
                                viewF.setBaseAddress(currentF);
                            }
                            if (selfG) {
                                viewG.setBaseAddress(currentG);
                            }
                            if (selfH) {
                                viewH.setBaseAddress(currentH);
                            }
                            if (selfI) {
                                viewI.setBaseAddress(currentI);
                            }
                            if (selfJ) {
                                viewJ.setBaseAddress(currentJ);
                            }
                            if (selfK) {
                                viewK.setBaseAddress(currentK);
                            }
                            if (selfL) {
                                viewL.setBaseAddress(currentL);
                            }
                            if (selfM) {
                                viewM.setBaseAddress(currentM);
                            }
                            if (selfN) {
                                viewN.setBaseAddress(currentN);
                            }
                            if (selfO) {
                                viewO.setBaseAddress(currentO);
                            }
                            if (selfP) {
                                viewP.setBaseAddress(currentP);
                            }
                            if (selfQ) {
                                viewQ.setBaseAddress(currentQ);
                            }
                            if (selfR) {
                                viewR.setBaseAddress(currentR);
                            }
                            if (selfS) {
                                viewS.setBaseAddress(currentS);
                            }
                            if (selfT) {
                                viewT.setBaseAddress(currentT);
                            }
                            if (selfU) {
                                viewU.setBaseAddress(currentU);
                            }
                            if (selfV) {
                                viewV.setBaseAddress(currentV);
                            }
                            if (selfW) {
                                viewW.setBaseAddress(currentW);
                            }
                            if (selfX) {
                                viewX.setBaseAddress(currentX);
                            }
                            if (selfY) {
                                viewY.setBaseAddress(currentY);
                            }
                            if (selfZ) {
                                viewZ.setBaseAddress(currentZ);
                            }
                            if (selfAA) {
                                viewAA.setBaseAddress(currentAA);
                            }
                            if (selfAB) {
                                viewAB.setBaseAddress(currentAB);
                            }
                            if (selfAC) {
                                viewAC.setBaseAddress(currentAC);
                            }
                            if (selfAD) {
                                viewAD.setBaseAddress(currentAD);
                            }
                            // The callback gets the entity id and all thirty views, each already
                            // based at this row's data or at the shared value.
                            callback.accept(entity, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC, viewAD);

                            // Pointers advance only after the callback returns, so row i always
                            // sees the address for row i. Non-self fields add zero and stay fixed.
                            currentA += strideA;
                            currentB += strideB;
                            currentC += strideC;
                            currentD += strideD;
                            currentE += strideE;
                            currentF += strideF;
                            currentG += strideG;
                            currentH += strideH;
                            currentI += strideI;
                            currentJ += strideJ;
                            currentK += strideK;
                            currentL += strideL;
                            currentM += strideM;
                            currentN += strideN;
                            currentO += strideO;
                            currentP += strideP;
                            currentQ += strideQ;
                            currentR += strideR;
                            currentS += strideS;
                            currentT += strideT;
                            currentU += strideU;
                            currentV += strideV;
                            currentW += strideW;
                            currentX += strideX;
                            currentY += strideY;
                            currentZ += strideZ;
                            currentAA += strideAA;
                            currentAB += strideAB;
                            currentAC += strideAC;
                            currentAD += strideAD;
                        }
                    } finally {
                        // Runs on normal completion and on any exception from view acquisition,
                        // pointer reads or the callback.
                        world.viewCache().exitIteration();
                    }
                },
                world.arena());

        // The callback must be stored in the descriptor before build() runs, because build()
        // creates the observer from whatever desc holds at that moment.
        ecs_observer_desc_t.callback(desc, callbackStub);
        // The observer is built only after the callback stub is in place. The builder's own
        // build() produces the returned Observer.
        return build();
    }

}
