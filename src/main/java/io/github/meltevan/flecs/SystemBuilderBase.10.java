package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. desc is the native system descriptor that each and eachView fill with
 * a run action before build() creates the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    public <A, B, C, D, E, F, G, H, I> FlecsSystem each(Class<A> classA, Class<B> classB, Class<C> classC,
                                                        Class<D> classD, Class<E> classE, Class<F> classF,
                                                        Class<G> classG, Class<H> classH, Class<I> classI,
                                                        Component9WithIterCallback<A, B, C, D, E, F, G, H, I> callback) {
        // Lookups and sizes are resolved once when the system is built. The lambda captures only
        // final values, so the registry is not touched per row.
        Component<A> compA = world.componentRegistry().getComponent(classA);
        Component<B> compB = world.componentRegistry().getComponent(classB);
        Component<C> compC = world.componentRegistry().getComponent(classC);
        Component<D> compD = world.componentRegistry().getComponent(classD);
        Component<E> compE = world.componentRegistry().getComponent(classE);
        Component<F> compF = world.componentRegistry().getComponent(classF);
        Component<G> compG = world.componentRegistry().getComponent(classG);
        Component<H> compH = world.componentRegistry().getComponent(classH);
        Component<I> compI = world.componentRegistry().getComponent(classI);
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        // The run action drives iteration itself through ecs_iter_next, one result per matched
        // table. The stub is allocated in the world arena, so it stays valid as long as that arena
        // does.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            while (flecs_h.ecs_iter_next(iterSegment)) {
                Iter iter = iterFor(iterSegment);
                // Field indices 0 to 8 follow the order of the class arguments. Field n is always
                // read with the size of the n-th class, so the query's terms must be in that same
                // order.
                MemorySegment dataA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                MemorySegment dataB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                MemorySegment dataC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                MemorySegment dataD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                MemorySegment dataE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                MemorySegment dataF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                MemorySegment dataG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                MemorySegment dataH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                MemorySegment dataI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                // A result with count 0 runs the callback zero times. This overload has no
                // tableless fallback.
                int count = ecs_iter_t.count(iterSegment);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);

                for (int i = 0; i < count; i++) {
                    // A zero address means the field has no data for this result, so the callback
                    // gets null instead of a read. Self fields sit at row i * size, e.g. size 8
                    // and row 3 give offset 24. Shared fields always read offset 0.
                    A compValA = dataA.address() == 0 ? null
                            : compA.read(dataA, (isSelfA ? i : 0) * sizeA);
                    B compValB = dataB.address() == 0 ? null
                            : compB.read(dataB, (isSelfB ? i : 0) * sizeB);
                    C compValC = dataC.address() == 0 ? null
                            : compC.read(dataC, (isSelfC ? i : 0) * sizeC);
                    D compValD = dataD.address() == 0 ? null
                            : compD.read(dataD, (isSelfD ? i : 0) * sizeD);
                    E compValE = dataE.address() == 0 ? null
                            : compE.read(dataE, (isSelfE ? i : 0) * sizeE);
                    F compValF = dataF.address() == 0 ? null
                            : compF.read(dataF, (isSelfF ? i : 0) * sizeF);
                    G compValG = dataG.address() == 0 ? null
                            : compG.read(dataG, (isSelfG ? i : 0) * sizeG);
                    H compValH = dataH.address() == 0 ? null
                            : compH.read(dataH, (isSelfH ? i : 0) * sizeH);
                    I compValI = dataI.address() == 0 ? null
                            : compI.read(dataI, (isSelfI ? i : 0) * sizeI);
                    callback.accept(iter, i, compValA, compValB, compValC, compValD, compValE, compValF, compValG, compValH, compValI);
                }
            }
        }, world.arena());
        // The run action must be stored in desc before build() reads the descriptor.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * The view casts are unchecked. VA to VI must match the view type the cache returns for each
     * class, because a mismatch is not detected here.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView> FlecsSystem eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
            Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI,
            ComponentView9Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {

        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        Component<?> compC = world.componentRegistry().getComponent(classC);
        Component<?> compD = world.componentRegistry().getComponent(classD);
        Component<?> compE = world.componentRegistry().getComponent(classE);
        Component<?> compF = world.componentRegistry().getComponent(classF);
        Component<?> compG = world.componentRegistry().getComponent(classG);
        Component<?> compH = world.componentRegistry().getComponent(classH);
        Component<?> compI = world.componentRegistry().getComponent(classI);

        final long stride0 = compA.size();
        final long stride1 = compB.size();
        final long stride2 = compC.size();
        final long stride3 = compD.size();
        final long stride4 = compE.size();
        final long stride5 = compF.size();
        final long stride6 = compG.size();
        final long stride7 = compH.size();
        final long stride8 = compI.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the world the iterator reports, not from the builder's
            // world.
            World stageWorld = iterFor(iterSegment).world();
            // Every enterIteration is paired with exitIteration in finally, so the pair stays
            // balanced even when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused for every row. Only its base
                // address moves, so a callback must not keep a view to use after it returns.
                final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(classA);
                final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(classB);
                final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(classC);
                final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(classD);
                final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(classE);
                final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(classF);
                final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(classG);
                final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(classH);
                final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(classI);
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // Raw field addresses for this table. They serve as starting cursors.
                    long p0 = flecs_h.ecs_field_w_size(iterSegment, stride0, (byte) 0).address();
                    long p1 = flecs_h.ecs_field_w_size(iterSegment, stride1, (byte) 1).address();
                    long p2 = flecs_h.ecs_field_w_size(iterSegment, stride2, (byte) 2).address();
                    long p3 = flecs_h.ecs_field_w_size(iterSegment, stride3, (byte) 3).address();
                    long p4 = flecs_h.ecs_field_w_size(iterSegment, stride4, (byte) 4).address();
                    long p5 = flecs_h.ecs_field_w_size(iterSegment, stride5, (byte) 5).address();
                    long p6 = flecs_h.ecs_field_w_size(iterSegment, stride6, (byte) 6).address();
                    long p7 = flecs_h.ecs_field_w_size(iterSegment, stride7, (byte) 7).address();
                    long p8 = flecs_h.ecs_field_w_size(iterSegment, stride8, (byte) 8).address();
                    int count = ecs_iter_t.count(iterSegment);
                    // A tableless match (e.g. only singleton terms) still runs the callback once
                    if (count == 0 && ecs_iter_t.table(iterSegment).address() == 0L) {
                        // With count forced to 1, the loop runs once with every view at its field
                        // base address.
                        count = 1;
                    }
                    boolean self0 = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);

                    // The per-row step is the component size for self fields and 0 for shared
                    // fields. For example, stride 12 moves a self cursor through p, p+12, p+24.
                    final long d0 = self0 ? stride0 : 0L, d1 = self1 ? stride1 : 0L, d2 = self2 ? stride2 : 0L,
                            d3 = self3 ? stride3 : 0L, d4 = self4 ? stride4 : 0L, d5 = self5 ? stride5 : 0L,
                            d6 = self6 ? stride6 : 0L, d7 = self7 ? stride7 : 0L, d8 = self8 ? stride8 : 0L;

                    long c0 = p0, c1 = p1, c2 = p2, c3 = p3, c4 = p4, c5 = p5, c6 = p6, c7 = p7, c8 = p8;

                    // A shared field points at one value for the whole table, so it is rebased
                    // once here and not per row.
                    if (!self0) viewA.setBaseAddress(c0);
                    if (!self1) viewB.setBaseAddress(c1);
                    if (!self2) viewC.setBaseAddress(c2);
                    if (!self3) viewD.setBaseAddress(c3);
                    if (!self4) viewE.setBaseAddress(c4);
                    if (!self5) viewF.setBaseAddress(c5);
                    if (!self6) viewG.setBaseAddress(c6);
                    if (!self7) viewH.setBaseAddress(c7);
                    if (!self8) viewI.setBaseAddress(c8);

                    for (int i = 0; i < count; i++) {
                        // Self fields are rebased to the current row's cursor before each
                        // callback.
                        if (self0) viewA.setBaseAddress(c0);
                        if (self1) viewB.setBaseAddress(c1);
                        if (self2) viewC.setBaseAddress(c2);
                        if (self3) viewD.setBaseAddress(c3);
                        if (self4) viewE.setBaseAddress(c4);
                        if (self5) viewF.setBaseAddress(c5);
                        if (self6) viewG.setBaseAddress(c6);
                        if (self7) viewH.setBaseAddress(c7);
                        if (self8) viewI.setBaseAddress(c8);

                        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);

                        // Cursors advance after the callback. Shared cursors add 0 and stay put.
                        c0 += d0; c1 += d1; c2 += d2; c3 += d3; c4 += d4;
                        c5 += d5; c6 += d6; c7 += d7; c8 += d8;
                    }
                }
            } finally {
                stageWorld.viewCache().exitIteration();
            }
        }, world.arena());
        // The run action must be stored in desc before build() reads the descriptor.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Same as the overload above, but the callback also gets the entity id of each row. The casts
     * are unchecked under the same rule.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, F, G, H, I,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView> FlecsSystem eachView(
            Class<A> classA, Class<B> classB, Class<C> classC, Class<D> classD,
            Class<E> classE, Class<F> classF, Class<G> classG, Class<H> classH, Class<I> classI,
            ComponentView9WithEntityCallback<VA, VB, VC, VD, VE, VF, VG, VH, VI> callback) {
        Component<?> compA = world.componentRegistry().getComponent(classA);
        Component<?> compB = world.componentRegistry().getComponent(classB);
        Component<?> compC = world.componentRegistry().getComponent(classC);
        Component<?> compD = world.componentRegistry().getComponent(classD);
        Component<?> compE = world.componentRegistry().getComponent(classE);
        Component<?> compF = world.componentRegistry().getComponent(classF);
        Component<?> compG = world.componentRegistry().getComponent(classG);
        Component<?> compH = world.componentRegistry().getComponent(classH);
        Component<?> compI = world.componentRegistry().getComponent(classI);

        final long stride0 = compA.size();
        final long stride1 = compB.size();
        final long stride2 = compC.size();
        final long stride3 = compD.size();
        final long stride4 = compE.size();
        final long stride5 = compF.size();
        final long stride6 = compG.size();
        final long stride7 = compH.size();
        final long stride8 = compI.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Views come from the cache of the world the iterator reports.
            World stageWorld = iterFor(iterSegment).world();
            // exitIteration runs in finally, so the pair stays balanced when the callback throws.
            stageWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and reused across rows. Only its base address
                // changes between calls.
                final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(classA);
                final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(classB);
                final VC viewC = (VC) stageWorld.viewCache().acquireComponentMutView(classC);
                final VD viewD = (VD) stageWorld.viewCache().acquireComponentMutView(classD);
                final VE viewE = (VE) stageWorld.viewCache().acquireComponentMutView(classE);
                final VF viewF = (VF) stageWorld.viewCache().acquireComponentMutView(classF);
                final VG viewG = (VG) stageWorld.viewCache().acquireComponentMutView(classG);
                final VH viewH = (VH) stageWorld.viewCache().acquireComponentMutView(classH);
                final VI viewI = (VI) stageWorld.viewCache().acquireComponentMutView(classI);
                while (flecs_h.ecs_iter_next(iterSegment)) {
                    // The entity id array for this table, indexed by row in step with the
                    // component cursors.
                    MemorySegment entitiesSegment = ecs_iter_t.entities(iterSegment);
                    long p0 = flecs_h.ecs_field_w_size(iterSegment, stride0, (byte) 0).address();
                    long p1 = flecs_h.ecs_field_w_size(iterSegment, stride1, (byte) 1).address();
                    long p2 = flecs_h.ecs_field_w_size(iterSegment, stride2, (byte) 2).address();
                    long p3 = flecs_h.ecs_field_w_size(iterSegment, stride3, (byte) 3).address();
                    long p4 = flecs_h.ecs_field_w_size(iterSegment, stride4, (byte) 4).address();
                    long p5 = flecs_h.ecs_field_w_size(iterSegment, stride5, (byte) 5).address();
                    long p6 = flecs_h.ecs_field_w_size(iterSegment, stride6, (byte) 6).address();
                    long p7 = flecs_h.ecs_field_w_size(iterSegment, stride7, (byte) 7).address();
                    long p8 = flecs_h.ecs_field_w_size(iterSegment, stride8, (byte) 8).address();
                    // A result with count 0 runs the callback zero times. This overload has no
                    // tableless fallback.
                    int count = ecs_iter_t.count(iterSegment);
                    boolean self0 = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                    boolean self1 = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                    boolean self2 = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                    boolean self3 = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                    boolean self4 = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                    boolean self5 = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                    boolean self6 = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                    boolean self7 = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                    boolean self8 = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);

                    // The per-row step is the size for self fields and 0 for shared ones. For
                    // example, size 16 gives p, p+16, p+32.
                    final long d0 = self0 ? stride0 : 0L, d1 = self1 ? stride1 : 0L, d2 = self2 ? stride2 : 0L,
                            d3 = self3 ? stride3 : 0L, d4 = self4 ? stride4 : 0L, d5 = self5 ? stride5 : 0L,
                            d6 = self6 ? stride6 : 0L, d7 = self7 ? stride7 : 0L, d8 = self8 ? stride8 : 0L;

                    long c0 = p0, c1 = p1, c2 = p2, c3 = p3, c4 = p4, c5 = p5, c6 = p6, c7 = p7, c8 = p8;

                    // A shared field is rebased once per table, since its value is the same for
                    // every row.
                    if (!self0) viewA.setBaseAddress(c0);
                    if (!self1) viewB.setBaseAddress(c1);
                    if (!self2) viewC.setBaseAddress(c2);
                    if (!self3) viewD.setBaseAddress(c3);
                    if (!self4) viewE.setBaseAddress(c4);
                    if (!self5) viewF.setBaseAddress(c5);
                    if (!self6) viewG.setBaseAddress(c6);
                    if (!self7) viewH.setBaseAddress(c7);
                    if (!self8) viewI.setBaseAddress(c8);

                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values read as longs at row i.
                        long entityId = entitiesSegment.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // Self fields are rebased to the current row before the callback.
                        if (self0) viewA.setBaseAddress(c0);
                        if (self1) viewB.setBaseAddress(c1);
                        if (self2) viewC.setBaseAddress(c2);
                        if (self3) viewD.setBaseAddress(c3);
                        if (self4) viewE.setBaseAddress(c4);
                        if (self5) viewF.setBaseAddress(c5);
                        if (self6) viewG.setBaseAddress(c6);
                        if (self7) viewH.setBaseAddress(c7);
                        if (self8) viewI.setBaseAddress(c8);
                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI);
                        // Cursors advance after the callback. Shared cursors add 0.
                        c0 += d0; c1 += d1; c2 += d2; c3 += d3; c4 += d4;
                        c5 += d5; c6 += d6; c7 += d7; c8 += d8;
                    }
                }
            } finally { stageWorld.viewCache().exitIteration(); }
        }, world.arena());

        // The run action must be stored in desc before build() reads the descriptor.
        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

}
