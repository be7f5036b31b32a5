package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base type for queries over a world. Holds the owning world and the native query segment that
 * iteration methods pass to the native layer.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates the entities matched by this query and passes each entity id together with
     * cached {@link ComponentView}s for 32 component types to the callback.
     * Each VA, VB, ... type parameter is the {@link ComponentView} type of the matching component class.
     * Views of fields matched on the entity itself advance per entity; views of fields matched elsewhere
     * stay on the field's base address for the whole table.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE, AF,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
            VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView,
            VAE extends ComponentView, VAF extends ComponentView>
    void eachView(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
                  Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
                  Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
                  Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                  Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
                  Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
                  Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
                  Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
                  Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
                  Class<AB> componentClassAB, Class<AC> componentClassAC, Class<AD> componentClassAD,
                  Class<AE> componentClassAE, Class<AF> componentClassAF,
                  ComponentView32WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ,
                          VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ,
                          VAA, VAB, VAC, VAD, VAE, VAF> callback) {
        // Fails before any native call if this query has already been destroyed, so the native
        // query handle is never used after release.
        checkDestroyed();

        // The iterator lives in this confined arena, so it is freed when the method returns or
        // throws. It must not be kept past this call or used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means the native side produced no iterator. Continuing would pass a
            // null iterator to every later native call.
            if (iterSeg.address() == 0L) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Argument order sets the field index: componentClassA reads field 0, componentClassB
            // field 1, and so on up to componentClassAF at field 31. The query's terms must be
            // declared in this same order, or each view reads another component's memory with the
            // wrong size. Components are resolved once per call, not once per table.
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

            // Each size is used twice: as the expected field size passed to ecs_field_w_size, and
            // as the stride between consecutive entities in a column matched on the entity itself.
            long sizeA = componentA.size(), sizeB = componentB.size(), sizeC = componentC.size();
            long sizeD = componentD.size(), sizeE = componentE.size(), sizeF = componentF.size();
            long sizeG = componentG.size(), sizeH = componentH.size(), sizeI = componentI.size();
            long sizeJ = componentJ.size(), sizeK = componentK.size(), sizeL = componentL.size();
            long sizeM = componentM.size(), sizeN = componentN.size(), sizeO = componentO.size();
            long sizeP = componentP.size(), sizeQ = componentQ.size(), sizeR = componentR.size();
            long sizeS = componentS.size(), sizeT = componentT.size(), sizeU = componentU.size();
            long sizeV = componentV.size(), sizeW = componentW.size(), sizeX = componentX.size();
            long sizeY = componentY.size(), sizeZ = componentZ.size(), sizeAA = componentAA.size();
            long sizeAB = componentAB.size(), sizeAC = componentAC.size(), sizeAD = componentAD.size();
            long sizeAE = componentAE.size(), sizeAF = componentAF.size();

            // Paired with exitIteration in the finally block below, so the view cache leaves
            // iteration mode even if acquiring a view or the callback throws.
            world.viewCache().enterIteration();
            try {
                // One view per component is acquired for the whole call and reused for every
                // entity and table. Only its base address changes, so a callback that keeps a view
                // after it returns will see later entities' data.
                VA vA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH vH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI vI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ vJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK vK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL vL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM vM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN vN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO vO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP vP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ vQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR vR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS vS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT vT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU vU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV vV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW vW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX vX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY vY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ vZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA vAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                VAB vAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                VAC vAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);
                VAD vAD = (VAD) world.viewCache().acquireComponentMutView(componentClassAD);
                VAE vAE = (VAE) world.viewCache().acquireComponentMutView(componentClassAE);
                VAF vAF = (VAF) world.viewCache().acquireComponentMutView(componentClassAF);

                // Each successful step yields one batch of entities that share a table. The loop
                // ends when the iterator reports no more results.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Holds count 64-bit entity ids for the current batch, read by index in the
                    // inner loop.
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);
                    // Base address of field 0's data for this batch. Bases are fetched again on
                    // every step because each table stores its columns at different addresses.
                    long baseA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long baseI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long baseJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long baseK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long baseL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long baseM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long baseN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long baseO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long baseP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long baseQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long baseR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long baseS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long baseT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long baseU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    long baseV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    long baseW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    long baseX = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte) 23).address();
                    long baseY = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte) 24).address();
                    long baseZ = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte) 25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte) 26).address();
                    long baseAB = flecs_h.ecs_field_w_size(iterSeg, sizeAB, (byte) 27).address();
                    long baseAC = flecs_h.ecs_field_w_size(iterSeg, sizeAC, (byte) 28).address();
                    long baseAD = flecs_h.ecs_field_w_size(iterSeg, sizeAD, (byte) 29).address();
                    long baseAE = flecs_h.ecs_field_w_size(iterSeg, sizeAE, (byte) 30).address();
                    long baseAF = flecs_h.ecs_field_w_size(iterSeg, sizeAF, (byte) 31).address();
                    // Number of entities in this batch. When it is zero the inner loop does not
                    // run, but views of fields not matched on the entity have still been rebased
                    // to this batch.
                    int count = ecs_iter_t.count(iterSeg);

                    // Recomputed per batch because the same field can be matched on the entity
                    // itself in one table and from another source in the next.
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
                    boolean selfAE = flecs_h.ecs_field_is_self(iterSeg, (byte) 30);
                    boolean selfAF = flecs_h.ecs_field_is_self(iterSeg, (byte) 31);

                    // A field matched on the entity gets a stride equal to its size, so it moves
                    // one element per entity. Any other field gets stride 0 and stays on its base.
                    // Example: sizeA = 12 and baseA = 0x1000 give entity 0 at 0x1000, entity 1 at
                    // 0x100C and entity 2 at 0x1018. Such a field's view is pointed at its base
                    // here, once per batch, because its address does not change per entity.
                    long stepA = selfA ? sizeA : 0, curA = baseA;
                    if (!selfA) vA.setBaseAddress(baseA);
                    long stepB = selfB ? sizeB : 0, curB = baseB;
                    if (!selfB) vB.setBaseAddress(baseB);
                    long stepC = selfC ? sizeC : 0, curC = baseC;
                    if (!selfC) vC.setBaseAddress(baseC);
                    long stepD = selfD ? sizeD : 0, curD = baseD;
                    if (!selfD) vD.setBaseAddress(baseD);
                    long stepE = selfE ? sizeE : 0, curE = baseE;
                    if (!selfE) vE.setBaseAddress(baseE);
                    long stepF = selfF ? sizeF : 0, curF = baseF;
                    if (!selfF) vF.setBaseAddress(baseF);
                    long stepG = selfG ? sizeG : 0, curG = baseG;
                    if (!selfG) vG.setBaseAddress(baseG);
                    long stepH = selfH ? sizeH : 0, curH = baseH;
                    if (!selfH) vH.setBaseAddress(baseH);
                    long stepI = selfI ? sizeI : 0, curI = baseI;
                    if (!selfI) vI.setBaseAddress(baseI);
                    long stepJ = selfJ ? sizeJ : 0, curJ = baseJ;
                    if (!selfJ) vJ.setBaseAddress(baseJ);
                    long stepK = selfK ? sizeK : 0, curK = baseK;
                    if (!selfK) vK.setBaseAddress(baseK);
                    long stepL = selfL ? sizeL : 0, curL = baseL;
                    if (!selfL) vL.setBaseAddress(baseL);
                    long stepM = selfM ? sizeM : 0, curM = baseM;
                    if (!selfM) vM.setBaseAddress(baseM);
                    long stepN = selfN ? sizeN : 0, curN = baseN;
                    if (!selfN) vN.setBaseAddress(baseN);
                    long stepO = selfO ? sizeO : 0, curO = baseO;
                    if (!selfO) vO.setBaseAddress(baseO);
                    long stepP = selfP ? sizeP : 0, curP = baseP;
                    if (!selfP) vP.setBaseAddress(baseP);
                    long stepQ = selfQ ? sizeQ : 0, curQ = baseQ;
                    if (!selfQ) vQ.setBaseAddress(baseQ);
                    long stepR = selfR ? sizeR : 0, curR = baseR;
                    if (!selfR) vR.setBaseAddress(baseR);
                    long stepS = selfS ? sizeS : 0, curS = baseS;
                    if (!selfS) vS.setBaseAddress(baseS);
                    long stepT = selfT ? sizeT : 0, curT = baseT;
                    if (!selfT) vT.setBaseAddress(baseT);
                    long stepU = selfU ? sizeU : 0, curU = baseU;
                    if (!selfU) vU.setBaseAddress(baseU);
                    long stepV = selfV ? sizeV : 0, curV = baseV;
                    if (!selfV) vV.setBaseAddress(baseV);
                    long stepW = selfW ? sizeW : 0, curW = baseW;
                    if (!selfW) vW.setBaseAddress(baseW);
                    long stepX = selfX ? sizeX : 0, curX = baseX;
                    if (!selfX) vX.setBaseAddress(baseX);
                    long stepY = selfY ? sizeY : 0, curY = baseY;
                    if (!selfY) vY.setBaseAddress(baseY);
                    long stepZ = selfZ ? sizeZ : 0, curZ = baseZ;
                    if (!selfZ) vZ.setBaseAddress(baseZ);
                    long stepAA = selfAA ? sizeAA : 0, curAA = baseAA;
                    if (!selfAA) vAA.setBaseAddress(baseAA);
                    long stepAB = selfAB ? sizeAB : 0, curAB = baseAB;
                    if (!selfAB) vAB.setBaseAddress(baseAB);
                    long stepAC = selfAC ? sizeAC : 0, curAC = baseAC;
                    if (!selfAC) vAC.setBaseAddress(baseAC);
                    long stepAD = selfAD ? sizeAD : 0, curAD = baseAD;
                    if (!selfAD) vAD.setBaseAddress(baseAD);
                    long stepAE = selfAE ? sizeAE : 0, curAE = baseAE;
                    if (!selfAE) vAE.setBaseAddress(baseAE);
                    long stepAF = selfAF ? sizeAF : 0, curAF = baseAF;
                    if (!selfAF) vAF.setBaseAddress(baseAF);

                    for (int ii = 0; ii < count; ii++) {
                        // Entity id of row ii, read as a long at index ii of the entities array.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, ii);

                        // Only fields matched on the entity are rebased per row. This must happen
                        // before the callback so that every view points at the current entity's
                        // element.
                        if (selfA) vA.setBaseAddress(curA);
                        if (selfB) vB.setBaseAddress(curB);
                        if (selfC) vC.setBaseAddress(curC);
                        if (selfD) vD.setBaseAddress(curD);
                        if (selfE) vE.setBaseAddress(curE);
                        if (selfF) vF.setBaseAddress(curF);
                        if (selfG) vG.setBaseAddress(curG);
                        if (selfH) vH.setBaseAddress(curH);
                        if (selfI) vI.setBaseAddress(curI);
                        if (selfJ) vJ.setBaseAddress(curJ);
                        if (selfK) vK.setBaseAddress(curK);
                        if (selfL) vL.setBaseAddress(curL);
                        if (selfM) vM.setBaseAddress(curM);
                        if (selfN) vN.setBaseAddress(curN);
                        if (selfO) vO.setBaseAddress(curO);
                        if (selfP) vP.setBaseAddress(curP);
                        if (selfQ) vQ.setBaseAddress(curQ);
                        if (selfR) vR.setBaseAddress(curR);
                        if (selfS) vS.setBaseAddress(curS);
                        if (selfT) vT.setBaseAddress(curT);
                        if (selfU) vU.setBaseAddress(curU);
                        if (selfV) vV.setBaseAddress(curV);
                        if (selfW) vW.setBaseAddress(curW);
                        if (selfX) vX.setBaseAddress(curX);
                        if (selfY) vY.setBaseAddress(curY);
                        if (selfZ) vZ.setBaseAddress(curZ);
                        if (selfAA) vAA.setBaseAddress(curAA);
                        if (selfAB) vAB.setBaseAddress(curAB);
                        if (selfAC) vAC.setBaseAddress(curAC);
                        if (selfAD) vAD.setBaseAddress(curAD);
                        if (selfAE) vAE.setBaseAddress(curAE);
                        if (selfAF) vAF.setBaseAddress(curAF);

                        // The same view instances are passed on every call. Their contents reflect
                        // only the row just set up, and the callback runs once per matched entity.
                        callback.accept(entityId, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ,
                                vK, vL, vM, vN, vO, vP, vQ, vR, vS, vT, vU, vV, vW, vX, vY,
                                vZ, vAA, vAB, vAC, vAD, vAE, vAF);

                        // Cursors advance after the callback so the next row's rebase uses the
                        // next element. Fields with stride 0 stay on their batch base, and for
                        // them the add changes nothing.
                        curA += stepA; curB += stepB; curC += stepC; curD += stepD; curE += stepE;
                        curF += stepF; curG += stepG; curH += stepH; curI += stepI; curJ += stepJ;
                        curK += stepK; curL += stepL; curM += stepM; curN += stepN; curO += stepO;
                        curP += stepP; curQ += stepQ; curR += stepR; curS += stepS; curT += stepT;
                        curU += stepU; curV += stepV; curW += stepW; curX += stepX; curY += stepY;
                        curZ += stepZ; curAA += stepAA; curAB += stepAB; curAC += stepAC;
                        curAD += stepAD; curAE += stepAE; curAF += stepAF;
                    }
                }
            } finally {
                // Runs on every exit path, including exceptions from the callback, so that
                // enterIteration and exitIteration always stay balanced.
                world.viewCache().exitIteration();
            }
        }
    }

}
