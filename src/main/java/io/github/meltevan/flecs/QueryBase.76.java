package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Runs the query and calls the callback once per matched entity with twenty-one views, one per
     * class. Class order must match the query's term order, because the class at position n is
     * read as field n (clsA is field 0, clsU is field 20).
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView>
    void eachView(Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE,
                  Class<F> clsF, Class<G> clsG, Class<H> clsH, Class<I> clsI, Class<J> clsJ,
                  Class<K> clsK, Class<L> clsL, Class<M> clsM, Class<N> clsN, Class<O> clsO,
                  Class<P> clsP, Class<Q> clsQ, Class<R> clsR, Class<S> clsS, Class<T> clsT,
                  Class<U> clsU,
                  ComponentView21WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback) {

        // Fail before any native call if this query or its world has already been torn down.
        this.checkDestroyed();

        // The native iterator struct lives in this confined arena and is freed when the try block
        // ends. iterSeg and every address read from it are only valid inside this block and on
        // this thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // A zero address means no iterator was produced. Stop here so ecs_iter_next never
            // receives a null pointer.
            if (iterSeg.address() == 0L)
                throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are resolved once, before iteration, rather than per table or per entity.
            Component<?> cA = world.componentRegistry().getComponent(clsA);
            Component<?> cB = world.componentRegistry().getComponent(clsB);
            Component<?> cC = world.componentRegistry().getComponent(clsC);
            Component<?> cD = world.componentRegistry().getComponent(clsD);
            Component<?> cE = world.componentRegistry().getComponent(clsE);
            Component<?> cF = world.componentRegistry().getComponent(clsF);
            Component<?> cG = world.componentRegistry().getComponent(clsG);
            Component<?> cH = world.componentRegistry().getComponent(clsH);
            Component<?> cI = world.componentRegistry().getComponent(clsI);
            Component<?> cJ = world.componentRegistry().getComponent(clsJ);
            Component<?> cK = world.componentRegistry().getComponent(clsK);
            Component<?> cL = world.componentRegistry().getComponent(clsL);
            Component<?> cM = world.componentRegistry().getComponent(clsM);
            Component<?> cN = world.componentRegistry().getComponent(clsN);
            Component<?> cO = world.componentRegistry().getComponent(clsO);
            Component<?> cP = world.componentRegistry().getComponent(clsP);
            Component<?> cQ = world.componentRegistry().getComponent(clsQ);
            Component<?> cR = world.componentRegistry().getComponent(clsR);
            Component<?> cS = world.componentRegistry().getComponent(clsS);
            Component<?> cT = world.componentRegistry().getComponent(clsT);
            Component<?> cU = world.componentRegistry().getComponent(clsU);

            // Element sizes are hoisted for two uses: ecs_field_w_size needs them, and they are
            // the stride used to walk each owned column.
            long sizeA = cA.size();
            long sizeB = cB.size();
            long sizeC = cC.size();
            long sizeD = cD.size();
            long sizeE = cE.size();
            long sizeF = cF.size();
            long sizeG = cG.size();
            long sizeH = cH.size();
            long sizeI = cI.size();
            long sizeJ = cJ.size();
            long sizeK = cK.size();
            long sizeL = cL.size();
            long sizeM = cM.size();
            long sizeN = cN.size();
            long sizeO = cO.size();
            long sizeP = cP.size();
            long sizeQ = cQ.size();
            long sizeR = cR.size();
            long sizeS = cS.size();
            long sizeT = cT.size();
            long sizeU = cU.size();

            // enterIteration is paired with exitIteration in the finally below, so the cache
            // leaves iteration mode even if view acquisition or the callback throws.
            world.viewCache().enterIteration();
            try {
                // This cast is to an erased type variable, so nothing is checked here. A wrong
                // view type surfaces as a ClassCastException where the callback uses the view.
                @SuppressWarnings("unchecked")
                VA viewA = (VA) world.viewCache().acquireComponentMutView(clsA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) world.viewCache().acquireComponentMutView(clsB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) world.viewCache().acquireComponentMutView(clsC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) world.viewCache().acquireComponentMutView(clsD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) world.viewCache().acquireComponentMutView(clsE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) world.viewCache().acquireComponentMutView(clsF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) world.viewCache().acquireComponentMutView(clsG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) world.viewCache().acquireComponentMutView(clsH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) world.viewCache().acquireComponentMutView(clsI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) world.viewCache().acquireComponentMutView(clsJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) world.viewCache().acquireComponentMutView(clsK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) world.viewCache().acquireComponentMutView(clsL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) world.viewCache().acquireComponentMutView(clsM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) world.viewCache().acquireComponentMutView(clsN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) world.viewCache().acquireComponentMutView(clsO);
                @SuppressWarnings("unchecked")
                VP viewP = (VP) world.viewCache().acquireComponentMutView(clsP);
                @SuppressWarnings("unchecked")
                VQ viewQ = (VQ) world.viewCache().acquireComponentMutView(clsQ);
                @SuppressWarnings("unchecked")
                VR viewR = (VR) world.viewCache().acquireComponentMutView(clsR);
                @SuppressWarnings("unchecked")
                VS viewS = (VS) world.viewCache().acquireComponentMutView(clsS);
                @SuppressWarnings("unchecked")
                VT viewT = (VT) world.viewCache().acquireComponentMutView(clsT);
                @SuppressWarnings("unchecked")
                VU viewU = (VU) world.viewCache().acquireComponentMutView(clsU);

                // A single Iter wrapper is reused across all tables rather than allocated per
                // table.
                Iter iter = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg); // Re-bind the iter segment for each table

                    // The byte argument is the field index and must stay in step with the class
                    // order above. Each result is the base address of that field's data for the
                    // current table.
                    long rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long rawD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long rawE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long rawF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long rawG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long rawH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long rawI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long rawJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long rawK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long rawL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long rawM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long rawN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    long rawO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    long rawP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    long rawQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    long rawR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    long rawS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    long rawT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    long rawU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    // Number of entities in the current table. When it is zero, the inner loop
                    // does not run and the callback is skipped for this table.
                    int count = ecs_iter_t.count(iterSeg);

                    // A field that is not self is matched on another entity rather than on each
                    // row. It has one shared value, not a column with one element per entity.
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

                    // Owned fields advance by the component size on each row. Shared fields use
                    // step 0 and are bound to their base address once, here, for the whole table.
                    // For example, with sizeA = 12 and three rows, viewA points at rawA, rawA + 12
                    // and rawA + 24.
                    long stepA = isSelfA ? sizeA : 0L;
                    long curA = rawA;
                    if (!isSelfA) viewA.setBaseAddress(rawA);
                    long stepB = isSelfB ? sizeB : 0L;
                    long curB = rawB;
                    if (!isSelfB) viewB.setBaseAddress(rawB);
                    long stepC = isSelfC ? sizeC : 0L;
                    long curC = rawC;
                    if (!isSelfC) viewC.setBaseAddress(rawC);
                    long stepD = isSelfD ? sizeD : 0L;
                    long curD = rawD;
                    if (!isSelfD) viewD.setBaseAddress(rawD);
                    long stepE = isSelfE ? sizeE : 0L;
                    long curE = rawE;
                    if (!isSelfE) viewE.setBaseAddress(rawE);
                    long stepF = isSelfF ? sizeF : 0L;
                    long curF = rawF;
                    if (!isSelfF) viewF.setBaseAddress(rawF);
                    long stepG = isSelfG ? sizeG : 0L;
                    long curG = rawG;
                    if (!isSelfG) viewG.setBaseAddress(rawG);
                    long stepH = isSelfH ? sizeH : 0L;
                    long curH = rawH;
                    if (!isSelfH) viewH.setBaseAddress(rawH);
                    long stepI = isSelfI ? sizeI : 0L;
                    long curI = rawI;
                    if (!isSelfI) viewI.setBaseAddress(rawI);
                    long stepJ = isSelfJ ? sizeJ : 0L;
                    long curJ = rawJ;
                    if (!isSelfJ) viewJ.setBaseAddress(rawJ);
                    long stepK = isSelfK ? sizeK : 0L;
                    long curK = rawK;
                    if (!isSelfK) viewK.setBaseAddress(rawK);
                    long stepL = isSelfL ? sizeL : 0L;
                    long curL = rawL;
                    if (!isSelfL) viewL.setBaseAddress(rawL);
                    long stepM = isSelfM ? sizeM : 0L;
                    long curM = rawM;
                    if (!isSelfM) viewM.setBaseAddress(rawM);
                    long stepN = isSelfN ? sizeN : 0L;
                    long curN = rawN;
                    if (!isSelfN) viewN.setBaseAddress(rawN);
                    long stepO = isSelfO ? sizeO : 0L;
                    long curO = rawO;
                    if (!isSelfO) viewO.setBaseAddress(rawO);
                    long stepP = isSelfP ? sizeP : 0L;
                    long curP = rawP;
                    if (!isSelfP) viewP.setBaseAddress(rawP);
                    long stepQ = isSelfQ ? sizeQ : 0L;
                    long curQ = rawQ;
                    if (!isSelfQ) viewQ.setBaseAddress(rawQ);
                    long stepR = isSelfR ? sizeR : 0L;
                    long curR = rawR;
                    if (!isSelfR) viewR.setBaseAddress(rawR);
                    long stepS = isSelfS ? sizeS : 0L;
                    long curS = rawS;
                    if (!isSelfS) viewS.setBaseAddress(rawS);
                    long stepT = isSelfT ? sizeT : 0L;
                    long curT = rawT;
                    if (!isSelfT) viewT.setBaseAddress(rawT);
                    long stepU = isSelfU ? sizeU : 0L;
                    long curU = rawU;
                    if (!isSelfU) viewU.setBaseAddress(rawU);

                    for (int i = 0; i < count; i++) {
                        // Only owned fields are rebound per row, because shared views already
                        // point at their single value. The same view objects are rebound on every
                        // row, so a view kept after the callback returns will point at a later
                        // entity's data.
                        if (isSelfA) viewA.setBaseAddress(curA);
                        if (isSelfB) viewB.setBaseAddress(curB);
                        if (isSelfC) viewC.setBaseAddress(curC);
                        if (isSelfD) viewD.setBaseAddress(curD);
                        if (isSelfE) viewE.setBaseAddress(curE);
                        if (isSelfF) viewF.setBaseAddress(curF);
                        if (isSelfG) viewG.setBaseAddress(curG);
                        if (isSelfH) viewH.setBaseAddress(curH);
                        if (isSelfI) viewI.setBaseAddress(curI);
                        if (isSelfJ) viewJ.setBaseAddress(curJ);
                        if (isSelfK) viewK.setBaseAddress(curK);
                        if (isSelfL) viewL.setBaseAddress(curL);
                        if (isSelfM) viewM.setBaseAddress(curM);
                        if (isSelfN) viewN.setBaseAddress(curN);
                        if (isSelfO) viewO.setBaseAddress(curO);
                        if (isSelfP) viewP.setBaseAddress(curP);
                        if (isSelfQ) viewQ.setBaseAddress(curQ);
                        if (isSelfR) viewR.setBaseAddress(curR);
                        if (isSelfS) viewS.setBaseAddress(curS);
                        if (isSelfT) viewT.setBaseAddress(curT);
                        if (isSelfU) viewU.setBaseAddress(curU);
                        // The row index i is relative to the current table, not to the whole query
                        // result.
                        callback.accept(iter, i,
                                viewA, viewB, viewC, viewD, viewE, viewF, viewG,
                                viewH, viewI, viewJ, viewK, viewL, viewM, viewN,
                                viewO, viewP, viewQ, viewR, viewS, viewT, viewU);
                        // Cursors advance only after the callback returns, so during the call
                        // every view matches row i. For shared fields the step is 0, which leaves
                        // the cursor unchanged.
                        curA += stepA;
                        curB += stepB;
                        curC += stepC;
                        curD += stepD;
                        curE += stepE;
                        curF += stepF;
                        curG += stepG;
                        curH += stepH;
                        curI += stepI;
                        curJ += stepJ;
                        curK += stepK;
                        curL += stepL;
                        curM += stepM;
                        curN += stepN;
                        curO += stepO;
                        curP += stepP;
                        curQ += stepQ;
                        curR += stepR;
                        curS += stepS;
                        curT += stepT;
                        curU += stepU;
                    }
                }
            } finally {
                // Runs on every exit path, including exceptions from the callback. It runs before
                // the arena closes and frees the iterator.
                world.viewCache().exitIteration();
            }
        }
    }
}
