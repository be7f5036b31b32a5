package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This is the base for system builders. Query terms come from QueryTermBuilder, and system
 * settings accumulate in desc until build() is called.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * This is the native system descriptor. eachView writes its run callback into it before
     * calling build().
     */
    protected final MemorySegment desc;

    // Registers a system callback over thirty-two component views and runs it over each iterated entity.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView> FlecsSystem eachView(
                    Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                    Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                    Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                    Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
                    Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                    Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                    Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
                    Class<AC> componentClassAC, Class<AD> componentClassAD, Class<AE> componentClassAE, Class<AF> componentClassAF,
                    ComponentView32WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR,
                            VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback) {
        // Registry lookups happen once, when the system is built, so the per-entity path does no
        // class-to-component resolution.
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
        Component<?> componentAC = world.componentRegistry().getComponent(componentClassAC);
        Component<?> componentAD = world.componentRegistry().getComponent(componentClassAD);
        Component<?> componentAE = world.componentRegistry().getComponent(componentClassAE);
        Component<?> componentAF = world.componentRegistry().getComponent(componentClassAF);

        // Sizes are captured as final locals for the lambda and serve two roles: the element size
        // that ecs_field_w_size is given for each field, and the per-entity stride for self
        // fields.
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
        final long sizeAE = componentAE.size();
        final long sizeAF = componentAF.size();

        // The upcall stub is allocated in the world's arena, so its function pointer stays valid
        // only while that arena is open. The native system keeps calling it after this method has
        // returned.
        final MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // Views are taken from the cache of the world that this iterator reports, not from the
            // world field captured by the builder.
            World stageWorld = this.iterFor(iterSegment).world();
            // This is paired with exitIteration in the finally block, so the cache leaves
            // iteration mode even when the callback or a native call throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every table and entity by
                // moving its base address. A callback that keeps a view past its own call will see
                // whatever row the view is pointed at next. The cast is unchecked, so a view type
                // that does not match the component fails only where the callback uses it.
                VA viewInstanceA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewInstanceB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewInstanceC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewInstanceD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewInstanceE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF viewInstanceF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG viewInstanceG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH viewInstanceH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI viewInstanceI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ viewInstanceJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK viewInstanceK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL viewInstanceL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM viewInstanceM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN viewInstanceN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO viewInstanceO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP viewInstanceP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ viewInstanceQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR viewInstanceR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS viewInstanceS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT viewInstanceT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                VU viewInstanceU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                VV viewInstanceV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                VW viewInstanceW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                VX viewInstanceX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                VY viewInstanceY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                VZ viewInstanceZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                VAA viewInstanceAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                VAB viewInstanceAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                VAC viewInstanceAC = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);
                VAD viewInstanceAD = (VAD) stageWorld.viewCache().acquireComponentMutView(componentClassAD);
                VAE viewInstanceAE = (VAE) stageWorld.viewCache().acquireComponentMutView(componentClassAE);
                VAF viewInstanceAF = (VAF) stageWorld.viewCache().acquireComponentMutView(componentClassAF);

                // Each step yields one table of matching entities. Column addresses, the entity
                // array and the self flags can differ per table, so all of them are reread inside
                // this loop. The loop ends when the iterator returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The entity array holds count ids for the current table only and is reread
                    // for every table.
                    MemorySegment entitiesLocal = ecs_iter_t.entities(iterSegment);

                    // Field indexes 0 to 31 follow the order of the class parameters, so the
                    // query's terms must be declared in that same order. Otherwise each view lies
                    // over another component's memory with the wrong stride.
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
                    long baseAddressAE = flecs_h.ecs_field_w_size(iterSegment, sizeAE, (byte) 30).address();
                    long baseAddressAF = flecs_h.ecs_field_w_size(iterSegment, sizeAF, (byte) 31).address();

                    // When the table holds no entities, the inner loop does not run and the
                    // callback is not called. Shared views are still pointed at their fields
                    // below.
                    int entityCount = ecs_iter_t.count(iterSegment);

                    // Cache ecs_field_is_self — constant for all entities in this iteration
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

                    // A field matched on the entity itself is an array with one element per
                    // entity, so its address steps by the component size. A field matched
                    // elsewhere holds one value shared by the whole table, so its step is 0. For
                    // example, with sizeA = 12 and base 0x1000, entities 0, 1 and 2 read at
                    // 0x1000, 0x100C and 0x1018.
                    long addrStepA, addrA; addrStepA = isSelfA ? sizeA : 0L; addrA = baseAddressA;
                    // A shared field never moves within this table, so its view is pointed once
                    // here and the per-entity loop leaves it alone.
                    if (!isSelfA) {
                        viewInstanceA.setBaseAddress(baseAddressA);
                    }
                    long addrStepB, addrB; addrStepB = isSelfB ? sizeB : 0L; addrB = baseAddressB;
                    if (!isSelfB) {
                        viewInstanceB.setBaseAddress(baseAddressB);
                    }
                    long addrStepC, addrC; addrStepC = isSelfC ? sizeC : 0L; addrC = baseAddressC;
                    if (!isSelfC) {
                        viewInstanceC.setBaseAddress(baseAddressC);
                    }
                    long addrStepD, addrD; addrStepD = isSelfD ? sizeD : 0L; addrD = baseAddressD;
                    if (!isSelfD) {
                        viewInstanceD.setBaseAddress(baseAddressD);
                    }
                    long addrStepE, addrE; addrStepE = isSelfE ? sizeE : 0L; addrE = baseAddressE;
                    if (!isSelfE) {
                        viewInstanceE.setBaseAddress(baseAddressE);
                    }
                    long addrStepF, addrF; addrStepF = isSelfF ? sizeF : 0L; addrF = baseAddressF;
                    if (!isSelfF) {
                        viewInstanceF.setBaseAddress(baseAddressF);
                    }
                    long addrStepG, addrG; addrStepG = isSelfG ? sizeG : 0L; addrG = baseAddressG;
                    if (!isSelfG) {
                        viewInstanceG.setBaseAddress(baseAddressG);
                    }
                    long addrStepH, addrH; addrStepH = isSelfH ? sizeH : 0L; addrH = baseAddressH;
                    if (!isSelfH) {
                        viewInstanceH.setBaseAddress(baseAddressH);
                    }
                    long addrStepI, addrI; addrStepI = isSelfI ? sizeI : 0L; addrI = baseAddressI;
                    if (!isSelfI) {
                        viewInstanceI.setBaseAddress(baseAddressI);
                    }
                    long addrStepJ, addrJ; addrStepJ = isSelfJ ? sizeJ : 0L; addrJ = baseAddressJ;
                    if (!isSelfJ) {
                        viewInstanceJ.setBaseAddress(baseAddressJ);
                    }
                    long addrStepK, addrK; addrStepK = isSelfK ? sizeK : 0L; addrK = baseAddressK;
                    if (!isSelfK) {
                        viewInstanceK.setBaseAddress(baseAddressK);
                    }
                    long addrStepL, addrL; addrStepL = isSelfL ? sizeL : 0L; addrL = baseAddressL;
                    if (!isSelfL) {
                        viewInstanceL.setBaseAddress(baseAddressL);
                    }
                    long addrStepM, addrM; addrStepM = isSelfM ? sizeM : 0L; addrM = baseAddressM;
                    if (!isSelfM) {
                        viewInstanceM.setBaseAddress(baseAddressM);
                    }
                    long addrStepN, addrN; addrStepN = isSelfN ? sizeN : 0L; addrN = baseAddressN;
                    if (!isSelfN) {
                        viewInstanceN.setBaseAddress(baseAddressN);
                    }
                    long addrStepO, addrO; addrStepO = isSelfO ? sizeO : 0L; addrO = baseAddressO;
                    if (!isSelfO) {
                        viewInstanceO.setBaseAddress(baseAddressO);
                    }
                    long addrStepP, addrP; addrStepP = isSelfP ? sizeP : 0L; addrP = baseAddressP;
                    if (!isSelfP) {
                        viewInstanceP.setBaseAddress(baseAddressP);
                    }
                    long addrStepQ, addrQ; addrStepQ = isSelfQ ? sizeQ : 0L; addrQ = baseAddressQ;
                    if (!isSelfQ) {
                        viewInstanceQ.setBaseAddress(baseAddressQ);
                    }
                    long addrStepR, addrR; addrStepR = isSelfR ? sizeR : 0L; addrR = baseAddressR;
                    if (!isSelfR) {
                        viewInstanceR.setBaseAddress(baseAddressR);
                    }
                    long addrStepS, addrS; addrStepS = isSelfS ? sizeS : 0L; addrS = baseAddressS;
                    if (!isSelfS) {
                        viewInstanceS.setBaseAddress(baseAddressS);
                    }
                    long addrStepT, addrT; addrStepT = isSelfT ? sizeT : 0L; addrT = baseAddressT;
                    if (!isSelfT) {
                        viewInstanceT.setBaseAddress(baseAddressT);
                    }
                    long addrStepU, addrU; addrStepU = isSelfU ? sizeU : 0L; addrU = baseAddressU;
                    if (!isSelfU) {
                        viewInstanceU.setBaseAddress(baseAddressU);
                    }
                    long addrStepV, addrV; addrStepV = isSelfV ? sizeV : 0L; addrV = baseAddressV;
                    if (!isSelfV) {
                        viewInstanceV.setBaseAddress(baseAddressV);
                    }
                    long addrStepW, addrW; addrStepW = isSelfW ? sizeW : 0L; addrW = baseAddressW;
                    if (!isSelfW) {
                        viewInstanceW.setBaseAddress(baseAddressW);
                    }
                    long addrStepX, addrX; addrStepX = isSelfX ? sizeX : 0L; addrX = baseAddressX;
                    if (!isSelfX) {
                        viewInstanceX.setBaseAddress(baseAddressX);
                    }
                    long addrStepY, addrY; addrStepY = isSelfY ? sizeY : 0L; addrY = baseAddressY;
                    if (!isSelfY) {
                        viewInstanceY.setBaseAddress(baseAddressY);
                    }
                    long addrStepZ, addrZ; addrStepZ = isSelfZ ? sizeZ : 0L; addrZ = baseAddressZ;
                    if (!isSelfZ) {
                        viewInstanceZ.setBaseAddress(baseAddressZ);
                    }
                    long addrStepAA, addrAA; addrStepAA = isSelfAA ? sizeAA : 0L; addrAA = baseAddressAA;
                    if (!isSelfAA) {
                        viewInstanceAA.setBaseAddress(baseAddressAA);
                    }
                    long addrStepAB, addrAB; addrStepAB = isSelfAB ? sizeAB : 0L; addrAB = baseAddressAB;
                    if (!isSelfAB) {
                        viewInstanceAB.setBaseAddress(baseAddressAB);
                    }
                    long addrStepAC, addrAC; addrStepAC = isSelfAC ? sizeAC : 0L; addrAC = baseAddressAC;
                    if (!isSelfAC) {
                        viewInstanceAC.setBaseAddress(baseAddressAC);
                    }
                    long addrStepAD, addrAD; addrStepAD = isSelfAD ? sizeAD : 0L; addrAD = baseAddressAD;
                    if (!isSelfAD) {
                        viewInstanceAD.setBaseAddress(baseAddressAD);
                    }
                    long addrStepAE, addrAE; addrStepAE = isSelfAE ? sizeAE : 0L; addrAE = baseAddressAE;
                    if (!isSelfAE) {
                        viewInstanceAE.setBaseAddress(baseAddressAE);
                    }
                    long addrStepAF, addrAF; addrStepAF = isSelfAF ? sizeAF : 0L; addrAF = baseAddressAF;
                    if (!isSelfAF) {
                        viewInstanceAF.setBaseAddress(baseAddressAF);
                    }

                    // The loop covers exactly count rows. entityIndex indexes the entity array,
                    // while each component address is carried in its own running sum, so no
                    // per-row multiplication is needed.
                    for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
                        // Entity ids are 64-bit values stored contiguously, read at the same index
                        // as the component rows.
                        long entityId = entitiesLocal.getAtIndex(ValueLayout.JAVA_LONG, entityIndex);

                        // Self views are moved to this entity's row before the callback. Shared
                        // views keep the address they were given before the loop.
                        if (isSelfA) {
                            viewInstanceA.setBaseAddress(addrA);
                        }
                        if (isSelfB) {
                            viewInstanceB.setBaseAddress(addrB);
                        }
                        if (isSelfC) {
                            viewInstanceC.setBaseAddress(addrC);
                        }
                        if (isSelfD) {
                            viewInstanceD.setBaseAddress(addrD);
                        }
                        if (isSelfE) {
                            viewInstanceE.setBaseAddress(addrE);
                        }
                        if (isSelfF) {
                            viewInstanceF.setBaseAddress(addrF);
                        }
                        if (isSelfG) {
                            viewInstanceG.setBaseAddress(addrG);
                        }
                        if (isSelfH) {
                            viewInstanceH.setBaseAddress(addrH);
                        }
                        if (isSelfI) {
                            viewInstanceI.setBaseAddress(addrI);
                        }
                        if (isSelfJ) {
                            viewInstanceJ.setBaseAddress(addrJ);
                        }
                        if (isSelfK) {
                            viewInstanceK.setBaseAddress(addrK);
                        }
                        if (isSelfL) {
                            viewInstanceL.setBaseAddress(addrL);
                        }
                        if (isSelfM) {
                            viewInstanceM.setBaseAddress(addrM);
                        }
                        if (isSelfN) {
                            viewInstanceN.setBaseAddress(addrN);
                        }
                        if (isSelfO) {
                            viewInstanceO.setBaseAddress(addrO);
                        }
                        if (isSelfP) {
                            viewInstanceP.setBaseAddress(addrP);
                        }
                        if (isSelfQ) {
                            viewInstanceQ.setBaseAddress(addrQ);
                        }
                        if (isSelfR) {
                            viewInstanceR.setBaseAddress(addrR);
                        }
                        if (isSelfS) {
                            viewInstanceS.setBaseAddress(addrS);
                        }
                        if (isSelfT) {
                            viewInstanceT.setBaseAddress(addrT);
                        }
                        if (isSelfU) {
                            viewInstanceU.setBaseAddress(addrU);
                        }
                        if (isSelfV) {
                            viewInstanceV.setBaseAddress(addrV);
                        }
                        if (isSelfW) {
                            viewInstanceW.setBaseAddress(addrW);
                        }
                        if (isSelfX) {
                            viewInstanceX.setBaseAddress(addrX);
                        }
                        if (isSelfY) {
                            viewInstanceY.setBaseAddress(addrY);
                        }
                        if (isSelfZ) {
                            viewInstanceZ.setBaseAddress(addrZ);
                        }
                        if (isSelfAA) {
                            viewInstanceAA.setBaseAddress(addrAA);
                        }
                        if (isSelfAB) {
                            viewInstanceAB.setBaseAddress(addrAB);
                        }
                        if (isSelfAC) {
                            viewInstanceAC.setBaseAddress(addrAC);
                        }
                        if (isSelfAD) {
                            viewInstanceAD.setBaseAddress(addrAD);
                        }
                        if (isSelfAE) {
                            viewInstanceAE.setBaseAddress(addrAE);
                        }
                        if (isSelfAF) {
                            viewInstanceAF.setBaseAddress(addrAF);
                        }

                        // The callback gets the entity id together with 32 views that all refer to
                        // data for that same entity, either its own row or the shared value.
                        callback.accept(entityId, viewInstanceA, viewInstanceB, viewInstanceC, viewInstanceD,
                                        viewInstanceE, viewInstanceF, viewInstanceG, viewInstanceH, viewInstanceI,
                                        viewInstanceJ, viewInstanceK, viewInstanceL, viewInstanceM, viewInstanceN,
                                        viewInstanceO, viewInstanceP, viewInstanceQ, viewInstanceR, viewInstanceS,
                                        viewInstanceT, viewInstanceU, viewInstanceV, viewInstanceW, viewInstanceX,
                                        viewInstanceY, viewInstanceZ, viewInstanceAA, viewInstanceAB, viewInstanceAC,
                                        viewInstanceAD, viewInstanceAE, viewInstanceAF);

                        // Addresses advance only after the callback, so entity 0 reads at the base
                        // address and entity n reads at base plus n times the step. Shared fields
                        // add 0 and stay put.
                        addrA += addrStepA;
                        addrB += addrStepB;
                        addrC += addrStepC;
                        addrD += addrStepD;
                        addrE += addrStepE;
                        addrF += addrStepF;
                        addrG += addrStepG;
                        addrH += addrStepH;
                        addrI += addrStepI;
                        addrJ += addrStepJ;
                        addrK += addrStepK;
                        addrL += addrStepL;
                        addrM += addrStepM;
                        addrN += addrStepN;
                        addrO += addrStepO;
                        addrP += addrStepP;
                        addrQ += addrStepQ;
                        addrR += addrStepR;
                        addrS += addrStepS;
                        addrT += addrStepT;
                        addrU += addrStepU;
                        addrV += addrStepV;
                        addrW += addrStepW;
                        addrX += addrStepX;
                        addrY += addrStepY;
                        addrZ += addrStepZ;
                        addrAA += addrStepAA;
                        addrAB += addrStepAB;
                        addrAC += addrStepAC;
                        addrAD += addrStepAD;
                        addrAE += addrStepAE;
                        addrAF += addrStepAF;
                    }
                }
            } finally {
                // This runs after the last table or after an exception, balancing the
                // enterIteration call above, so the cache is never left in iteration mode.
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());

        // Registering as run hands the whole iterator to the stub, which is why the stub drives
        // ecs_iter_next itself. Without that loop no table would be visited.
        ecs_system_desc_t.run(desc, callbackStub);
        // The run callback must be stored in desc before build(), so the system built from the
        // descriptor uses it.
        return build();
    }

}
