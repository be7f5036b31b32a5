package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base builder for constructing systems with components bindings.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * Native system descriptor. Each terminal each/eachView call writes its run action into it
     * just before calling build().
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that calls back once per matched row with the entity id and copies of A, B
     * and C read through Component.read. A component whose field has no data arrives as null.
     */
    public <A, B, C> FlecsSystem each(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            Component3WithEntityCallback<A, B, C> callback) {
        Component<A> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<B> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<C> componentInfoC = world.componentRegistry().getComponent(componentCType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does. A shorter-lived arena could free it while the system can still run.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                // Field indices 0, 1 and 2 follow the order of the query terms, so the terms must
                // list A, B and C in that order.
                MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);

                int count = ecs_iter_t.count(iterSeg);

                // A self field holds one value per row, laid out back to back. A field that is not
                // self holds a single value that every row shares, so it is always read at offset
                // 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                for (int i = 0; i < count; i++) {
                    long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Self fields are read at i * sizeA, e.g. sizeA = 12 and i = 3 gives offset
                    // 36. A zero address means the field has no data, so null is passed.
                    A a = rawA.address() == 0L ? null :
                            componentInfoA.read(rawA, isSelfA ? (i * sizeA) : 0);
                    B b = rawB.address() == 0L ? null :
                            componentInfoB.read(rawB, isSelfB ? (i * sizeB) : 0);
                    C c = rawC.address() == 0L ? null :
                            componentInfoC.read(rawC, isSelfC ? (i * sizeC) : 0);

                    callback.accept(entityId, a, b, c);
                }
            }
        }, world.arena());

        // The run action must be in desc before build() is called, since build() produces the
        // system from this builder.
        ecs_system_desc_t.run(desc, callbackStub);

        return build();
    }

    /**
     * Same as the entity variant, except the callback gets the current Iter and the row index
     * instead of the entity id.
     */
    public <A, B, C> FlecsSystem each(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            Component3WithIterCallback<A, B, C> callback) {
        Component<A> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<B> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<C> componentInfoC = world.componentRegistry().getComponent(componentCType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // A new Iter is made for each batch returned by ecs_iter_next, so it only
                // describes the rows of that batch.
                Iter iterable = iterFor(iterSeg);

                MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);

                int count = ecs_iter_t.count(iterSeg);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                for (int i = 0; i < count; i++) {
                    A a = rawA.address() == 0L ? null :
                            componentInfoA.read(rawA, isSelfA ? (i * sizeA) : 0);
                    B b = rawB.address() == 0L ? null :
                            componentInfoB.read(rawB, isSelfB ? (i * sizeB) : 0);
                    C c = rawC.address() == 0L ? null :
                            componentInfoC.read(rawC, isSelfC ? (i * sizeC) : 0);

                    // i is the row within the current batch, not a global index.
                    callback.accept(iterable, i, a, b, c);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);

        return build();
    }

    /**
     * ComponentView iteration for 3 components.
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> FlecsSystem eachView(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            ComponentView3Callback<VA, VB, VC> callback) {

        Component<?> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<?> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<?> componentInfoC = world.componentRegistry().getComponent(componentCType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            // The world is taken from the iterator, not from the builder's world, so the view
            // cache used belongs to the world this run happens in.
            World insideTaskWorld = iterFor(iterSeg).world();
            // enterIteration is paired with exitIteration in the finally block, so the cache is
            // left balanced even if the callback throws.
            insideTaskWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and then moved over rows with setBaseAddress.
                // The callback must not keep a view after it returns, because its base address
                // will point at a later row.
                VA viewA = (VA) insideTaskWorld.viewCache().acquireComponentMutView(componentAType);
                VB viewB = (VB) insideTaskWorld.viewCache().acquireComponentMutView(componentBType);
                VC viewC = (VC) insideTaskWorld.viewCache().acquireComponentMutView(componentCType);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                    MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                    MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);

                    long rawA_addr = rawA.address();
                    long rawB_addr = rawB.address();
                    long rawC_addr = rawC.address();

                    int count = ecs_iter_t.count(iterSeg);

                    // Without a table the callback still runs once.
                    if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) {
                        count = 1;
                    }

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                    // A self field moves forward by its size on each row. With rawA_addr = 1000
                    // and sizeA = 12, rows map to 1000, 1012, 1024 and so on. A field that is not
                    // self has stride 0.
                    long currentA = isSelfA ? rawA_addr : 0L;
                    long strideA = isSelfA ? sizeA : 0L;
                    // A shared value does not depend on the row, so its view is pointed at it once
                    // per batch, outside the row loop.
                    if (!isSelfA) viewA.setBaseAddress(rawA_addr);

                    long currentB = isSelfB ? rawB_addr : 0L;
                    long strideB = isSelfB ? sizeB : 0L;
                    if (!isSelfB) viewB.setBaseAddress(rawB_addr);

                    long currentC = isSelfC ? rawC_addr : 0L;
                    long strideC = isSelfC ? sizeC : 0L;
                    if (!isSelfC) viewC.setBaseAddress(rawC_addr);

                    for (int i = 0; i < count; i++) {
                        // A self view is repositioned before each callback because the previous
                        // iteration moved its pointer on.
                        if (isSelfA) viewA.setBaseAddress(currentA);
                        if (isSelfB) viewB.setBaseAddress(currentB);
                        if (isSelfC) viewC.setBaseAddress(currentC);

                        // The same three view objects are passed on every call. Only their base
                        // addresses differ.
                        callback.accept(viewA, viewB, viewC);

                        currentA += strideA;
                        currentB += strideB;
                        currentC += strideC;
                    }
                }
            } finally {
                // This runs on every exit path, including exceptions from the callback or from
                // ecs_iter_next.
                insideTaskWorld.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * ComponentView iteration with entity for 3 components.
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> FlecsSystem eachView(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            ComponentView3WithEntityCallback<VA, VB, VC> callback) {

        Component<?> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<?> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<?> componentInfoC = world.componentRegistry().getComponent(componentCType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            // Same view-cache handling as the view variant without the entity id.
            World insideTaskWorld = iterFor(iterSeg).world();
            insideTaskWorld.viewCache().enterIteration();
            try {
                VA viewA = (VA) insideTaskWorld.viewCache().acquireComponentMutView(componentAType);
                VB viewB = (VB) insideTaskWorld.viewCache().acquireComponentMutView(componentBType);
                VC viewC = (VC) insideTaskWorld.viewCache().acquireComponentMutView(componentCType);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                    MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                    MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                    MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);

                    long rawA_addr = rawA.address();
                    long rawB_addr = rawB.address();
                    long rawC_addr = rawC.address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                    long currentA = isSelfA ? rawA_addr : 0L;
                    long strideA = isSelfA ? sizeA : 0L;
                    if (!isSelfA) viewA.setBaseAddress(rawA_addr);

                    long currentB = isSelfB ? rawB_addr : 0L;
                    long strideB = isSelfB ? sizeB : 0L;
                    if (!isSelfB) viewB.setBaseAddress(rawB_addr);

                    long currentC = isSelfC ? rawC_addr : 0L;
                    long strideC = isSelfC ? sizeC : 0L;
                    if (!isSelfC) viewC.setBaseAddress(rawC_addr);

                    for (int i = 0; i < count; i++) {
                        // The entity id is read at the same row index i that positions the self
                        // views.
                        long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (isSelfA) viewA.setBaseAddress(currentA);
                        if (isSelfB) viewB.setBaseAddress(currentB);
                        if (isSelfC) viewC.setBaseAddress(currentC);

                        callback.accept(entityId, viewA, viewB, viewC);

                        currentA += strideA;
                        currentB += strideB;
                        currentC += strideC;
                    }
                }
            } finally {
                insideTaskWorld.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * ComponentView iteration with Iter for 3 components.
     */
    public <A, B, C, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView> FlecsSystem eachView(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            ComponentView3WithIterCallback<VA, VB, VC> callback) {

        Component<?> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<?> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<?> componentInfoC = world.componentRegistry().getComponent(componentCType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            World insideTaskWorld = iterFor(iterSeg).world();
            insideTaskWorld.viewCache().enterIteration();
            try {
                VA viewA = (VA) insideTaskWorld.viewCache().acquireComponentMutView(componentAType);
                VB viewB = (VB) insideTaskWorld.viewCache().acquireComponentMutView(componentBType);
                VC viewC = (VC) insideTaskWorld.viewCache().acquireComponentMutView(componentCType);

                while (flecs_h.ecs_iter_next(iterSeg)) {
                    // The Iter is rebuilt for each batch so that it matches the row indices passed
                    // alongside it.
                    Iter iterable = iterFor(iterSeg);
                    MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                    MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                    MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);

                    long rawA_addr = rawA.address();
                    long rawB_addr = rawB.address();
                    long rawC_addr = rawC.address();

                    int count = ecs_iter_t.count(iterSeg);

                    boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                    boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                    boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);

                    long currentA = isSelfA ? rawA_addr : 0L;
                    long strideA = isSelfA ? sizeA : 0L;
                    if (!isSelfA) viewA.setBaseAddress(rawA_addr);

                    long currentB = isSelfB ? rawB_addr : 0L;
                    long strideB = isSelfB ? sizeB : 0L;
                    if (!isSelfB) viewB.setBaseAddress(rawB_addr);

                    long currentC = isSelfC ? rawC_addr : 0L;
                    long strideC = isSelfC ? sizeC : 0L;
                    if (!isSelfC) viewC.setBaseAddress(rawC_addr);

                    for (int i = 0; i < count; i++) {
                        if (isSelfA) viewA.setBaseAddress(currentA);
                        if (isSelfB) viewB.setBaseAddress(currentB);
                        if (isSelfC) viewC.setBaseAddress(currentC);

                        // The views are positioned at row i of the same batch that iterable
                        // describes.
                        callback.accept(iterable, i, viewA, viewB, viewC);

                        currentA += strideA;
                        currentB += strideB;
                        currentC += strideC;
                    }
                }
            } finally {
                insideTaskWorld.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Four-component variant that passes only the component copies. Shared and missing fields are
     * handled the same way as in the three-component variants.
     */
    public <A, B, C, D> FlecsSystem each(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            Class<D> componentDType,
            Component4Callback<A, B, C, D> callback) {
        Component<A> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<B> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<C> componentInfoC = world.componentRegistry().getComponent(componentCType);
        Component<D> componentInfoD = world.componentRegistry().getComponent(componentDType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();
        long sizeD = componentInfoD.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {

                MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                // Index 3 is the fourth query term, so D has to be the fourth term.
                MemorySegment rawD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);
                // A batch with no rows and no table still gets one callback, at row 0. This
                // variant never reads the entities array, so that row needs no entity id.
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0L) count = 1;

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                for (int i = 0; i < count; i++) {
                    // sizeA is a long, so i * sizeA is computed as a long and a large row index
                    // cannot overflow int arithmetic.
                    A a = rawA.address() == 0L ? null : componentInfoA.read(rawA, isSelfA ? i * sizeA : 0);
                    B b = rawB.address() == 0L ? null : componentInfoB.read(rawB, isSelfB ? i * sizeB : 0);
                    C c = rawC.address() == 0L ? null : componentInfoC.read(rawC, isSelfC ? i * sizeC : 0);
                    D d = rawD.address() == 0L ? null : componentInfoD.read(rawD, isSelfD ? i * sizeD : 0);

                    callback.accept(a, b, c, d);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Four components plus the entity id. Rows come only from ecs_iter_t.count, with no forced
     * single run when there is no table.
     */
    public <A, B, C, D> FlecsSystem each(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            Class<D> componentDType,
            Component4WithEntityCallback<A, B, C, D> callback) {
        Component<A> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<B> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<C> componentInfoC = world.componentRegistry().getComponent(componentCType);
        Component<D> componentInfoD = world.componentRegistry().getComponent(componentDType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();
        long sizeD = componentInfoD.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entitiesSeg = ecs_iter_t.entities(iterSeg);

                MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment rawD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                for (int i = 0; i < count; i++) {
                    // The entities array is indexed by the same i that is used for the component
                    // offsets.
                    long entityId = entitiesSeg.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A a = rawA.address() == 0L ? null : componentInfoA.read(rawA, isSelfA ? i * sizeA : 0);
                    B b = rawB.address() == 0L ? null : componentInfoB.read(rawB, isSelfB ? i * sizeB : 0);
                    C c = rawC.address() == 0L ? null : componentInfoC.read(rawC, isSelfC ? i * sizeC : 0);
                    D d = rawD.address() == 0L ? null : componentInfoD.read(rawD, isSelfD ? i * sizeD : 0);

                    callback.accept(entityId, a, b, c, d);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }

    /**
     * Four components plus Iter and row index. The same Iter is shared by every row of one batch.
     */
    public <A, B, C, D> FlecsSystem each(
            Class<A> componentAType,
            Class<B> componentBType,
            Class<C> componentCType,
            Class<D> componentDType,
            Component4WithIterCallback<A, B, C, D> callback) {
        Component<A> componentInfoA = world.componentRegistry().getComponent(componentAType);
        Component<B> componentInfoB = world.componentRegistry().getComponent(componentBType);
        Component<C> componentInfoC = world.componentRegistry().getComponent(componentCType);
        Component<D> componentInfoD = world.componentRegistry().getComponent(componentDType);

        long sizeA = componentInfoA.size();
        long sizeB = componentInfoB.size();
        long sizeC = componentInfoC.size();
        long sizeD = componentInfoD.size();

        MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The Iter is created once per batch, before any row of that batch is read.
                Iter iterable = iterFor(iterSeg);

                MemorySegment rawA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment rawB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment rawC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment rawD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);

                int count = ecs_iter_t.count(iterSeg);

                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);

                for (int i = 0; i < count; i++) {
                    A a = rawA.address() == 0L ? null : componentInfoA.read(rawA, isSelfA ? i * sizeA : 0);
                    B b = rawB.address() == 0L ? null : componentInfoB.read(rawB, isSelfB ? i * sizeB : 0);
                    C c = rawC.address() == 0L ? null : componentInfoC.read(rawC, isSelfC ? i * sizeC : 0);
                    D d = rawD.address() == 0L ? null : componentInfoD.read(rawD, isSelfD ? i * sizeD : 0);

                    callback.accept(iterable, i, a, b, c, d);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, callbackStub);
        return build();
    }
}
