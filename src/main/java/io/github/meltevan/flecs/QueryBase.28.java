package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types that wrap a native query handle and its world. The eachView overloads walk
 * every matching table and hand the caller reusable component views instead of copied objects.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every entity matched by the query, passing its id and thirteen views to the callback.
     * Component classes A through M map to query fields 0 through 12, so they must follow the
     * order of the query's terms. Each view is re-pointed for every entity, so it is only valid
     * during that callback call. The callback must not keep a view or read it later.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView> void eachView(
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
            ComponentView13WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
        // Checked before any native call so a destroyed query fails here rather than inside native
        // code.
        this.checkDestroyed();

        // The iterator struct is allocated in this confined arena, so it is freed when the method
        // returns. It can only be used from the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced. Without this check every later native
            // call would read from it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component metadata is resolved once per call, not once per table or entity.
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

            // Sizes are read once here and reused as the per-row stride. They are also passed to
            // ecs_field_w_size so the native side can check the field size.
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

            // Must be paired with exitIteration in the finally below. The cache then leaves
            // iteration state even if the callback or a native call throws.
            this.world.viewCache().enterIteration();
            try {
                // The thirteen views are acquired once and reused for every table and row. Only
                // their base address changes, so the loop allocates no view objects.
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);

                // Each step yields one table of matching entities. A table with a count of zero is
                // possible; the row loop is then skipped.
                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field indices must match the term order of the query. Field 0 corresponds to
                    // componentClassA and field 12 to componentClassM. Reordering either side
                    // silently binds a view to the wrong component's memory.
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
                    // Number of rows in the current table; it bounds the entity array and every
                    // self-owned column.
                    int count = ecs_iter_t.count(iterSeg);

                    // A self field is stored per entity as a contiguous column. A non-self field
                    // is a single value shared by all rows of this table.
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

                    // Stride per row: the component size for a self field, 0 for a shared one.
                    // With sizeA = 12 and count = 3, a self field is read at base, base + 12 and
                    // base + 24. A shared field is read at base for all three rows.
                    long stepA = isSelfA ? sizeA : 0;
                    long ptrA = baseA;
                    // A shared value never moves within the table, so its view is pointed once
                    // here instead of once per row.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long ptrB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long ptrC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long ptrD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long ptrE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long ptrF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long ptrG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long ptrH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long ptrI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long ptrJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long ptrK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long ptrL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    long stepM = isSelfM ? sizeM : 0;
                    long ptrM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    // Entity ids are read as 64-bit values at index i of the table's entity array,
                    // which has count entries.
                    for (int i = 0; i < count; i++) {
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                        // Only self fields move per row. Shared fields keep the address set before
                        // the loop.
                        if (isSelfA) componentViewA.setBaseAddress(ptrA);
                        if (isSelfB) componentViewB.setBaseAddress(ptrB);
                        if (isSelfC) componentViewC.setBaseAddress(ptrC);
                        if (isSelfD) componentViewD.setBaseAddress(ptrD);
                        if (isSelfE) componentViewE.setBaseAddress(ptrE);
                        if (isSelfF) componentViewF.setBaseAddress(ptrF);
                        if (isSelfG) componentViewG.setBaseAddress(ptrG);
                        if (isSelfH) componentViewH.setBaseAddress(ptrH);
                        if (isSelfI) componentViewI.setBaseAddress(ptrI);
                        if (isSelfJ) componentViewJ.setBaseAddress(ptrJ);
                        if (isSelfK) componentViewK.setBaseAddress(ptrK);
                        if (isSelfL) componentViewL.setBaseAddress(ptrL);
                        if (isSelfM) componentViewM.setBaseAddress(ptrM);

                        // The same view objects are passed for every row. Anything the callback
                        // keeps must be copied out before it returns.
                        callback.accept(entityId, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM);

                        // Advancing after the callback keeps row i aligned with entity i. Shared
                        // fields add 0, so they stay put.
                        ptrA += stepA;
                        ptrB += stepB;
                        ptrC += stepC;
                        ptrD += stepD;
                        ptrE += stepE;
                        ptrF += stepF;
                        ptrG += stepG;
                        ptrH += stepH;
                        ptrI += stepI;
                        ptrJ += stepJ;
                        ptrK += stepK;
                        ptrL += stepL;
                        ptrM += stepM;
                    }
                }
            } finally {
                // Runs on normal exit and on exceptions, balancing the enterIteration call above.
                this.world.viewCache().exitIteration();
            }
        }
    }

    /**
     * Same traversal as the entity-id overload, but the callback gets an Iter over the current
     * table and the row index i instead of the entity id. Views follow the same rule: valid only
     * during the callback call.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M,
            VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView> void eachView(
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
            ComponentView13WithIterCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
        // Checked before any native call so a destroyed query fails here rather than inside native
        // code.
        this.checkDestroyed();

        // The iterator struct lives in this confined arena and is freed on return. The Iter
        // wrapper passed to the callback must not be used after eachView returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced; nothing below may run against it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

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

            // Paired with exitIteration in the finally so the cache leaves iteration state on
            // every exit path.
            this.world.viewCache().enterIteration();
            try {
                @SuppressWarnings("unchecked")
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                @SuppressWarnings("unchecked")
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                @SuppressWarnings("unchecked")
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                @SuppressWarnings("unchecked")
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                @SuppressWarnings("unchecked")
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                @SuppressWarnings("unchecked")
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                @SuppressWarnings("unchecked")
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                @SuppressWarnings("unchecked")
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                @SuppressWarnings("unchecked")
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                @SuppressWarnings("unchecked")
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                @SuppressWarnings("unchecked")
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                @SuppressWarnings("unchecked")
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                @SuppressWarnings("unchecked")
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);

                // One Iter wrapper is created per call and reused for every table, so the callback
                // sees the same object each time.
                Iter iter = new Iter(iterSeg, this.world);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // Refreshed for each table so the wrapper reflects the table the iterator has
                    // just advanced to.
                    iter.setIterSeg(iterSeg);

                    // Field indices 0 to 12 must match the query's term order and the order of
                    // componentClassA to componentClassM.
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
                    int count = ecs_iter_t.count(iterSeg);

                    // A self field is a per-row column; a non-self field is one value shared by
                    // the whole table.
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

                    // Stride per row is the component size for self fields and 0 for shared ones.
                    // With sizeB = 8 and self, row 2 reads base + 16.
                    long stepA = isSelfA ? sizeA : 0;
                    long ptrA = baseA;
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long stepB = isSelfB ? sizeB : 0;
                    long ptrB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long stepC = isSelfC ? sizeC : 0;
                    long ptrC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long stepD = isSelfD ? sizeD : 0;
                    long ptrD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long stepE = isSelfE ? sizeE : 0;
                    long ptrE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long stepF = isSelfF ? sizeF : 0;
                    long ptrF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long stepG = isSelfG ? sizeG : 0;
                    long ptrG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long stepH = isSelfH ? sizeH : 0;
                    long ptrH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long stepI = isSelfI ? sizeI : 0;
                    long ptrI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long stepJ = isSelfJ ? sizeJ : 0;
                    long ptrJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long stepK = isSelfK ? sizeK : 0;
                    long ptrK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long stepL = isSelfL ? sizeL : 0;
                    long ptrL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    long stepM = isSelfM ? sizeM : 0;
                    long ptrM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    // Row i here is the index passed to the callback. It lines up with the Iter's
                    // current table only while the callback runs.
                    for (int i = 0; i < count; i++) {
                        // Only self fields are re-pointed per row; shared fields were pointed once
                        // before the loop.
                        if (isSelfA) componentViewA.setBaseAddress(ptrA);
                        if (isSelfB) componentViewB.setBaseAddress(ptrB);
                        if (isSelfC) componentViewC.setBaseAddress(ptrC);
                        if (isSelfD) componentViewD.setBaseAddress(ptrD);
                        if (isSelfE) componentViewE.setBaseAddress(ptrE);
                        if (isSelfF) componentViewF.setBaseAddress(ptrF);
                        if (isSelfG) componentViewG.setBaseAddress(ptrG);
                        if (isSelfH) componentViewH.setBaseAddress(ptrH);
                        if (isSelfI) componentViewI.setBaseAddress(ptrI);
                        if (isSelfJ) componentViewJ.setBaseAddress(ptrJ);
                        if (isSelfK) componentViewK.setBaseAddress(ptrK);
                        if (isSelfL) componentViewL.setBaseAddress(ptrL);
                        if (isSelfM) componentViewM.setBaseAddress(ptrM);

                        // Views and iter are reused across rows and tables, so the callback must
                        // copy out anything it needs later.
                        callback.accept(iter, i, componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM);

                        ptrA += stepA;
                        ptrB += stepB;
                        ptrC += stepC;
                        ptrD += stepD;
                        ptrE += stepE;
                        ptrF += stepF;
                        ptrG += stepG;
                        ptrH += stepH;
                        ptrI += stepI;
                        ptrJ += stepJ;
                        ptrK += stepK;
                        ptrL += stepL;
                        ptrM += stepM;
                    }
                }
            } finally {
                // Balances enterIteration even when the callback throws.
                this.world.viewCache().exitIteration();
            }
        }
    }

}
