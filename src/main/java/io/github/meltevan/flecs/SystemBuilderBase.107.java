package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Unchecked casts to VA through VAC below are checked only against ComponentView. A view of the
 * wrong class passes here and fails later, inside the callback.
 */
@SuppressWarnings("unchecked")
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor. eachView writes its run action into it before build() is called.
     */
    protected final MemorySegment desc;

    // Builds a system over 29 components; the callback receives one mutable view per component for each row.
    // Fields that are not owned by the entity (not "self") keep a fixed address for the whole table.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView>
    FlecsSystem eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
                         Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
                         Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                         Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
                         Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
                         Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                         Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
                         Class<AC> componentClassAC,
                         ComponentView29WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {
        // Components are resolved once, when the system is built, not on every run. Each
        // argument's position fixes its field index below: componentClassA is field 0 and
        // componentClassAC is field 28.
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

        // Sizes are captured as plain longs so the native callback does no registry lookups per
        // table or row. Each size is both the byte size passed to ecs_field_w_size and the stride
        // between rows of a self field.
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

        // The stub is allocated in the world's arena, so it stays callable for the arena's
        // lifetime. The lambda captures the classes, sizes and callback for as long as the stub
        // lives.
        final MemorySegment callbackStub = ecs_run_action_t.allocate((iterSegment) -> {
            // Views come from the cache of the world the iterator reports, not from this.world.
            // The run action may therefore be invoked with a different stage than the one the
            // system was built on.
            final World stageWorld = this.iterFor(iterSegment).world();
            // enterIteration must be paired with exitIteration on every path. The finally block
            // below ensures this even if acquiring a view, advancing the iterator or the callback
            // throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every table and row. Only its
                // base address changes. A view the callback keeps after it returns will point at
                // whatever row or table was bound last.
                final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(componentClassC);
                final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(componentClassD);
                final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(componentClassE);
                final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(componentClassF);
                final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(componentClassG);
                final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(componentClassH);
                final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(componentClassI);
                final VJ viewJ = (VJ) stageWorld.viewCache().acquireComponentMutView(componentClassJ);
                final VK viewK = (VK) stageWorld.viewCache().acquireComponentMutView(componentClassK);
                final VL viewL = (VL) stageWorld.viewCache().acquireComponentMutView(componentClassL);
                final VM viewM = (VM) stageWorld.viewCache().acquireComponentMutView(componentClassM);
                final VN viewN = (VN) stageWorld.viewCache().acquireComponentMutView(componentClassN);
                final VO viewO = (VO) stageWorld.viewCache().acquireComponentMutView(componentClassO);
                final VP viewP = (VP) stageWorld.viewCache().acquireComponentMutView(componentClassP);
                final VQ viewQ = (VQ) stageWorld.viewCache().acquireComponentMutView(componentClassQ);
                final VR viewR = (VR) stageWorld.viewCache().acquireComponentMutView(componentClassR);
                final VS viewS = (VS) stageWorld.viewCache().acquireComponentMutView(componentClassS);
                final VT viewT = (VT) stageWorld.viewCache().acquireComponentMutView(componentClassT);
                final VU viewU = (VU) stageWorld.viewCache().acquireComponentMutView(componentClassU);
                final VV viewV = (VV) stageWorld.viewCache().acquireComponentMutView(componentClassV);
                final VW viewW = (VW) stageWorld.viewCache().acquireComponentMutView(componentClassW);
                final VX viewX = (VX) stageWorld.viewCache().acquireComponentMutView(componentClassX);
                final VY viewY = (VY) stageWorld.viewCache().acquireComponentMutView(componentClassY);
                final VZ viewZ = (VZ) stageWorld.viewCache().acquireComponentMutView(componentClassZ);
                final VAA viewAA = (VAA) stageWorld.viewCache().acquireComponentMutView(componentClassAA);
                final VAB viewAB = (VAB) stageWorld.viewCache().acquireComponentMutView(componentClassAB);
                final VAC viewAC = (VAC) stageWorld.viewCache().acquireComponentMutView(componentClassAC);
                // As a run action, this code drives the iteration itself. Each ecs_iter_next call
                // moves to the next matched table, and the loop ends when it returns false.
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The Iter wrapper is rebuilt for each table, after ecs_iter_next has advanced
                    // the native iterator it reads from.
                    final Iter iter = this.iterFor(iterSegment);
                    // The byte index selects the query field. It must match the order in which the
                    // query terms were added, or a size and address will be read for the wrong
                    // component. Indices run 0 to 28, which fits in a byte.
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
                    // count is the number of rows in the current table. When it is zero the row
                    // loop does not run, but non-self views are still rebound below.
                    final int count = ecs_iter_t.count(iterSegment);

                    // A field that is not self, such as one matched on another entity, gives a
                    // single value for the whole table rather than one value per row.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iterSegment, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iterSegment, (byte) 22);
                    final boolean isSelfX = flecs_h.ecs_field_is_self(iterSegment, (byte) 23);
                    final boolean isSelfY = flecs_h.ecs_field_is_self(iterSegment, (byte) 24);
                    final boolean isSelfZ = flecs_h.ecs_field_is_self(iterSegment, (byte) 25);
                    final boolean isSelfAA = flecs_h.ecs_field_is_self(iterSegment, (byte) 26);
                    final boolean isSelfAB = flecs_h.ecs_field_is_self(iterSegment, (byte) 27);
                    final boolean isSelfAC = flecs_h.ecs_field_is_self(iterSegment, (byte) 28);

                    // Stride 0 keeps a non-self pointer fixed on the one shared value. For
                    // example, if sizeA is 12 and count is 3, a self field is read at base,
                    // base+12 and base+24, while a non-self field is read at base all three times.
                    final long strideA = isSelfA ? sizeA : 0L;
                    // The pointer starts at the first row of the table. It is advanced only after
                    // the callback, so row i is read at base + i * stride.
                    long ptrA = baseA;
                    // A non-self view is bound once per table, before the row loop, since its
                    // address does not change between rows.
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    final long strideB = isSelfB ? sizeB : 0L;
                    long ptrB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    final long strideC = isSelfC ? sizeC : 0L;
                    long ptrC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    final long strideD = isSelfD ? sizeD : 0L;
                    long ptrD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    final long strideE = isSelfE ? sizeE : 0L;
                    long ptrE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    final long strideF = isSelfF ? sizeF : 0L;
                    long ptrF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    final long strideG = isSelfG ? sizeG : 0L;
                    long ptrG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    final long strideH = isSelfH ? sizeH : 0L;
                    long ptrH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    final long strideI = isSelfI ? sizeI : 0L;
                    long ptrI = baseI;
                    if (!isSelfI) viewI.setBaseAddress(baseI);

                    final long strideJ = isSelfJ ? sizeJ : 0L;
                    long ptrJ = baseJ;
                    if (!isSelfJ) viewJ.setBaseAddress(baseJ);

                    final long strideK = isSelfK ? sizeK : 0L;
                    long ptrK = baseK;
                    if (!isSelfK) viewK.setBaseAddress(baseK);

                    final long strideL = isSelfL ? sizeL : 0L;
                    long ptrL = baseL;
                    if (!isSelfL) viewL.setBaseAddress(baseL);

                    final long strideM = isSelfM ? sizeM : 0L;
                    long ptrM = baseM;
                    if (!isSelfM) viewM.setBaseAddress(baseM);

                    final long strideN = isSelfN ? sizeN : 0L;
                    long ptrN = baseN;
                    if (!isSelfN) viewN.setBaseAddress(baseN);

                    final long strideO = isSelfO ? sizeO : 0L;
                    long ptrO = baseO;
                    if (!isSelfO) viewO.setBaseAddress(baseO);

                    final long strideP = isSelfP ? sizeP : 0L;
                    long ptrP = baseP;
                    if (!isSelfP) viewP.setBaseAddress(baseP);

                    final long strideQ = isSelfQ ? sizeQ : 0L;
                    long ptrQ = baseQ;
                    if (!isSelfQ) viewQ.setBaseAddress(baseQ);

                    final long strideR = isSelfR ? sizeR : 0L;
                    long ptrR = baseR;
                    if (!isSelfR) viewR.setBaseAddress(baseR);

                    final long strideS = isSelfS ? sizeS : 0L;
                    long ptrS = baseS;
                    if (!isSelfS) viewS.setBaseAddress(baseS);

                    final long strideT = isSelfT ? sizeT : 0L;
                    long ptrT = baseT;
                    if (!isSelfT) viewT.setBaseAddress(baseT);

                    final long strideU = isSelfU ? sizeU : 0L;
                    long ptrU = baseU;
                    if (!isSelfU) viewU.setBaseAddress(baseU);

                    final long strideV = isSelfV ? sizeV : 0L;
                    long ptrV = baseV;
                    if (!isSelfV) viewV.setBaseAddress(baseV);

                    final long strideW = isSelfW ? sizeW : 0L;
                    long ptrW = baseW;
                    if (!isSelfW) viewW.setBaseAddress(baseW);

                    final long strideX = isSelfX ? sizeX : 0L;
                    long ptrX = baseX;
                    if (!isSelfX) viewX.setBaseAddress(baseX);

                    final long strideY = isSelfY ? sizeY : 0L;
                    long ptrY = baseY;
                    if (!isSelfY) viewY.setBaseAddress(baseY);

                    final long strideZ = isSelfZ ? sizeZ : 0L;
                    long ptrZ = baseZ;
                    if (!isSelfZ) viewZ.setBaseAddress(baseZ);

                    final long strideAA = isSelfAA ? sizeAA : 0L;
                    long ptrAA = baseAA;
                    if (!isSelfAA) viewAA.setBaseAddress(baseAA);

                    final long strideAB = isSelfAB ? sizeAB : 0L;
                    long ptrAB = baseAB;
                    if (!isSelfAB) viewAB.setBaseAddress(baseAB);

                    final long strideAC = isSelfAC ? sizeAC : 0L;
                    long ptrAC = baseAC;
                    if (!isSelfAC) viewAC.setBaseAddress(baseAC);

                    // i is passed to the callback as the row index within the current table, not
                    // within the whole query result.
                    for (int i = 0; i < count; i++) {
                        // Only self views are rebound on each row. Non-self views keep the address
                        // set before the loop.
                        if (isSelfA) viewA.setBaseAddress(ptrA);
                        if (isSelfB) viewB.setBaseAddress(ptrB);
                        if (isSelfC) viewC.setBaseAddress(ptrC);
                        if (isSelfD) viewD.setBaseAddress(ptrD);
                        if (isSelfE) viewE.setBaseAddress(ptrE);
                        if (isSelfF) viewF.setBaseAddress(ptrF);
                        if (isSelfG) viewG.setBaseAddress(ptrG);
                        if (isSelfH) viewH.setBaseAddress(ptrH);
                        if (isSelfI) viewI.setBaseAddress(ptrI);
                        if (isSelfJ) viewJ.setBaseAddress(ptrJ);
                        if (isSelfK) viewK.setBaseAddress(ptrK);
                        if (isSelfL) viewL.setBaseAddress(ptrL);
                        if (isSelfM) viewM.setBaseAddress(ptrM);
                        if (isSelfN) viewN.setBaseAddress(ptrN);
                        if (isSelfO) viewO.setBaseAddress(ptrO);
                        if (isSelfP) viewP.setBaseAddress(ptrP);
                        if (isSelfQ) viewQ.setBaseAddress(ptrQ);
                        if (isSelfR) viewR.setBaseAddress(ptrR);
                        if (isSelfS) viewS.setBaseAddress(ptrS);
                        if (isSelfT) viewT.setBaseAddress(ptrT);
                        if (isSelfU) viewU.setBaseAddress(ptrU);
                        if (isSelfV) viewV.setBaseAddress(ptrV);
                        if (isSelfW) viewW.setBaseAddress(ptrW);
                        if (isSelfX) viewX.setBaseAddress(ptrX);
                        if (isSelfY) viewY.setBaseAddress(ptrY);
                        if (isSelfZ) viewZ.setBaseAddress(ptrZ);
                        if (isSelfAA) viewAA.setBaseAddress(ptrAA);
                        if (isSelfAB) viewAB.setBaseAddress(ptrAB);
                        if (isSelfAC) viewAC.setBaseAddress(ptrAC);

                        // Every view is bound to row i before the call. A callback that stores a
                        // view instead of copying its data will see that view's address change on
                        // the next row.
                        callback.accept(iter, i, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC);
                        // Advancing after the callback means a callback that throws leaves these
                        // pointers partway through the table. The finally block still runs
                        // exitIteration.
                        ptrA += strideA;
                        ptrB += strideB;
                        ptrC += strideC;
                        ptrD += strideD;
                        ptrE += strideE;
                        ptrF += strideF;
                        ptrG += strideG;
                        ptrH += strideH;
                        ptrI += strideI;
                        ptrJ += strideJ;
                        ptrK += strideK;
                        ptrL += strideL;
                        ptrM += strideM;
                        ptrN += strideN;
                        ptrO += strideO;
                        ptrP += strideP;
                        ptrQ += strideQ;
                        ptrR += strideR;
                        ptrS += strideS;
                        ptrT += strideT;
                        ptrU += strideU;
                        ptrV += strideV;
                        ptrW += strideW;
                        ptrX += strideX;
                        ptrY += strideY;
                        ptrZ += strideZ;
                        ptrAA += strideAA;
                        ptrAB += strideAB;
                        ptrAC += strideAC;
                    }
                }
            } finally {
                // This runs whether iteration ends normally or by exception, so the view cache's
                // iteration state stays balanced across runs.
                stageWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // This installs the stub as the system's run action. Flecs then calls it with an iterator
        // that the stub must step through itself, instead of calling it once per table.
        ecs_system_desc_t.run(desc, callbackStub);
        // The descriptor must be complete before build() so that the created system picks up the
        // run action set above.
        return this.build();
    }
}
