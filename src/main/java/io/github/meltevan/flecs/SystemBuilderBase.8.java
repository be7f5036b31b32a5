package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders that keeps the native system descriptor in desc. Each method here sets
 * the descriptor's run action and then calls build(), so the query terms must already be declared
 * on this builder.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system whose callback gets the iterator, the row index and one Java object per
     * component, read from native memory. Field indexes 0 to 7 are matched to the classes A to H
     * in order, so the first eight terms must be declared in that same order.
     */
    public <A, B, C, D, E, F, G, H> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Class<G> componentClassG,
            Class<H> componentClassH,
            Component8WithIterCallback<A, B, C, D, E, F, G, H> callback) {

        // Components are resolved once, when the system is built, not on each run.
        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<H> componentH = world.componentRegistry().getComponent(componentClassH);

        // The sizes are copied into final locals so that the upcall lambda can capture them. They
        // also set the stride between rows within a field.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();

        // The run action drives the iteration itself by calling ecs_iter_next until it returns
        // false. The callback runs once for every row of every result.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // A new Iter is fetched for each result, so the callback's Iter always matches the
                // current batch.
                Iter iter = this.iterFor(iterSegment);

                // The size passed for field n must be the size of the nth component. A wrong size
                // or order makes the read use the wrong column layout.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);

                int count = ecs_iter_t.count(iterSegment);
                // A field that is not self has one shared value, for example one that is
                // inherited, rather than one value per row.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);

                for (int i = 0; i < count; i++) {
                    // A field address of 0 means no data for this field, and the callback gets
                    // null. The offset is the row times the size for self fields and 0 for shared
                    // ones. For example, with size 16, row 3 reads offset 48 when self and offset
                    // 0 when shared.
                    A componentTypeA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA?i:0) * sizeA);
                    B componentTypeB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB?i:0) * sizeB);
                    C componentTypeC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC?i:0) * sizeC);
                    D componentTypeD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD?i:0) * sizeD);
                    E componentTypeE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE?i:0) * sizeE);
                    F componentTypeF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF?i:0) * sizeF);
                    G componentTypeG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG?i:0) * sizeG);
                    H componentTypeH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH?i:0) * sizeH);

                    callback.accept(iter, i, componentTypeA, componentTypeB, componentTypeC, componentTypeD, componentTypeE, componentTypeF, componentTypeG, componentTypeH);
                }
            }
        }, world.arena());

        // The stub was allocated in world.arena(), so the run action stays callable only while
        // that arena is open.
        ecs_system_desc_t.run(this.desc, callbackStub);

        return build();
    }
    /**
     * Same as each, but the callback gets reusable views over native memory instead of copied
     * objects. Each view is moved from row to row, so a view passed to the callback holds one row
     * only during that call. A reference kept after the call will point at later rows.
     */
    public <A, B, C, D, E, F, G, H,
           VA extends ComponentView,
           VB extends ComponentView,
           VC extends ComponentView,
           VD extends ComponentView,
           VE extends ComponentView,
           VF extends ComponentView,
           VG extends ComponentView,
           VH extends ComponentView>
        FlecsSystem eachView(
            Class<A> componentClassA, Class<B> componentClassB,
            Class<C> componentClassC, Class<D> componentClassD,
            Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH,
            ComponentView8Callback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {

        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            Iter iter = this.iterFor(iterSegment);
            World w = iter.world();

            // exitIteration runs in finally, so it is balanced even when ecs_iter_next or the
            // callback throws.
            w.viewCache().enterIteration();
            try {
                // The eight views are acquired once per run and reused for every result and row.
                // The unchecked casts assume that the callback's view types match the views
                // returned for A to H. A mismatch surfaces as a ClassCastException inside the
                // callback.
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) w.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) w.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) w.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) w.viewCache().acquireComponentMutView(componentClassH);

                while (flecs_h.ecs_iter_next(iterSegment)) {
                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();
                    int count = ecs_iter_t.count(iterSegment);

                    // A result without a table still runs the callback once
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0) {
                        count = 1;
                    }

                    // As in each, a field that is not self has one shared value for every row.
                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);

                    // A stride of 0 keeps addr at the base for shared fields, so every row sees
                    // the same value. For self fields with size 12, rows 0, 1 and 2 sit at base,
                    // base+12 and base+24.
                    long strideA = isSelfA ? sizeA : 0;
                    long addrA = baseA;
                    // A shared field's view is positioned once for the whole batch. Inside the
                    // loop only self fields are moved.
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    long strideB = isSelfB ? sizeB : 0;
                    long addrB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    long strideC = isSelfC ? sizeC : 0;
                    long addrC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    long strideD = isSelfD ? sizeD : 0;
                    long addrD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    long strideE = isSelfE ? sizeE : 0;
                    long addrE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    long strideF = isSelfF ? sizeF : 0;
                    long addrF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    long strideG = isSelfG ? sizeG : 0;
                    long addrG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    long strideH = isSelfH ? sizeH : 0;
                    long addrH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    for (int i = 0; i < count; i++) {
                        // Each self view is moved to the current row before the callback, because
                        // the previous call left it on the row before.
                        if (isSelfA) viewA.setBaseAddress(addrA);
                        if (isSelfB) viewB.setBaseAddress(addrB);
                        if (isSelfC) viewC.setBaseAddress(addrC);
                        if (isSelfD) viewD.setBaseAddress(addrD);
                        if (isSelfE) viewE.setBaseAddress(addrE);
                        if (isSelfF) viewF.setBaseAddress(addrF);
                        if (isSelfG) viewG.setBaseAddress(addrG);
                        if (isSelfH) viewH.setBaseAddress(addrH);

                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH);

                        // The addresses advance after the callback, so row 0 uses the base address
                        // exactly.
                        addrA += strideA;
                        addrB += strideB;
                        addrC += strideC;
                        addrD += strideD;
                        addrE += strideE;
                        addrF += strideF;
                        addrG += strideG;
                        addrH += strideH;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
    /**
     * Same as the view-only eachView, but it also passes each row's entity id.
     */
    public <A, B, C, D, E, F, G, H,
        VA extends ComponentView,
        VB extends ComponentView,
        VC extends ComponentView,
        VD extends ComponentView,
        VE extends ComponentView,
        VF extends ComponentView,
        VG extends ComponentView,
        VH extends ComponentView>
    FlecsSystem eachView(
        Class<A> componentClassA, Class<B> componentClassB,
        Class<C> componentClassC, Class<D> componentClassD,
        Class<E> componentClassE, Class<F> componentClassF,
        Class<G> componentClassG, Class<H> componentClassH,
        ComponentView8WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {

        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = world.componentRegistry().getComponent(componentClassE);
        Component<?> componentF = world.componentRegistry().getComponent(componentClassF);
        Component<?> componentG = world.componentRegistry().getComponent(componentClassG);
        Component<?> componentH = world.componentRegistry().getComponent(componentClassH);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            Iter iter = this.iterFor(iterSegment);
            World w = iter.world();

            w.viewCache().enterIteration();
            try {
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) w.viewCache().acquireComponentMutView(componentClassE);
                VF viewF = (VF) w.viewCache().acquireComponentMutView(componentClassF);
                VG viewG = (VG) w.viewCache().acquireComponentMutView(componentClassG);
                VH viewH = (VH) w.viewCache().acquireComponentMutView(componentClassH);

                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The entity ids are read from the iterator's entities array, one 64-bit id
                    // per row, indexed like the self fields.
                    MemorySegment entitiesArray = ecs_iter_t.entities(iterSegment);

                    long baseA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3).address();
                    long baseE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4).address();
                    long baseF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5).address();
                    long baseG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6).address();
                    long baseH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7).address();

                    // There is no adjustment for results without a table here. When count is 0,
                    // the callback does not run for that result.
                    int count = ecs_iter_t.count(iterSegment);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);

                    long strideA = isSelfA ? sizeA : 0;
                    long addrA = baseA;
                    if (!isSelfA) viewA.setBaseAddress(baseA);

                    long strideB = isSelfB ? sizeB : 0;
                    long addrB = baseB;
                    if (!isSelfB) viewB.setBaseAddress(baseB);

                    long strideC = isSelfC ? sizeC : 0;
                    long addrC = baseC;
                    if (!isSelfC) viewC.setBaseAddress(baseC);

                    long strideD = isSelfD ? sizeD : 0;
                    long addrD = baseD;
                    if (!isSelfD) viewD.setBaseAddress(baseD);

                    long strideE = isSelfE ? sizeE : 0;
                    long addrE = baseE;
                    if (!isSelfE) viewE.setBaseAddress(baseE);

                    long strideF = isSelfF ? sizeF : 0;
                    long addrF = baseF;
                    if (!isSelfF) viewF.setBaseAddress(baseF);

                    long strideG = isSelfG ? sizeG : 0;
                    long addrG = baseG;
                    if (!isSelfG) viewG.setBaseAddress(baseG);

                    long strideH = isSelfH ? sizeH : 0;
                    long addrH = baseH;
                    if (!isSelfH) viewH.setBaseAddress(baseH);

                    for (int i = 0; i < count; i++) {
                        // The id is read before the views are moved, using the same row index i.
                        long entityId = entitiesArray.getAtIndex(ValueLayout.JAVA_LONG, i);

                        if (isSelfA) viewA.setBaseAddress(addrA);
                        if (isSelfB) viewB.setBaseAddress(addrB);
                        if (isSelfC) viewC.setBaseAddress(addrC);
                        if (isSelfD) viewD.setBaseAddress(addrD);
                        if (isSelfE) viewE.setBaseAddress(addrE);
                        if (isSelfF) viewF.setBaseAddress(addrF);
                        if (isSelfG) viewG.setBaseAddress(addrG);
                        if (isSelfH) viewH.setBaseAddress(addrH);

                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH);

                        addrA += strideA;
                        addrB += strideB;
                        addrC += strideC;
                        addrD += strideD;
                        addrE += strideE;
                        addrF += strideF;
                        addrG += strideG;
                        addrH += strideH;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());

        // As in each, the stub's lifetime is bound to world.arena().
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }
}
