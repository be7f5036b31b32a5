package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for Flecs queries.
 */
public abstract class QueryBase {
    /**
     * This is the world whose component registry, view cache and native world handle every query
     * operation uses.
     */
    protected final World world;
    /**
     * This is the native query handle passed to ecs_query_iter.
     */
    protected final MemorySegment querySeg;

    /**
     * Scans the query's matches in iteration order and returns the id of the first entity the
     * predicate accepts, or 0 when none does. The class arguments map to query fields 0 to 22 in
     * argument order, so they must follow the query's term order. One view object per field is
     * reused for every row and moved between rows, so the predicate must not keep a view after it
     * returns.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView>
     long findView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE,
            Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ,
            Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT,
            Class<U> componentClassU, Class<V> componentClassV, Class<W> componentClassW,
            ComponentView23Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> predicate) {
        // Checked first, so a destroyed query never reaches the native iterator call.
        this.checkDestroyed();
        // A confined arena can only be used by the thread that created it, so the iterator built
        // in it is tied to this call and thread. Its memory is released when this block closes.
        try (var tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced. The method then stops before any view
            // or cache state is touched.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            // Components are looked up once per call. Each component supplies the element size
            // used to walk its column.
            Component<?> comA = this.world.componentRegistry().getComponent(componentClassA);
            Component<?> comB = this.world.componentRegistry().getComponent(componentClassB);
            Component<?> comC = this.world.componentRegistry().getComponent(componentClassC);
            Component<?> comD = this.world.componentRegistry().getComponent(componentClassD);
            Component<?> comE = this.world.componentRegistry().getComponent(componentClassE);
            Component<?> comF = this.world.componentRegistry().getComponent(componentClassF);
            Component<?> comG = this.world.componentRegistry().getComponent(componentClassG);
            Component<?> comH = this.world.componentRegistry().getComponent(componentClassH);
            Component<?> comI = this.world.componentRegistry().getComponent(componentClassI);
            Component<?> comJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<?> comK = this.world.componentRegistry().getComponent(componentClassK);
            Component<?> comL = this.world.componentRegistry().getComponent(componentClassL);
            Component<?> comM = this.world.componentRegistry().getComponent(componentClassM);
            Component<?> comN = this.world.componentRegistry().getComponent(componentClassN);
            Component<?> comO = this.world.componentRegistry().getComponent(componentClassO);
            Component<?> comP = this.world.componentRegistry().getComponent(componentClassP);
            Component<?> comQ = this.world.componentRegistry().getComponent(componentClassQ);
            Component<?> comR = this.world.componentRegistry().getComponent(componentClassR);
            Component<?> comS = this.world.componentRegistry().getComponent(componentClassS);
            Component<?> comT = this.world.componentRegistry().getComponent(componentClassT);
            Component<?> comU = this.world.componentRegistry().getComponent(componentClassU);
            Component<?> comV = this.world.componentRegistry().getComponent(componentClassV);
            Component<?> comW = this.world.componentRegistry().getComponent(componentClassW);

            // Sizes are read once, outside the batch loop, because the same values serve every
            // batch.
            final long sizeA = comA.size();
            final long sizeB = comB.size();
            final long sizeC = comC.size();
            final long sizeD = comD.size();
            final long sizeE = comE.size();
            final long sizeF = comF.size();
            final long sizeG = comG.size();
            final long sizeH = comH.size();
            final long sizeI = comI.size();
            final long sizeJ = comJ.size();
            final long sizeK = comK.size();
            final long sizeL = comL.size();
            final long sizeM = comM.size();
            final long sizeN = comN.size();
            final long sizeO = comO.size();
            final long sizeP = comP.size();
            final long sizeQ = comQ.size();
            final long sizeR = comR.size();
            final long sizeS = comS.size();
            final long sizeT = comT.size();
            final long sizeU = comU.size();
            final long sizeV = comV.size();
            final long sizeW = comW.size();

            // Every enterIteration is paired with the exitIteration in the finally block. That
            // keeps the cache balanced even when a native call or the predicate throws. The views
            // are acquired only after entering.
            this.world.viewCache().enterIteration();
            try {
                // Generic erasure means this cast is not checked at runtime. A view type that does
                // not match componentClassA fails only when the predicate uses it.
                @SuppressWarnings("unchecked")
                VA viewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB viewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC viewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD viewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE viewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF viewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG viewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH viewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI viewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ viewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK viewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL viewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM viewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);
                @SuppressWarnings("unchecked")
                VN viewN = (VN) this.world.viewCache().acquireComponentMutView(componentClassN);
                @SuppressWarnings("unchecked")
                VO viewO = (VO) this.world.viewCache().acquireComponentMutView(componentClassO);
                @SuppressWarnings("unchecked")
                VP viewP = (VP) this.world.viewCache().acquireComponentMutView(componentClassP);
                @SuppressWarnings("unchecked")
                VQ viewQ = (VQ) this.world.viewCache().acquireComponentMutView(componentClassQ);
                @SuppressWarnings("unchecked")
                VR viewR = (VR) this.world.viewCache().acquireComponentMutView(componentClassR);
                @SuppressWarnings("unchecked")
                VS viewS = (VS) this.world.viewCache().acquireComponentMutView(componentClassS);
                @SuppressWarnings("unchecked")
                VT viewT = (VT) this.world.viewCache().acquireComponentMutView(componentClassT);
                @SuppressWarnings("unchecked")
                VU viewU = (VU) this.world.viewCache().acquireComponentMutView(componentClassU);
                @SuppressWarnings("unchecked")
                VV viewV = (VV) this.world.viewCache().acquireComponentMutView(componentClassV);
                @SuppressWarnings("unchecked")
                VW viewW = (VW) this.world.viewCache().acquireComponentMutView(componentClassW);

                // Each successful next yields one batch of entities. The batch has its own column
                // pointers, ownership flags and count.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    final MemorySegment entitiesSegment = ecs_iter_t.entities(iterSeg);
                    // The byte argument is the field index, so it must match this component's
                    // position among the query terms. The size passed must be that component's
                    // size, because the same value later sets the row stride.
                    final long basePtrA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    final long basePtrB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    final long basePtrC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    final long basePtrD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    final long basePtrE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    final long basePtrF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    final long basePtrG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    final long basePtrH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    final long basePtrI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    final long basePtrJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    final long basePtrK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    final long basePtrL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    final long basePtrM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    final long basePtrN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();
                    final long basePtrO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14).address();
                    final long basePtrP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15).address();
                    final long basePtrQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16).address();
                    final long basePtrR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17).address();
                    final long basePtrS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18).address();
                    final long basePtrT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19).address();
                    final long basePtrU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20).address();
                    final long basePtrV = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte) 21).address();
                    final long basePtrW = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte) 22).address();
                    // This is the number of rows in the current batch. Entity ids and owned
                    // columns are valid only for indices 0 to count - 1.
                    final int count = ecs_iter_t.count(iterSeg);
                    // Ownership is read again for each batch because the same field can be owned
                    // in one table and shared in another.
                    final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                    final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                    final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                    final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                    final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                    final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                    final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                    final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);
                    final boolean isSelfV = flecs_h.ecs_field_is_self(iterSeg, (byte) 21);
                    final boolean isSelfW = flecs_h.ecs_field_is_self(iterSeg, (byte) 22);

                    // Fields not owned by the entity share one value, so their view stays on the base address.
                    final long strideA = isSelfA ? sizeA : 0;
                    // Worked example: with a size of 12 on an owned field, row 0 reads at base,
                    // row 3 at base + 36. A shared field has stride 0, so every row reads at base.
                    long currentAddrA = basePtrA;
                    if (!isSelfA) viewA.setBaseAddress(basePtrA);

                    final long strideB = isSelfB ? sizeB : 0;
                    long currentAddrB = basePtrB;
                    if (!isSelfB) viewB.setBaseAddress(basePtrB);

                    final long strideC = isSelfC ? sizeC : 0;
                    long currentAddrC = basePtrC;
                    if (!isSelfC) viewC.setBaseAddress(basePtrC);

                    final long strideD = isSelfD ? sizeD : 0;
                    long currentAddrD = basePtrD;
                    if (!isSelfD) viewD.setBaseAddress(basePtrD);

                    final long strideE = isSelfE ? sizeE : 0;
                    long currentAddrE = basePtrE;
                    if (!isSelfE) viewE.setBaseAddress(basePtrE);

                    final long strideF = isSelfF ? sizeF : 0;
                    long currentAddrF = basePtrF;
                    if (!isSelfF) viewF.setBaseAddress(basePtrF);

                    final long strideG = isSelfG ? sizeG : 0;
                    long currentAddrG = basePtrG;
                    if (!isSelfG) viewG.setBaseAddress(basePtrG);

                    final long strideH = isSelfH ? sizeH : 0;
                    long currentAddrH = basePtrH;
                    if (!isSelfH) viewH.setBaseAddress(basePtrH);

                    final long strideI = isSelfI ? sizeI : 0;
                    long currentAddrI = basePtrI;
                    if (!isSelfI) viewI.setBaseAddress(basePtrI);

                    final long strideJ = isSelfJ ? sizeJ : 0;
                    long currentAddrJ = basePtrJ;
                    if (!isSelfJ) viewJ.setBaseAddress(basePtrJ);

                    final long strideK = isSelfK ? sizeK : 0;
                    long currentAddrK = basePtrK;
                    if (!isSelfK) viewK.setBaseAddress(basePtrK);

                    final long strideL = isSelfL ? sizeL : 0;
                    long currentAddrL = basePtrL;
                    if (!isSelfL) viewL.setBaseAddress(basePtrL);

                    final long strideM = isSelfM ? sizeM : 0;
                    long currentAddrM = basePtrM;
                    if (!isSelfM) viewM.setBaseAddress(basePtrM);

                    final long strideN = isSelfN ? sizeN : 0;
                    long currentAddrN = basePtrN;
                    if (!isSelfN) viewN.setBaseAddress(basePtrN);

                    final long strideO = isSelfO ? sizeO : 0;
                    long currentAddrO = basePtrO;
                    if (!isSelfO) viewO.setBaseAddress(basePtrO);

                    final long strideP = isSelfP ? sizeP : 0;
                    long currentAddrP = basePtrP;
                    if (!isSelfP) viewP.setBaseAddress(basePtrP);

                    final long strideQ = isSelfQ ? sizeQ : 0;
                    long currentAddrQ = basePtrQ;
                    if (!isSelfQ) viewQ.setBaseAddress(basePtrQ);

                    final long strideR = isSelfR ? sizeR : 0;
                    long currentAddrR = basePtrR;
                    if (!isSelfR) viewR.setBaseAddress(basePtrR);

                    final long strideS = isSelfS ? sizeS : 0;
                    long currentAddrS = basePtrS;
                    if (!isSelfS) viewS.setBaseAddress(basePtrS);

                    final long strideT = isSelfT ? sizeT : 0;
                    long currentAddrT = basePtrT;
                    if (!isSelfT) viewT.setBaseAddress(basePtrT);

                    final long strideU = isSelfU ? sizeU : 0;
                    long currentAddrU = basePtrU;
                    if (!isSelfU) viewU.setBaseAddress(basePtrU);

                    final long strideV = isSelfV ? sizeV : 0;
                    long currentAddrV = basePtrV;
                    if (!isSelfV) viewV.setBaseAddress(basePtrV);

                    final long strideW = isSelfW ? sizeW : 0;
                    long currentAddrW = basePtrW;
                    if (!isSelfW) viewW.setBaseAddress(basePtrW);

                    // Owned fields are pointed at the current row before each test. Shared fields
                    // were pointed once before this loop. When count is 0, the loop body never
                    // runs and the batch is skipped.
                    for (int i = 0; i < count; i++) {
                        if (isSelfA) viewA.setBaseAddress(currentAddrA);
                        if (isSelfB) viewB.setBaseAddress(currentAddrB);
                        if (isSelfC) viewC.setBaseAddress(currentAddrC);
                        if (isSelfD) viewD.setBaseAddress(currentAddrD);
                        if (isSelfE) viewE.setBaseAddress(currentAddrE);
                        if (isSelfF) viewF.setBaseAddress(currentAddrF);
                        if (isSelfG) viewG.setBaseAddress(currentAddrG);
                        if (isSelfH) viewH.setBaseAddress(currentAddrH);
                        if (isSelfI) viewI.setBaseAddress(currentAddrI);
                        if (isSelfJ) viewJ.setBaseAddress(currentAddrJ);
                        if (isSelfK) viewK.setBaseAddress(currentAddrK);
                        if (isSelfL) viewL.setBaseAddress(currentAddrL);
                        if (isSelfM) viewM.setBaseAddress(currentAddrM);
                        if (isSelfN) viewN.setBaseAddress(currentAddrN);
                        if (isSelfO) viewO.setBaseAddress(currentAddrO);
                        if (isSelfP) viewP.setBaseAddress(currentAddrP);
                        if (isSelfQ) viewQ.setBaseAddress(currentAddrQ);
                        if (isSelfR) viewR.setBaseAddress(currentAddrR);
                        if (isSelfS) viewS.setBaseAddress(currentAddrS);
                        if (isSelfT) viewT.setBaseAddress(currentAddrT);
                        if (isSelfU) viewU.setBaseAddress(currentAddrU);
                        if (isSelfV) viewV.setBaseAddress(currentAddrV);
                        if (isSelfW) viewW.setBaseAddress(currentAddrW);

                        if (predicate.test(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW)) {
                            // Leaving before ecs_iter_next has returned false means the iterator
                            // was not run to its end, so it is finished here. The return then
                            // still passes through the finally block and the arena close.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entity ids for the batch are a contiguous array of 64-bit
                            // values, read at row i.
                            return entitiesSegment.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // The addresses advance only after a rejected row, so a match returns with
                        // index i still matching the row just tested. Adding a stride of 0 leaves
                        // shared fields in place.
                        currentAddrA += strideA;
                        currentAddrB += strideB;
                        currentAddrC += strideC;
                        currentAddrD += strideD;
                        currentAddrE += strideE;
                        currentAddrF += strideF;
                        currentAddrG += strideG;
                        currentAddrH += strideH;
                        currentAddrI += strideI;
                        currentAddrJ += strideJ;
                        currentAddrK += strideK;
                        currentAddrL += strideL;
                        currentAddrM += strideM;
                        currentAddrN += strideN;
                        currentAddrO += strideO;
                        currentAddrP += strideP;
                        currentAddrQ += strideQ;
                        currentAddrR += strideR;
                        currentAddrS += strideS;
                        currentAddrT += strideT;
                        currentAddrU += strideU;
                        currentAddrV += strideV;
                        currentAddrW += strideW;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // 0 is the only result meaning "no match". It is also returned when the query yields no
        // batches at all.
        return 0L;
    }


}
