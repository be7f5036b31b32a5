package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders whose callbacks visit matched entities one at a time. Each method
 * installs a native run action on the descriptor, then builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * Native system descriptor. Each eachView/each overload writes its run action here before
     * calling build().
     */
    protected final MemorySegment desc;

    /**
     * Builds a system that visits every matched entity through mutable views of five components.
     * Fields not owned by the entity itself (shared) keep a fixed base address for the whole table.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            ComponentView5Callback<VA, VB, VC, VD, VE> callback) {
        // Components are resolved once, when the system is built. The lambda below captures the
        // resolved sizes, so no registry lookup happens per run.
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);

        long structSizeA = componentA.size();
        long structSizeB = componentB.size();
        long structSizeC = componentC.size();
        long structSizeD = componentD.size();
        long structSizeE = componentE.size();

        // The upcall stub is allocated in the world's arena, so it stays callable only while that
        // arena is open.
        MemorySegment stubSegment = ecs_run_action_t.allocate(iter -> {
            // The view cache comes from the world the iterator reports, not from the builder's
            // world field.
            World executionWorld = this.iterFor(iter).world();

            // Every enterIteration is paired with the exitIteration in the finally block. That
            // pairing holds even when ecs_iter_next or the callback throws.
            executionWorld.viewCache().enterIteration();
            try {
                // Each view is acquired once per run and re-pointed for every entity. A callback
                // that keeps a view past its call will read whichever row was set last. The casts
                // are unchecked, so a view type that does not match the component shows up as a
                // ClassCastException inside the callback, not here.
                VA viewA = (VA) executionWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) executionWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) executionWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) executionWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) executionWorld.viewCache().acquireComponentMutView(componentClassE);

                // Each step yields one table, or one non-table result, and its field columns.
                while (flecs_h.ecs_iter_next(iter)) {
                    // The byte argument is the term index, so A to E must follow the order in
                    // which the query terms were declared. The size passed in is the component's
                    // registered size.
                    long addrA = flecs_h.ecs_field_w_size(iter, structSizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iter, structSizeB, (byte) 1).address();
                    long addrC = flecs_h.ecs_field_w_size(iter, structSizeC, (byte) 2).address();
                    long addrD = flecs_h.ecs_field_w_size(iter, structSizeD, (byte) 3).address();
                    long addrE = flecs_h.ecs_field_w_size(iter, structSizeE, (byte) 4).address();
                    int count = ecs_iter_t.count(iter);
                    // a run without a table (e.g. singleton-only terms) is invoked once
                    if (count == 0 && ecs_iter_t.table(iter).address() == 0L) count = 1;

                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);

                    // A self-owned field is a column with one element per entity, so its stride is
                    // the component size. A shared field has a single value, so its stride is 0
                    // and every entity sees the same address. For example, with size 12, entity 3
                    // of a self field sits at addr + 36, while a shared field stays at addr.
                    long strideA = selfA ? structSizeA : 0;
                    long strideB = selfB ? structSizeB : 0;
                    long strideC = selfC ? structSizeC : 0;
                    long strideD = selfD ? structSizeD : 0;
                    long strideE = selfE ? structSizeE : 0;

                    long currA = addrA;
                    long currB = addrB;
                    long currC = addrC;
                    long currD = addrD;
                    long currE = addrE;

                    // Shared fields do not move, so they are pointed once per table, outside the
                    // entity loop.
                    if (!selfA) viewA.setBaseAddress(addrA);
                    if (!selfB) viewB.setBaseAddress(addrB);
                    if (!selfC) viewC.setBaseAddress(addrC);
                    if (!selfD) viewD.setBaseAddress(addrD);
                    if (!selfE) viewE.setBaseAddress(addrE);

                    // When count is 0 and a table is present, the loop body never runs, so the
                    // callback is not called.
                    for (int i = 0; i < count; i++) {
                        if (selfA) viewA.setBaseAddress(currA);
                        if (selfB) viewB.setBaseAddress(currB);
                        if (selfC) viewC.setBaseAddress(currC);
                        if (selfD) viewD.setBaseAddress(currD);
                        if (selfE) viewE.setBaseAddress(currE);

                        // The callback runs after every self-owned view has been moved to entity
                        // i.
                        callback.accept(viewA, viewB, viewC, viewD, viewE);

                        // Advancing by 0 keeps shared fields in place. The current addresses only
                        // matter for self-owned fields.
                        currA += strideA;
                        currB += strideB;
                        currC += strideC;
                        currD += strideD;
                        currE += strideE;
                    }
                }
            } finally {
                executionWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        // The stub is stored as the descriptor's run action ahead of build(), which returns the
        // created system.
        ecs_system_desc_t.run(this.desc, stubSegment);
        return this.build();
    }

    /**
     * Same as the previous overload, but the callback also receives the entity id of each visited
     * row.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            ComponentView5WithEntityCallback<VA, VB, VC, VD, VE> callback) {
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);

        long structSizeA = componentA.size();
        long structSizeB = componentB.size();
        long structSizeC = componentC.size();
        long structSizeD = componentD.size();
        long structSizeE = componentE.size();

        MemorySegment stubSegment = ecs_run_action_t.allocate(iter -> {
            World executionWorld = this.iterFor(iter).world();

            executionWorld.viewCache().enterIteration();
            try {
                // The views are reused across every table and entity of this run.
                VA viewA = (VA) executionWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) executionWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) executionWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) executionWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) executionWorld.viewCache().acquireComponentMutView(componentClassE);

                while (flecs_h.ecs_iter_next(iter)) {
                    // One 64-bit entity id per row, indexed in step with the self-owned field
                    // columns.
                    MemorySegment entities = ecs_iter_t.entities(iter);
                    long addrA = flecs_h.ecs_field_w_size(iter, structSizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iter, structSizeB, (byte) 1).address();
                    long addrC = flecs_h.ecs_field_w_size(iter, structSizeC, (byte) 2).address();
                    long addrD = flecs_h.ecs_field_w_size(iter, structSizeD, (byte) 3).address();
                    long addrE = flecs_h.ecs_field_w_size(iter, structSizeE, (byte) 4).address();
                    // This overload keeps count as reported by the iterator, so a step with count
                    // 0 calls nothing.
                    int count = ecs_iter_t.count(iter);

                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);

                    long strideA = selfA ? structSizeA : 0;
                    long strideB = selfB ? structSizeB : 0;
                    long strideC = selfC ? structSizeC : 0;
                    long strideD = selfD ? structSizeD : 0;
                    long strideE = selfE ? structSizeE : 0;

                    long currA = addrA;
                    long currB = addrB;
                    long currC = addrC;
                    long currD = addrD;
                    long currE = addrE;

                    // shared fields keep one base address for the whole table
                    if (!selfA) {
                        viewA.setBaseAddress(addrA);
                    }
                    if (!selfB) {
                        viewB.setBaseAddress(addrB);
                    }
                    if (!selfC) {
                        viewC.setBaseAddress(addrC);
                    }
                    if (!selfD) {
                        viewD.setBaseAddress(addrD);
                    }
                    if (!selfE) {
                        viewE.setBaseAddress(addrE);
                    }

                    for (int i = 0; i < count; i++) {
                        // Entity ids are read as JAVA_LONG at row i, i.e. byte offset i * 8.
                        long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                        // only self-owned fields move their base address per entity
                        if (selfA) {
                            viewA.setBaseAddress(currA);
                        }
                        if (selfB) {
                            viewB.setBaseAddress(currB);
                        }
                        if (selfC) {
                            viewC.setBaseAddress(currC);
                        }
                        if (selfD) {
                            viewD.setBaseAddress(currD);
                        }
                        if (selfE) {
                            viewE.setBaseAddress(currE);
                        }

                        callback.accept(entityId, viewA, viewB, viewC, viewD, viewE);

                        currA += strideA;
                        currB += strideB;
                        currC += strideC;
                        currD += strideD;
                        currE += strideE;
                    }
                }
            } finally {
                executionWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, stubSegment);
        return this.build();
    }

    /**
     * Same as the first overload, but the callback receives an Iter handle and the row index
     * instead of an entity id.
     */
    @SuppressWarnings("unchecked")
    public <A, B, C, D, E, VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> FlecsSystem eachView(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            ComponentView5WithIterCallback<VA, VB, VC, VD, VE> callback) {
        Component<?> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<?> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<?> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<?> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<?> componentE = this.world.componentRegistry().getComponent(componentClassE);

        long structSizeA = componentA.size();
        long structSizeB = componentB.size();
        long structSizeC = componentC.size();
        long structSizeD = componentD.size();
        long structSizeE = componentE.size();

        MemorySegment stubSegment = ecs_run_action_t.allocate(iter -> {
            World executionWorld = this.iterFor(iter).world();

            executionWorld.viewCache().enterIteration();
            try {
                VA viewA = (VA) executionWorld.viewCache().acquireComponentMutView(componentClassA);
                VB viewB = (VB) executionWorld.viewCache().acquireComponentMutView(componentClassB);
                VC viewC = (VC) executionWorld.viewCache().acquireComponentMutView(componentClassC);
                VD viewD = (VD) executionWorld.viewCache().acquireComponentMutView(componentClassD);
                VE viewE = (VE) executionWorld.viewCache().acquireComponentMutView(componentClassE);

                while (flecs_h.ecs_iter_next(iter)) {
                    // One Iter handle is taken per step and shared by every row of that step. The
                    // row index i is passed alongside it.
                    Iter iterHandle = this.iterFor(iter);
                    long addrA = flecs_h.ecs_field_w_size(iter, structSizeA, (byte) 0).address();
                    long addrB = flecs_h.ecs_field_w_size(iter, structSizeB, (byte) 1).address();
                    long addrC = flecs_h.ecs_field_w_size(iter, structSizeC, (byte) 2).address();
                    long addrD = flecs_h.ecs_field_w_size(iter, structSizeD, (byte) 3).address();
                    long addrE = flecs_h.ecs_field_w_size(iter, structSizeE, (byte) 4).address();
                    // This overload also keeps count as reported, so a step with count 0 calls
                    // nothing.
                    int count = ecs_iter_t.count(iter);

                    boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                    boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                    boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                    boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                    boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);

                    long strideA = selfA ? structSizeA : 0;
                    long strideB = selfB ? structSizeB : 0;
                    long strideC = selfC ? structSizeC : 0;
                    long strideD = selfD ? structSizeD : 0;
                    long strideE = selfE ? structSizeE : 0;

                    long currA = addrA;
                    long currB = addrB;
                    long currC = addrC;
                    long currD = addrD;
                    long currE = addrE;

                    if (!selfA) {
                        viewA.setBaseAddress(addrA);
                    }
                    if (!selfB) {
                        viewB.setBaseAddress(addrB);
                    }
                    if (!selfC) {
                        viewC.setBaseAddress(addrC);
                    }
                    if (!selfD) {
                        viewD.setBaseAddress(addrD);
                    }
                    if (!selfE) {
                        viewE.setBaseAddress(addrE);
                    }

                    for (int i = 0; i < count; i++) {
                        if (selfA) {
                            viewA.setBaseAddress(currA);
                        }
                        if (selfB) {
                            viewB.setBaseAddress(currB);
                        }
                        if (selfC) {
                            viewC.setBaseAddress(currC);
                        }
                        if (selfD) {
                            viewD.setBaseAddress(currD);
                        }
                        if (selfE) {
                            viewE.setBaseAddress(currE);
                        }

                        // The row index i counts from 0 within the current step only. It restarts
                        // for every table.
                        callback.accept(iterHandle, i, viewA, viewB, viewC, viewD, viewE);

                        currA += strideA;
                        currB += strideB;
                        currC += strideC;
                        currD += strideD;
                        currE += strideE;
                    }
                }
            } finally {
                executionWorld.viewCache().exitIteration();
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, stubSegment);
        return this.build();
    }

    /**
     * Builds a system that reads six components per matched entity; a field without data is passed as null.
     */
    public <A, B, C, D, E, F> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Component6Callback<A, B, C, D, E, F> callback) {
        // Unlike eachView, these overloads copy each value out through Component.read instead of
        // exposing memory views, so no view cache entry or enter/exit pairing is needed.
        Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);

        long structSizeA = componentA.size();
        long structSizeB = componentB.size();
        long structSizeC = componentC.size();
        long structSizeD = componentD.size();
        long structSizeE = componentE.size();
        long structSizeF = componentF.size();

        MemorySegment stubSegment = ecs_run_action_t.allocate(iter -> {
            // No view cache is involved here, so no try/finally is needed around the loop.
            while (flecs_h.ecs_iter_next(iter)) {
                // Field segments are kept, not just their addresses, because read() takes a
                // segment plus a byte offset.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, structSizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, structSizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, structSizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, structSizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, structSizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, structSizeF, (byte) 5);
                int count = ecs_iter_t.count(iter);

                // A step without a table, such as one matching only singleton terms, still reaches
                // the callback once, with i = 0.
                if (count == 0 && ecs_iter_t.table(iter).address() == 0L)
                    count = 1;

                // The self flags decide whether the read offset moves with i or stays at 0.
                boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);

                for (int i = 0; i < count; i++) {
                    // A field whose address is 0 has no data for this step and is passed as null.
                    // Otherwise the offset is i * size for a self-owned field and 0 for a shared
                    // one. For example, with size 8, row 2 reads at offset 16 when self-owned and
                    // at offset 0 when shared.
                    A compA = fieldA.address() == 0 ? null : componentA.read(fieldA, (selfA ? i : 0) * structSizeA);
                    B compB = fieldB.address() == 0 ? null : componentB.read(fieldB, (selfB ? i : 0) * structSizeB);
                    C compC = fieldC.address() == 0 ? null : componentC.read(fieldC, (selfC ? i : 0) * structSizeC);
                    D compD = fieldD.address() == 0 ? null : componentD.read(fieldD, (selfD ? i : 0) * structSizeD);
                    E compE = fieldE.address() == 0 ? null : componentE.read(fieldE, (selfE ? i : 0) * structSizeE);
                    F compF = fieldF.address() == 0 ? null : componentF.read(fieldF, (selfF ? i : 0) * structSizeF);

                    // The callback receives the values read at the offsets above, possibly
                    // including nulls, one call per row.
                    callback.accept(compA, compB, compC, compD, compE, compF);
                }
            }
        }, this.world.arena());

        ecs_system_desc_t.run(this.desc, stubSegment);
        return this.build();
    }

    /**
     * Same as the previous each overload, but the callback also receives each row's entity id.
     * Here count stays as reported, so a step with count 0 calls nothing.
     */
    public <A, B, C, D, E, F> FlecsSystem each(
            Class<A> componentClassA,
            Class<B> componentClassB,
            Class<C> componentClassC,
            Class<D> componentClassD,
            Class<E> componentClassE,
            Class<F> componentClassF,
            Component6WithEntityCallback<A, B, C, D, E, F> callback) {
        Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);

        long structSizeA = componentA.size();
        long structSizeB = componentB.size();
        long structSizeC = componentC.size();
        long structSizeD = componentD.size();
        long structSizeE = componentE.size();
        long structSizeF = componentF.size();

        MemorySegment stubSegment = ecs_run_action_t.allocate(iter -> {
            while (flecs_h.ecs_iter_next(iter)) {
                // The entities array lines up with row i of every self-owned field.
                MemorySegment entities = ecs_iter_t.entities(iter);

                MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, structSizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, structSizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, structSizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, structSizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, structSizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, structSizeF, (byte) 5);
                int count = ecs_iter_t.count(iter);

                boolean selfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean selfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean selfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean selfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean selfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean selfF = flecs_h.ecs_field_is_self(iter, (byte) 5);

                for (int i = 0; i < count; i++) {
                    // Entity ids are read as JAVA_LONG at index i, which is byte offset i * 8.
                    long currentEntityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Reading follows the same rules as the overload above: null for a zero
                    // address, offset i * size for self-owned fields, and 0 for shared ones.
                    A compA = fieldA.address() == 0 ? null : componentA.read(fieldA, (selfA ? i : 0) * structSizeA);
                    B compB = fieldB.address() == 0 ? null : componentB.read(fieldB, (selfB ? i : 0) * structSizeB);
                    C compC = fieldC.address() == 0 ? null : componentC.read(fieldC, (selfC ? i : 0) * structSizeC);
                    D compD = fieldD.address() == 0 ? null : componentD.read(fieldD, (selfD ? i : 0) * structSizeD);
                    E compE = fieldE.address() == 0 ? null : componentE.read(fieldE, (selfE ? i : 0) * structSizeE);
                    F compF = fieldF.address() == 0 ? null : componentF.read(fieldF, (selfF ? i : 0) * structSizeF);

                    callback.accept(currentEntityId, compA, compB, compC, compD, compE, compF);
                }
            }
        }, this.world.arena());

        // The run action must be in the descriptor before build() is called.
        ecs_system_desc_t.run(this.desc, stubSegment);
        return this.build();
    }
}
