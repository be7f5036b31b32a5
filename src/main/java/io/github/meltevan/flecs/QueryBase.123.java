package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for flecs queries.
 */
public abstract class QueryBase {
    /**
     * The world supplies the native world handle, the component registry that maps classes to
     * sizes, and the view cache used during iteration.
     */
    protected final World world;
    /**
     * Native handle of the query. It is passed together with the world handle to every native
     * iteration call and must not be used after the query is destroyed.
     */
    protected final MemorySegment querySeg;

    // ────────────────────────────────────────────────────────────────────────────────
    // 27 COMPONENTS (ViewCallback)
    // ────────────────────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA,
            VA extends ComponentView,
            VB extends ComponentView,
            VC extends ComponentView,
            VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView,
            VG extends ComponentView,
            VH extends ComponentView,
            VI extends ComponentView,
            VJ extends ComponentView,
            VK extends ComponentView,
            VL extends ComponentView,
            VM extends ComponentView,
            VN extends ComponentView,
            VO extends ComponentView,
            VP extends ComponentView,
            VQ extends ComponentView,
            VR extends ComponentView,
            VS extends ComponentView,
            VT extends ComponentView,
            VU extends ComponentView,
            VV extends ComponentView,
            VW extends ComponentView,
            VX extends ComponentView,
            VY extends ComponentView,
            VZ extends ComponentView,
            VAA extends ComponentView> void eachView(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU,
            Class<V> componentClassV, Class<W> componentClassW, Class<X> componentClassX,
            Class<Y> componentClassY, Class<Z> componentClassZ, Class<AA> componentClassAA,
            ComponentView27WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {

        // The destroyed check comes first so that no native call is made with a query handle that
        // has already been released.
        checkDestroyed();
        // The iterator struct is allocated in this confined arena and freed when the try block
        // closes. So iterSeg and every address read from it are valid only inside this method and
        // only on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            // Builds a fresh iterator over this query in the world. The arena argument supplies
            // memory for the iterator struct returned by value.
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced, so iteration stops before any views
            // are acquired or any iteration state is entered.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Registry lookups happen once per call, not per table or per row. The Component
            // instances and their sizes stay fixed for the whole iteration.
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

            // Sizes are read once and reused as both the element size passed to the native field
            // lookup and the per-row stride for self fields.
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

            // Views are acquired only after entering iteration, and the matching exit sits in the
            // finally block. The cache's iteration state is restored even when acquiring a view or
            // the callback throws.
            world.viewCache().enterIteration();
            // Everything that uses acquired views sits inside this try, so the finally block
            // covers view acquisition as well as the row loop.
            try {
                // These casts are unchecked, so nothing ties VA to componentClassA at run time.
                // Each view type parameter must match the view class the cache returns for the
                // component in the same position. A mismatch is not caught here. It only fails
                // later, where the callback uses the view as its declared type.
                VA componentViewA = (VA) world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) world.viewCache().acquireComponentMutView(componentClassM);
                VN componentViewN = (VN) world.viewCache().acquireComponentMutView(componentClassN);
                VO componentViewO = (VO) world.viewCache().acquireComponentMutView(componentClassO);
                VP componentViewP = (VP) world.viewCache().acquireComponentMutView(componentClassP);
                VQ componentViewQ = (VQ) world.viewCache().acquireComponentMutView(componentClassQ);
                VR componentViewR = (VR) world.viewCache().acquireComponentMutView(componentClassR);
                VS componentViewS = (VS) world.viewCache().acquireComponentMutView(componentClassS);
                VT componentViewT = (VT) world.viewCache().acquireComponentMutView(componentClassT);
                VU componentViewU = (VU) world.viewCache().acquireComponentMutView(componentClassU);
                VV componentViewV = (VV) world.viewCache().acquireComponentMutView(componentClassV);
                VW componentViewW = (VW) world.viewCache().acquireComponentMutView(componentClassW);
                VX componentViewX = (VX) world.viewCache().acquireComponentMutView(componentClassX);
                VY componentViewY = (VY) world.viewCache().acquireComponentMutView(componentClassY);
                VZ componentViewZ = (VZ) world.viewCache().acquireComponentMutView(componentClassZ);
                VAA componentViewAA = (VAA) world.viewCache().acquireComponentMutView(componentClassAA);

                // One Iter is built per call and shared by every table and row, rather than
                // created per entity.
                Iter iter = new Iter(iterSeg, world);

                // Each successful call moves the iterator to the next matched table. The per-table
                // base addresses, self flags and count below must all be re-read after every
                // advance, because they differ between tables.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The single Iter wrapper is reused across tables and refreshed here. The
                    // callback sees the state of the table currently being visited.
                    iter.setIterSeg(iterSeg);

                    // Field indexes 0 to 26 follow the order of the query's terms, so
                    // componentClassA to componentClassAA must be passed in that same term order.
                    // Passing them out of order pairs a field's memory with the wrong element size
                    // and the wrong view. The index is narrowed to byte because the native field
                    // index is an 8-bit value.
                    long baseA  = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte)0).address();
                    long baseB  = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte)1).address();
                    long baseC  = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte)2).address();
                    long baseD  = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte)3).address();
                    long baseE  = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte)4).address();
                    long baseF  = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte)5).address();
                    long baseG  = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte)6).address();
                    long baseH  = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte)7).address();
                    long baseI  = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte)8).address();
                    long baseJ  = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte)9).address();
                    long baseK  = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte)10).address();
                    long baseL  = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte)11).address();
                    long baseM  = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte)12).address();
                    long baseN  = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte)13).address();
                    long baseO  = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte)14).address();
                    long baseP  = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte)15).address();
                    long baseQ  = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte)16).address();
                    long baseR  = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte)17).address();
                    long baseS  = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte)18).address();
                    long baseT  = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte)19).address();
                    long baseU  = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte)20).address();
                    long baseV  = flecs_h.ecs_field_w_size(iterSeg, sizeV, (byte)21).address();
                    long baseW  = flecs_h.ecs_field_w_size(iterSeg, sizeW, (byte)22).address();
                    long baseX  = flecs_h.ecs_field_w_size(iterSeg, sizeX, (byte)23).address();
                    long baseY  = flecs_h.ecs_field_w_size(iterSeg, sizeY, (byte)24).address();
                    long baseZ  = flecs_h.ecs_field_w_size(iterSeg, sizeZ, (byte)25).address();
                    long baseAA = flecs_h.ecs_field_w_size(iterSeg, sizeAA, (byte)26).address();

                    // Count is the number of rows in the current table and bounds the row loop.
                    // Self-field pointers move through exactly this many elements.
                    int count = ecs_iter_t.count(iterSeg);

                    // A self field stores one value per matched entity in the table, as a
                    // contiguous array. A field that is not self points at a single value held
                    // elsewhere, which all rows of the table share.
                    boolean isSelfA  = flecs_h.ecs_field_is_self(iterSeg, (byte)0);
                    boolean isSelfB  = flecs_h.ecs_field_is_self(iterSeg, (byte)1);
                    boolean isSelfC  = flecs_h.ecs_field_is_self(iterSeg, (byte)2);
                    boolean isSelfD  = flecs_h.ecs_field_is_self(iterSeg, (byte)3);
                    boolean isSelfE  = flecs_h.ecs_field_is_self(iterSeg, (byte)4);
                    boolean isSelfF  = flecs_h.ecs_field_is_self(iterSeg, (byte)5);
                    boolean isSelfG  = flecs_h.ecs_field_is_self(iterSeg, (byte)6);
                    boolean isSelfH  = flecs_h.ecs_field_is_self(iterSeg, (byte)7);
                    boolean isSelfI  = flecs_h.ecs_field_is_self(iterSeg, (byte)8);
                    boolean isSelfJ  = flecs_h.ecs_field_is_self(iterSeg, (byte)9);
                    boolean isSelfK  = flecs_h.ecs_field_is_self(iterSeg, (byte)10);
                    boolean isSelfL  = flecs_h.ecs_field_is_self(iterSeg, (byte)11);
                    boolean isSelfM  = flecs_h.ecs_field_is_self(iterSeg, (byte)12);
                    boolean isSelfN  = flecs_h.ecs_field_is_self(iterSeg, (byte)13);
                    boolean isSelfO  = flecs_h.ecs_field_is_self(iterSeg, (byte)14);
                    boolean isSelfP  = flecs_h.ecs_field_is_self(iterSeg, (byte)15);
                    boolean isSelfQ  = flecs_h.ecs_field_is_self(iterSeg, (byte)16);
                    boolean isSelfR  = flecs_h.ecs_field_is_self(iterSeg, (byte)17);
                    boolean isSelfS  = flecs_h.ecs_field_is_self(iterSeg, (byte)18);
                    boolean isSelfT  = flecs_h.ecs_field_is_self(iterSeg, (byte)19);
                    boolean isSelfU  = flecs_h.ecs_field_is_self(iterSeg, (byte)20);
                    boolean isSelfV  = flecs_h.ecs_field_is_self(iterSeg, (byte)21);
                    boolean isSelfW  = flecs_h.ecs_field_is_self(iterSeg, (byte)22);
                    boolean isSelfX  = flecs_h.ecs_field_is_self(iterSeg, (byte)23);
                    boolean isSelfY  = flecs_h.ecs_field_is_self(iterSeg, (byte)24);
                    boolean isSelfZ  = flecs_h.ecs_field_is_self(iterSeg, (byte)25);
                    boolean isSelfAA = flecs_h.ecs_field_is_self(iterSeg, (byte)26);

                    // PRECOMPUTE ELEMENT STRIDES
                    // 0 for SHARED fields (base address remains constant), sizeN for SELF.
                    long strideA  = isSelfA  ? sizeA  : 0L;
                    // Worked example: a self field with size 12 gives stride 12, so row 3 reads at
                    // baseA + 36. A shared field gives stride 0, so every row reads baseA.
                    long strideB  = isSelfB  ? sizeB  : 0L;
                    long strideC  = isSelfC  ? sizeC  : 0L;
                    long strideD  = isSelfD  ? sizeD  : 0L;
                    long strideE  = isSelfE  ? sizeE  : 0L;
                    long strideF  = isSelfF  ? sizeF  : 0L;
                    long strideG  = isSelfG  ? sizeG  : 0L;
                    long strideH  = isSelfH  ? sizeH  : 0L;
                    long strideI  = isSelfI  ? sizeI  : 0L;
                    long strideJ  = isSelfJ  ? sizeJ  : 0L;
                    long strideK  = isSelfK  ? sizeK  : 0L;
                    long strideL  = isSelfL  ? sizeL  : 0L;
                    long strideM  = isSelfM  ? sizeM  : 0L;
                    long strideN  = isSelfN  ? sizeN  : 0L;
                    long strideO  = isSelfO  ? sizeO  : 0L;
                    long strideP  = isSelfP  ? sizeP  : 0L;
                    long strideQ  = isSelfQ  ? sizeQ  : 0L;
                    long strideR  = isSelfR  ? sizeR  : 0L;
                    long strideS  = isSelfS  ? sizeS  : 0L;
                    long strideT  = isSelfT  ? sizeT  : 0L;
                    long strideU  = isSelfU  ? sizeU  : 0L;
                    long strideV  = isSelfV  ? sizeV  : 0L;
                    long strideW  = isSelfW  ? sizeW  : 0L;
                    long strideX  = isSelfX  ? sizeX  : 0L;
                    long strideY  = isSelfY  ? sizeY  : 0L;
                    long strideZ  = isSelfZ  ? sizeZ  : 0L;
                    long strideAA = isSelfAA ? sizeAA : 0L;

                    // SHARED FIELDS: POINT THE VIEW AT THE CONSTANT ADDRESS ONCE PER TABLE
                    long ptrA  = baseA;  if (!isSelfA)  componentViewA.setBaseAddress(baseA);
                    // Shared fields are positioned once per table, outside the row loop. The row
                    // loop below only touches self fields, so a shared view keeps this address for
                    // every row.
                    long ptrB  = baseB;  if (!isSelfB)  componentViewB.setBaseAddress(baseB);
                    long ptrC  = baseC;  if (!isSelfC)  componentViewC.setBaseAddress(baseC);
                    long ptrD  = baseD;  if (!isSelfD)  componentViewD.setBaseAddress(baseD);
                    long ptrE  = baseE;  if (!isSelfE)  componentViewE.setBaseAddress(baseE);
                    long ptrF  = baseF;  if (!isSelfF)  componentViewF.setBaseAddress(baseF);
                    long ptrG  = baseG;  if (!isSelfG)  componentViewG.setBaseAddress(baseG);
                    long ptrH  = baseH;  if (!isSelfH)  componentViewH.setBaseAddress(baseH);
                    long ptrI  = baseI;  if (!isSelfI)  componentViewI.setBaseAddress(baseI);
                    long ptrJ  = baseJ;  if (!isSelfJ)  componentViewJ.setBaseAddress(baseJ);
                    long ptrK  = baseK;  if (!isSelfK)  componentViewK.setBaseAddress(baseK);
                    long ptrL  = baseL;  if (!isSelfL)  componentViewL.setBaseAddress(baseL);
                    long ptrM  = baseM;  if (!isSelfM)  componentViewM.setBaseAddress(baseM);
                    long ptrN  = baseN;  if (!isSelfN)  componentViewN.setBaseAddress(baseN);
                    long ptrO  = baseO;  if (!isSelfO)  componentViewO.setBaseAddress(baseO);
                    long ptrP  = baseP;  if (!isSelfP)  componentViewP.setBaseAddress(baseP);
                    long ptrQ  = baseQ;  if (!isSelfQ)  componentViewQ.setBaseAddress(baseQ);
                    long ptrR  = baseR;  if (!isSelfR)  componentViewR.setBaseAddress(baseR);
                    long ptrS  = baseS;  if (!isSelfS)  componentViewS.setBaseAddress(baseS);
                    long ptrT  = baseT;  if (!isSelfT)  componentViewT.setBaseAddress(baseT);
                    long ptrU  = baseU;  if (!isSelfU)  componentViewU.setBaseAddress(baseU);
                    long ptrV  = baseV;  if (!isSelfV)  componentViewV.setBaseAddress(baseV);
                    long ptrW  = baseW;  if (!isSelfW)  componentViewW.setBaseAddress(baseW);
                    long ptrX  = baseX;  if (!isSelfX)  componentViewX.setBaseAddress(baseX);
                    long ptrY  = baseY;  if (!isSelfY)  componentViewY.setBaseAddress(baseY);
                    long ptrZ  = baseZ;  if (!isSelfZ)  componentViewZ.setBaseAddress(baseZ);
                    long ptrAA = baseAA; if (!isSelfAA) componentViewAA.setBaseAddress(baseAA);

                    // When count is 0 the callback is never called for this table, although shared
                    // views were still repositioned.
                    for (int i = 0; i < count; i++) {
                        // Self views are repositioned before each callback so that view i reads
                        // row i. Shared views were already set for the whole table.
                        if (isSelfA)  componentViewA.setBaseAddress(ptrA);
                        if (isSelfB)  componentViewB.setBaseAddress(ptrB);
                        if (isSelfC)  componentViewC.setBaseAddress(ptrC);
                        if (isSelfD)  componentViewD.setBaseAddress(ptrD);
                        if (isSelfE)  componentViewE.setBaseAddress(ptrE);
                        if (isSelfF)  componentViewF.setBaseAddress(ptrF);
                        if (isSelfG)  componentViewG.setBaseAddress(ptrG);
                        if (isSelfH)  componentViewH.setBaseAddress(ptrH);
                        if (isSelfI)  componentViewI.setBaseAddress(ptrI);
                        if (isSelfJ)  componentViewJ.setBaseAddress(ptrJ);
                        if (isSelfK)  componentViewK.setBaseAddress(ptrK);
                        if (isSelfL)  componentViewL.setBaseAddress(ptrL);
                        if (isSelfM)  componentViewM.setBaseAddress(ptrM);
                        if (isSelfN)  componentViewN.setBaseAddress(ptrN);
                        if (isSelfO)  componentViewO.setBaseAddress(ptrO);
                        if (isSelfP)  componentViewP.setBaseAddress(ptrP);
                        if (isSelfQ)  componentViewQ.setBaseAddress(ptrQ);
                        if (isSelfR)  componentViewR.setBaseAddress(ptrR);
                        if (isSelfS)  componentViewS.setBaseAddress(ptrS);
                        if (isSelfT)  componentViewT.setBaseAddress(ptrT);
                        if (isSelfU)  componentViewU.setBaseAddress(ptrU);
                        if (isSelfV)  componentViewV.setBaseAddress(ptrV);
                        if (isSelfW)  componentViewW.setBaseAddress(ptrW);
                        if (isSelfX)  componentViewX.setBaseAddress(ptrX);
                        if (isSelfY)  componentViewY.setBaseAddress(ptrY);
                        if (isSelfZ)  componentViewZ.setBaseAddress(ptrZ);
                        if (isSelfAA) componentViewAA.setBaseAddress(ptrAA);

                        // The same 27 view objects are passed for every entity; only their base
                        // addresses move. The callback must not keep a view past this call,
                        // because the next step points it at another entity. The index i is the
                        // row within the current table, not an entity id.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA);

                        // Pointers advance only after the callback, so row 0 is read at the
                        // field's base address. Shared fields add a stride of 0 and never move.
                        ptrA  += strideA;
                        ptrB  += strideB;
                        ptrC  += strideC;
                        ptrD  += strideD;
                        ptrE  += strideE;
                        ptrF  += strideF;
                        ptrG  += strideG;
                        ptrH  += strideH;
                        ptrI  += strideI;
                        ptrJ  += strideJ;
                        ptrK  += strideK;
                        ptrL  += strideL;
                        ptrM  += strideM;
                        ptrN  += strideN;
                        ptrO  += strideO;
                        ptrP  += strideP;
                        ptrQ  += strideQ;
                        ptrR  += strideR;
                        ptrS  += strideS;
                        ptrT  += strideT;
                        ptrU  += strideU;
                        ptrV  += strideV;
                        ptrW  += strideW;
                        ptrX  += strideX;
                        ptrY  += strideY;
                        ptrZ  += strideZ;
                        ptrAA += strideAA;
                    }
                }
            } finally {
                // This always runs, even when the callback throws, so every enterIteration above
                // is matched by exactly one exit.
                world.viewCache().exitIteration();
            }
        }
    }
}
