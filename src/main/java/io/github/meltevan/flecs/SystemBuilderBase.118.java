package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * A builder for configuring and creating systems.
 * <p>
 * A system is a callback that is invoked for each set of query iteration results.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor; eachView writes the run callback into it before build() is called.
     */
    protected final MemorySegment desc;

    /**
     * Configures a callback for the system that will be run when the query matches any entities, accessing components
     * through type-safe ComponentView.
     * Provides 31 component views.
     *
     * @param componentClassA Class of the first component
     * @param componentClassB Class of the second component
     * @param componentClassC Class of the third component
     * @param componentClassD Class of the fourth component
     * @param componentClassE Class of the fifth component
     * @param componentClassF Class of the sixth component
     * @param componentClassG Class of the seventh component
     * @param componentClassH Class of the eighth component
     * @param componentClassI Class of the ninth component
     * @param componentClassJ Class of the tenth component
     * @param componentClassK Class of the eleventh component
     * @param componentClassL Class of the twelfth component
     * @param componentClassM Class of the thirteenth component
     * @param componentClassN Class of the fourteenth component
     * @param componentClassO Class of the fifteenth component
     * @param componentClassP Class of the sixteenth component
     * @param componentClassQ Class of the seventeenth component
     * @param componentClassR Class of the eighteenth component
     * @param componentClassS Class of the nineteenth component
     * @param componentClassT Class of the twentieth component
     * @param componentClassU Class of the twenty-first component
     * @param componentClassV Class of the twenty-second component
     * @param componentClassW Class of the twenty-third component
     * @param componentClassX Class of the twenty-fourth component
     * @param componentClassY Class of the twenty-fifth component
     * @param componentClassZ Class of the twenty-sixth component
     * @param componentClassAA Class of the twenty-seventh component
     * @param componentClassAB Class of the twenty-eighth component
     * @param componentClassAC Class of the twenty-ninth component
     * @param componentClassAD Class of the thirtieth component
     * @param componentClassAE Class of the thirty-first component
     * @param callback The lambda/functional interface
     * @return A fully configured FlecsSystem
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView> FlecsSystem eachView(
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
            Class<AC> componentClassAC,
            Class<AD> componentClassAD,
            Class<AE> componentClassAE,
            ComponentView31WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback
    ) {
        // Components are resolved and their sizes read once, when the system is built, and not on
        // each run. Every class must already be known to the registry here.
        var componentA = this.world.componentRegistry().getComponent(componentClassA);
        var componentB = this.world.componentRegistry().getComponent(componentClassB);
        var componentC = this.world.componentRegistry().getComponent(componentClassC);
        var componentD = this.world.componentRegistry().getComponent(componentClassD);
        var componentE = this.world.componentRegistry().getComponent(componentClassE);
        var componentF = this.world.componentRegistry().getComponent(componentClassF);
        var componentG = this.world.componentRegistry().getComponent(componentClassG);
        var componentH = this.world.componentRegistry().getComponent(componentClassH);
        var componentI = this.world.componentRegistry().getComponent(componentClassI);
        var componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        var componentK = this.world.componentRegistry().getComponent(componentClassK);
        var componentL = this.world.componentRegistry().getComponent(componentClassL);
        var componentM = this.world.componentRegistry().getComponent(componentClassM);
        var componentN = this.world.componentRegistry().getComponent(componentClassN);
        var componentO = this.world.componentRegistry().getComponent(componentClassO);
        var componentP = this.world.componentRegistry().getComponent(componentClassP);
        var componentQ = this.world.componentRegistry().getComponent(componentClassQ);
        var componentR = this.world.componentRegistry().getComponent(componentClassR);
        var componentS = this.world.componentRegistry().getComponent(componentClassS);
        var componentT = this.world.componentRegistry().getComponent(componentClassT);
        var componentU = this.world.componentRegistry().getComponent(componentClassU);
        var componentV = this.world.componentRegistry().getComponent(componentClassV);
        var componentW = this.world.componentRegistry().getComponent(componentClassW);
        var componentX = this.world.componentRegistry().getComponent(componentClassX);
        var componentY = this.world.componentRegistry().getComponent(componentClassY);
        var componentZ = this.world.componentRegistry().getComponent(componentClassZ);
        var componentAA = this.world.componentRegistry().getComponent(componentClassAA);
        var componentAB = this.world.componentRegistry().getComponent(componentClassAB);
        var componentAC = this.world.componentRegistry().getComponent(componentClassAC);
        var componentAD = this.world.componentRegistry().getComponent(componentClassAD);
        var componentAE = this.world.componentRegistry().getComponent(componentClassAE);

        // Each size is used twice: as the element size passed to ecs_field_w_size and as the row
        // stride for self fields.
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
        long sizeAC = componentAC.size();
        long sizeAD = componentAD.size();
        long sizeAE = componentAE.size();

        // The lambda becomes a native run action allocated in the world's arena, so the upcall
        // stub stays valid only while that arena is open. All per-call state is local to the
        // lambda, and only the classes, sizes and callback are captured.
        MemorySegment stubSegment = ecs_run_action_t.allocate((itSeg) -> {
            // itSeg is the native iterator handed in by the run action. Every field and count
            // below is read from it, and it is advanced by ecs_iter_next.
            Iter it = this.iterFor(itSeg);
            World stageWorld = it.world();

            // Views come from the iterator's world rather than the builder's world. enterIteration
            // is paired with exitIteration in the finally block, so the pairing holds even if the
            // callback or a native call throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Views are acquired once per run and reused for every batch and row. Only their
                // base address changes, so a view kept by the callback after it returns will point
                // at whatever row was visited last. The casts are unchecked; a view type that does
                // not match its component class fails only where the callback uses it.
                VA dynView1 = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                VB dynView2 = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                VC dynView3 = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                VD dynView4 = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                VE dynView5 = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                VF dynView6 = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                VG dynView7 = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                VH dynView8 = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                VI dynView9 = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                VJ dynView10 = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                VK dynView11 = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                VL dynView12 = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                VM dynView13 = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                VN dynView14 = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                VO dynView15 = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                VP dynView16 = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                VQ dynView17 = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                VR dynView18 = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                VS dynView19 = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                VT dynView20 = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                VU dynView21 = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                VV dynView22 = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                VW dynView23 = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                VX dynView24 = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                VY dynView25 = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                VZ dynView26 = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                VAA dynView27 = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                VAB dynView28 = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                VAC dynView29 = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);
                VAD dynView30 = (VAD) stageWorld.viewCache().acquireComponentMutView(componentClassAD);
                VAE dynView31 = (VAE) stageWorld.viewCache().acquireComponentMutView(componentClassAE);

                // A run action drives iteration itself. Each ecs_iter_next call yields one batch
                // of matched entities, and the loop ends when it returns false. Nothing below runs
                // if the query matches nothing.
                while (flecs_h.ecs_iter_next(itSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(itSeg);

                    // Field indices 0 to 30 are tied to the order of the component classes passed
                    // here. The query's first 31 terms must list the same components in the same
                    // order, or views read memory of the wrong type and size. address() turns each
                    // field pointer into a raw address so the row cursors below can move by plain
                    // addition.
                    long baseA = flecs_h.ecs_field_w_size(itSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(itSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(itSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(itSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(itSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(itSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(itSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(itSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(itSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(itSeg, sizeJ, (byte) 9).address();

                    long baseK = flecs_h.ecs_field_w_size(itSeg, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(itSeg, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(itSeg, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(itSeg, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(itSeg, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(itSeg, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(itSeg, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(itSeg, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(itSeg, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(itSeg, sizeT, (byte) 19).address();

                    long baseU = flecs_h.ecs_field_w_size(itSeg, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(itSeg, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(itSeg, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(itSeg, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(itSeg, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(itSeg, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(itSeg, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(itSeg, sizeAB, (byte) 27).address();
                    long baseAC = flecs_h.ecs_field_w_size(itSeg, sizeAC, (byte) 28).address();
                    long baseAD = flecs_h.ecs_field_w_size(itSeg, sizeAD, (byte) 29).address();
                    long baseAE = flecs_h.ecs_field_w_size(itSeg, sizeAE, (byte) 30).address();

                    // Number of entities in the current batch. When it is 0, the row loop is
                    // skipped, but shared views have still been repositioned.
                    int count = ecs_iter_t.count(itSeg);

                    // A field that is not self comes from a different entity than the rows being
                    // iterated, for example a shared or inherited value. Its pointer then
                    // addresses a single value rather than one per row, so stepping through it by
                    // row would read past that value.
                    boolean isSelfA = flecs_h.ecs_field_is_self(itSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(itSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(itSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(itSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(itSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(itSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(itSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(itSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(itSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(itSeg, (byte) 9);

                    boolean isSelfK = flecs_h.ecs_field_is_self(itSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(itSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(itSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(itSeg, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(itSeg, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(itSeg, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(itSeg, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(itSeg, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(itSeg, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(itSeg, (byte) 19);

                    boolean isSelfU = flecs_h.ecs_field_is_self(itSeg, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(itSeg, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(itSeg, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(itSeg, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(itSeg, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(itSeg, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(itSeg, (byte) 26);
                    boolean isSelfAB = flecs_h.ecs_field_is_self(itSeg, (byte) 27);
                    boolean isSelfAC = flecs_h.ecs_field_is_self(itSeg, (byte) 28);
                    boolean isSelfAD = flecs_h.ecs_field_is_self(itSeg, (byte) 29);
                    boolean isSelfAE = flecs_h.ecs_field_is_self(itSeg, (byte) 30);

                    // Stride is the per-row step for this field: the component size for self
                    // fields and 0 for shared ones. Example: with sizeA = 12 and count = 3, a self
                    // field gives cursors base, base + 12 and base + 24, while a shared field
                    // stays at base for every row. A shared view is positioned once here and never
                    // moved inside the row loop.
                    long strideA = isSelfA ? sizeA : 0L;
                    long cursorA = baseA;
                    if (!isSelfA) dynView1.setBaseAddress(baseA);

                    long strideB = isSelfB ? sizeB : 0L;
                    long cursorB = baseB;
                    if (!isSelfB) dynView2.setBaseAddress(baseB);

                    long strideC = isSelfC ? sizeC : 0L;
                    long cursorC = baseC;
                    if (!isSelfC) dynView3.setBaseAddress(baseC);

                    long strideD = isSelfD ? sizeD : 0L;
                    long cursorD = baseD;
                    if (!isSelfD) dynView4.setBaseAddress(baseD);

                    long strideE = isSelfE ? sizeE : 0L;
                    long cursorE = baseE;
                    if (!isSelfE) dynView5.setBaseAddress(baseE);

                    long strideF = isSelfF ? sizeF : 0L;
                    long cursorF = baseF;
                    if (!isSelfF) dynView6.setBaseAddress(baseF);

                    long strideG = isSelfG ? sizeG : 0L;
                    long cursorG = baseG;
                    if (!isSelfG) dynView7.setBaseAddress(baseG);

                    long strideH = isSelfH ? sizeH : 0L;
                    long cursorH = baseH;
                    if (!isSelfH) dynView8.setBaseAddress(baseH);

                    long strideI = isSelfI ? sizeI : 0L;
                    long cursorI = baseI;
                    if (!isSelfI) dynView9.setBaseAddress(baseI);

                    long strideJ = isSelfJ ? sizeJ : 0L;
                    long cursorJ = baseJ;
                    if (!isSelfJ) dynView10.setBaseAddress(baseJ);

                    long strideK = isSelfK ? sizeK : 0L;
                    long cursorK = baseK;
                    if (!isSelfK) dynView11.setBaseAddress(baseK);

                    long strideL = isSelfL ? sizeL : 0L;
                    long cursorL = baseL;
                    if (!isSelfL) dynView12.setBaseAddress(baseL);

                    long strideM = isSelfM ? sizeM : 0L;
                    long cursorM = baseM;
                    if (!isSelfM) dynView13.setBaseAddress(baseM);

                    long strideN = isSelfN ? sizeN : 0L;
                    long cursorN = baseN;
                    if (!isSelfN) dynView14.setBaseAddress(baseN);

                    long strideO = isSelfO ? sizeO : 0L;
                    long cursorO = baseO;
                    if (!isSelfO) dynView15.setBaseAddress(baseO);

                    long strideP = isSelfP ? sizeP : 0L;
                    long cursorP = baseP;
                    if (!isSelfP) dynView16.setBaseAddress(baseP);

                    long strideQ = isSelfQ ? sizeQ : 0L;
                    long cursorQ = baseQ;
                    if (!isSelfQ) dynView17.setBaseAddress(baseQ);

                    long strideR = isSelfR ? sizeR : 0L;
                    long cursorR = baseR;
                    if (!isSelfR) dynView18.setBaseAddress(baseR);

                    long strideS = isSelfS ? sizeS : 0L;
                    long cursorS = baseS;
                    if (!isSelfS) dynView19.setBaseAddress(baseS);

                    long strideT = isSelfT ? sizeT : 0L;
                    long cursorT = baseT;
                    if (!isSelfT) dynView20.setBaseAddress(baseT);

                    long strideU = isSelfU ? sizeU : 0L;
                    long cursorU = baseU;
                    if (!isSelfU) dynView21.setBaseAddress(baseU);

                    long strideV = isSelfV ? sizeV : 0L;
                    long cursorV = baseV;
                    if (!isSelfV) dynView22.setBaseAddress(baseV);

                    long strideW = isSelfW ? sizeW : 0L;
                    long cursorW = baseW;
                    if (!isSelfW) dynView23.setBaseAddress(baseW);

                    long strideX = isSelfX ? sizeX : 0L;
                    long cursorX = baseX;
                    if (!isSelfX) dynView24.setBaseAddress(baseX);

                    long strideY = isSelfY ? sizeY : 0L;
                    long cursorY = baseY;
                    if (!isSelfY) dynView25.setBaseAddress(baseY);

                    long strideZ = isSelfZ ? sizeZ : 0L;
                    long cursorZ = baseZ;
                    if (!isSelfZ) dynView26.setBaseAddress(baseZ);

                    long strideAA = isSelfAA ? sizeAA : 0L;
                    long cursorAA = baseAA;
                    if (!isSelfAA) dynView27.setBaseAddress(baseAA);

                    long strideAB = isSelfAB ? sizeAB : 0L;
                    long cursorAB = baseAB;
                    if (!isSelfAB) dynView28.setBaseAddress(baseAB);

                    long strideAC = isSelfAC ? sizeAC : 0L;
                    long cursorAC = baseAC;
                    if (!isSelfAC) dynView29.setBaseAddress(baseAC);

                    long strideAD = isSelfAD ? sizeAD : 0L;
                    long cursorAD = baseAD;
                    if (!isSelfAD) dynView30.setBaseAddress(baseAD);

                    long strideAE = isSelfAE ? sizeAE : 0L;
                    long cursorAE = baseAE;
                    if (!isSelfAE) dynView31.setBaseAddress(baseAE);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are read as 64-bit values, and row i lines up with offset i
                        // times the size in every self field.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self fields are repositioned per row. Shared fields keep the
                        // address set before the loop.
                        if (isSelfA) dynView1.setBaseAddress(cursorA);
                        if (isSelfB) dynView2.setBaseAddress(cursorB);
                        if (isSelfC) dynView3.setBaseAddress(cursorC);
                        if (isSelfD) dynView4.setBaseAddress(cursorD);
                        if (isSelfE) dynView5.setBaseAddress(cursorE);
                        if (isSelfF) dynView6.setBaseAddress(cursorF);
                        if (isSelfG) dynView7.setBaseAddress(cursorG);
                        if (isSelfH) dynView8.setBaseAddress(cursorH);
                        if (isSelfI) dynView9.setBaseAddress(cursorI);
                        if (isSelfJ) dynView10.setBaseAddress(cursorJ);

                        if (isSelfK) dynView11.setBaseAddress(cursorK);
                        if (isSelfL) dynView12.setBaseAddress(cursorL);
                        if (isSelfM) dynView13.setBaseAddress(cursorM);
                        if (isSelfN) dynView14.setBaseAddress(cursorN);
                        if (isSelfO) dynView15.setBaseAddress(cursorO);
                        if (isSelfP) dynView16.setBaseAddress(cursorP);
                        if (isSelfQ) dynView17.setBaseAddress(cursorQ);
                        if (isSelfR) dynView18.setBaseAddress(cursorR);
                        if (isSelfS) dynView19.setBaseAddress(cursorS);
                        if (isSelfT) dynView20.setBaseAddress(cursorT);

                        if (isSelfU) dynView21.setBaseAddress(cursorU);
                        if (isSelfV) dynView22.setBaseAddress(cursorV);
                        if (isSelfW) dynView23.setBaseAddress(cursorW);
                        if (isSelfX) dynView24.setBaseAddress(cursorX);
                        if (isSelfY) dynView25.setBaseAddress(cursorY);
                        if (isSelfZ) dynView26.setBaseAddress(cursorZ);
                        if (isSelfAA) dynView27.setBaseAddress(cursorAA);
                        if (isSelfAB) dynView28.setBaseAddress(cursorAB);
                        if (isSelfAC) dynView29.setBaseAddress(cursorAC);
                        if (isSelfAD) dynView30.setBaseAddress(cursorAD);
                        if (isSelfAE) dynView31.setBaseAddress(cursorAE);

                        // The callback sees the entity id plus all 31 views positioned at row i,
                        // in the same order as the component classes.
                        callback.accept(entityId,
                                dynView1, dynView2, dynView3, dynView4, dynView5,
                                dynView6, dynView7, dynView8, dynView9, dynView10,
                                dynView11, dynView12, dynView13, dynView14, dynView15,
                                dynView16, dynView17, dynView18, dynView19, dynView20,
                                dynView21, dynView22, dynView23, dynView24, dynView25,
                                dynView26, dynView27, dynView28, dynView29, dynView30,
                                dynView31);

                        // Cursors advance after the callback, so row 0 uses the field's base
                        // address. For shared fields the stride is 0 and the cursor never moves,
                        // and it is not read for them anyway.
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
                        cursorAD += strideAD;
                        cursorAE += strideAE;
                    }
                }
            } finally {
                // Runs whether the batch loop ends normally or by an exception, keeping the
                // cache's enter and exit calls balanced.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The run action must be stored on the descriptor before build(), because that call
        // returns the finished system.
        ecs_system_desc_t.run(desc, stubSegment);
        // The returned system uses the run action set above and the terms configured on this
        // builder.
        return this.build();
    }
}
