package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared base for query wrappers. It holds the owning world and the native query handle, and
 * provides the typed iteration helpers that walk the query's result tables.
 */
public abstract class QueryBase {

    protected final World world;

    /**
     * Native query handle passed to ecs_query_iter. Every iteration in this class starts from it.
     */
    protected final MemorySegment querySeg;

    /**
     * Returns the id of the first entity whose views satisfy the predicate, or 0 when no row does.
     * The component classes must follow the query's term order, because class A is read from field
     * 0, B from field 1, and so on up to M at field 12.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView> long findView(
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
            ComponentView13Predicate<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> predicate) {
        // Runs before any native call, so a destroyed query never reaches flecs.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is released when the try block
        // ends. It must not escape this call or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced, and calling ecs_iter_next on it would
            // touch invalid memory.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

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

            // Sizes are looked up once per call, not once per table. They serve both as field
            // element sizes and as row strides.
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

            // Marks the view cache as in use for the length of the loop. The finally block always
            // pairs it with exitIteration, even when the predicate throws.
            world.viewCache().enterIteration();
            try {
                // Each class gets one view for the whole call, and the view is re-pointed at every
                // row. A predicate that keeps a view after returning will see it move to later
                // rows.
                VA componentViewA = (VA) this.world.viewCache().acquireComponentMutView(componentClassA);
                VB componentViewB = (VB) this.world.viewCache().acquireComponentMutView(componentClassB);
                VC componentViewC = (VC) this.world.viewCache().acquireComponentMutView(componentClassC);
                VD componentViewD = (VD) this.world.viewCache().acquireComponentMutView(componentClassD);
                VE componentViewE = (VE) this.world.viewCache().acquireComponentMutView(componentClassE);
                VF componentViewF = (VF) this.world.viewCache().acquireComponentMutView(componentClassF);
                VG componentViewG = (VG) this.world.viewCache().acquireComponentMutView(componentClassG);
                VH componentViewH = (VH) this.world.viewCache().acquireComponentMutView(componentClassH);
                VI componentViewI = (VI) this.world.viewCache().acquireComponentMutView(componentClassI);
                VJ componentViewJ = (VJ) this.world.viewCache().acquireComponentMutView(componentClassJ);
                VK componentViewK = (VK) this.world.viewCache().acquireComponentMutView(componentClassK);
                VL componentViewL = (VL) this.world.viewCache().acquireComponentMutView(componentClassL);
                VM componentViewM = (VM) this.world.viewCache().acquireComponentMutView(componentClassM);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entities = ecs_iter_t.entities(iterSeg);

                    // Field indexes follow term order. Each base address points at the first row
                    // of that field in the current table.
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

                    // Row count of the current result. When it is 0, the inner loop never runs for
                    // this result.
                    int count = ecs_iter_t.count(iterSeg);

                    // Self fields have one value per row. Other fields, such as those matched on
                    // another entity, have a single value for the whole result.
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

                    // Fields not owned by the entity itself share one value for every row.
                    long strideA = isSelfA ? sizeA : 0;
                    long currentA = baseA;
                    // Shared values are set once per result here, so the row loop only has to move
                    // the self fields.
                    if (!isSelfA) componentViewA.setBaseAddress(baseA);

                    long strideB = isSelfB ? sizeB : 0;
                    long currentB = baseB;
                    if (!isSelfB) componentViewB.setBaseAddress(baseB);

                    long strideC = isSelfC ? sizeC : 0;
                    long currentC = baseC;
                    if (!isSelfC) componentViewC.setBaseAddress(baseC);

                    long strideD = isSelfD ? sizeD : 0;
                    long currentD = baseD;
                    if (!isSelfD) componentViewD.setBaseAddress(baseD);

                    long strideE = isSelfE ? sizeE : 0;
                    long currentE = baseE;
                    if (!isSelfE) componentViewE.setBaseAddress(baseE);

                    long strideF = isSelfF ? sizeF : 0;
                    long currentF = baseF;
                    if (!isSelfF) componentViewF.setBaseAddress(baseF);

                    long strideG = isSelfG ? sizeG : 0;
                    long currentG = baseG;
                    if (!isSelfG) componentViewG.setBaseAddress(baseG);

                    long strideH = isSelfH ? sizeH : 0;
                    long currentH = baseH;
                    if (!isSelfH) componentViewH.setBaseAddress(baseH);

                    long strideI = isSelfI ? sizeI : 0;
                    long currentI = baseI;
                    if (!isSelfI) componentViewI.setBaseAddress(baseI);

                    long strideJ = isSelfJ ? sizeJ : 0;
                    long currentJ = baseJ;
                    if (!isSelfJ) componentViewJ.setBaseAddress(baseJ);

                    long strideK = isSelfK ? sizeK : 0;
                    long currentK = baseK;
                    if (!isSelfK) componentViewK.setBaseAddress(baseK);

                    long strideL = isSelfL ? sizeL : 0;
                    long currentL = baseL;
                    if (!isSelfL) componentViewL.setBaseAddress(baseL);

                    long strideM = isSelfM ? sizeM : 0;
                    long currentM = baseM;
                    if (!isSelfM) componentViewM.setBaseAddress(baseM);

                    for (int i = 0; i < count; i++) {
                        // Views must point at the current row before the predicate runs. Advancing
                        // the addresses happens only after the test, so row i is always the one
                        // tested.
                        if (isSelfA) componentViewA.setBaseAddress(currentA);
                        if (isSelfB) componentViewB.setBaseAddress(currentB);
                        if (isSelfC) componentViewC.setBaseAddress(currentC);
                        if (isSelfD) componentViewD.setBaseAddress(currentD);
                        if (isSelfE) componentViewE.setBaseAddress(currentE);
                        if (isSelfF) componentViewF.setBaseAddress(currentF);
                        if (isSelfG) componentViewG.setBaseAddress(currentG);
                        if (isSelfH) componentViewH.setBaseAddress(currentH);
                        if (isSelfI) componentViewI.setBaseAddress(currentI);
                        if (isSelfJ) componentViewJ.setBaseAddress(currentJ);
                        if (isSelfK) componentViewK.setBaseAddress(currentK);
                        if (isSelfL) componentViewL.setBaseAddress(currentL);
                        if (isSelfM) componentViewM.setBaseAddress(currentM);

                        if (predicate.test(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM)) {
                            // Stopping early leaves the iterator unfinished, so it is finalized
                            // here. When ecs_iter_next returns false, flecs has already cleaned
                            // the iterator up, which is why the normal exit path does not call
                            // this.
                            flecs_h.ecs_iter_fini(iterSeg);
                            // The entities array is indexed by the same row number as the
                            // component fields.
                            return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        }

                        // Adds nothing for shared fields, so their views stay on the single value.
                        currentA += strideA;
                        currentB += strideB;
                        currentC += strideC;
                        currentD += strideD;
                        currentE += strideE;
                        currentF += strideF;
                        currentG += strideG;
                        currentH += strideH;
                        currentI += strideI;
                        currentJ += strideJ;
                        currentK += strideK;
                        currentL += strideL;
                        currentM += strideM;
                    }
                }
            } finally {
                this.world.viewCache().exitIteration();
            }
        }
        // Reached only after every result has been tested with no match. Entity id 0 is never a
        // valid flecs entity, so it signals "not found".
        return 0L;
    }

    /**
     * Calls the callback once per matched row with component values read from native memory. The
     * class order must match the query's terms, because class A maps to field 0 and class N to
     * field 13.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Component14Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {
        // Runs before any native call, so a destroyed query never reaches flecs.
        checkDestroyed();
        // The iterator struct is owned by this confined arena and freed when the try block ends.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);
            // A zero address means no iterator was produced and it must not be advanced.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
            Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = world.componentRegistry().getComponent(componentClassN);

            // Sizes are fetched once per call. Each one is used both to request the field and to
            // compute the byte offset of a row.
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

            // The loop runs until flecs reports no more results, at which point flecs has finished
            // the iterator itself.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Field segments are re-fetched for every result, because each table keeps its
                // columns at different addresses.
                MemorySegment fieldASeg = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldBSeg = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldCSeg = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldDSeg = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldESeg = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldFSeg = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldGSeg = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldHSeg = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldISeg = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJSeg = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldKSeg = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldLSeg = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldMSeg = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldNSeg = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                int count = ecs_iter_t.count(iterSeg);

                // A result without a table still invokes the callback once.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }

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

                for (int i = 0; i < count; i++) {
                    // A zero field address means the term has no data for this result, so the
                    // callback gets null for that component. Worked offset: a self field with i =
                    // 2 and sizeA = 12 reads at byte 24, while a non-self field always reads at
                    // byte 0.
                    A componentInstanceA = fieldASeg.address() == 0 ? null : componentA.read(fieldASeg, (isSelfA ? i : 0) * sizeA);
                    B componentInstanceB = fieldBSeg.address() == 0 ? null : componentB.read(fieldBSeg, (isSelfB ? i : 0) * sizeB);
                    C componentInstanceC = fieldCSeg.address() == 0 ? null : componentC.read(fieldCSeg, (isSelfC ? i : 0) * sizeC);
                    D componentInstanceD = fieldDSeg.address() == 0 ? null : componentD.read(fieldDSeg, (isSelfD ? i : 0) * sizeD);
                    E componentInstanceE = fieldESeg.address() == 0 ? null : componentE.read(fieldESeg, (isSelfE ? i : 0) * sizeE);
                    F componentInstanceF = fieldFSeg.address() == 0 ? null : componentF.read(fieldFSeg, (isSelfF ? i : 0) * sizeF);
                    G componentInstanceG = fieldGSeg.address() == 0 ? null : componentG.read(fieldGSeg, (isSelfG ? i : 0) * sizeG);
                    H componentInstanceH = fieldHSeg.address() == 0 ? null : componentH.read(fieldHSeg, (isSelfH ? i : 0) * sizeH);
                    I componentInstanceI = fieldISeg.address() == 0 ? null : componentI.read(fieldISeg, (isSelfI ? i : 0) * sizeI);
                    J componentInstanceJ = fieldJSeg.address() == 0 ? null : componentJ.read(fieldJSeg, (isSelfJ ? i : 0) * sizeJ);
                    K componentInstanceK = fieldKSeg.address() == 0 ? null : componentK.read(fieldKSeg, (isSelfK ? i : 0) * sizeK);
                    L componentInstanceL = fieldLSeg.address() == 0 ? null : componentL.read(fieldLSeg, (isSelfL ? i : 0) * sizeL);
                    M componentInstanceM = fieldMSeg.address() == 0 ? null : componentM.read(fieldMSeg, (isSelfM ? i : 0) * sizeM);
                    N componentInstanceN = fieldNSeg.address() == 0 ? null : componentN.read(fieldNSeg, (isSelfN ? i : 0) * sizeN);
                    // Argument order matches the class order, so the instance read from field 0 is
                    // always the first argument.
                    callback.accept(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN);
                }
            }
        }
    }
}
