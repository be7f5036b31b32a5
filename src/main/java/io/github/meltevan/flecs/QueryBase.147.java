package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for query types. Each instance pairs the owning World with the native query it iterates
 * over. Iteration methods read the world's component registry and view cache, so the world must
 * outlive any iteration started from here.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    // Iterates the query over 30 component views, calling the callback once per matched row.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S,
            T, U, V, W, X, Y, Z, AA, AB, AC, AD,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
            VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>
    void eachView(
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
            ComponentView30WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {
        // Checked first so that a destroyed query never reaches the native calls below with a
        // stale querySeg.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena. It is freed when the try block
        // closes, so iterSeg and the Iter wrapping it must not escape this method or be touched
        // from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means the native call produced no iterator. Failing here keeps
            // ecs_iter_next from being handed a null pointer.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved before the iteration loop, so a class that is not registered
            // fails here, before any view has been acquired or any row visited.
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

            // Sizes are read once, before any native iteration starts. Each size serves as both
            // the element size passed to ecs_field_w_size and the per-row stride for self fields.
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
            long sizeKV = componentK.size();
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

            // Entering iteration comes before any view is acquired, and the matching exitIteration
            // sits in the finally below. The cache is therefore left balanced even when a
            // callback, a cast or a native call throws.
            this.world.viewCache().enterIteration();
            try {
                // Views are acquired once and reused across every row of the query;
                // only their base address changes.
                VA cachedViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB cachedViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC cachedViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD cachedViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE cachedViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF cachedViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG cachedViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH cachedViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI cachedViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ cachedViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK cachedViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL cachedViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM cachedViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                VN cachedViewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                VO cachedViewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                VP cachedViewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                VQ cachedViewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                VR cachedViewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                VS cachedViewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                VT cachedViewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                VU cachedViewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                VV cachedViewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                VW cachedViewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);
                VX cachedViewX = (VX) this.world.viewCache().acquireComponentMutView(componentClassX);
                VY cachedViewY = (VY) this.world.viewCache().acquireComponentMutView(componentClassY);
                VZ cachedViewZ = (VZ) this.world.viewCache().acquireComponentMutView(componentClassZ);
                VAA cachedViewAA = (VAA) this.world.viewCache().acquireComponentMutView(componentClassAA);
                VAB cachedViewAB = (VAB) this.world.viewCache().acquireComponentMutView(componentClassAB);
                VAC cachedViewAC = (VAC) this.world.viewCache().acquireComponentMutView(componentClassAC);
                VAD cachedViewAD = (VAD) this.world.viewCache().acquireComponentMutView(componentClassAD);

                // A single Iter object is created for the whole query. setIterSeg rebinds it on
                // every table so that the callback's iter reflects the current batch.
                Iter iter = new Iter(iterSeg, this.world);
                // Each successful ecs_iter_next yields one batch of matched entities sharing the
                // same storage. The loop ends when it returns false.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // Field indices 0 to 29 follow the parameter order A to AD, so componentClassA
                    // must be the query's first term, B the second, and so on. Passing classes in
                    // a different order pairs a view with the wrong column and the wrong element
                    // size.
                    long rawBasePtrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long rawBasePtrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long rawBasePtrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long rawBasePtrD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long rawBasePtrE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long rawBasePtrF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long rawBasePtrG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long rawBasePtrH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long rawBasePtrI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long rawBasePtrJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long rawBasePtrK = flecs_h.ecs_field_w_size(iterSeg, sizeKV, (byte) 10).address();
                    long rawBasePtrL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long rawBasePtrM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long rawBasePtrN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long rawBasePtrO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long rawBasePtrP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long rawBasePtrQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long rawBasePtrR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long rawBasePtrS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long rawBasePtrT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long rawBasePtrU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long rawBasePtrV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long rawBasePtrW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long rawBasePtrX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    long rawBasePtrY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    long rawBasePtrZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    long rawBasePtrAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    long rawBasePtrAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    long rawBasePtrAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                    long rawBasePtrAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();

                    // count is the number of rows in this batch. When it is zero, the row loop is
                    // skipped and no callback runs for the batch.
                    int count = ecs_iter_t.count(iterSeg);

                    // ecs_field_is_self tells whether the field's data is a column owned by the
                    // matched entities or a single value that comes from another source. That
                    // answer decides whether the address advances per row, so it is queried again
                    // for every table.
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

                    // ---- Per-field hoisting: self -> stride of component size, non-self -> stride 0, base set once. ----
                    long strideA = selfA ? sizeA : 0L;
                    // Worked example: with sizeA = 8, a self field whose column starts at 0x1000
                    // is read at 0x1000, 0x1008, 0x1010 for rows 0, 1 and 2. A non-self field has
                    // stride 0, so every row reads the one value at its base address.
                    long currentAddressA = rawBasePtrA;
                    // A non-self field points at the same address for every row of this table, so
                    // its base is set once here and not touched again inside the row loop.
                    if (!selfA) cachedViewA.setBaseAddress(rawBasePtrA);

                    long strideB = selfB ? sizeB : 0L;
                    long currentAddressB = rawBasePtrB;
                    if (!selfB) cachedViewB.setBaseAddress(rawBasePtrB);

                    long strideC = selfC ? sizeC : 0L;
                    long currentAddressC = rawBasePtrC;
                    if (!selfC) cachedViewC.setBaseAddress(rawBasePtrC);

                    long strideD = selfD ? sizeD : 0L;
                    long currentAddressD = rawBasePtrD;
                    if (!selfD) cachedViewD.setBaseAddress(rawBasePtrD);

                    long strideE = selfE ? sizeE : 0L;
                    long currentAddressE = rawBasePtrE;
                    if (!selfE) cachedViewE.setBaseAddress(rawBasePtrE);

                    long strideF = selfF ? sizeF : 0L;
                    long currentAddressF = rawBasePtrF;
                    if (!selfF) cachedViewF.setBaseAddress(rawBasePtrF);

                    long strideG = selfG ? sizeG : 0L;
                    long currentAddressG = rawBasePtrG;
                    if (!selfG) cachedViewG.setBaseAddress(rawBasePtrG);

                    long strideH = selfH ? sizeH : 0L;
                    long currentAddressH = rawBasePtrH;
                    if (!selfH) cachedViewH.setBaseAddress(rawBasePtrH);

                    long strideI = selfI ? sizeI : 0L;
                    long currentAddressI = rawBasePtrI;
                    if (!selfI) cachedViewI.setBaseAddress(rawBasePtrI);

                    long strideJ = selfJ ? sizeJ : 0L;
                    long currentAddressJ = rawBasePtrJ;
                    if (!selfJ) cachedViewJ.setBaseAddress(rawBasePtrJ);

                    long strideK = selfK ? sizeKV : 0L;
                    long currentAddressK = rawBasePtrK;
                    if (!selfK) cachedViewK.setBaseAddress(rawBasePtrK);

                    long strideL = selfL ? sizeL : 0L;
                    long currentAddressL = rawBasePtrL;
                    if (!selfL) cachedViewL.setBaseAddress(rawBasePtrL);

                    long strideM = selfM ? sizeM : 0L;
                    long currentAddressM = rawBasePtrM;
                    if (!selfM) cachedViewM.setBaseAddress(rawBasePtrM);

                    long strideN = selfN ? sizeN : 0L;
                    long currentAddressN = rawBasePtrN;
                    if (!selfN) cachedViewN.setBaseAddress(rawBasePtrN);

                    long strideO = selfO ? sizeO : 0L;
                    long currentAddressO = rawBasePtrO;
                    if (!selfO) cachedViewO.setBaseAddress(rawBasePtrO);

                    long strideP = selfP ? sizeP : 0L;
                    long currentAddressP = rawBasePtrP;
                    if (!selfP) cachedViewP.setBaseAddress(rawBasePtrP);

                    long strideQ = selfQ ? sizeQ : 0L;
                    long currentAddressQ = rawBasePtrQ;
                    if (!selfQ) cachedViewQ.setBaseAddress(rawBasePtrQ);

                    long strideR = selfR ? sizeR : 0L;
                    long currentAddressR = rawBasePtrR;
                    if (!selfR) cachedViewR.setBaseAddress(rawBasePtrR);

                    long strideS = selfS ? sizeS : 0L;
                    long currentAddressS = rawBasePtrS;
                    if (!selfS) cachedViewS.setBaseAddress(rawBasePtrS);

                    long strideT = selfT ? sizeT : 0L;
                    long currentAddressT = rawBasePtrT;
                    if (!selfT) cachedViewT.setBaseAddress(rawBasePtrT);

                    long strideU = selfU ? sizeU : 0L;
                    long currentAddressU = rawBasePtrU;
                    if (!selfU) cachedViewU.setBaseAddress(rawBasePtrU);

                    long strideV = selfV ? sizeV : 0L;
                    long currentAddressV = rawBasePtrV;
                    if (!selfV) cachedViewV.setBaseAddress(rawBasePtrV);

                    long strideW = selfW ? sizeW : 0L;
                    long currentAddressW = rawBasePtrW;
                    if (!selfW) cachedViewW.setBaseAddress(rawBasePtrW);

                    long strideX = selfX ? sizeX : 0L;
                    long currentAddressX = rawBasePtrX;
                    if (!selfX) cachedViewX.setBaseAddress(rawBasePtrX);

                    long strideY = selfY ? sizeY : 0L;
                    long currentAddressY = rawBasePtrY;
                    if (!selfY) cachedViewY.setBaseAddress(rawBasePtrY);

                    long strideZ = selfZ ? sizeZ : 0L;
                    long currentAddressZ = rawBasePtrZ;
                    if (!selfZ) cachedViewZ.setBaseAddress(rawBasePtrZ);

                    long strideAA = selfAA ? sizeAA : 0L;
                    long currentAddressAA = rawBasePtrAA;
                    if (!selfAA) cachedViewAA.setBaseAddress(rawBasePtrAA);

                    long strideAB = selfAB ? sizeAB : 0L;
                    long currentAddressAB = rawBasePtrAB;
                    if (!selfAB) cachedViewAB.setBaseAddress(rawBasePtrAB);

                    long strideAC = selfAC ? sizeAC : 0L;
                    long currentAddressAC = rawBasePtrAC;
                    if (!selfAC) cachedViewAC.setBaseAddress(rawBasePtrAC);

                    long strideAD = selfAD ? sizeAD : 0L;
                    long currentAddressAD = rawBasePtrAD;
                    if (!selfAD) cachedViewAD.setBaseAddress(rawBasePtrAD);

                    for (int i = 0; i < count; i++) {
                        // Self fields are rebased before each callback because every row lives at
                        // its own address within the column.
                        if (selfA) cachedViewA.setBaseAddress(currentAddressA);
                        if (selfB) cachedViewB.setBaseAddress(currentAddressB);
                        if (selfC) cachedViewC.setBaseAddress(currentAddressC);
                        if (selfD) cachedViewD.setBaseAddress(currentAddressD);
                        if (selfE) cachedViewE.setBaseAddress(currentAddressE);
                        if (selfF) cachedViewF.setBaseAddress(currentAddressF);
                        if (selfG) cachedViewG.setBaseAddress(currentAddressG);
                        if (selfH) cachedViewH.setBaseAddress(currentAddressH);
                        if (selfI) cachedViewI.setBaseAddress(currentAddressI);
                        if (selfJ) cachedViewJ.setBaseAddress(currentAddressJ);
                        if (selfK) cachedViewK.setBaseAddress(currentAddressK);
                        if (selfL) cachedViewL.setBaseAddress(currentAddressL);
                        if (selfM) cachedViewM.setBaseAddress(currentAddressM);
                        if (selfN) cachedViewN.setBaseAddress(currentAddressN);
                        if (selfO) cachedViewO.setBaseAddress(currentAddressO);
                        if (selfP) cachedViewP.setBaseAddress(currentAddressP);
                        if (selfQ) cachedViewQ.setBaseAddress(currentAddressQ);
                        if (selfR) cachedViewR.setBaseAddress(currentAddressR);
                        if (selfS) cachedViewS.setBaseAddress(currentAddressS);
                        if (selfT) cachedViewT.setBaseAddress(currentAddressT);
                        if (selfU) cachedViewU.setBaseAddress(currentAddressU);
                        if (selfV) cachedViewV.setBaseAddress(currentAddressV);
                        if (selfW) cachedViewW.setBaseAddress(currentAddressW);
                        if (selfX) cachedViewX.setBaseAddress(currentAddressX);
                        if (selfY) cachedViewY.setBaseAddress(currentAddressY);
                        if (selfZ) cachedViewZ.setBaseAddress(currentAddressZ);
                        if (selfAA) cachedViewAA.setBaseAddress(currentAddressAA);
                        if (selfAB) cachedViewAB.setBaseAddress(currentAddressAB);
                        if (selfAC) cachedViewAC.setBaseAddress(currentAddressAC);
                        if (selfAD) cachedViewAD.setBaseAddress(currentAddressAD);

                        // The same view instances are passed on every row, and only their base
                        // address changes. A callback that keeps a view beyond its own call will
                        // see a later row's data on the next call. After the iteration ends, it
                        // holds an address into storage this method no longer tracks.
                        callback.accept(iter, i,
                                cachedViewA, cachedViewB, cachedViewC, cachedViewD, cachedViewE,
                                cachedViewF, cachedViewG, cachedViewH, cachedViewI, cachedViewJ,
                                cachedViewK, cachedViewL, cachedViewM, cachedViewN, cachedViewO,
                                cachedViewP, cachedViewQ, cachedViewR, cachedViewS, cachedViewT,
                                cachedViewU, cachedViewV, cachedViewW, cachedViewX, cachedViewY,
                                cachedViewZ, cachedViewAA, cachedViewAB, cachedViewAC, cachedViewAD);

                        // The address advances after the callback, so row i always sees base + i *
                        // stride. For non-self fields this adds zero.
                        currentAddressA += strideA;
                        currentAddressB += strideB;
                        currentAddressC += strideC;
                        currentAddressD += strideD;
                        currentAddressE += strideE;
                        currentAddressF += strideF;
                        currentAddressG += strideG;
                        currentAddressH += strideH;
                        currentAddressI += strideI;
                        currentAddressJ += strideJ;
                        currentAddressK += strideK;
                        currentAddressL += strideL;
                        currentAddressM += strideM;
                        currentAddressN += strideN;
                        currentAddressO += strideO;
                        currentAddressP += strideP;
                        currentAddressQ += strideQ;
                        currentAddressR += strideR;
                        currentAddressS += strideS;
                        currentAddressT += strideT;
                        currentAddressU += strideU;
                        currentAddressV += strideV;
                        currentAddressW += strideW;
                        currentAddressX += strideX;
                        currentAddressY += strideY;
                        currentAddressZ += strideZ;
                        currentAddressAA += strideAA;
                        currentAddressAB += strideAB;
                        currentAddressAC += strideAC;
                        currentAddressAD += strideAD;
                    }
                }
            } finally {
                // Runs on both normal exit and exceptions, which keeps enter and exit calls paired
                // for every eachView invocation.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
