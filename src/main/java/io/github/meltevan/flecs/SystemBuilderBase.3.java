package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Turns typed callbacks into a flecs run action. Each overload wraps its callback in a native stub
 * that walks every matched batch and row itself, stores the stub in desc, and builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    // view-based iteration: view objects are acquired once per run invocation (not per entity).
    public <A, B, C, D,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            ComponentView4Callback<VA, VB, VC, VD> callback) {

        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();

        // The upcall stub lives in the world's arena and is callable only while that arena is
        // open. Sizes are captured before the stub is made, so the registry is not consulted on
        // every run.
        MemorySegment pStub = ecs_run_action_t.allocate(it -> {
            Iter iter = iterFor(it);
            World w = iter.world();
            // Entering the cache's iteration scope comes before acquiring the views. It is paired
            // with exitIteration in the finally block, so the scope is closed even when the
            // callback or a native call throws.
            w.viewCache().enterIteration();
            try {
                // The cast is unchecked. The declared view type must match what the cache returns
                // for this class, or the ClassCastException surfaces only where the callback uses
                // the view.
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                // Each pass is one matched batch, and count is the number of rows in it. Views
                // keep their identity across batches and are only rebased.
                while (flecs_h.ecs_iter_next(it)) {
                    // Field indexes 0 to 3 follow the argument order, and each is read with the
                    // size of the matching class. The system's terms must therefore list the
                    // components in that same order.
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                    int count = ecs_iter_t.count(it);
                    // a result without a table still runs the callback once
                    if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                        count = 1;
                    }
                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    // For a self field each row has its own value, so the address steps by the
                    // component size per row. A non-self field has one shared value for the whole
                    // batch, so its stride is zero and its view is pointed at it once, here.
                    // Example: with sizeA 16, row 3 of a self field is at baseA + 48.
                    long sA = selfA ? sizeA : 0L;
                    long addrA = baseA;
                    // The shared value's address is fixed for this batch, so rebinding the view
                    // per row would be redundant.
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long sB = selfB ? sizeB : 0L;
                    long addrB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long sC = selfC ? sizeC : 0L;
                    long addrC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long sD = selfD ? sizeD : 0L;
                    long addrD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    for (int i = 0; i < count; i++) {
                        // The same view object serves every row, so self views must be rebound
                        // before each callback. A callback that keeps a view after returning will
                        // see it move to the next row.
                        if (selfA) viewA.setBaseAddress(addrA);
                        if (selfB) viewB.setBaseAddress(addrB);
                        if (selfC) viewC.setBaseAddress(addrC);
                        if (selfD) viewD.setBaseAddress(addrD);
                        callback.accept(viewA, viewB, viewC, viewD);
                        addrA += sA; addrB += sB; addrC += sC; addrD += sD;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());

        // The run action must be stored in the descriptor before build() creates the system from
        // it.
        ecs_system_desc_t.run(desc, pStub);
        return build();
    }

    // per-entity view-based iteration with entity ID.
    // entity ids are read directly from the iterator's entities array.
    public <A, B, C, D,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            ComponentView4WithEntityCallback<VA, VB, VC, VD> callback) {

        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();

        MemorySegment pStub = ecs_run_action_t.allocate(it -> {
            Iter iter = iterFor(it);
            World w = iter.world();
            w.viewCache().enterIteration();
            try {
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                while (flecs_h.ecs_iter_next(it)) {
                    MemorySegment entities = ecs_iter_t.entities(it);
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                    // Unlike the plain variant, a result with count 0 is not promoted to one row
                    // here. The callback then runs zero times, and the entities array is never
                    // indexed past count.
                    int count = ecs_iter_t.count(it);
                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    long sA = selfA ? sizeA : 0L;
                    long addrA = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long sB = selfB ? sizeB : 0L;
                    long addrB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long sC = selfC ? sizeC : 0L;
                    long addrC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long sD = selfD ? sizeD : 0L;
                    long addrD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    for (int i = 0; i < count; i++) {
                        // Entity ids are 64-bit values, one per row, so index i matches row i of
                        // every self field.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        if (selfA) viewA.setBaseAddress(addrA);
                        if (selfB) viewB.setBaseAddress(addrB);
                        if (selfC) viewC.setBaseAddress(addrC);
                        if (selfD) viewD.setBaseAddress(addrD);
                        callback.accept(entityId, viewA, viewB, viewC, viewD);
                        addrA += sA; addrB += sB; addrC += sC; addrD += sD;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, pStub);
        return build();
    }

    // iter-provided view-based iteration: passes an Iter for each matched batch
    // together with the row index.
    public <A, B, C, D,
            VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            ComponentView4WithIterCallback<VA, VB, VC, VD> callback) {

        Component<?> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = world.componentRegistry().getComponent(componentClassD);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();

        MemorySegment pStub = ecs_run_action_t.allocate(it -> {
            Iter iter = iterFor(it);
            World w = iter.world();
            w.viewCache().enterIteration();
            try {
                VA viewA = (VA) w.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) w.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) w.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) w.viewCache().acquireComponentMutView(componentClassD);
                while (flecs_h.ecs_iter_next(it)) {
                    // A new Iter is wrapped after each ecs_iter_next, so the callback receives the
                    // state of the current batch; i is the row within that batch.
                    Iter batchIter = iterFor(it);
                    long baseA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0).address();
                    long baseB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1).address();
                    long baseC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2).address();
                    long baseD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3).address();
                    // Unlike the plain variant, a result with count 0 is not promoted to one row
                    // here, so the callback runs zero times for it.
                    int count = ecs_iter_t.count(it);
                    boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                    long sA = selfA ? sizeA : 0L;
                    long addrA = baseA;
                    if (!selfA) viewA.setBaseAddress(baseA);
                    long sB = selfB ? sizeB : 0L;
                    long addrB = baseB;
                    if (!selfB) viewB.setBaseAddress(baseB);
                    long sC = selfC ? sizeC : 0L;
                    long addrC = baseC;
                    if (!selfC) viewC.setBaseAddress(baseC);
                    long sD = selfD ? sizeD : 0L;
                    long addrD = baseD;
                    if (!selfD) viewD.setBaseAddress(baseD);
                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(addrA);
                        if (selfB) viewB.setBaseAddress(addrB);
                        if (selfC) viewC.setBaseAddress(addrC);
                        if (selfD) viewD.setBaseAddress(addrD);
                        callback.accept(batchIter, i, viewA, viewB, viewC, viewD);
                        addrA += sA; addrB += sB; addrC += sC; addrD += sD;
                    }
                }
            } finally {
                w.viewCache().exitIteration();
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, pStub);
        return build();
    }

    // ---- read-based callbacks (5 components) ----

    public <A, B, C, D, E> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Component5Callback<A, B, C, D, E> callback) {

        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();

        // Field data is read and copied per row through Component.read, rather than exposed
        // through reusable views.
        MemorySegment pStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                // Field indexes 0 to 4 follow the argument order, and each is read with the size
                // of the matching class, so the terms must list the components in that order.
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                int count = ecs_iter_t.count(it);
                // a result without a table still runs the callback once
                if (count == 0 && ecs_iter_t.table(it).address() == 0L) {
                    count = 1;
                }
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                for (int i = 0; i < count; i++) {
                    // A field whose pointer is null is passed to the callback as null rather than
                    // read. The offset is a long because sizeA is long, so i times the size cannot
                    // overflow int. A non-self field always reads offset 0. Example: with sizeA 8,
                    // self rows read offsets 0, 8, 16, and shared rows all read 0.
                    A dataA = (pA.address() == 0) ? null : componentA.read(pA, (selfA ? i : 0) * sizeA);
                    B dataB = (pB.address() == 0) ? null : componentB.read(pB, (selfB ? i : 0) * sizeB);
                    C dataC = (pC.address() == 0) ? null : componentC.read(pC, (selfC ? i : 0) * sizeC);
                    D dataD = (pD.address() == 0) ? null : componentD.read(pD, (selfD ? i : 0) * sizeD);
                    E dataE = (pE.address() == 0) ? null : componentE.read(pE, (selfE ? i : 0) * sizeE);
                    callback.accept(dataA, dataB, dataC, dataD, dataE);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, pStub);
        return build();
    }

    public <A, B, C, D, E> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Component5WithEntityCallback<A, B, C, D, E> callback) {

        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();

        MemorySegment pStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                MemorySegment entities = ecs_iter_t.entities(it);
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                // Unlike the plain variant, a result with count 0 is not promoted to one row here.
                // The callback then runs zero times, and entities is never indexed past count.
                int count = ecs_iter_t.count(it);
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values, one per row, so index i matches row i of every
                    // self field.
                    long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    A dataA = (pA.address() == 0) ? null : componentA.read(pA, (selfA ? i : 0) * sizeA);
                    B dataB = (pB.address() == 0) ? null : componentB.read(pB, (selfB ? i : 0) * sizeB);
                    C dataC = (pC.address() == 0) ? null : componentC.read(pC, (selfC ? i : 0) * sizeC);
                    D dataD = (pD.address() == 0) ? null : componentD.read(pD, (selfD ? i : 0) * sizeD);
                    E dataE = (pE.address() == 0) ? null : componentE.read(pE, (selfE ? i : 0) * sizeE);
                    callback.accept(entity, dataA, dataB, dataC, dataD, dataE);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, pStub);
        return build();
    }

    public <A, B, C, D, E> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Component5WithIterCallback<A, B, C, D, E> callback) {

        Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = world.componentRegistry().getComponent(componentClassE);

        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();

        MemorySegment pStub = ecs_run_action_t.allocate(it -> {
            while (flecs_h.ecs_iter_next(it)) {
                // A new Iter is wrapped after each ecs_iter_next, so the callback receives the
                // state of the current batch along with the row index.
                Iter iter = iterFor(it);
                MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
                MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
                MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
                MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
                MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
                // Unlike the plain variant, a result with count 0 is not promoted to one row here,
                // so the callback runs zero times for it.
                int count = ecs_iter_t.count(it);
                boolean selfA = flecs_h.ecs_field_is_self(it, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(it, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(it, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(it, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(it, (byte) 4);
                for (int i = 0; i < count; i++) {
                    A dataA = (pA.address() == 0) ? null : componentA.read(pA, (selfA ? i : 0) * sizeA);
                    B dataB = (pB.address() == 0) ? null : componentB.read(pB, (selfB ? i : 0) * sizeB);
                    C dataC = (pC.address() == 0) ? null : componentC.read(pC, (selfC ? i : 0) * sizeC);
                    D dataD = (pD.address() == 0) ? null : componentD.read(pD, (selfD ? i : 0) * sizeD);
                    E dataE = (pE.address() == 0) ? null : componentE.read(pE, (selfE ? i : 0) * sizeE);
                    callback.accept(iter, i, dataA, dataB, dataC, dataD, dataE);
                }
            }
        }, world.arena());

        ecs_system_desc_t.run(desc, pStub);
        return build();
    }

}
