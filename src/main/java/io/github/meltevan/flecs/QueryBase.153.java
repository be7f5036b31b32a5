package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for queries bound to one world. It keeps the native query handle and iterates it,
 * passing component views to callbacks.
 */
public abstract class QueryBase {

    /**
     * Supplies the native world handle, the component registry and the view cache used during
     * iteration.
     */
    protected final World world;
    /**
     * Native query handle that is passed to ecs_query_iter. It is used only after checkDestroyed.
     */
    protected final MemorySegment querySeg;

    /**
     * Iterates all entities matching the query with 31 components in view mode.
     * The provided {@link io.github.meltevan.flecs.ComponentView} instances are reused and repositioned
     * per entity by setting their base address directly. Base addresses and self flags are
     * computed once per batch.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC, AD, AE,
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
            VAE extends ComponentView>
    void eachView(
            Class<A> compClassA, Class<B> compClassB, Class<C> compClassC,
            Class<D> compClassD, Class<E> compClassE, Class<F> compClassF,
            Class<G> compClassG, Class<H> compClassH, Class<I> compClassI,
            Class<J> compClassJ, Class<K> compClassK, Class<L> compClassL,
            Class<M> compClassM, Class<N> compClassN, Class<O> compClassO,
            Class<P> compClassP, Class<Q> compClassQ, Class<R> compClassR,
            Class<S> compClassS, Class<T> compClassT, Class<U> compClassU,
            Class<V> compClassV, Class<W> compClassW, Class<X> compClassX,
            Class<Y> compClassY, Class<Z> compClassZ, Class<AA> compClassAA,
            Class<AB> compClassAB, Class<AC> compClassAC, Class<AD> compClassAD,
            Class<AE> compClassAE,
            ComponentView31Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO,
                    VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback) {
        // The query handle must still be live before it is handed to flecs. Every later step uses
        // querySeg.
        checkDestroyed();
        // The iterator struct lives in this confined arena. It is valid only inside this block and
        // only on the calling thread, and it is released when the method returns or throws.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced. Stopping here keeps ecs_iter_next
            // from being called on it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Components are resolved once per call rather than per batch, so every class must
            // already be known to the registry before iteration starts.
            Component<?> comA = world.componentRegistry().getComponent(compClassA);
            Component<?> comB = world.componentRegistry().getComponent(compClassB);
            Component<?> comC = world.componentRegistry().getComponent(compClassC);
            Component<?> comD = world.componentRegistry().getComponent(compClassD);
            Component<?> comE = world.componentRegistry().getComponent(compClassE);
            Component<?> comF = world.componentRegistry().getComponent(compClassF);
            Component<?> comG = world.componentRegistry().getComponent(compClassG);
            Component<?> comH = world.componentRegistry().getComponent(compClassH);
            Component<?> comI = world.componentRegistry().getComponent(compClassI);
            Component<?> comJ = world.componentRegistry().getComponent(compClassJ);
            Component<?> comK = world.componentRegistry().getComponent(compClassK);
            Component<?> comL = world.componentRegistry().getComponent(compClassL);
            Component<?> comM = world.componentRegistry().getComponent(compClassM);
            Component<?> comN = world.componentRegistry().getComponent(compClassN);
            Component<?> comO = world.componentRegistry().getComponent(compClassO);
            Component<?> comP = world.componentRegistry().getComponent(compClassP);
            Component<?> comQ = world.componentRegistry().getComponent(compClassQ);
            Component<?> comR = world.componentRegistry().getComponent(compClassR);
            Component<?> comS = world.componentRegistry().getComponent(compClassS);
            Component<?> comT = world.componentRegistry().getComponent(compClassT);
            Component<?> comU = world.componentRegistry().getComponent(compClassU);
            Component<?> comV = world.componentRegistry().getComponent(compClassV);
            Component<?> comW = world.componentRegistry().getComponent(compClassW);
            Component<?> comX = world.componentRegistry().getComponent(compClassX);
            Component<?> comY = world.componentRegistry().getComponent(compClassY);
            Component<?> comZ = world.componentRegistry().getComponent(compClassZ);
            Component<?> comAA = world.componentRegistry().getComponent(compClassAA);
            Component<?> comAB = world.componentRegistry().getComponent(compClassAB);
            Component<?> comAC = world.componentRegistry().getComponent(compClassAC);
            Component<?> comAD = world.componentRegistry().getComponent(compClassAD);
            Component<?> comAE = world.componentRegistry().getComponent(compClassAE);
            // Sizes are read once per call. They serve both as the expected field size for every
            // batch and as the stride of self fields.
            long sizeA = comA.size();
            long sizeB = comB.size();
            long sizeC = comC.size();
            long sizeD = comD.size();
            long sizeE = comE.size();
            long sizeF = comF.size();
            long sizeG = comG.size();
            long sizeH = comH.size();
            long sizeI = comI.size();
            long sizeJ = comJ.size();
            long sizeK = comK.size();
            long sizeL = comL.size();
            long sizeM = comM.size();
            long sizeN = comN.size();
            long sizeO = comO.size();
            long sizeP = comP.size();
            long sizeQ = comQ.size();
            long sizeR = comR.size();
            long sizeS = comS.size();
            long sizeT = comT.size();
            long sizeU = comU.size();
            long sizeV = comV.size();
            long sizeW = comW.size();
            long sizeX = comX.size();
            long sizeY = comY.size();
            long sizeZ = comZ.size();
            long sizeAA = comAA.size();
            long sizeAB = comAB.size();
            long sizeAC = comAC.size();
            long sizeAD = comAD.size();
            long sizeAE = comAE.size();
            // Views are acquired only after entering iteration mode. The matching exit sits in
            // finally, so a callback that throws still leaves the cache balanced.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked. If the caller's VA does not match the view type the cache
                // returns for compClassA, the mismatch surfaces only where the callback uses the
                // view, not here.
                @SuppressWarnings("unchecked") VA viewA = (VA) world.viewCache().acquireComponentMutView(compClassA);
                @SuppressWarnings("unchecked") VB viewB = (VB) world.viewCache().acquireComponentMutView(compClassB);
                @SuppressWarnings("unchecked") VC viewC = (VC) world.viewCache().acquireComponentMutView(compClassC);
                @SuppressWarnings("unchecked") VD viewD = (VD) world.viewCache().acquireComponentMutView(compClassD);
                @SuppressWarnings("unchecked") VE viewE = (VE) world.viewCache().acquireComponentMutView(compClassE);
                @SuppressWarnings("unchecked") VF viewF = (VF) world.viewCache().acquireComponentMutView(compClassF);
                @SuppressWarnings("unchecked") VG viewG = (VG) world.viewCache().acquireComponentMutView(compClassG);
                @SuppressWarnings("unchecked") VH viewH = (VH) world.viewCache().acquireComponentMutView(compClassH);
                @SuppressWarnings("unchecked") VI viewI = (VI) world.viewCache().acquireComponentMutView(compClassI);
                @SuppressWarnings("unchecked") VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(compClassJ);
                @SuppressWarnings("unchecked") VK viewK = (VK) world.viewCache().acquireComponentMutView(compClassK);
                @SuppressWarnings("unchecked") VL viewL = (VL) world.viewCache().acquireComponentMutView(compClassL);
                @SuppressWarnings("unchecked") VM viewM = (VM) world.viewCache().acquireComponentMutView(compClassM);
                @SuppressWarnings("unchecked") VN viewN = (VN) world.viewCache().acquireComponentMutView(compClassN);
                @SuppressWarnings("unchecked") VO viewO = (VO) world.viewCache().acquireComponentMutView(compClassO);
                @SuppressWarnings("unchecked") VP viewP = (VP) world.viewCache().acquireComponentMutView(compClassP);
                @SuppressWarnings("unchecked") VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(compClassQ);
                @SuppressWarnings("unchecked") VR viewR = (VR) world.viewCache().acquireComponentMutView(compClassR);
                @SuppressWarnings("unchecked") VS viewS = (VS) world.viewCache().acquireComponentMutView(compClassS);
                @SuppressWarnings("unchecked") VT viewT = (VT) world.viewCache().acquireComponentMutView(compClassT);
                @SuppressWarnings("unchecked") VU viewU = (VU) world.viewCache().acquireComponentMutView(compClassU);
                @SuppressWarnings("unchecked") VV viewV = (VV) world.viewCache().acquireComponentMutView(compClassV);
                @SuppressWarnings("unchecked") VW viewW = (VW) world.viewCache().acquireComponentMutView(compClassW);
                @SuppressWarnings("unchecked") VX viewX = (VX) world.viewCache().acquireComponentMutView(compClassX);
                @SuppressWarnings("unchecked") VY viewY = (VY) world.viewCache().acquireComponentMutView(compClassY);
                @SuppressWarnings("unchecked") VZ viewZ = (VZ) world.viewCache().acquireComponentMutView(compClassZ);
                @SuppressWarnings("unchecked") VAA viewAA = (VAA) world.viewCache().acquireComponentMutView(compClassAA);
                @SuppressWarnings("unchecked") VAB viewAB = (VAB) world.viewCache().acquireComponentMutView(compClassAB);
                @SuppressWarnings("unchecked") VAC viewAC = (VAC) world.viewCache().acquireComponentMutView(compClassAC);
                @SuppressWarnings("unchecked") VAD viewAD = (VAD) world.viewCache().acquireComponentMutView(compClassAD);
                @SuppressWarnings("unchecked") VAE viewAE = (VAE) world.viewCache().acquireComponentMutView(compClassAE);
                // Each successful step yields one batch of matching entities. The loop ends when
                // the iterator reports no further results.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The field index follows argument order, so compClassA must be the query's
                    // first term, compClassB its second, and so on up to index 30. Passing classes
                    // in a different order makes views read memory laid out for another component.
                    // The registered size is passed so the field is read with that element size.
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
                    // Read after the field bases but before the stride setup, because the stride
                    // loop needs the final count, including the adjusted value below.
                    int count = ecs_iter_t.count(iterSeg);
                    // A batch without a table still yields one result
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                        count = 1;
                    }
                    // Whether a field is self can differ from one batch to the next, for example
                    // when the same term is matched on the entity in one table and on a shared
                    // source in another. For that reason the flags are re-read on every batch
                    // instead of once per call.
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
                    // A self field is stored per entity in the matched table, so its values sit
                    // back to back and the cursor moves by the element size. Any other field comes
                    // from a single shared source, so its stride is 0 and every entity sees the
                    // same value. For example, with sizeA = 12 and count = 3, a self field is read
                    // at base, base + 12 and base + 24, while a shared field is read at base three
                    // times.
                    long strideA = selfA ? sizeA : 0;
                    long curA = baseA;
                    // A shared field's address cannot change within the batch, so its view is
                    // placed once here and the per-entity loop leaves it alone.
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long strideB = selfB ? sizeB : 0;
                    long curB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long strideC = selfC ? sizeC : 0;
                    long curC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long strideD = selfD ? sizeD : 0;
                    long curD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    long strideE = selfE ? sizeE : 0;
                    long curE = baseE;
                    if (!selfE) viewE.setBaseAddress(baseE);
                    long strideF = selfF ? sizeF : 0;
                    long curF = baseF;
                    if (!selfF) viewF.setBaseAddress(baseF);
                    long strideG = selfG ? sizeG : 0;
                    long curG = baseG;
                    if (!selfG) viewG.setBaseAddress(baseG);
                    long strideH = selfH ? sizeH : 0;
                    long curH = baseH;
                    if (!selfH) viewH.setBaseAddress(baseH);
                    long strideI = selfI ? sizeI : 0;
                    long curI = baseI;
                    if (!selfI) viewI.setBaseAddress(baseI);
                    long strideJ = selfJ ? sizeJ : 0;
                    long curJ = baseJ;
                    if (!selfJ) viewJ.setBaseAddress(baseJ);
                    long strideK = selfK ? sizeK : 0;
                    long curK = baseK;
                    if (!selfK) viewK.setBaseAddress(baseK);
                    long strideL = selfL ? sizeL : 0;
                    long curL = baseL;
                    if (!selfL) viewL.setBaseAddress(baseL);
                    long strideM = selfM ? sizeM : 0;
                    long curM = baseM;
                    if (!selfM) viewM.setBaseAddress(baseM);
                    long strideN = selfN ? sizeN : 0;
                    long curN = baseN;
                    if (!selfN) viewN.setBaseAddress(baseN);
                    long strideO = selfO ? sizeO : 0;
                    long curO = baseO;
                    if (!selfO) viewO.setBaseAddress(baseO);
                    long strideP = selfP ? sizeP : 0;
                    long curP = baseP;
                    if (!selfP) viewP.setBaseAddress(baseP);
                    long strideQ = selfQ ? sizeQ : 0;
                    long curQ = baseQ;
                    if (!selfQ) viewQ.setBaseAddress(baseQ);
                    long strideR = selfR ? sizeR : 0;
                    long curR = baseR;
                    if (!selfR) viewR.setBaseAddress(baseR);
                    long strideS = selfS ? sizeS : 0;
                    long curS = baseS;
                    if (!selfS) viewS.setBaseAddress(baseS);
                    long strideT = selfT ? sizeT : 0;
                    long curT = baseT;
                    if (!selfT) viewT.setBaseAddress(baseT);
                    long strideU = selfU ? sizeU : 0;
                    long curU = baseU;
                    if (!selfU) viewU.setBaseAddress(baseU);
                    long strideV = selfV ? sizeV : 0;
                    long curV = baseV;
                    if (!selfV) viewV.setBaseAddress(baseV);
                    long strideW = selfW ? sizeW : 0;
                    long curW = baseW;
                    if (!selfW) viewW.setBaseAddress(baseW);
                    long strideX = selfX ? sizeX : 0;
                    long curX = baseX;
                    if (!selfX) viewX.setBaseAddress(baseX);
                    long strideY = selfY ? sizeY : 0;
                    long curY = baseY;
                    if (!selfY) viewY.setBaseAddress(baseY);
                    long strideZ = selfZ ? sizeZ : 0;
                    long curZ = baseZ;
                    if (!selfZ) viewZ.setBaseAddress(baseZ);
                    long strideAA = selfAA ? sizeAA : 0;
                    long curAA = baseAA;
                    if (!selfAA) viewAA.setBaseAddress(baseAA);
                    long strideAB = selfAB ? sizeAB : 0;
                    long curAB = baseAB;
                    if (!selfAB) viewAB.setBaseAddress(baseAB);
                    long strideAC = selfAC ? sizeAC : 0;
                    long curAC = baseAC;
                    if (!selfAC) viewAC.setBaseAddress(baseAC);
                    long strideAD = selfAD ? sizeAD : 0;
                    long curAD = baseAD;
                    if (!selfAD) viewAD.setBaseAddress(baseAD);
                    long strideAE = selfAE ? sizeAE : 0;
                    long curAE = baseAE;
                    if (!selfAE) viewAE.setBaseAddress(baseAE);
                    // The same 31 view objects go to every call and are only repositioned between
                    // calls. A view the callback keeps past its own return will read whichever
                    // entity was placed in it last, not the one it was handed for.
                    for (int j = 0; j < count; j++) {
                        // Only self fields move per entity. Repositioning a shared field here
                        // would be redundant, since its cursor never advances.
                        if (selfA) viewA.setBaseAddress(curA);
                        if (selfB) viewB.setBaseAddress(curB);
                        if (selfC) viewC.setBaseAddress(curC);
                        if (selfD) viewD.setBaseAddress(curD);
                        if (selfE) viewE.setBaseAddress(curE);
                        if (selfF) viewF.setBaseAddress(curF);
                        if (selfG) viewG.setBaseAddress(curG);
                        if (selfH) viewH.setBaseAddress(curH);
                        if (selfI) viewI.setBaseAddress(curI);
                        if (selfJ) viewJ.setBaseAddress(curJ);
                        if (selfK) viewK.setBaseAddress(curK);
                        if (selfL) viewL.setBaseAddress(curL);
                        if (selfM) viewM.setBaseAddress(curM);
                        if (selfN) viewN.setBaseAddress(curN);
                        if (selfO) viewO.setBaseAddress(curO);
                        if (selfP) viewP.setBaseAddress(curP);
                        if (selfQ) viewQ.setBaseAddress(curQ);
                        if (selfR) viewR.setBaseAddress(curR);
                        if (selfS) viewS.setBaseAddress(curS);
                        if (selfT) viewT.setBaseAddress(curT);
                        if (selfU) viewU.setBaseAddress(curU);
                        if (selfV) viewV.setBaseAddress(curV);
                        if (selfW) viewW.setBaseAddress(curW);
                        if (selfX) viewX.setBaseAddress(curX);
                        if (selfY) viewY.setBaseAddress(curY);
                        if (selfZ) viewZ.setBaseAddress(curZ);
                        if (selfAA) viewAA.setBaseAddress(curAA);
                        if (selfAB) viewAB.setBaseAddress(curAB);
                        if (selfAC) viewAC.setBaseAddress(curAC);
                        if (selfAD) viewAD.setBaseAddress(curAD);
                        if (selfAE) viewAE.setBaseAddress(curAE);
                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH,
                                viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP,
                                viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX,
                                viewY, viewZ, viewAA, viewAB, viewAC, viewAD, viewAE);
                        // Cursors advance only after the callback returns, so the callback always
                        // sees the current entity's slot. Stride 0 keeps shared fields fixed.
                        curA += strideA;
                        curB += strideB;
                        curC += strideC;
                        curD += strideD;
                        curE += strideE;
                        curF += strideF;
                        curG += strideG;
                        curH += strideH;
                        curI += strideI;
                        curJ += strideJ;
                        curK += strideK;
                        curL += strideL;
                        curM += strideM;
                        curN += strideN;
                        curO += strideO;
                        curP += strideP;
                        curQ += strideQ;
                        curR += strideR;
                        curS += strideS;
                        curT += strideT;
                        curU += strideU;
                        curV += strideV;
                        curW += strideW;
                        curX += strideX;
                        curY += strideY;
                        curZ += strideZ;
                        curAA += strideAA;
                        curAB += strideAB;
                        curAC += strideAC;
                        curAD += strideAD;
                        curAE += strideAE;
                    }
                }
            } finally {
                // Pairs with enterIteration above and runs even when the callback or a native call
                // throws.
                world.viewCache().exitIteration();
            }
        }
    }
}
