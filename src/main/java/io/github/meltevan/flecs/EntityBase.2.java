package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class providing the common functionality for managing entity data in Flecs.
 *
 * @param <T> The concrete type for fluent method chaining
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds four components to this entity and applies their initial state through a callback.
     * This operation moves the entity to a table with all four components.
     *
     * @param componentClass1 The first component marker class
     * @param componentClass2 The second component marker class
     * @param componentClass3 The third component marker class
     * @param componentClass4 The fourth component marker class
     * @param callback 4-component callback to initialize the components' data
     * @param <V1> The first component's view type
     * @param <V2> The second component's view type
     * @param <V3> The third component's view type
     * @param <V4> The fourth component's view type
     * @return This entity instance for method chaining
     */
    @SuppressWarnings("unchecked")
    public <V1 extends ComponentView, V2 extends ComponentView, V3 extends ComponentView, V4 extends ComponentView> T insert(Class<?> componentClass1, Class<?> componentClass2, Class<?> componentClass3, Class<?> componentClass4, ComponentView4Callback<V1, V2, V3, V4> callback) {
        // Each class is resolved to its registry index and then to its world component id. Both
        // are reused below for lookups, views and the modified signals.
        int cIndex1 = ComponentMap.getIndex(componentClass1);
        long cId1 = world.componentRegistry().getComponentId(cIndex1, componentClass1);

        int cIndex2 = ComponentMap.getIndex(componentClass2);
        long cId2 = world.componentRegistry().getComponentId(cIndex2, componentClass2);

        int cIndex3 = ComponentMap.getIndex(componentClass3);
        long cId3 = world.componentRegistry().getComponentId(cIndex3, componentClass3);

        int cIndex4 = ComponentMap.getIndex(componentClass4);
        long cId4 = world.componentRegistry().getComponentId(cIndex4, componentClass4);

        long dataAddr1;
        long dataAddr2;
        long dataAddr3;
        long dataAddr4;

        // Fast path: bulk commit directly
        if (!flecs_h.ecs_is_deferred(world.worldSeg())) {
            // The fast path is taken only when the entity already has a record and a table.
            // Otherwise control falls through to the ensure-based paths below.
            MemorySegment recordSeg = flecs_h.ecs_record_find(world.worldSeg(), this.id);

            // Validate record and table
            if (recordSeg.address() != 0) {
                // ecs_record_find returns a zero-length segment, so it is widened to the record
                // layout before the table field can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment currentTable = ecs_record_t.table(recordSeg);

                if (currentTable.address() != 0) {
                    // Bulk commit 4 components in one call
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // One id slot is reused for all four traversals. Its value is read back
                        // after each call, and that value is what gets recorded.
                        MemorySegment idPtr = arena.allocate(flecs_h.C_LONG, 1);
                        // This array holds at most four ids, one per component, so addCount never
                        // exceeds 4.
                        MemorySegment idsToAdd = arena.allocate(flecs_h.C_LONG, 4);
                        int addCount = 0;

                        MemorySegment nextTable = currentTable;

                        // Add component 1
                        idPtr.set(flecs_h.C_LONG, 0, cId1);
                        nextTable = flecs_h.flecs_table_traverse_add(world.worldSeg(), nextTable, idPtr, diffSeg);
                        long addedId = idPtr.get(flecs_h.C_LONG, 0);
                        // A table change means the id fragments the archetype and is recorded for
                        // the single commit. When the table stays the same, only ids flagged
                        // DontFragment are added right away with ecs_add_id. An id the entity
                        // already has is skipped.
                        if (nextTable.address() != currentTable.address()) {
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, addedId);
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        }
                        // The next component is traversed from the table this step reached, so the
                        // chain ends at the table holding all four components.
                        currentTable = nextTable;

                        // Add component 2
                        idPtr.set(flecs_h.C_LONG, 0, cId2);
                        nextTable = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTable, idPtr, diffSeg);
                        addedId = idPtr.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, addedId);
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        }
                        currentTable = nextTable;

                        // Add component 3
                        idPtr.set(flecs_h.C_LONG, 0, cId3);
                        nextTable = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTable, idPtr, diffSeg);
                        addedId = idPtr.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, addedId);
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        }
                        currentTable = nextTable;

                        // Add component 4
                        idPtr.set(flecs_h.C_LONG, 0, cId4);
                        nextTable = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTable, idPtr, diffSeg);
                        addedId = idPtr.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, addedId);
                            idsToAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedId);
                        }
                        currentTable = nextTable;

                        // Single commit for all added components
                        if (addCount > 0) {
                            MemorySegment idsArr = ecs_type_t.allocate(arena);
                            ecs_type_t.array(idsArr, idsToAdd);
                            ecs_type_t.count(idsArr, addCount);
                            flecs_h.ecs_commit(world.worldSeg(), this.id, recordSeg, currentTable, idsArr, MemorySegment.NULL);
                        }

                        // Get data addresses for all 4 components
                        int col1 = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTable, cId1);
                        // A column index of -1 means the component has no column in this table.
                        // Its storage is then fetched through ecs_get_mut_id, not by record and
                        // column.
                        if (col1 == -1) {
                            dataAddr1 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId1);
                        } else {
                            // The last argument is an offset of 0, so this points at the entity's
                            // own row in that column.
                            MemorySegment ptr1 = flecs_h.ecs_record_get_by_column(recordSeg, col1, 0);
                            dataAddr1 = ptr1.address();
                        }

                        int col2 = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTable, cId2);
                        if (col2 == -1) {
                            dataAddr2 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId2);
                        } else {
                            MemorySegment ptr2 = flecs_h.ecs_record_get_by_column(recordSeg, col2, 0);
                            dataAddr2 = ptr2.address();
                        }

                        int col3 = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTable, cId3);
                        if (col3 == -1) {
                            dataAddr3 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId3);
                        } else {
                            MemorySegment ptr3 = flecs_h.ecs_record_get_by_column(recordSeg, col3, 0);
                            dataAddr3 = ptr3.address();
                        }

                        int col4 = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTable, cId4);
                        if (col4 == -1) {
                            dataAddr4 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId4);
                        } else {
                            MemorySegment ptr4 = flecs_h.ecs_record_get_by_column(recordSeg, col4, 0);
                            dataAddr4 = ptr4.address();
                        }

                        // Execute callback with table locked
                        flecs_h.ecs_table_lock(world.worldSeg(), currentTable);
                        try {
                            @SuppressWarnings("unchecked") V1 componentView1 = (V1) world.viewCache().getComponentMutView(cIndex1, componentClass1);
                            componentView1.setBaseAddress(dataAddr1);
                            @SuppressWarnings("unchecked") V2 componentView2 = (V2) world.viewCache().getComponentMutView(cIndex2, componentClass2);
                            componentView2.setBaseAddress(dataAddr2);
                            @SuppressWarnings("unchecked") V3 componentView3 = (V3) world.viewCache().getComponentMutView(cIndex3, componentClass3);
                            componentView3.setBaseAddress(dataAddr3);
                            @SuppressWarnings("unchecked") V4 componentView4 = (V4) world.viewCache().getComponentMutView(cIndex4, componentClass4);
                            componentView4.setBaseAddress(dataAddr4);
                            callback.accept(componentView1, componentView2, componentView3, componentView4);
                        } finally {
                            flecs_h.ecs_table_unlock(world.worldSeg(), currentTable);
                        }

                        // Signal modification of all 4 components
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId1);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId2);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId3);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId4);

                        // The arena is closed on return. Only the diff, the id slot and the type
                        // array live in it; the data addresses point into world storage.
                        return (T) this;
                    }
                }
            }
        }

        // Deferred path: use individual ensure_id calls
        if (flecs_h.ecs_is_deferred(world.worldSeg())) {
            // In deferred mode each address comes straight from its own ecs_ensure_id call, sized
            // by the registered component size.
            long size1 = this.world.componentRegistry().getComponent(cIndex1, componentClass1).size();
            dataAddr1 = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId1, size1).address();

            long size2 = this.world.componentRegistry().getComponent(cIndex2, componentClass2).size();
            dataAddr2 = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId2, size2).address();

            long size3 = this.world.componentRegistry().getComponent(cIndex3, componentClass3).size();
            dataAddr3 = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId3, size3).address();

            long size4 = this.world.componentRegistry().getComponent(cIndex4, componentClass4).size();
            dataAddr4 = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId4, size4).address();
        } else {
            // Non-deferred path when the entity has no record or table yet
            long size1 = this.world.componentRegistry().getComponent(cIndex1, componentClass1).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId1, size1);

            long size2 = this.world.componentRegistry().getComponent(cIndex2, componentClass2).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId2, size2);

            long size3 = this.world.componentRegistry().getComponent(cIndex3, componentClass3).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId3, size3);

            long size4 = this.world.componentRegistry().getComponent(cIndex4, componentClass4).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, cId4, size4);

            // Addresses are read only after all four ensures have run. Each ensure can move the
            // entity to another table, which would leave earlier pointers stale.
            dataAddr1 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId1);
            dataAddr2 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId2);
            dataAddr3 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId3);
            dataAddr4 = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, cId4);
        }

        // Views come from the world's cache and are rebased onto the entity's data before the
        // callback sees them.
        @SuppressWarnings("unchecked") V1 componentView1 = (V1) world.viewCache().getComponentMutView(cIndex1, componentClass1);
        componentView1.setBaseAddress(dataAddr1);
        @SuppressWarnings("unchecked") V2 componentView2 = (V2) world.viewCache().getComponentMutView(cIndex2, componentClass2);
        componentView2.setBaseAddress(dataAddr2);
        @SuppressWarnings("unchecked") V3 componentView3 = (V3) world.viewCache().getComponentMutView(cIndex3, componentClass3);
        componentView3.setBaseAddress(dataAddr3);
        @SuppressWarnings("unchecked") V4 componentView4 = (V4) world.viewCache().getComponentMutView(cIndex4, componentClass4);
        componentView4.setBaseAddress(dataAddr4);

        callback.accept(componentView1, componentView2, componentView3, componentView4);

        // Each component gets its own modified signal after the callback, on both the deferred and
        // the fallback path.
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId1);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId2);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId3);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, cId4);

        return (T) this;
    }
}
