package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import static io.github.meltevan.flecs.flecs_h.*;

/*
 * Base of entity handles. The insert overloads add one, two or three components to the entity
 * and hand each component's mutable view to a callback, then mark the components as modified.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    protected EntityBase(World world, long id) {
        super(world, id);
    }

    public <VA extends ComponentView> T insert(Class<?> componentClassA, ComponentView1Callback<VA> callback) {
        int indexA = ComponentMap.getIndex(componentClassA);
        long componentIdA = world.componentRegistry().getComponentId(indexA, componentClassA);

        long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
        // ecs_ensure_id adds the component if it is missing and returns writable storage of the
        // registered size.
        long addressA = ecs_ensure_id(world.worldSeg(), id, componentIdA, sizeA).address();

        // The address is only valid until the entity's components change, so the view is meant to
        // be used inside the callback.
        VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);

        callback.accept(componentViewA);

        // ecs_modified_id runs after the callback so that change notifications see the written
        // values.
        ecs_modified_id(world.worldSeg(), this.id, componentIdA);

        // The unchecked cast relies on T being the concrete subclass, which keeps calls chainable.
        return (T) this;
    }

    /**
     * This overload takes two components at once. When possible it moves the entity a single time
     * instead of once per component.
     */
    public <VA extends ComponentView, VB extends ComponentView>
    T insert(Class<?> componentClassA, Class<?> componentClassB, ComponentView2Callback<VA, VB> callback) {
        int indexA = ComponentMap.getIndex(componentClassA);
        long componentIdA = world.componentRegistry().getComponentId(indexA, componentClassA);

        int indexB = ComponentMap.getIndex(componentClassB);
        long componentIdB = world.componentRegistry().getComponentId(indexB, componentClassB);

        // The direct table path runs only when the world is not deferring. While deferred,
        // operations are queued, so the code falls through to the ensure-based path below.
        if (!ecs_is_deferred(world.worldSeg())) {
            MemorySegment recordSeg = ecs_record_find(world.worldSeg(), this.id);

            if (recordSeg.address() != 0L) {
                // The native record pointer comes back without a usable length. It is resized to
                // one ecs_record_t so its fields can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                // If the entity has no record or no table, the direct path is skipped and the
                // ensure-based path below handles it.
                if (tableSeg.address() != 0L) {
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // The id goes in through a buffer because flecs_table_traverse_add may
                        // rewrite it. The value read back afterwards is the one recorded as added.
                        MemorySegment oneIdBuf = arena.allocate(C_LONG);
                        // There is one slot per component, since each traversal step records at
                        // most one id.
                        MemorySegment addedBuf = arena.allocate(C_LONG, 2);
                        int addedCount = 0;

                        oneIdBuf.set(C_LONG, 0, componentIdA);
                        MemorySegment prevSeg = tableSeg;
                        tableSeg = flecs_table_traverse_add(world.worldSeg(), tableSeg, oneIdBuf, diffSeg);
                        long traversedIdA = oneIdBuf.get(C_LONG, 0);
                        MemorySegment addedSeg = diffSeg;

                        // A different table means the id was newly added. The same table with the
                        // DontFragment flag means the id is not stored in tables, so it is added
                        // separately but still listed. The same table without the flag means it is
                        // already present, so nothing is recorded. Passing one class twice
                        // therefore records it once.
                        if (tableSeg.address() != prevSeg.address()) {
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdA);
                        } else if ((ecs_table_diff_t.added_flags(addedSeg) & EcsTableHasDontFragment()) != 0) {
                            ecs_add_id(world.worldSeg(), this.id, traversedIdA);
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdA);
                        }

                        // This traversal starts from the table reached after A, so the final table
                        // holds both ids.
                        oneIdBuf.set(C_LONG, 0, componentIdB);
                        prevSeg = tableSeg;
                        tableSeg = flecs_table_traverse_add(world.worldSeg(), tableSeg, oneIdBuf, diffSeg);
                        long traversedIdB = oneIdBuf.get(C_LONG, 0);
                        addedSeg = diffSeg;

                        if (tableSeg.address() != prevSeg.address()) {
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdB);
                        } else if ((ecs_table_diff_t.added_flags(addedSeg) & EcsTableHasDontFragment()) != 0) {
                            ecs_add_id(world.worldSeg(), this.id, traversedIdB);
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdB);
                        }

                        // The entity moves to the final table in a single commit, and only if
                        // something was actually added. With zero added, the entity stays where it
                        // is.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            ecs_commit(world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Column indexes and addresses are read only after the commit, because the
                        // move changes where the entity's data lives. A column of -1 means the id
                        // has no table column, so its pointer is fetched by id instead.
                        int columnA = ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                        long addressA = (columnA == -1)
                                ? ecs_get_mut_id(world.worldSeg(), this.id, componentIdA)
                                : ecs_record_get_by_column(recordSeg, columnA, 0).address();

                        int columnB = ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                        long addressB = (columnB == -1)
                                ? ecs_get_mut_id(world.worldSeg(), this.id, componentIdB)
                                : ecs_record_get_by_column(recordSeg, columnB, 0).address();

                        // The table stays locked while views point into its columns. The finally
                        // block releases the lock even if the callback throws.
                        ecs_table_lock(world.worldSeg(), tableSeg);
                        try {
                            VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(addressA);

                            VB componentViewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);

                            callback.accept(componentViewA, componentViewB);
                        } finally {
                            ecs_table_unlock(world.worldSeg(), tableSeg);
                        }

                        // Modified notifications are sent once per component, after the callback
                        // has written the values and the table is unlocked.
                        ecs_modified_id(world.worldSeg(), this.id, componentIdA);
                        ecs_modified_id(world.worldSeg(), this.id, componentIdB);
                        return (T) this;
                    }
                }
            }
        }

        // This path is reached when the world is deferred or the entity has no record or table.
        long addressA;
        long addressB;
        // Deferred ensures do not move the entity yet, so each returned pointer can be used
        // directly.
        if (ecs_is_deferred(world.worldSeg())) {
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            MemorySegment ptrA = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA);
            addressA = ptrA.address();

            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            MemorySegment ptrB = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB);
            addressB = ptrB.address();
        } else {
            // When not deferred, ensuring B can move the entity to another table and leave A's
            // pointer stale. So both are ensured first, and the addresses are fetched afterwards.
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA);
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB);

            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB);
        }

        VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);

        VB componentViewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(addressB);

        callback.accept(componentViewA, componentViewB);

        ecs_modified_id(world.worldSeg(), this.id, componentIdA);
        ecs_modified_id(world.worldSeg(), this.id, componentIdB);

        return (T) this;
    }

    /**
     * This is the same scheme as the two-component overload, with a third traversal step.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView>
    T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, ComponentView3Callback<VA, VB, VC> callback) {
        int indexA = ComponentMap.getIndex(componentClassA);
        long componentIdA = world.componentRegistry().getComponentId(indexA, componentClassA);

        int indexB = ComponentMap.getIndex(componentClassB);
        long componentIdB = world.componentRegistry().getComponentId(indexB, componentClassB);

        int indexC = ComponentMap.getIndex(componentClassC);
        long componentIdC = world.componentRegistry().getComponentId(indexC, componentClassC);

        if (!ecs_is_deferred(world.worldSeg())) {
            MemorySegment recordSeg = ecs_record_find(world.worldSeg(), this.id);

            if (recordSeg.address() != 0L) {
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                if (tableSeg.address() != 0L) {
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment oneIdBuf = arena.allocate(C_LONG);
                        // There is one slot per component, since each of the three steps records
                        // at most one id.
                        MemorySegment addedBuf = arena.allocate(C_LONG, 3);
                        int addedCount = 0;

                        oneIdBuf.set(C_LONG, 0, componentIdA);
                        MemorySegment prevSeg = tableSeg;
                        tableSeg = flecs_table_traverse_add(world.worldSeg(), tableSeg, oneIdBuf, diffSeg);
                        long traversedIdA = oneIdBuf.get(C_LONG, 0);
                        MemorySegment addedSeg = diffSeg;

                        if (tableSeg.address() != prevSeg.address()) {
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdA);
                        } else if ((ecs_table_diff_t.added_flags(addedSeg) & EcsTableHasDontFragment()) != 0) {
                            ecs_add_id(world.worldSeg(), this.id, traversedIdA);
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdA);
                        }

                        oneIdBuf.set(C_LONG, 0, componentIdB);
                        prevSeg = tableSeg;
                        tableSeg = flecs_table_traverse_add(world.worldSeg(), tableSeg, oneIdBuf, diffSeg);
                        long traversedIdB = oneIdBuf.get(C_LONG, 0);
                        addedSeg = diffSeg;

                        if (tableSeg.address() != prevSeg.address()) {
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdB);
                        } else if ((ecs_table_diff_t.added_flags(addedSeg) & EcsTableHasDontFragment()) != 0) {
                            ecs_add_id(world.worldSeg(), this.id, traversedIdB);
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdB);
                        }

                        // This traversal starts from the table holding A and B, so the final table
                        // holds all three.
                        oneIdBuf.set(C_LONG, 0, componentIdC);
                        prevSeg = tableSeg;
                        tableSeg = flecs_table_traverse_add(world.worldSeg(), tableSeg, oneIdBuf, diffSeg);
                        long traversedIdC = oneIdBuf.get(C_LONG, 0);
                        addedSeg = diffSeg;

                        if (tableSeg.address() != prevSeg.address()) {
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdC);
                        } else if ((ecs_table_diff_t.added_flags(addedSeg) & EcsTableHasDontFragment()) != 0) {
                            ecs_add_id(world.worldSeg(), this.id, traversedIdC);
                            addedBuf.setAtIndex(C_LONG, addedCount++, traversedIdC);
                        }

                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            ecs_commit(world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Addresses are read after the commit, because the move changes where the
                        // entity's data lives.
                        int columnA = ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                        long addressA = (columnA == -1)
                                ? ecs_get_mut_id(world.worldSeg(), this.id, componentIdA)
                                : ecs_record_get_by_column(recordSeg, columnA, 0).address();

                        int columnB = ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                        long addressB = (columnB == -1)
                                ? ecs_get_mut_id(world.worldSeg(), this.id, componentIdB)
                                : ecs_record_get_by_column(recordSeg, columnB, 0).address();

                        int columnC = ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdC);
                        long addressC = (columnC == -1)
                                ? ecs_get_mut_id(world.worldSeg(), this.id, componentIdC)
                                : ecs_record_get_by_column(recordSeg, columnC, 0).address();

                        // The table stays locked while the three views point into it, and is
                        // unlocked even if the callback throws.
                        ecs_table_lock(world.worldSeg(), tableSeg);
                        try {
                            VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(addressA);

                            VB componentViewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);

                            VC componentViewC = (VC) world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);

                            callback.accept(componentViewA, componentViewB, componentViewC);
                        } finally {
                            ecs_table_unlock(world.worldSeg(), tableSeg);
                        }

                        ecs_modified_id(world.worldSeg(), this.id, componentIdA);
                        ecs_modified_id(world.worldSeg(), this.id, componentIdB);
                        ecs_modified_id(world.worldSeg(), this.id, componentIdC);
                        return (T) this;
                    }
                }
            }
        }

        long addressA;
        long addressB;
        long addressC;
        // Deferred ensures return pointers that stay usable without a second lookup.
        if (ecs_is_deferred(world.worldSeg())) {
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            MemorySegment ptrA = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA);
            addressA = ptrA.address();

            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            MemorySegment ptrB = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB);
            addressB = ptrB.address();

            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            MemorySegment ptrC = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, sizeC);
            addressC = ptrC.address();
        } else {
            // All three are ensured before any address is fetched, because each ensure may move
            // the entity and leave earlier pointers stale.
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA);

            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB);

            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, sizeC);

            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC);
        }

        VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);

        VB componentViewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(addressB);

        VC componentViewC = (VC) world.viewCache().getComponentMutView(indexC, componentClassC);
        componentViewC.setBaseAddress(addressC);

        callback.accept(componentViewA, componentViewB, componentViewC);

        // One modified notification is sent per component, after the callback has written the
        // values.
        ecs_modified_id(world.worldSeg(), this.id, componentIdA);
        ecs_modified_id(world.worldSeg(), this.id, componentIdB);
        ecs_modified_id(world.worldSeg(), this.id, componentIdC);

        return (T) this;
    }

}
