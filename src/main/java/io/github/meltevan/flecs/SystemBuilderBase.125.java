package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders that attach a run callback to the system descriptor and then build the
 * system. The descriptor segment is the one the run action is written into.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system over 32 component fields, passing one reusable mutable view per field to the
     * callback for each matched entity. The class arguments are bound in order to fields 0 to 31,
     * so their order must match the order of the query terms. The suppression covers the casts
     * from the view cache to the caller's view types.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                     Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                     Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                     Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
                     Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                     Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                     Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
                     Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF,
                     ComponentView32WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback) {

        // Component lookups happen once, when the system is built, not on every run. The lambda
        // captures only the class objects and the sizes derived here.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = this.world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = this.world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = this.world.componentRegistry().getComponent(componentClassH);
        Component<?> componentI = this.world.componentRegistry().getComponent(componentClassI);
        Component<?> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        Component<?> componentK = this.world.componentRegistry().getComponent(componentClassK);
        Component<?> componentL = this.world.componentRegistry().getComponent(componentClassL);
        Component<?> componentM = this.world.componentRegistry().getComponent(componentClassM);
        Component<?> componentN = this.world.componentRegistry().getComponent(componentClassN);
        Component<?> componentO = this.world.componentRegistry().getComponent(componentClassO);
        Component<?> componentP = this.world.componentRegistry().getComponent(componentClassP);
        Component<?> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        Component<?> componentR = this.world.componentRegistry().getComponent(componentClassR);
        Component<?> componentS = this.world.componentRegistry().getComponent(componentClassS);
        Component<?> componentT = this.world.componentRegistry().getComponent(componentClassT);
        Component<?> componentU = this.world.componentRegistry().getComponent(componentClassU);
        Component<?> componentV = this.world.componentRegistry().getComponent(componentClassV);
        Component<?> componentW = this.world.componentRegistry().getComponent(componentClassW);
        Component<?> componentX = this.world.componentRegistry().getComponent(componentClassX);
        Component<?> componentY = this.world.componentRegistry().getComponent(componentClassY);
        Component<?> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        Component<?> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
        Component<?> componentAB = this.world.componentRegistry().getComponent(componentClassAB);
        Component<?> componentAC = this.world.componentRegistry().getComponent(componentClassAC);
        Component<?> componentAD = this.world.componentRegistry().getComponent(componentClassAD);
        Component<?> componentAE = this.world.componentRegistry().getComponent(componentClassAE);
        Component<?> componentAF = this.world.componentRegistry().getComponent(componentClassAF);

        // Element sizes in bytes are fixed for the life of the system. They serve both as the size
        // passed to the field lookup and as the per-row stride for fields that are stored on the
        // matched entities themselves.
        long sizeA = componentA.size(); long sizeB = componentB.size(); long sizeC = componentC.size(); long sizeD = componentD.size();
        long sizeE = componentE.size(); long sizeF = componentF.size(); long sizeG = componentG.size(); long sizeH = componentH.size();
        long sizeI = componentI.size(); long sizeJ = componentJ.size(); long sizeK = componentK.size(); long sizeL = componentL.size();
        long sizeM = componentM.size(); long sizeN = componentN.size(); long sizeO = componentO.size(); long sizeP = componentP.size();
        long sizeQ = componentQ.size(); long sizeR = componentR.size(); long sizeS = componentS.size(); long sizeT = componentT.size();
        long sizeU = componentU.size(); long sizeV = componentV.size(); long sizeW = componentW.size(); long sizeX = componentX.size();
        long sizeY = componentY.size(); long sizeZ = componentZ.size(); long sizeAA = componentAA.size(); long sizeAB = componentAB.size();
        long sizeAC = componentAC.size(); long sizeAD = componentAD.size(); long sizeAE = componentAE.size(); long sizeAF = componentAF.size();

        // The native run callback is allocated in the world's arena, so it stays valid only as
        // long as that arena. Each call to this method allocates a new one.
        MemorySegment callbackStub = ecs_run_action_t.allocate(
                (MemorySegment iterSegment) -> {
                    // 1. On récupère le World du stage courant
                    World stageWorld = iterFor(iterSegment).world();

                    // Entering and exiting iteration are paired by the try/finally. An exception
                    // from ecs_iter_next or from the callback still exits the iteration, so the
                    // cache is not left marked as iterating.
                    stageWorld.viewCache().enterIteration();
                    try {
                        // 2. Acquisition de toutes les vues du stageWorld
                        VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                        VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                        VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                        VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                        VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                        VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                        VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                        VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                        VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                        VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                        VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                        VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                        VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                        VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                        VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                        VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                        VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                        VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                        VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                        VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                        VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                        VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                        VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                        VZ viewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                        VAA viewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                        VAB viewAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                        VAC viewAC = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);
                        VAD viewAD = (VAD) stageWorld.viewCache().acquireComponentMutView(componentClassAD);
                        VAE viewAE = (VAE) stageWorld.viewCache().acquireComponentMutView(componentClassAE);
                        VAF viewAF = (VAF) stageWorld.viewCache().acquireComponentMutView(componentClassAF);

                        // The run action drives iteration itself. Each pass handles one matched
                        // table, and when nothing matches, the callback is never invoked.
                        while (flecs_h.ecs_iter_next(iterSegment)) {

                            // The Iter wrapper is rebuilt for each table and shared by every row
                            // of that table.
                            Iter iter = iterFor(iterSegment);

                            // Each field index must equal the position of its class argument. If
                            // the order changes, a view reads memory laid out for a different
                            // component.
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
                            long baseX = flecs_h.ecs_field_w_size(iterSegment, sizeX, (byte) 23).address();
                            long baseY = flecs_h.ecs_field_w_size(iterSegment, sizeY, (byte) 24).address();
                            long baseZ = flecs_h.ecs_field_w_size(iterSegment, sizeZ, (byte) 25).address();
                            long baseAA = flecs_h.ecs_field_w_size(iterSegment, sizeAA, (byte) 26).address();
                            long baseAB = flecs_h.ecs_field_w_size(iterSegment, sizeAB, (byte) 27).address();
                            long baseAC = flecs_h.ecs_field_w_size(iterSegment, sizeAC, (byte) 28).address();
                            long baseAD = flecs_h.ecs_field_w_size(iterSegment, sizeAD, (byte) 29).address();
                            long baseAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30).address();
                            long baseAF = flecs_h.ecs_field_w_size(iterSegment, sizeAF, (byte) 31).address();

                            // A count of zero skips the row loop, but the field lookups and base
                            // addresses for that table have already been taken.
                            int count = ecs_iter_t.count(iterSegment);

                            // A self field has one value per entity, stored contiguously in the
                            // table. A non-self field has a single value shared by every row, such
                            // as one taken from another entity.
                            boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                            boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                            boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                            boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                            boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                            boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                            boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                            boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                            boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                            boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                            boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                            boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                            boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                            boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                            boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                            boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                            boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                            boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                            boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                            boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                            boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                            boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                            boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                            boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                            boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                            boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                            boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                            boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
                            boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);
                            boolean isSelfAD = flecs_h.ecs_field_is_self(iterSegment, (byte) 29);
                            boolean isSelfAE = flecs_h.ecs_field_is_self(iterSegment, (byte) 30);
                            boolean isSelfAF = flecs_h.ecs_field_is_self(iterSegment, (byte) 31);

                            // The stride decides how the cursor moves. For a self field, step
                            // equals the component size. For example, with sizeA = 8 and count =
                            // 3, the view sees baseA, baseA + 8 and baseA + 16. For a non-self
                            // field, step is 0, so the cursor never moves off the shared value.
                            long stepA = isSelfA ? sizeA : 0; long cursorA = baseA;
                            // A shared field is bound once per table, outside the row loop,
                            // because its address is the same for every row.
                            if (!isSelfA) viewA.setBaseAddress(baseA);
                            long stepB = isSelfB ? sizeB : 0; long cursorB = baseB;
                            if (!isSelfB) viewB.setBaseAddress(baseB);
                            long stepC = isSelfC ? sizeC : 0; long cursorC = baseC;
                            if (!isSelfC) viewC.setBaseAddress(baseC);
                            long stepD = isSelfD ? sizeD : 0; long cursorD = baseD;
                            if (!isSelfD) viewD.setBaseAddress(baseD);
                            long stepE = isSelfE ? sizeE : 0; long cursorE = baseE;
                            if (!isSelfE) viewE.setBaseAddress(baseE);
                            long stepF = isSelfF ? sizeF : 0; long cursorF = baseF;
                            if (!isSelfF) viewF.setBaseAddress(baseF);
                            long stepG = isSelfG ? sizeG : 0; long cursorG = baseG;
                            if (!isSelfG) viewG.setBaseAddress(baseG);
                            long stepH = isSelfH ? sizeH : 0; long cursorH = baseH;
                            if (!isSelfH) viewH.setBaseAddress(baseH);
                            long stepI = isSelfI ? sizeI : 0; long cursorI = baseI;
                            if (!isSelfI) viewI.setBaseAddress(baseI);
                            long stepJ = isSelfJ ? sizeJ : 0; long cursorJ = baseJ;
                            if (!isSelfJ) viewJ.setBaseAddress(baseJ);
                            long stepK = isSelfK ? sizeK : 0; long cursorK = baseK;
                            if (!isSelfK) viewK.setBaseAddress(baseK);
                            long stepL = isSelfL ? sizeL : 0; long cursorL = baseL;
                            if (!isSelfL) viewL.setBaseAddress(baseL);
                            long stepM = isSelfM ? sizeM : 0; long cursorM = baseM;
                            if (!isSelfM) viewM.setBaseAddress(baseM);
                            long stepN = isSelfN ? sizeN : 0; long cursorN = baseN;
                            if (!isSelfN) viewN.setBaseAddress(baseN);
                            long stepO = isSelfO ? sizeO : 0; long cursorO = baseO;
                            if (!isSelfO) viewO.setBaseAddress(baseO);
                            long stepP = isSelfP ? sizeP : 0; long cursorP = baseP;
                            if (!isSelfP) viewP.setBaseAddress(baseP);
                            long stepQ = isSelfQ ? sizeQ : 0; long cursorQ = baseQ;
                            if (!isSelfQ) viewQ.setBaseAddress(baseQ);
                            long stepR = isSelfR ? sizeR : 0; long cursorR = baseR;
                            if (!isSelfR) viewR.setBaseAddress(baseR);
                            long stepS = isSelfS ? sizeS : 0; long cursorS = baseS;
                            if (!isSelfS) viewS.setBaseAddress(baseS);
                            long stepT = isSelfT ? sizeT : 0; long cursorT = baseT;
                            if (!isSelfT) viewT.setBaseAddress(baseT);
                            long stepU = isSelfU ? sizeU : 0; long cursorU = baseU;
                            if (!isSelfU) viewU.setBaseAddress(baseU);
                            long stepV = isSelfV ? sizeV : 0; long cursorV = baseV;
                            if (!isSelfV) viewV.setBaseAddress(baseV);
                            long stepW = isSelfW ? sizeW : 0; long cursorW = baseW;
                            if (!isSelfW) viewW.setBaseAddress(baseW);
                            long stepX = isSelfX ? sizeX : 0; long cursorX = baseX;
                            if (!isSelfX) viewX.setBaseAddress(baseX);
                            long stepY = isSelfY ? sizeY : 0; long cursorY = baseY;
                            if (!isSelfY) viewY.setBaseAddress(baseY);
                            long stepZ = isSelfZ ? sizeZ : 0; long cursorZ = baseZ;
                            if (!isSelfZ) viewZ.setBaseAddress(baseZ);
                            long stepAA = isSelfAA ? sizeAA : 0; long cursorAA = baseAA;
                            if (!isSelfAA) viewAA.setBaseAddress(baseAA);
                            long stepAB = isSelfAB ? sizeAB : 0; long cursorAB = baseAB;
                            if (!isSelfAB) viewAB.setBaseAddress(baseAB);
                            long stepAC = isSelfAC ? sizeAC : 0; long cursorAC = baseAC;
                            if (!isSelfAC) viewAC.setBaseAddress(baseAC);
                            long stepAD = isSelfAD ? sizeAD : 0; long cursorAD = baseAD;
                            if (!isSelfAD) viewAD.setBaseAddress(baseAD);
                            long stepAE = isSelfAE ? sizeAE : 0; long cursorAE = baseAE;
                            if (!isSelfAE) viewAE.setBaseAddress(baseAE);
                            long stepAF = isSelfAF ? sizeAF : 0; long cursorAF = baseAF;
                            if (!isSelfAF) viewAF.setBaseAddress(baseAF);

                            // Row i corresponds to entity index i in the current table. The same
                            // index is passed to the callback, so it can line up with Iter data
                            // for that row.
                            for (int i = 0; i < count; i++) {
                                // Only self fields are rebound per row. The views are reused
                                // objects, so a view held by the callback after it returns points
                                // at whatever row was bound last.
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
                                if (isSelfZ) viewZ.setBaseAddress(cursorZ);
                                if (isSelfAA) viewAA.setBaseAddress(cursorAA);
                                if (isSelfAB) viewAB.setBaseAddress(cursorAB);
                                if (isSelfAC) viewAC.setBaseAddress(cursorAC);
                                if (isSelfAD) viewAD.setBaseAddress(cursorAD);
                                if (isSelfAE) viewAE.setBaseAddress(cursorAE);
                                if (isSelfAF) viewAF.setBaseAddress(cursorAF);

                                // All 32 views are bound to row i before this call. The callback
                                // receives views, not copies, so writes through a mutable view go
                                // straight into the component storage.
                                callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ,
                                        viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV,
                                        viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC, viewAD, viewAE, viewAF);

                                // Cursors advance only after the callback returns, so the bindings
                                // seen by the callback always belong to row i. Non-self cursors
                                // add 0 and stay at their base.
                                cursorA += stepA; cursorB += stepB; cursorC += stepC; cursorD += stepD; cursorE += stepE; cursorF += stepF; cursorG += stepG; cursorH += stepH;
                                cursorI += stepI; cursorJ += stepJ; cursorK += stepK; cursorL += stepL; cursorM += stepM; cursorN += stepN; cursorO += stepO; cursorP += stepP;
                                cursorQ += stepQ; cursorR += stepR; cursorS += stepS; cursorT += stepT; cursorU += stepU; cursorV += stepV; cursorW += stepW; cursorX += stepX;
                                cursorY += stepY; cursorZ += stepZ; cursorAA += stepAA; cursorAB += stepAB; cursorAC += stepAC; cursorAD += stepAD; cursorAE += stepAE; cursorAF += stepAF;
                            }
                        }
                    } finally {
                        // This always runs, so every enterIteration on the stage's cache is
                        // matched by exactly one exitIteration.
                        stageWorld.viewCache().exitIteration();
                    }
                }
                        , world.arena()
        );

        // The run callback must be stored in the descriptor before build, because build creates
        // the system from the descriptor's current contents.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }

    /**
     * Builds a system whose callback receives only the iterator and the row index, with no
     * component views. It follows the same pattern of setting a run action and then building.
     */
    public FlecsSystem each(IterWithIndexCallback callback) {
        MemorySegment callbackStub = ecs_run_action_t.allocate(
                (MemorySegment iterSegment) -> {
                    // As in eachView, the run action must advance the iterator itself. When no
                    // tables match, the callback is never called.
                    while (flecs_h.ecs_iter_next(iterSegment)) {
                        // Crée l'encapsuleur via la méthode polymorphe
                        Iter iter = iterFor(iterSegment);

                        // The row count is read per table. A table with zero rows produces no
                        // callback calls.
                        int count = ecs_iter_t.count(iterSegment);

                        for (int i = 0; i < count; i++) {
                            // This is called once per matched entity in the current table, with i
                            // in the range 0 to count - 1, and with the same Iter for every row of
                            // that table.
                            callback.accept(iter, i);
                        }
                    }
                },
                world.arena()
        );

        // The run callback has to be set on the descriptor before build, for the same reason as in
        // eachView.
        ecs_system_desc_t.run(desc, callbackStub);
        return this.build();
    }
}
