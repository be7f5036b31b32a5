package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Shared base for entity handles, generic over its own subclass type T so that insert can return
 * the concrete handle and calls can be chained. It relies on the world and id fields inherited
 * from Id.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Ensures the entity has all twelve components, hands the callback mutable views over their
     * storage, then signals a modification for each component. The views are passed in the same
     * order as the classes c1 to c12.
     */
    public <V1 extends ComponentView, V2 extends ComponentView, V3 extends ComponentView, V4 extends ComponentView, V5 extends ComponentView, V6 extends ComponentView, V7 extends ComponentView, V8 extends ComponentView, V9 extends ComponentView, V10 extends ComponentView, V11 extends ComponentView, V12 extends ComponentView> T insert(Class<?> c1, Class<?> c2, Class<?> c3, Class<?> c4, Class<?> c5, Class<?> c6, Class<?> c7, Class<?> c8, Class<?> c9, Class<?> c10, Class<?> c11, Class<?> c12, ComponentView12Callback<V1, V2, V3, V4, V5, V6, V7, V8, V9, V10, V11, V12> callback) {
        // The index from ComponentMap is used both to find the component id in the registry and to
        // fetch the cached view later, so the same idx must be passed to both lookups.
        int idx1 = ComponentMap.getIndex(c1);
        long componentId1 = this.world.componentRegistry().getComponentId(idx1, c1);
        int idx2 = ComponentMap.getIndex(c2);
        long componentId2 = this.world.componentRegistry().getComponentId(idx2, c2);
        int idx3 = ComponentMap.getIndex(c3);
        long componentId3 = this.world.componentRegistry().getComponentId(idx3, c3);
        int idx4 = ComponentMap.getIndex(c4);
        long componentId4 = this.world.componentRegistry().getComponentId(idx4, c4);
        int idx5 = ComponentMap.getIndex(c5);
        long componentId5 = this.world.componentRegistry().getComponentId(idx5, c5);
        int idx6 = ComponentMap.getIndex(c6);
        long componentId6 = this.world.componentRegistry().getComponentId(idx6, c6);
        int idx7 = ComponentMap.getIndex(c7);
        long componentId7 = this.world.componentRegistry().getComponentId(idx7, c7);
        int idx8 = ComponentMap.getIndex(c8);
        long componentId8 = this.world.componentRegistry().getComponentId(idx8, c8);
        int idx9 = ComponentMap.getIndex(c9);
        long componentId9 = this.world.componentRegistry().getComponentId(idx9, c9);
        int idx10 = ComponentMap.getIndex(c10);
        long componentId10 = this.world.componentRegistry().getComponentId(idx10, c10);
        int idx11 = ComponentMap.getIndex(c11);
        long componentId11 = this.world.componentRegistry().getComponentId(idx11, c11);
        int idx12 = ComponentMap.getIndex(c12);
        long componentId12 = this.world.componentRegistry().getComponentId(idx12, c12);
        // Raw native addresses of each component's storage on this entity. Every path below
        // assigns all twelve before any view is built.
        long a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12;
        // Fast path, only when the world is not deferred. It batches all additions into one commit
        // instead of one table move per component.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment record = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // A zero address means the entity has no record. Control then falls through to the
            // ensure-based path below.
            if (record.address() != 0L) {
                // A pointer returned by a native call comes back as a zero-length segment, so it
                // has to be resized to the record struct before its fields can be read.
                record = record.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment table = ecs_record_t.table(record);
                // An entity with no table also takes the slower path below.
                if (table.address() != 0L) {
                    // Everything allocated here (diff, id slot, id array, type) is freed when the
                    // try block ends. None of it may be kept past ecs_commit.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diff = ecs_table_diff_t.allocate(arena);
                        // The id goes to the traversal by pointer, because the call may rewrite
                        // it.
                        MemorySegment addSlot = arena.allocate(flecs_h.C_LONG);
                        // Holds at most twelve ids, since each of the twelve steps below appends
                        // no more than one.
                        MemorySegment addedArray = arena.allocate(flecs_h.C_LONG, 12);
                        int addedCount = 0;
                        addSlot.set(flecs_h.C_LONG, 0, componentId1);
                        // Walks the table graph from the current table to the table that also has
                        // this id. No data moves yet; only the target table is found.
                        MemorySegment updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        // The id actually recorded is the one read back from the slot, not
                        // componentId1, because the traversal may have replaced it.
                        long cId = addSlot.get(flecs_h.C_LONG, 0);
                        // A different table means the id was not already part of the type, so it
                        // has to be committed.
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // If the table did not change but the diff reports a DontFragment id,
                            // the component is not stored as part of the table type. It is added
                            // directly and also recorded as added.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        // Each step starts from the previous step's result, so after the twelfth
                        // step table holds the union of all twelve ids. This order has to be kept.
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId2);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId3);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId4);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId5);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId6);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId7);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId8);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId9);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId10);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId11);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        table = updatedTable;
                        addSlot.set(flecs_h.C_LONG, 0, componentId12);
                        updatedTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addSlot, diff);
                        cId = addSlot.get(flecs_h.C_LONG, 0);
                        if (updatedTable.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, cId);
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, cId);
                        }
                        // table is now the final target table for the entity.
                        table = updatedTable;
                        // Commit only if something changed. For example, if c1 and c2 are new and
                        // the other ten are already present, addedCount is 2 and the committed
                        // type lists just those two ids.
                        if (addedCount > 0) {
                            MemorySegment ids = ecs_type_t.allocate(arena);
                            ecs_type_t.array(ids, addedArray);
                            ecs_type_t.count(ids, addedCount);
                            // Moves the entity's record to the final table in one step. After
                            // this, record refers to a row in table, which is what the column
                            // lookups below rely on.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, record, table, ids, MemorySegment.NULL);
                        }
                        // The column index is looked up in the final table, so it matches the row
                        // the record now points to.
                        int col1 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId1);
                        // -1 means the component has no column in this table, for example a
                        // DontFragment component. Its address then comes from ecs_get_mut_id
                        // instead of the table column.
                        a1 = (col1 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId1) : flecs_h.ecs_record_get_by_column(record, col1, 0).address();
                        int col2 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId2);
                        a2 = (col2 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId2) : flecs_h.ecs_record_get_by_column(record, col2, 0).address();
                        int col3 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId3);
                        a3 = (col3 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId3) : flecs_h.ecs_record_get_by_column(record, col3, 0).address();
                        int col4 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId4);
                        a4 = (col4 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId4) : flecs_h.ecs_record_get_by_column(record, col4, 0).address();
                        int col5 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId5);
                        a5 = (col5 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId5) : flecs_h.ecs_record_get_by_column(record, col5, 0).address();
                        int col6 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId6);
                        a6 = (col6 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId6) : flecs_h.ecs_record_get_by_column(record, col6, 0).address();
                        int col7 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId7);
                        a7 = (col7 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId7) : flecs_h.ecs_record_get_by_column(record, col7, 0).address();
                        int col8 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId8);
                        a8 = (col8 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId8) : flecs_h.ecs_record_get_by_column(record, col8, 0).address();
                        int col9 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId9);
                        a9 = (col9 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId9) : flecs_h.ecs_record_get_by_column(record, col9, 0).address();
                        int col10 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId10);
                        a10 = (col10 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId10) : flecs_h.ecs_record_get_by_column(record, col10, 0).address();
                        int col11 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId11);
                        a11 = (col11 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId11) : flecs_h.ecs_record_get_by_column(record, col11, 0).address();
                        int col12 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, componentId12);
                        a12 = (col12 == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId12) : flecs_h.ecs_record_get_by_column(record, col12, 0).address();
                        // Locks the table while the views point straight into its columns, so the
                        // callback cannot make structural changes that would move the data under
                        // them.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), table);
                        try {
                            // The cast to V1 is unchecked. The caller must pair each class with
                            // the view type the cache returns for it.
                            V1 view1 = (V1) this.world.viewCache().getComponentMutView(idx1, c1);
                            view1.setBaseAddress(a1);
                            V2 view2 = (V2) this.world.viewCache().getComponentMutView(idx2, c2);
                            view2.setBaseAddress(a2);
                            V3 view3 = (V3) this.world.viewCache().getComponentMutView(idx3, c3);
                            view3.setBaseAddress(a3);
                            V4 view4 = (V4) this.world.viewCache().getComponentMutView(idx4, c4);
                            view4.setBaseAddress(a4);
                            V5 view5 = (V5) this.world.viewCache().getComponentMutView(idx5, c5);
                            view5.setBaseAddress(a5);
                            V6 view6 = (V6) this.world.viewCache().getComponentMutView(idx6, c6);
                            view6.setBaseAddress(a6);
                            V7 view7 = (V7) this.world.viewCache().getComponentMutView(idx7, c7);
                            view7.setBaseAddress(a7);
                            V8 view8 = (V8) this.world.viewCache().getComponentMutView(idx8, c8);
                            view8.setBaseAddress(a8);
                            V9 view9 = (V9) this.world.viewCache().getComponentMutView(idx9, c9);
                            view9.setBaseAddress(a9);
                            V10 view10 = (V10) this.world.viewCache().getComponentMutView(idx10, c10);
                            view10.setBaseAddress(a10);
                            V11 view11 = (V11) this.world.viewCache().getComponentMutView(idx11, c11);
                            view11.setBaseAddress(a11);
                            V12 view12 = (V12) this.world.viewCache().getComponentMutView(idx12, c12);
                            view12.setBaseAddress(a12);
                            // The views are valid only during this call, since they carry raw
                            // addresses into table storage.
                            callback.accept(view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12);
                        } finally {
                            // Unlock happens even if the callback throws, so the table never stays
                            // locked.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), table);
                        }
                        // Modification hooks run after the unlock, and only if the callback
                        // returned normally. An exception skips all twelve notifications.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId1);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId2);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId3);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId4);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId5);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId6);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId7);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId8);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId9);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId10);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId11);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId12);
                        // The fast path returns here. The code below runs only when the world is
                        // deferred, or when the entity had no record or no table.
                        return (T) this;
                    }
                }
            }
        }
        // Checked again because the fast path is left both when deferred and when record or table
        // is missing.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The size comes from the registry because ecs_ensure_id needs the component size to
            // reserve storage.
            long s1 = this.world.componentRegistry().getComponent(idx1, c1).size();
            // In deferred mode the pointer returned by ensure is used right away as the component
            // address.
            a1 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId1, s1).address();
            long s2 = this.world.componentRegistry().getComponent(idx2, c2).size();
            a2 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId2, s2).address();
            long s3 = this.world.componentRegistry().getComponent(idx3, c3).size();
            a3 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId3, s3).address();
            long s4 = this.world.componentRegistry().getComponent(idx4, c4).size();
            a4 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId4, s4).address();
            long s5 = this.world.componentRegistry().getComponent(idx5, c5).size();
            a5 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId5, s5).address();
            long s6 = this.world.componentRegistry().getComponent(idx6, c6).size();
            a6 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId6, s6).address();
            long s7 = this.world.componentRegistry().getComponent(idx7, c7).size();
            a7 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId7, s7).address();
            long s8 = this.world.componentRegistry().getComponent(idx8, c8).size();
            a8 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId8, s8).address();
            long s9 = this.world.componentRegistry().getComponent(idx9, c9).size();
            a9 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId9, s9).address();
            long s10 = this.world.componentRegistry().getComponent(idx10, c10).size();
            a10 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId10, s10).address();
            long s11 = this.world.componentRegistry().getComponent(idx11, c11).size();
            a11 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId11, s11).address();
            long s12 = this.world.componentRegistry().getComponent(idx12, c12).size();
            a12 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId12, s12).address();
        } else {
            // Not deferred but the entity had no record or table. Each ensure may move the entity
            // to a new table, so addresses are not taken yet.
            long s1 = this.world.componentRegistry().getComponent(idx1, c1).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId1, s1);
            long s2 = this.world.componentRegistry().getComponent(idx2, c2).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId2, s2);
            long s3 = this.world.componentRegistry().getComponent(idx3, c3).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId3, s3);
            long s4 = this.world.componentRegistry().getComponent(idx4, c4).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId4, s4);
            long s5 = this.world.componentRegistry().getComponent(idx5, c5).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId5, s5);
            long s6 = this.world.componentRegistry().getComponent(idx6, c6).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId6, s6);
            long s7 = this.world.componentRegistry().getComponent(idx7, c7).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId7, s7);
            long s8 = this.world.componentRegistry().getComponent(idx8, c8).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId8, s8);
            long s9 = this.world.componentRegistry().getComponent(idx9, c9).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId9, s9);
            long s10 = this.world.componentRegistry().getComponent(idx10, c10).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId10, s10);
            long s11 = this.world.componentRegistry().getComponent(idx11, c11).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId11, s11);
            long s12 = this.world.componentRegistry().getComponent(idx12, c12).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentId12, s12);
            // Addresses are read only after all twelve ensures have run. An address taken earlier
            // could be left pointing into a table the entity has since moved out of.
            a1 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId1);
            a2 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId2);
            a3 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId3);
            a4 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId4);
            a5 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId5);
            a6 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId6);
            a7 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId7);
            a8 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId8);
            a9 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId9);
            a10 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId10);
            a11 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId11);
            a12 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentId12);
        }
        // Same view setup as the fast path, but there is no table lock around the callback here.
        V1 view1 = (V1) this.world.viewCache().getComponentMutView(idx1, c1);
        view1.setBaseAddress(a1);
        V2 view2 = (V2) this.world.viewCache().getComponentMutView(idx2, c2);
        view2.setBaseAddress(a2);
        V3 view3 = (V3) this.world.viewCache().getComponentMutView(idx3, c3);
        view3.setBaseAddress(a3);
        V4 view4 = (V4) this.world.viewCache().getComponentMutView(idx4, c4);
        view4.setBaseAddress(a4);
        V5 view5 = (V5) this.world.viewCache().getComponentMutView(idx5, c5);
        view5.setBaseAddress(a5);
        V6 view6 = (V6) this.world.viewCache().getComponentMutView(idx6, c6);
        view6.setBaseAddress(a6);
        V7 view7 = (V7) this.world.viewCache().getComponentMutView(idx7, c7);
        view7.setBaseAddress(a7);
        V8 view8 = (V8) this.world.viewCache().getComponentMutView(idx8, c8);
        view8.setBaseAddress(a8);
        V9 view9 = (V9) this.world.viewCache().getComponentMutView(idx9, c9);
        view9.setBaseAddress(a9);
        V10 view10 = (V10) this.world.viewCache().getComponentMutView(idx10, c10);
        view10.setBaseAddress(a10);
        V11 view11 = (V11) this.world.viewCache().getComponentMutView(idx11, c11);
        view11.setBaseAddress(a11);
        V12 view12 = (V12) this.world.viewCache().getComponentMutView(idx12, c12);
        view12.setBaseAddress(a12);
        callback.accept(view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12);
        // Each component is marked modified after the callback returns. As above, an exception in
        // the callback skips these calls.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId1);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId2);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId3);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId4);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId5);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId6);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId7);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId8);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId9);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId10);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId11);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentId12);
        // Returns the same handle cast to its concrete type for chaining.
        return (T) this;
    }
}
