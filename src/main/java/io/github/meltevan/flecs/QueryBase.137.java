package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for queries. It holds the owning world and the native query handle that iteration runs
 * against.
 */
public abstract class QueryBase {
    /**
     * Supplies the native world segment, the component registry and the view cache used during
     * iteration.
     */
    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter. It is used only after checkDestroyed passes.
     */
    protected final MemorySegment querySeg;

    // Iterates the query's matching entities and hands each set of component views to the callback.
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB, AC,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView,
            VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView,
            VAC extends ComponentView>
    void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH,
            Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP,
            Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA, Class<AB> componentClassAB,
            Class<AC> componentClassAC,
            ComponentView29Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU,
                    VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {
        // This must run before querySeg is handed to native code.
        checkDestroyed();
        // The iterator struct lives in this confined arena. It is freed when the try block ends
        // and can only be used from the calling thread, so no reference to iterSeg may outlive
        // this method.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. Failing here stops the loop from
            // passing a null pointer to ecs_iter_next.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component lookups run once per call, outside the iteration, so the registry is not
            // queried for every result.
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

            // The size is both the element size passed to ecs_field_w_size and the row stride used
            // for self fields.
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

            // Views are acquired only between enterIteration and exitIteration. The finally block
            // below pairs the exit with this call, even when the callback or a native call throws.
            world.viewCache().enterIteration();
            try {
                // The cast is unchecked and the type parameter erases to ComponentView. A view
                // type that does not match the one cached for the class therefore fails where the
                // callback uses it, not here. Views are acquired once per call and reused for
                // every row.
                @SuppressWarnings("unchecked") VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked") VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked") VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked") VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked") VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked") VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked") VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked") VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked") VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked") VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked") VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked") VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked") VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked") VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked") VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked") VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked") VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked") VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked") VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked") VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked") VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked") VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                @SuppressWarnings("unchecked") VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                @SuppressWarnings("unchecked") VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                @SuppressWarnings("unchecked") VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                @SuppressWarnings("unchecked") VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);
                @SuppressWarnings("unchecked") VAB componentViewAB = (VAB) world.viewCache().acquireComponentMutView(componentClassAB);
                @SuppressWarnings("unchecked") VAC componentViewAC = (VAC) world.viewCache().acquireComponentMutView(componentClassAC);

                // Each true return moves to the next result, usually a table. Field addresses, the
                // row count and self flags are valid only for the current result, so all are read
                // again inside this loop.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Field index n is read as the nth term of the query, so the class arguments
                    // must follow the query's term order. The index is passed as a byte, and its
                    // size must match the term's component size. The base address is fetched again
                    // for each result because every result can come from a different table.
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

                    // Row count of the current result. Every self field array holds this many
                    // elements.
                    int count = ecs_iter_t.count(iterSeg);
                    // A result can report zero rows and no table when its fields come only from
                    // fixed sources rather than from matched entities. Forcing count to 1 hands
                    // that field data to the callback once instead of skipping the result.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                        count = 1;
                    }

                    // Self or shared is decided per result, not once per query, because different
                    // results can get the same term from different sources.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);
                    boolean isSelfX = flecs_h.ecs_field_is_self(iterSeg, (byte) 23);
                    boolean isSelfY = flecs_h.ecs_field_is_self(iterSeg, (byte) 24);
                    boolean isSelfZ = flecs_h.ecs_field_is_self(iterSeg, (byte) 25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte) 26);
                    boolean isSelfAB = flecs_h.ecs_field_is_self(iterSeg, (byte) 27);
                    boolean isSelfAC = flecs_h.ecs_field_is_self(iterSeg, (byte) 28);

                    // A self field is a per-row array in this result's table, so its cursor steps
                    // by the component size. Example: sizeA = 12 and baseA = 0x1000 give rows at
                    // 0x1000, 0x100C and 0x1018. A field from another source is one value shared
                    // by every row, so its step is 0 and the view is bound once here, before the
                    // row loop.
                    long stepA = isSelfA ? sizeA : 0;
                    // The cursor starts at the field base. Only self fields ever move it away from
                    // there.
                    long cursorA = baseA;
                    // A shared field is bound once per result, since every row sees the same
                    // address.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);
                    long stepB = isSelfB ? sizeB : 0;
                    long cursorB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);
                    long stepC = isSelfC ? sizeC : 0;
                    long cursorC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);
                    long stepD = isSelfD ? sizeD : 0;
                    long cursorD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);
                    long stepE = isSelfE ? sizeE : 0;
                    long cursorE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);
                    long stepF = isSelfF ? sizeF : 0;
                    long cursorF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);
                    long stepG = isSelfG ? sizeG : 0;
                    long cursorG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);
                    long stepH = isSelfH ? sizeH : 0;
                    long cursorH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);
                    long stepI = isSelfI ? sizeI : 0;
                    long cursorI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);
                    long stepJ = isSelfJ ? sizeJ : 0;
                    long cursorJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);
                    long stepK = isSelfK ? sizeK : 0;
                    long cursorK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);
                    long stepL = isSelfL ? sizeL : 0;
                    long cursorL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);
                    long stepM = isSelfM ? sizeM : 0;
                    long cursorM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);
                    long stepN = isSelfN ? sizeN : 0;
                    long cursorN = baseN;
                    if (!isSelfN) componentViewN.setBaseAddress(baseN);
                    long stepO = isSelfO ? sizeO : 0;
                    long cursorO = baseO;
                    if (!isSelfO) componentViewO.setBaseAddress(baseO);
                    long stepP = isSelfP ? sizeP : 0;
                    long cursorP = baseP;
                    if (!isSelfP) componentViewP.setBaseAddress(baseP);
                    long stepQ = isSelfQ ? sizeQ : 0;
                    long cursorQ = baseQ;
                    if (!isSelfQ) componentViewQ.setBaseAddress(baseQ);
                    long stepR = isSelfR ? sizeR : 0;
                    long cursorR = baseR;
                    if (!isSelfR) componentViewR.setBaseAddress(baseR);
                    long stepS = isSelfS ? sizeS : 0;
                    long cursorS = baseS;
                    if (!isSelfS) componentViewS.setBaseAddress(baseS);
                    long stepT = isSelfT ? sizeT : 0;
                    long cursorT = baseT;
                    if (!isSelfT) componentViewT.setBaseAddress(baseT);
                    long stepU = isSelfU ? sizeU : 0;
                    long cursorU = baseU;
                    if (!isSelfU) componentViewU.setBaseAddress(baseU);
                    long stepV = isSelfV ? sizeV : 0;
                    long cursorV = baseV;
                    if (!isSelfV) componentViewV.setBaseAddress(baseV);
                    long stepW = isSelfW ? sizeW : 0;
                    long cursorW = baseW;
                    if (!isSelfW) componentViewW.setBaseAddress(baseW);
                    long stepX = isSelfX ? sizeX : 0;
                    long cursorX = baseX;
                    if (!isSelfX) componentViewX.setBaseAddress(baseX);
                    long stepY = isSelfY ? sizeY : 0;
                    long cursorY = baseY;
                    if (!isSelfY) componentViewY.setBaseAddress(baseY);
                    long stepZ = isSelfZ ? sizeZ : 0;
                    long cursorZ = baseZ;
                    if (!isSelfZ) componentViewZ.setBaseAddress(baseZ);
                    long stepAA = isSelfAA ? sizeAA : 0;
                    long cursorAA = baseAA;
                    if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);
                    long stepAB = isSelfAB ? sizeAB : 0;
                    long cursorAB = baseAB;
                    if (!isSelfAB) componentViewAB.setBaseAddress(baseAB);
                    long stepAC = isSelfAC ? sizeAC : 0;
                    long cursorAC = baseAC;
                    if (!isSelfAC) componentViewAC.setBaseAddress(baseAC);

                    // This loop runs count times, and count is at least 1 only in the tableless
                    // case above. An empty table result therefore calls nothing.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are rebound per row. Shared fields keep the address set
                        // before the loop, and a zero step keeps their cursor on that same
                        // address.
                        if (isSelfA) componentViewA.setBaseAddress(cursorA);
                        if (isSelfB) componentViewB.setBaseAddress(cursorB);
                        if (isSelfC) componentViewC.setBaseAddress(cursorC);
                        if (isSelfD) componentViewD.setBaseAddress(cursorD);
                        if (isSelfE) componentViewE.setBaseAddress(cursorE);
                        if (isSelfF) componentViewF.setBaseAddress(cursorF);
                        if (isSelfG) componentViewG.setBaseAddress(cursorG);
                        if (isSelfH) componentViewH.setBaseAddress(cursorH);
                        if (isSelfI) componentViewI.setBaseAddress(cursorI);
                        if (isSelfJ) componentViewJ.setBaseAddress(cursorJ);
                        if (isSelfK) componentViewK.setBaseAddress(cursorK);
                        if (isSelfL) componentViewL.setBaseAddress(cursorL);
                        if (isSelfM) componentViewM.setBaseAddress(cursorM);
                        if (isSelfN) componentViewN.setBaseAddress(cursorN);
                        if (isSelfO) componentViewO.setBaseAddress(cursorO);
                        if (isSelfP) componentViewP.setBaseAddress(cursorP);
                        if (isSelfQ) componentViewQ.setBaseAddress(cursorQ);
                        if (isSelfR) componentViewR.setBaseAddress(cursorR);
                        if (isSelfS) componentViewS.setBaseAddress(cursorS);
                        if (isSelfT) componentViewT.setBaseAddress(cursorT);
                        if (isSelfU) componentViewU.setBaseAddress(cursorU);
                        if (isSelfV) componentViewV.setBaseAddress(cursorV);
                        if (isSelfW) componentViewW.setBaseAddress(cursorW);
                        if (isSelfX) componentViewX.setBaseAddress(cursorX);
                        if (isSelfY) componentViewY.setBaseAddress(cursorY);
                        if (isSelfZ) componentViewZ.setBaseAddress(cursorZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(cursorAA);
                        if (isSelfAB) componentViewAB.setBaseAddress(cursorAB);
                        if (isSelfAC) componentViewAC.setBaseAddress(cursorAC);

                        // The same view objects are rebound for every row and every result. A view
                        // kept past this call will read whatever row it is bound to later.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC);

                        // Cursors advance only after the callback, so row i sees base + i * size.
                        // Example: row 2 of a 12-byte self field is at base + 24. Shared fields
                        // add 0 and stay put.
                        cursorA += stepA;
                        cursorB += stepB;
                        cursorC += stepC;
                        cursorD += stepD;
                        cursorE += stepE;
                        cursorF += stepF;
                        cursorG += stepG;
                        cursorH += stepH;
                        cursorI += stepI;
                        cursorJ += stepJ;
                        cursorK += stepK;
                        cursorL += stepL;
                        cursorM += stepM;
                        cursorN += stepN;
                        cursorO += stepO;
                        cursorP += stepP;
                        cursorQ += stepQ;
                        cursorR += stepR;
                        cursorS += stepS;
                        cursorT += stepT;
                        cursorU += stepU;
                        cursorV += stepV;
                        cursorW += stepW;
                        cursorX += stepX;
                        cursorY += stepY;
                        cursorZ += stepZ;
                        cursorAA += stepAA;
                        cursorAB += stepAB;
                        cursorAC += stepAC;
                    }
                }
            } finally {
                // This runs whether the loop ends normally or by an exception, so an enter is
                // never left without its exit.
                world.viewCache().exitIteration();
            }
        }
    }

}
