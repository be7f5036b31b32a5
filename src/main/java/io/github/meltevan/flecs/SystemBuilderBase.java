package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Builds a system by fixing its run action from one of the typed each or eachView overloads. Each
 * overload finishes the build and returns the created system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * The query part of the system descriptor is handed to the term builder, so terms added
     * through it are written into this same descriptor.
     */
    protected SystemBuilderBase(final World world, final Arena arena, final MemorySegment desc) {
        super(world, arena, ecs_system_desc_t.query(desc));
        this.desc = desc;
    }

    /**
     * Creates the system from the completed descriptor; it is called only after the run action is
     * set.
     */
    protected abstract FlecsSystem build();

    /**
     * Wraps the native iterator pointer in the Iter type that callbacks receive.
     */
    protected abstract Iter iterFor(MemorySegment iter);

    /**
     * Calls the callback once per matched row with the row's copy of component A, or null where
     * the field pointer is null.
     */
    public <A> FlecsSystem each(final Class<A> componentClassA, final Component1Callback<A> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final long sizeA = componentA.size();

        // The upcall stub is allocated in the world's arena, so its lifetime follows the world
        // rather than this builder's arena.
        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    // Each step of ecs_iter_next moves to the next matched table. Field pointers,
                    // count and self flags are read again on every step because they change per
                    // table.
                    while (flecs_h.ecs_iter_next(iter)) {
                        // Field index 0 is read as componentClassA, so the first term of the query
                        // must be that component with this size.
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        int count = ecs_iter_t.count(iter);
                        // A match with no table and a count of zero still stands for one result,
                        // such as a query whose fields all come from fixed sources, so it is run
                        // once with row 0 instead of being skipped.
                        if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                            count = 1;
                        }
                        // A field that is not owned by the matched entity, such as one shared from
                        // another entity, holds a single value. Every row then reads index 0
                        // instead of index i.
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);

                        for (int i = 0; i < count; i++) {
                            // A null field pointer is handed to the callback as null, so callbacks
                            // must accept null for a field the match did not provide. When the
                            // field is owned, row i sits at i * sizeA bytes; with sizeA = 12, row
                            // 3 is read at offset 36.
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            callback.accept(instanceA);
                        }
                    }
                }, this.world.arena());

        // The run action must be stored in the descriptor before build() reads it to create the
        // system.
        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Same as the plain overload, with the row's entity id passed as well. This overload has no
     * single-result case for a zero count.
     */
    public <A> FlecsSystem each(final Class<A> componentClassA, final Component1WithEntityCallback<A> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final long sizeA = componentA.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    while (flecs_h.ecs_iter_next(iter)) {
                        // Entity ids are 64-bit values; row i's id is at index i.
                        MemorySegment entities = ecs_iter_t.entities(iter);
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        int count = ecs_iter_t.count(iter);
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);

                        for (int i = 0; i < count; i++) {
                            long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            callback.accept(entity, instanceA);
                        }
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Passes the table's Iter and the row index, so the callback can reach other data of the same
     * row.
     */
    public <A> FlecsSystem each(final Class<A> componentClassA, final Component1WithIterCallback<A> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final long sizeA = componentA.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    while (flecs_h.ecs_iter_next(iter)) {
                        // A new Iter is made per table, and the row index given alongside it is
                        // relative to that table.
                        Iter it = this.iterFor(iter);
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        int count = ecs_iter_t.count(iter);
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);

                        for (int i = 0; i < count; i++) {
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            callback.accept(it, i, instanceA);
                        }
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Gives the callback a mutable view over native memory instead of a copy. Only the component's
     * size is used here, so its type is left open.
     */
    public <A, VA extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final ComponentView1Callback<VA> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final long sizeA = componentA.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    // This Iter is built before the first ecs_iter_next, only to find the world
                    // whose view cache is used.
                    Iter iterData = this.iterFor(iter);
                    final World stageWorld = iterData.world();
                    // Every enterIteration is paired with the exitIteration in the finally block,
                    // so the pairing holds even when a callback throws.
                    stageWorld.viewCache().enterIteration();
                    try {
                        // The view comes from the cache of the world in the iterator, not from
                        // this.world, and is fetched once per run. It is then reused for every
                        // table and row; the unchecked cast depends on the cache returning the
                        // view type the callback expects.
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        while (flecs_h.ecs_iter_next(iter)) {
                            long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                            int count = ecs_iter_t.count(iter);
                            // A zero count with a null table still stands for one result, so the
                            // view callback runs once on the field's single value instead of not
                            // at all.
                            if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                                count = 1;
                            }
                            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);

                            // The per-row stride is sizeA for owned data and 0 for a shared value.
                            // With base 4096 and size 16, owned rows sit at 4096, 4112 and 4128,
                            // while a shared value stays at 4096.
                            long offsetA_bytes = selfA ? sizeA : 0L;

                            // A shared value has one address for the whole table, so the view is
                            // pointed there once, not on every row.
                            if (!selfA) {
                                viewA.setBaseAddress(baseA);
                            }

                            long cur_a = baseA;

                            for (int i = 0; i < count; i++) {
                                // The same view object is moved to each row before the callback
                                // runs. A callback that keeps the view after it returns sees
                                // whatever row the view was moved to last.
                                if (selfA) {
                                    viewA.setBaseAddress(cur_a);
                                }
                                callback.accept(viewA);
                                // Advancing after the callback keeps cur_a at the address of the
                                // row that was just handled.
                                cur_a += offsetA_bytes;
                            }
                        }
                    } finally {
                        // Balances the enterIteration above.
                        stageWorld.viewCache().exitIteration();
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * View variant that also passes each row's entity id. This overload has no single-result case
     * for a zero count.
     */
    public <A, VA extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final ComponentView1WithEntityCallback<VA> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final long sizeA = componentA.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    Iter iterData = this.iterFor(iter);
                    final World stageWorld = iterData.world();
                    stageWorld.viewCache().enterIteration();
                    try {
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        while (flecs_h.ecs_iter_next(iter)) {
                            MemorySegment entities = ecs_iter_t.entities(iter);
                            long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                            int count = ecs_iter_t.count(iter);
                            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);

                            long offsetA_bytes = selfA ? sizeA : 0L;

                            if (!selfA) {
                                viewA.setBaseAddress(baseA);
                            }

                            long cur_a = baseA;

                            for (int i = 0; i < count; i++) {
                                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                                if (selfA) {
                                    viewA.setBaseAddress(cur_a);
                                }

                                callback.accept(entity, viewA);
                                cur_a += offsetA_bytes;
                            }
                        }
                    } finally {
                        stageWorld.viewCache().exitIteration();
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * View variant that passes the table's Iter and the row index with the view.
     */
    public <A, VA extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final ComponentView1WithIterCallback<VA> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final long sizeA = componentA.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    Iter iterData = this.iterFor(iter);
                    final World stageWorld = iterData.world();
                    stageWorld.viewCache().enterIteration();
                    try {
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        while (flecs_h.ecs_iter_next(iter)) {
                            // This per-table Iter is separate from the one above that was used
                            // only to find the world.
                            Iter it = this.iterFor(iter);
                            long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                            int count = ecs_iter_t.count(iter);
                            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);

                            long offsetA_bytes = selfA ? sizeA : 0L;

                            if (!selfA) {
                                viewA.setBaseAddress(baseA);
                            }

                            long cur_a = baseA;

                            for (int i = 0; i < count; i++) {
                                if (selfA) {
                                    viewA.setBaseAddress(cur_a);
                                }
                                callback.accept(it, i, viewA);
                                cur_a += offsetA_bytes;
                            }
                        }
                    } finally {
                        stageWorld.viewCache().exitIteration();
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Two-component copy variant; field 1 is read as componentClassB, so term order must match
     * parameter order.
     */
    public <A, B> FlecsSystem each(final Class<A> componentClassA, final Class<B> componentClassB, final Component2Callback<A, B> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    while (flecs_h.ecs_iter_next(iter)) {
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        MemorySegment arrayB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                        int count = ecs_iter_t.count(iter);
                        if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                            count = 1;
                        }
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                        boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);

                        for (int i = 0; i < count; i++) {
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            B instanceB = (arrayB.address() == 0L) ? null :
                                    componentB.read(arrayB, (selfB ? i : 0) * sizeB);
                            callback.accept(instanceA, instanceB);
                        }
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Two-component copy variant with the entity id; each field's self flag and null check are
     * handled independently.
     */
    public <A, B> FlecsSystem each(final Class<A> componentClassA, final Class<B> componentClassB, final Component2WithEntityCallback<A, B> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    while (flecs_h.ecs_iter_next(iter)) {
                        MemorySegment entities = ecs_iter_t.entities(iter);
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        MemorySegment arrayB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                        int count = ecs_iter_t.count(iter);
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                        boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);

                        for (int i = 0; i < count; i++) {
                            long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            B instanceB = (arrayB.address() == 0L) ? null :
                                    componentB.read(arrayB, (selfB ? i : 0) * sizeB);
                            callback.accept(entity, instanceA, instanceB);
                        }
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Two-component copy variant with the table's Iter and the row index.
     */
    public <A, B> FlecsSystem each(final Class<A> componentClassA, final Class<B> componentClassB, final Component2WithIterCallback<A, B> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    while (flecs_h.ecs_iter_next(iter)) {
                        Iter it = this.iterFor(iter);
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        MemorySegment arrayB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                        int count = ecs_iter_t.count(iter);
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                        boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);

                        for (int i = 0; i < count; i++) {
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            B instanceB = (arrayB.address() == 0L) ? null :
                                    componentB.read(arrayB, (selfB ? i : 0) * sizeB);
                            callback.accept(it, i, instanceA, instanceB);
                        }
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Two-component view variant. Each view keeps its own stride, so one field can be owned while
     * the other is shared.
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final Class<B> componentClassB, final ComponentView2Callback<VA, VB> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    Iter iterData = this.iterFor(iter);
                    final World stageWorld = iterData.world();
                    stageWorld.viewCache().enterIteration();
                    try {
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        while (flecs_h.ecs_iter_next(iter)) {
                            long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                            long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                            int count = ecs_iter_t.count(iter);
                            if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                                count = 1;
                            }
                            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                            boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);

                            // The strides are worked out separately for each field; a shared B
                            // does not stop A from advancing row by row.
                            long offsetA_bytes = selfA ? sizeA : 0L;

                            if (!selfA) {
                                viewA.setBaseAddress(baseA);
                            }

                            long offsetB_bytes = selfB ? sizeB : 0L;

                            if (!selfB) {
                                viewB.setBaseAddress(baseB);
                            }

                            long cur_a = baseA;
                            long cur_b = baseB;

                            for (int i = 0; i < count; i++) {
                                if (selfA) {
                                    viewA.setBaseAddress(cur_a);
                                }
                                if (selfB) {
                                    viewB.setBaseAddress(cur_b);
                                }

                                // Both views point at row i only during this call.
                                callback.accept(viewA, viewB);
                                cur_a += offsetA_bytes;
                                cur_b += offsetB_bytes;
                            }
                        }
                    } finally {
                        stageWorld.viewCache().exitIteration();
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Two-component view variant that also passes each row's entity id.
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final Class<B> componentClassB, final ComponentView2WithEntityCallback<VA, VB> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    Iter iterData = this.iterFor(iter);
                    final World stageWorld = iterData.world();
                    stageWorld.viewCache().enterIteration();
                    try {
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        while (flecs_h.ecs_iter_next(iter)) {
                            MemorySegment entities = ecs_iter_t.entities(iter);
                            long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                            long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                            int count = ecs_iter_t.count(iter);
                            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                            boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);

                            long offsetA_bytes = selfA ? sizeA : 0L;

                            if (!selfA) {
                                viewA.setBaseAddress(baseA);
                            }

                            long offsetB_bytes = selfB ? sizeB : 0L;

                            if (!selfB) {
                                viewB.setBaseAddress(baseB);
                            }

                            long cur_a = baseA;
                            long cur_b = baseB;

                            for (int i = 0; i < count; i++) {
                                long entity = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                                if (selfA) {
                                    viewA.setBaseAddress(cur_a);
                                }
                                if (selfB) {
                                    viewB.setBaseAddress(cur_b);
                                }

                                callback.accept(entity, viewA, viewB);
                                cur_a += offsetA_bytes;
                                cur_b += offsetB_bytes;
                            }
                        }
                    } finally {
                        stageWorld.viewCache().exitIteration();
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Two-component view variant with the table's Iter and the row index.
     */
    public <A, B, VA extends ComponentView, VB extends ComponentView> FlecsSystem eachView(final Class<A> componentClassA, final Class<B> componentClassB, final ComponentView2WithIterCallback<VA, VB> callback) {
        final Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    Iter iterData = this.iterFor(iter);
                    final World stageWorld = iterData.world();
                    stageWorld.viewCache().enterIteration();
                    try {
                        final VA viewA = (VA) stageWorld.viewCache().acquireComponentMutView(componentClassA);
                        final VB viewB = (VB) stageWorld.viewCache().acquireComponentMutView(componentClassB);
                        while (flecs_h.ecs_iter_next(iter)) {
                            Iter it = this.iterFor(iter);
                            long baseA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0).address();
                            long baseB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1).address();
                            int count = ecs_iter_t.count(iter);
                            boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                            boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);

                            long offsetA_bytes = selfA ? sizeA : 0L;

                            if (!selfA) {
                                viewA.setBaseAddress(baseA);
                            }

                            long offsetB_bytes = selfB ? sizeB : 0L;

                            if (!selfB) {
                                viewB.setBaseAddress(baseB);
                            }

                            long cur_a = baseA;
                            long cur_b = baseB;

                            for (int i = 0; i < count; i++) {
                                if (selfA) {
                                    viewA.setBaseAddress(cur_a);
                                }
                                if (selfB) {
                                    viewB.setBaseAddress(cur_b);
                                }
                                callback.accept(it, i, viewA, viewB);
                                cur_a += offsetA_bytes;
                                cur_b += offsetB_bytes;
                            }
                        }
                    } finally {
                        stageWorld.viewCache().exitIteration();
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

    /**
     * Three-component copy variant; fields 0, 1 and 2 are read as A, B and C in that order.
     */
    public <A, B, C> FlecsSystem each(final Class<A> componentClassA, final Class<B> componentClassB, final Class<C> componentClassC, final Component3Callback<A, B, C> callback) {
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();

        final MemorySegment runCallback = ecs_run_action_t.allocate(
                (iter) -> {
                    while (flecs_h.ecs_iter_next(iter)) {
                        MemorySegment arrayA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                        MemorySegment arrayB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                        MemorySegment arrayC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                        int count = ecs_iter_t.count(iter);
                        // As in the other overloads, a tableless match with a zero count is run
                        // once.
                        if (count == 0 && ecs_iter_t.table(iter).address() == 0L) {
                            count = 1;
                        }
                        boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                        boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                        boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);

                        for (int i = 0; i < count; i++) {
                            A instanceA = (arrayA.address() == 0L) ? null :
                                    componentA.read(arrayA, (selfA ? i : 0) * sizeA);
                            B instanceB = (arrayB.address() == 0L) ? null :
                                    componentB.read(arrayB, (selfB ? i : 0) * sizeB);
                            C instanceC = (arrayC.address() == 0L) ? null :
                                    componentC.read(arrayC, (selfC ? i : 0) * sizeC);
                            callback.accept(instanceA, instanceB, instanceC);
                        }
                    }
                }, this.world.arena());

        ecs_system_desc_t.run(this.desc, runCallback);
        return this.build();
    }

}
