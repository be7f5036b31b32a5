package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Iterates the query with fourteen component views, handing each matched row to the callback.
     * Fields that are not owned by the entity (shared ones) keep a fixed base address for the whole table.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView>
    void eachView(Class<A> cA, Class<B> cB, Class<C> cC, Class<D> cD, Class<E> cE,
                  Class<F> cF, Class<G> cG, Class<H> cH, Class<I> cI, Class<J> cJ,
                  Class<K> cK, Class<L> cL, Class<M> cM, Class<N> cN,
                  ComponentView14WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback) {
        // This check runs before any native call is made on the world or the query.
        checkDestroyed();
        // The iterator lives in a confined arena. It is freed when this block exits and may only
        // be used on the calling thread, so neither iterSeg nor iter may escape the call.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(arena, world.worldSeg(), querySeg);
            // A zero address means no iterator was created, so the method fails before any view or
            // cache state is touched.
            if (iterSeg.address() == 0) throw new IllegalStateException("ecs_query_iter returned a null iterator");

            Component<?> cogA = world.componentRegistry().getComponent(cA);
            Component<?> cogB = world.componentRegistry().getComponent(cB);
            Component<?> cogC = world.componentRegistry().getComponent(cC);
            Component<?> cogD = world.componentRegistry().getComponent(cD);
            Component<?> cogE = world.componentRegistry().getComponent(cE);
            Component<?> cogF = world.componentRegistry().getComponent(cF);
            Component<?> cogG = world.componentRegistry().getComponent(cG);
            Component<?> cogH = world.componentRegistry().getComponent(cH);
            Component<?> cogI = world.componentRegistry().getComponent(cI);
            Component<?> cogJ = world.componentRegistry().getComponent(cJ);
            Component<?> cogK = world.componentRegistry().getComponent(cK);
            Component<?> cogL = world.componentRegistry().getComponent(cL);
            Component<?> cogM = world.componentRegistry().getComponent(cM);
            Component<?> cogN = world.componentRegistry().getComponent(cN);

            // Sizes are read once, outside the table loop, because they are needed both for field
            // access and for the strides.
            long sizeA = cogA.size(), sizeB = cogB.size(), sizeC = cogC.size(), sizeD = cogD.size(), sizeE = cogE.size();
            long sizeF = cogF.size(), sizeG = cogG.size(), sizeH = cogH.size(), sizeI = cogI.size(), sizeJ = cogJ.size();
            long sizeK = cogK.size(), sizeL = cogL.size(), sizeM = cogM.size(), sizeN = cogN.size();

            // Every enterIteration must be matched by the exitIteration in the finally block, so
            // the cache leaves iteration mode even when a callback throws.
            world.viewCache().enterIteration();
            try {
                // Views are acquired once and reused across all tables and rows; only their base
                // address changes. The unchecked cast assumes the cache returns the view type the
                // callback declares for each class.
                VA vA = (VA) world.viewCache().acquireComponentMutView(cA);
                VB vB = (VB) world.viewCache().acquireComponentMutView(cB);
                VC vC = (VC) world.viewCache().acquireComponentMutView(cC);
                VD vD = (VD) world.viewCache().acquireComponentMutView(cD);
                VE vE = (VE) world.viewCache().acquireComponentMutView(cE);
                VF vF = (VF) world.viewCache().acquireComponentMutView(cF);
                VG vG = (VG) world.viewCache().acquireComponentMutView(cG);
                VH vH = (VH) world.viewCache().acquireComponentMutView(cH);
                VI vI = (VI) world.viewCache().acquireComponentMutView(cI);
                VJ vJ = (VJ) world.viewCache().acquireComponentMutView(cJ);
                VK vK = (VK) world.viewCache().acquireComponentMutView(cK);
                VL vL = (VL) world.viewCache().acquireComponentMutView(cL);
                VM vM = (VM) world.viewCache().acquireComponentMutView(cM);
                VN vN = (VN) world.viewCache().acquireComponentMutView(cN);

                // One Iter wraps the native iterator for the whole run and is re-pointed at the
                // current table on every step.
                Iter iter = new Iter(iterSeg, world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    iter.setIterSeg(iterSeg);

                    // Field indexes 0 to 13 follow the argument order cA to cN. The query's terms
                    // must be in that same order, and each size passed must be that component's
                    // size.
                    long bA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0).address();
                    long bB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1).address();
                    long bC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2).address();
                    long bD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3).address();
                    long bE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4).address();
                    long bF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5).address();
                    long bG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6).address();
                    long bH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7).address();
                    long bI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8).address();
                    long bJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9).address();
                    long bK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10).address();
                    long bL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11).address();
                    long bM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12).address();
                    long bN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13).address();

                    // This is the number of rows in the current table. When it is zero, the row
                    // loop is skipped and no callback runs for that table.
                    int count = ecs_iter_t.count(iterSeg);

                    boolean sA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean sB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean sC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                    boolean sD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                    boolean sE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                    boolean sF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                    boolean sG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                    boolean sH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                    boolean sI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                    boolean sJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                    boolean sK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                    boolean sL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                    boolean sM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                    boolean sN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);

                    // A stride of zero keeps a shared field's cursor on its base address for every
                    // row. With a size of 12, an owned field reaches row 3 at base + 36, while a
                    // shared one stays at base.
                    long strideA = sA ? sizeA : 0;
                    long strideB = sB ? sizeB : 0;
                    long strideC = sC ? sizeC : 0;
                    long strideD = sD ? sizeD : 0;
                    long strideE = sE ? sizeE : 0;
                    long strideF = sF ? sizeF : 0;
                    long strideG = sG ? sizeG : 0;
                    long strideH = sH ? sizeH : 0;
                    long strideI = sI ? sizeI : 0;
                    long strideJ = sJ ? sizeJ : 0;
                    long strideK = sK ? sizeK : 0;
                    long strideL = sL ? sizeL : 0;
                    long strideM = sM ? sizeM : 0;
                    long strideN = sN ? sizeN : 0;

                    long cursorA = bA;
                    long cursorB = bB;
                    long cursorC = bC;
                    long cursorD = bD;
                    long cursorE = bE;
                    long cursorF = bF;
                    long cursorG = bG;
                    long cursorH = bH;
                    long cursorI = bI;
                    long cursorJ = bJ;
                    long cursorK = bK;
                    long cursorL = bL;
                    long cursorM = bM;
                    long cursorN = bN;

                    // Shared fields are positioned once per table, before the row loop. Inside the
                    // loop only owned fields are moved, so a shared view keeps pointing at the
                    // single value for all rows.
                    if (!sA) vA.setBaseAddress(bA);
                    if (!sB) vB.setBaseAddress(bB);
                    if (!sC) vC.setBaseAddress(bC);
                    if (!sD) vD.setBaseAddress(bD);
                    if (!sE) vE.setBaseAddress(bE);
                    if (!sF) vF.setBaseAddress(bF);
                    if (!sG) vG.setBaseAddress(bG);
                    if (!sH) vH.setBaseAddress(bH);
                    if (!sI) vI.setBaseAddress(bI);
                    if (!sJ) vJ.setBaseAddress(bJ);
                    if (!sK) vK.setBaseAddress(bK);
                    if (!sL) vL.setBaseAddress(bL);
                    if (!sM) vM.setBaseAddress(bM);
                    if (!sN) vN.setBaseAddress(bN);

                    for (int i = 0; i < count; i++) {
                        // Owned fields are repositioned before each callback. The same view
                        // objects are handed out for every row, so a view kept past its callback
                        // will point at a later row.
                        if (sA) vA.setBaseAddress(cursorA);
                        if (sB) vB.setBaseAddress(cursorB);
                        if (sC) vC.setBaseAddress(cursorC);
                        if (sD) vD.setBaseAddress(cursorD);
                        if (sE) vE.setBaseAddress(cursorE);
                        if (sF) vF.setBaseAddress(cursorF);
                        if (sG) vG.setBaseAddress(cursorG);
                        if (sH) vH.setBaseAddress(cursorH);
                        if (sI) vI.setBaseAddress(cursorI);
                        if (sJ) vJ.setBaseAddress(cursorJ);
                        if (sK) vK.setBaseAddress(cursorK);
                        if (sL) vL.setBaseAddress(cursorL);
                        if (sM) vM.setBaseAddress(cursorM);
                        if (sN) vN.setBaseAddress(cursorN);

                        callback.accept(iter, i, vA, vB, vC, vD, vE, vF, vG, vH, vI, vJ, vK, vL, vM, vN);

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
                    }
                }
            } finally {
                // This runs after every table has been visited or a callback has thrown, and
                // before the arena frees the iterator.
                world.viewCache().exitIteration();
            }
        }
    }
}
