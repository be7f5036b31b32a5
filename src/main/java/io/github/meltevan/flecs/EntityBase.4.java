package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Self-typed base so that methods such as insert can return the concrete entity type (T) for
 * chaining. The casts of this to T and of cached views to VA..VF are unchecked.
 */
@SuppressWarnings("unchecked")
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Inserts several components at once into the entity, then fetches mutable views of them
     * and passes those views to a callback.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView> T insert(
            Class<?> aClass, Class<?> bClass, Class<?> cClass, Class<?> dClass, Class<?> eClass, Class<?> fClass,
            ComponentView6Callback<VA, VB, VC, VD, VE, VF> callback) {
        // The ComponentMap index keys both the registry id lookup and the view cache lookup. All
        // six ids are resolved before the entity is touched.
        final int aIndex = ComponentMap.getIndex(aClass);
        final long aId = this.world.componentRegistry().getComponentId(aIndex, aClass);

        final int bIndex = ComponentMap.getIndex(bClass);
        final long bId = this.world.componentRegistry().getComponentId(bIndex, bClass);

        final int cIndex = ComponentMap.getIndex(cClass);
        final long cId = this.world.componentRegistry().getComponentId(cIndex, cClass);

        final int dIndex = ComponentMap.getIndex(dClass);
        final long dId = this.world.componentRegistry().getComponentId(dIndex, dClass);

        final int eIndex = ComponentMap.getIndex(eClass);
        final long eId = this.world.componentRegistry().getComponentId(eIndex, eClass);

        final int fIndex = ComponentMap.getIndex(fClass);
        final long fId = this.world.componentRegistry().getComponentId(fIndex, fClass);

        long aPtr;
        long bPtr;
        long cPtr;
        long dPtr;
        long ePtr;
        long fPtr;

        // Fast path: walk the table graph once for all six ids and move the entity with a single
        // ecs_commit. A deferred world, a missing record or an entity without a table falls
        // through to the per-component path below.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment record = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);

            // An address of 0 means no record was found for this id.
            if (record.address() != 0) {
                // On sécurise le segment
                record = record.reinterpret(ecs_record_t.layout().byteSize());

                MemorySegment currentTable = ecs_record_t.table(record);

                // The entity has a record but is not in any table yet. The ecs_ensure_id path
                // below handles that case.
                if (currentTable.address() != 0) {
                    // All scratch buffers live in this confined arena and are freed when the try
                    // block exits, including through the return. ecs_commit reads appendArray
                    // before that happens.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment idSeg = arena.allocate(flecs_h.C_LONG);
                        // One slot per component, so count never exceeds 6.
                        MemorySegment appendArray = arena.allocate(flecs_h.C_LONG, 6);

                        int count = 0;

                        idSeg.set(flecs_h.C_LONG, 0, aId);
                        MemorySegment nextTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentTable, idSeg, diffSeg);
                        // The id is read back from idSeg after the traversal, and this value is
                        // what gets committed. The column lookups further down still use the
                        // original aId.
                        long resolvedId = idSeg.get(flecs_h.C_LONG, 0);
                        
                        // A different table means the id is stored in the table type, so it only
                        // needs to be listed for ecs_commit.
                        if (nextTable.address() != currentTable.address()) {
                            appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                        } else {
                            // The table did not change. The id is either already present or does
                            // not fragment tables. diffSeg is reused on every step, so these flags
                            // come from this traversal only.
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);

                            // A DontFragment id never changes the table, so it is added directly.
                            // It is still listed in appendArray.
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, resolvedId);
                                appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                            }
                        }
                        // Each traversal starts from the table reached by the previous one. After
                        // the sixth step, currentTable is the table that holds every fragmenting
                        // id.
                        currentTable = nextTable;


                        idSeg.set(flecs_h.C_LONG, 0, bId);
                        nextTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentTable, idSeg, diffSeg);
                        resolvedId = idSeg.get(flecs_h.C_LONG, 0);
                        
                        if (nextTable.address() != currentTable.address()) {
                            appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);

                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, resolvedId);
                                appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                            }
                        }
                        currentTable = nextTable;


                        idSeg.set(flecs_h.C_LONG, 0, cId);
                        nextTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentTable, idSeg, diffSeg);
                        resolvedId = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);

                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, resolvedId);
                                appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                            }
                        }
                        currentTable = nextTable;

                        idSeg.set(flecs_h.C_LONG, 0, dId);
                        nextTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentTable, idSeg, diffSeg);
                        resolvedId = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);

                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, resolvedId);
                                appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                            }
                        }
                        currentTable = nextTable;


                        idSeg.set(flecs_h.C_LONG, 0, eId);
                        nextTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentTable, idSeg, diffSeg);
                        resolvedId = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);

                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, resolvedId);
                                appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                            }
                        }
                        currentTable = nextTable;

                        idSeg.set(flecs_h.C_LONG, 0, fId);
                        nextTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentTable, idSeg, diffSeg);
                        resolvedId = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextTable.address() != currentTable.address()) {
                            appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);

                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, resolvedId);
                                appendArray.setAtIndex(flecs_h.C_LONG, count++, resolvedId);
                            }
                        }
                        currentTable = nextTable;

                        // count is 0 when nothing needed adding. The entity then stays where it is
                        // and no commit is made.
                        if (count > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, appendArray);
                            ecs_type_t.count(typeSeg, count);

                            // The removed-type argument is NULL because this step only adds ids.
                            // After the commit, record points at the entity's row in currentTable.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, record, currentTable, typeSeg, MemorySegment.NULL);
                        }


                        // Columns are looked up only after the commit, because the commit moves
                        // the entity's data. Addresses taken earlier would point into the old
                        // table.
                        int aColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentTable, aId);
                        
                        // -1 means the id has no column in this table, as with a DontFragment
                        // component. Its storage is then reached through ecs_get_mut_id.
                        if (aColumn == -1) {
                            aPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, aId);
                        } else {
                            aPtr = flecs_h.ecs_record_get_by_column(record, aColumn, 0).address();
                        }

                        int bColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentTable, bId);
                        
                        if (bColumn == -1) {
                            bPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, bId);
                        } else {
                            bPtr = flecs_h.ecs_record_get_by_column(record, bColumn, 0).address();
                        }

                        int cColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentTable, cId);
                        
                        if (cColumn == -1) {
                            cPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, cId);
                        } else {
                            cPtr = flecs_h.ecs_record_get_by_column(record, cColumn, 0).address();
                        }

                        int dColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentTable, dId);
                        
                        if (dColumn == -1) {
                            dPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, dId);
                        } else {
                            dPtr = flecs_h.ecs_record_get_by_column(record, dColumn, 0).address();
                        }

                        int eColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentTable, eId);
                        
                        if (eColumn == -1) {
                            ePtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, eId);
                        } else {
                            ePtr = flecs_h.ecs_record_get_by_column(record, eColumn, 0).address();
                        }

                        int fColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentTable, fId);
                        
                        if (fColumn == -1) {
                            fPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, fId);
                        } else {
                            fPtr = flecs_h.ecs_record_get_by_column(record, fColumn, 0).address();
                        }


                        // The table stays locked while the views point into its columns. The
                        // unlock sits in finally, so it also runs when the callback throws.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), currentTable);
                        try {
                            final VA aView = (VA) this.world.viewCache().getComponentMutView(aIndex, aClass);
                            aView.setBaseAddress(aPtr);

                            final VB bView = (VB) this.world.viewCache().getComponentMutView(bIndex, bClass);
                            bView.setBaseAddress(bPtr);

                            final VC cView = (VC) this.world.viewCache().getComponentMutView(cIndex, cClass);
                            cView.setBaseAddress(cPtr);

                            final VD dView = (VD) this.world.viewCache().getComponentMutView(dIndex, dClass);
                            dView.setBaseAddress(dPtr);

                            final VE eView = (VE) this.world.viewCache().getComponentMutView(eIndex, eClass);
                            eView.setBaseAddress(ePtr);

                            final VF fView = (VF) this.world.viewCache().getComponentMutView(fIndex, fClass);
                            fView.setBaseAddress(fPtr);

                            callback.accept(aView, bView, cView, dView, eView, fView);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), currentTable);
                        }
                        
                        // Modified notifications are sent after the callback, so they see the
                        // written values. If the callback throws, none of the six is sent.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, aId);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, bId);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, cId);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, dId);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, eId);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, fId);
                        
                        return (T) this;
                    }
                }
            }
        }

        // The deferred state is checked again here. This branch is also reached by a non-deferred
        // world whose entity had no record or no table.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            long aSize = this.world.componentRegistry().getComponent(aIndex, aClass).size();
            // While deferred, the address returned by ecs_ensure_id is used as is. The adds for
            // the later components are queued rather than applied, so they do not move this value.
            aPtr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, aId, aSize).address();

            long bSize = this.world.componentRegistry().getComponent(bIndex, bClass).size();
            bPtr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, bId, bSize).address();

            long cSize = this.world.componentRegistry().getComponent(cIndex, cClass).size();
            cPtr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, cId, cSize).address();

            long dSize = this.world.componentRegistry().getComponent(dIndex, dClass).size();
            dPtr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, dId, dSize).address();

            long eSize = this.world.componentRegistry().getComponent(eIndex, eClass).size();
            ePtr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, eId, eSize).address();

            long fSize = this.world.componentRegistry().getComponent(fIndex, fClass).size();
            fPtr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, fId, fSize).address();
        } else {
            // Outside deferred mode, each ecs_ensure_id can move the entity to another table. All
            // six are ensured first, and no address is kept until the last one is done.
            long aSize = this.world.componentRegistry().getComponent(aIndex, aClass).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, aId, aSize);

            long bSize = this.world.componentRegistry().getComponent(bIndex, bClass).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, bId, bSize);

            long cSize = this.world.componentRegistry().getComponent(cIndex, cClass).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, cId, cSize);

            long dSize = this.world.componentRegistry().getComponent(dIndex, dClass).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, dId, dSize);

            long eSize = this.world.componentRegistry().getComponent(eIndex, eClass).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, eId, eSize);

            long fSize = this.world.componentRegistry().getComponent(fIndex, fClass).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, fId, fSize);

            // The addresses are fetched only after the last ensure, so none of them can be
            // invalidated by a later table move.
            aPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, aId);
            bPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, bId);
            cPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, cId);
            dPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, dId);
            ePtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, eId);
            fPtr = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, fId);
        }

        // On this path the table is not locked during the callback.
        final VA aView = (VA) this.world.viewCache().getComponentMutView(aIndex, aClass);
        aView.setBaseAddress(aPtr);

        final VB bView = (VB) this.world.viewCache().getComponentMutView(bIndex, bClass);
        bView.setBaseAddress(bPtr);

        final VC cView = (VC) this.world.viewCache().getComponentMutView(cIndex, cClass);
        cView.setBaseAddress(cPtr);

        final VD dView = (VD) this.world.viewCache().getComponentMutView(dIndex, dClass);
        dView.setBaseAddress(dPtr);

        final VE eView = (VE) this.world.viewCache().getComponentMutView(eIndex, eClass);
        eView.setBaseAddress(ePtr);

        final VF fView = (VF) this.world.viewCache().getComponentMutView(fIndex, fClass);
        fView.setBaseAddress(fPtr);

        callback.accept(aView, bView, cView, dView, eView, fView);

        // Notifications follow the callback, as on the fast path. An exception from the callback
        // skips them.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, aId);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, bId);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, cId);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, dId);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, eId);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, fId);

        return (T) this;
    }
}
