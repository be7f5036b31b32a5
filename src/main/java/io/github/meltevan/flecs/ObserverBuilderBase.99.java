package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Holds the observer descriptor that the builder fills in; eachView writes the iteration callback
 * into it just before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native ecs_observer_desc_t segment; build() reads it, so every field, including the
     * callback, must be set before build() is called.
     */
    protected final MemorySegment desc;

    // Registers an observer callback over 28 components, wiring each component view to its base address and
    // stepping the cursors per entity, then attaches the callback and builds the observer.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB,
        VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
        VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
        VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
        VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
        VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
        VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
        VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView>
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
        Class<W> componentClassW,
        Class<X> componentClassX,
        Class<Y> componentClassY,
        Class<Z> componentClassZ,
        Class<AA> componentClassAA,
        Class<AB> componentClassAB,
        ComponentView28WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback
    ) {
        // Lookups run once, when the observer is built, not on every event. The Nth class is
        // expected to match query field N, because the callback reads field indices 0 to 27 in
        // this same order.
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
        Component<?> componentZ = world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = world.componentRegistry().getComponent(componentClassAA);
        Component<?> componentAB = world.componentRegistry().getComponent(componentClassAB);
        
        // Sizes are captured by the lambda so the native callback does not need a registry lookup
        // per event. Each size is also the per-entity stride for a self field.
        long sizeA = componentA.size();
        long sizeB = componentB.size();
        long sizeC = componentC.size();
        long sizeD = componentD.size();
        long sizeE = componentE.size();
        long sizeF = componentF.size();
        long sizeG = componentG.size();
        long sizeH = componentH.size();
        long sizeI = componentI.size();
        long sizeJ = componentJ.size();
        long sizeK = componentK.size();
        long sizeL = componentL.size();
        long sizeM = componentM.size();
        long sizeN = componentN.size();
        long sizeO = componentO.size();
        long sizeP = componentP.size();
        long sizeQ = componentQ.size();
        long sizeR = componentR.size();
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();
        long sizeX = componentX.size();
        long sizeY = componentY.size();
        long sizeZ = componentZ.size();
        long sizeAA = componentAA.size();
        long sizeAB = componentAB.size();

        // The upcall stub is allocated in the world arena, so it stays valid only while that arena
        // is open. Everything the lambda captures, including the callback, stays reachable for as
        // long as the stub can be invoked.
        MemorySegment stub = ecs_iter_action_t.allocate(it -> {
            // Must be paired with exitIteration in the finally block below. If an exception from
            // acquiring a view or from the callback skipped it, the view cache would be left
            // marked as iterating.
            world.viewCache().enterIteration();
            try {
            // The cast is unchecked because VA is erased, so a view type that does not match what
            // the caller declared is not caught here. One view object per component is reused for
            // every entity in this invocation.
            VA compA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
            VB compB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
            VC compC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
            VD compD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
            VE compE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
            VF compF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
            VG compG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
            VH compH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
            VI compI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
            VJ compJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
            VK compK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
            VL compL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
            VM compM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
            VN compN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
            VO compO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
            VP compP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
            VQ compQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
            VR compR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
            VS compS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
            VT compT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
            VU compU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
            VV compV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
            VW compW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
            VX compX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
            VY compY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
            VZ compZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
            VAA compAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
            VAB compAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);

            // Entity ids for this batch, one JAVA_LONG per row, with count valid entries.
            MemorySegment entities = ecs_iter_t.entities(it);
            // Field indices 0 to 27 must follow the order of the query terms. Passing the
            // component size lets flecs return a pointer to the field's column or to its single
            // shared value. Only the raw address is kept, because the stepping below works on
            // plain long arithmetic.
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
            // With a count of zero the loop never runs, so the callback is not invoked. The shared
            // views still get their base address set above.
            int count = ecs_iter_t.count(it);
            
            // A self field is stored on each matched entity, so there is one value per row. A
            // non-self field comes from another source, so a single value is shared by every row
            // in the batch.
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
            
            // Shared (non-self) fields point at one value for all entities; self fields advance per entity.
            long strideA = selfA ? sizeA : 0;
            // For a self field of size 16 starting at base, rows 0, 1 and 2 read base, base+16 and
            // base+32. For a shared field the stride is 0, so every row reads base.
            long addrA = baseA;
            // A shared view is pointed once here, and the loop never moves it because its per-row
            // update is skipped.
            if (!selfA) compA.setBaseAddress(addrA);
            long strideB = selfB ? sizeB : 0;
            long addrB = baseB;
            if (!selfB) compB.setBaseAddress(addrB);
            long strideC = selfC ? sizeC : 0;
            long addrC = baseC;
            if (!selfC) compC.setBaseAddress(addrC);
            long strideD = selfD ? sizeD : 0;
            long addrD = baseD;
            if (!selfD) compD.setBaseAddress(addrD);
            long strideE = selfE ? sizeE : 0;
            long addrE = baseE;
            if (!selfE) compE.setBaseAddress(addrE);
            long strideF = selfF ? sizeF : 0;
            long addrF = baseF;
            if (!selfF) compF.setBaseAddress(addrF);
            long strideG = selfG ? sizeG : 0;
            long addrG = baseG;
            if (!selfG) compG.setBaseAddress(addrG);
            long strideH = selfH ? sizeH : 0;
            long addrH = baseH;
            if (!selfH) compH.setBaseAddress(addrH);
            long strideI = selfI ? sizeI : 0;
            long addrI = baseI;
            if (!selfI) compI.setBaseAddress(addrI);
            long strideJ = selfJ ? sizeJ : 0;
            long addrJ = baseJ;
            if (!selfJ) compJ.setBaseAddress(addrJ);
            long strideK = selfK ? sizeK : 0;
            long addrK = baseK;
            if (!selfK) compK.setBaseAddress(addrK);
            long strideL = selfL ? sizeL : 0;
            long addrL = baseL;
            if (!selfL) compL.setBaseAddress(addrL);
            long strideM = selfM ? sizeM : 0;
            long addrM = baseM;
            if (!selfM) compM.setBaseAddress(addrM);
            long strideN = selfN ? sizeN : 0;
            long addrN = baseN;
            if (!selfN) compN.setBaseAddress(addrN);
            long strideO = selfO ? sizeO : 0;
            long addrO = baseO;
            if (!selfO) compO.setBaseAddress(addrO);
            long strideP = selfP ? sizeP : 0;
            long addrP = baseP;
            if (!selfP) compP.setBaseAddress(addrP);
            long strideQ = selfQ ? sizeQ : 0;
            long addrQ = baseQ;
            if (!selfQ) compQ.setBaseAddress(addrQ);
            long strideR = selfR ? sizeR : 0;
            long addrR = baseR;
            if (!selfR) compR.setBaseAddress(addrR);
            long strideS = selfS ? sizeS : 0;
            long addrS = baseS;
            if (!selfS) compS.setBaseAddress(addrS);
            long strideT = selfT ? sizeT : 0;
            long addrT = baseT;
            if (!selfT) compT.setBaseAddress(addrT);
            long strideU = selfU ? sizeU : 0;
            long addrU = baseU;
            if (!selfU) compU.setBaseAddress(addrU);
            long strideV = selfV ? sizeV : 0;
            long addrV = baseV;
            if (!selfV) compV.setBaseAddress(addrV);
            long strideW = selfW ? sizeW : 0;
            long addrW = baseW;
            if (!selfW) compW.setBaseAddress(addrW);
            long strideX = selfX ? sizeX : 0;
            long addrX = baseX;
            if (!selfX) compX.setBaseAddress(addrX);
            long strideY = selfY ? sizeY : 0;
            long addrY = baseY;
            if (!selfY) compY.setBaseAddress(addrY);
            long strideZ = selfZ ? sizeZ : 0;
            long addrZ = baseZ;
            if (!selfZ) compZ.setBaseAddress(addrZ);
            long strideAA = selfAA ? sizeAA : 0;
            long addrAA = baseAA;
            if (!selfAA) compAA.setBaseAddress(addrAA);
            long strideAB = selfAB ? sizeAB : 0;
            long addrAB = baseAB;
            if (!selfAB) compAB.setBaseAddress(addrAB);

            // i indexes both the entity array and, through the stepped addresses, the self field
            // rows. The two stay aligned only because every address advances exactly once per
            // iteration.
            for (int i = 0; i < count; i++) {
                // Read before the views are re-pointed. The id and the view addresses both refer
                // to row i.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                
                // A self view must be re-pointed before each callback, because the same view
                // object was left on the previous row. Shared views were already set before the
                // loop.
                if (selfA) compA.setBaseAddress(addrA);
                if (selfB) compB.setBaseAddress(addrB);
                if (selfC) compC.setBaseAddress(addrC);
                if (selfD) compD.setBaseAddress(addrD);
                if (selfE) compE.setBaseAddress(addrE);
                if (selfF) compF.setBaseAddress(addrF);
                if (selfG) compG.setBaseAddress(addrG);
                if (selfH) compH.setBaseAddress(addrH);
                if (selfI) compI.setBaseAddress(addrI);
                if (selfJ) compJ.setBaseAddress(addrJ);
                if (selfK) compK.setBaseAddress(addrK);
                if (selfL) compL.setBaseAddress(addrL);
                if (selfM) compM.setBaseAddress(addrM);
                if (selfN) compN.setBaseAddress(addrN);
                if (selfO) compO.setBaseAddress(addrO);
                if (selfP) compP.setBaseAddress(addrP);
                if (selfQ) compQ.setBaseAddress(addrQ);
                if (selfR) compR.setBaseAddress(addrR);
                if (selfS) compS.setBaseAddress(addrS);
                if (selfT) compT.setBaseAddress(addrT);
                if (selfU) compU.setBaseAddress(addrU);
                if (selfV) compV.setBaseAddress(addrV);
                if (selfW) compW.setBaseAddress(addrW);
                if (selfX) compX.setBaseAddress(addrX);
                if (selfY) compY.setBaseAddress(addrY);
                if (selfZ) compZ.setBaseAddress(addrZ);
                if (selfAA) compAA.setBaseAddress(addrAA);
                if (selfAB) compAB.setBaseAddress(addrAB);

                // The callback gets the same view instances for every entity, pointed at that
                // entity's row. A view kept past this call will read whatever row it is pointed at
                // later, and after the batch ends it points into native memory it does not own.
                callback.accept(entityId, compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU, compV, compW, compX, compY, compZ, compAA, compAB);
                
                // Advance after the callback so row i is seen before moving to i+1. A stride of 0
                // keeps shared fields fixed.
                addrA += strideA;
                addrB += strideB;
                addrC += strideC;
                addrD += strideD;
                addrE += strideE;
                addrF += strideF;
                addrG += strideG;
                addrH += strideH;
                addrI += strideI;
                addrJ += strideJ;
                addrK += strideK;
                addrL += strideL;
                addrM += strideM;
                addrN += strideN;
                addrO += strideO;
                addrP += strideP;
                addrQ += strideQ;
                addrR += strideR;
                addrS += strideS;
                addrT += strideT;
                addrU += strideU;
                addrV += strideV;
                addrW += strideW;
                addrX += strideX;
                addrY += strideY;
                addrZ += strideZ;
                addrAA += strideAA;
                addrAB += strideAB;
            }
            } finally {
                // Runs even when the callback throws, so enter and exit calls on the view cache
                // stay balanced across nested or later iterations.
                world.viewCache().exitIteration();
            }
        }, world.arena());

        // The stub replaces any callback already stored in the descriptor and must be set before
        // build() reads the descriptor.
        ecs_observer_desc_t.callback(desc, stub);
        // The stub's lifetime is tied to the world arena, not to the returned Observer.
        return build();
    }
}
