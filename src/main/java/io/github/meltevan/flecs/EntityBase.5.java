package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds seven components to the entity in one call, either by moving its table in place or by
     * ensuring the ids first, then hands their mutable views to the callback.
     */
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, ComponentView7Callback<VA, VB, VC, VD, VE, VF, VG> callback) {
        // Each class is resolved to its registry index and world component id before any native
        // call, so later steps use the same ids and indices.
        int indexA = ComponentMap.getIndex(componentClassA);
        long aid = this.world.componentRegistry().getComponentId(indexA, componentClassA);
        int indexB = ComponentMap.getIndex(componentClassB);
        long bid = this.world.componentRegistry().getComponentId(indexB, componentClassB);
        int indexC = ComponentMap.getIndex(componentClassC);
        long cid = this.world.componentRegistry().getComponentId(indexC, componentClassC);
        int indexD = ComponentMap.getIndex(componentClassD);
        long did = this.world.componentRegistry().getComponentId(indexD, componentClassD);
        int indexE = ComponentMap.getIndex(componentClassE);
        long eid = this.world.componentRegistry().getComponentId(indexE, componentClassE);
        int indexF = ComponentMap.getIndex(componentClassF);
        long fid = this.world.componentRegistry().getComponentId(indexF, componentClassF);
        int indexG = ComponentMap.getIndex(componentClassG);
        long gid = this.world.componentRegistry().getComponentId(indexG, componentClassG);

        // The in-place table move below is used only outside deferred mode; while deferred,
        // changes are queued and addresses come from ecs_ensure_id in the fallback path.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment record = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // A zero address means the entity has no record, so the method falls through to the
            // ensure path.
            if (record.address() != 0) {
                // The segment from ecs_record_find is resized to the record layout before its
                // table field can be read.
                record = record.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment table = ecs_record_t.table(record);

                // An entity that is not in any table also takes the ensure path, because there is
                // no start table to traverse from.
                if (table.address() != 0) {
                    // The confined arena frees the diff, the id buffer and the added list when the
                    // block ends, including on the early return after the callback.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diff = ecs_table_diff_t.allocate(arena);
                        MemorySegment idBuffer = arena.allocate(flecs_h.C_LONG);
                        // This holds up to seven ids, one per component; addedCount stays below
                        // seven when the entity already has some of them.
                        MemorySegment added = arena.allocate(flecs_h.C_LONG, 7);
                        int addedCount = 0;

                        idBuffer.set(flecs_h.C_LONG, 0, aid);
                        // The id goes in through a buffer and is read back after the call, so
                        // whatever the call leaves there is the id that is committed.
                        MemorySegment deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdA = idBuffer.get(flecs_h.C_LONG, 0);
                        // A different table means the id was not yet part of the entity's type, so
                        // it is queued for the single commit.
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdA);
                        } else {
                            // The same table means the id is either already present or carries the
                            // DontFragment flag; only the flagged case is added directly and also
                            // listed for the commit.
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdA);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdA);
                            }
                        }
                        // Each traversal starts from the table reached by the previous one, so
                        // after the seventh the table holds all seven ids.
                        table = deferTable;

                        idBuffer.set(flecs_h.C_LONG, 0, bid);
                        deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdB = idBuffer.get(flecs_h.C_LONG, 0);
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdB);
                        } else {
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdB);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdB);
                            }
                        }
                        table = deferTable;

                        idBuffer.set(flecs_h.C_LONG, 0, cid);
                        deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdC = idBuffer.get(flecs_h.C_LONG, 0);
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdC);
                        } else {
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdC);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdC);
                            }
                        }
                        table = deferTable;

                        idBuffer.set(flecs_h.C_LONG, 0, did);
                        deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdD = idBuffer.get(flecs_h.C_LONG, 0);
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdD);
                        } else {
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdD);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdD);
                            }
                        }
                        table = deferTable;

                        idBuffer.set(flecs_h.C_LONG, 0, eid);
                        deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdE = idBuffer.get(flecs_h.C_LONG, 0);
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdE);
                        } else {
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdE);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdE);
                            }
                        }
                        table = deferTable;

                        idBuffer.set(flecs_h.C_LONG, 0, fid);
                        deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdF = idBuffer.get(flecs_h.C_LONG, 0);
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdF);
                        } else {
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdF);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdF);
                            }
                        }
                        table = deferTable;

                        idBuffer.set(flecs_h.C_LONG, 0, gid);
                        deferTable = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idBuffer, diff);
                        long componentIdG = idBuffer.get(flecs_h.C_LONG, 0);
                        if (deferTable.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdG);
                        } else {
                            long flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentIdG);
                                added.setAtIndex(flecs_h.C_LONG, addedCount++, componentIdG);
                            }
                        }
                        table = deferTable;

                        // The entity moves once into the final table instead of once per
                        // component; with nothing added, it stays where it is and no commit is
                        // made.
                        if (addedCount > 0) {
                            MemorySegment addedType = ecs_type_t.allocate(arena);
                            ecs_type_t.array(addedType, added);
                            ecs_type_t.count(addedType, addedCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, record, table, addedType, MemorySegment.NULL);
                        }

                        // The record is passed to the commit and read again here, so the column
                        // lookups see the entity's new table and row.
                        int aColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, aid);
                        long aAddress;
                        // A column index of -1 means the id has no column in this table, for
                        // example a DontFragment id, so its pointer is fetched through
                        // ecs_get_mut_id.
                        if (aColumn == -1) {
                            aAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, aid);
                        } else {
                            MemorySegment aSegment = flecs_h.ecs_record_get_by_column(record, aColumn, 0);
                            aAddress = aSegment.address();
                        }

                        int bColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, bid);
                        long bAddress;
                        if (bColumn == -1) {
                            bAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, bid);
                        } else {
                            MemorySegment bSegment = flecs_h.ecs_record_get_by_column(record, bColumn, 0);
                            bAddress = bSegment.address();
                        }

                        int cColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, cid);
                        long cAddress;
                        if (cColumn == -1) {
                            cAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, cid);
                        } else {
                            MemorySegment cSegment = flecs_h.ecs_record_get_by_column(record, cColumn, 0);
                            cAddress = cSegment.address();
                        }

                        int dColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, did);
                        long dAddress;
                        if (dColumn == -1) {
                            dAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, did);
                        } else {
                            MemorySegment dSegment = flecs_h.ecs_record_get_by_column(record, dColumn, 0);
                            dAddress = dSegment.address();
                        }

                        int eColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, eid);
                        long eAddress;
                        if (eColumn == -1) {
                            eAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, eid);
                        } else {
                            MemorySegment eSegment = flecs_h.ecs_record_get_by_column(record, eColumn, 0);
                            eAddress = eSegment.address();
                        }

                        int fColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, fid);
                        long fAddress;
                        if (fColumn == -1) {
                            fAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, fid);
                        } else {
                            MemorySegment fSegment = flecs_h.ecs_record_get_by_column(record, fColumn, 0);
                            fAddress = fSegment.address();
                        }

                        int gColumn = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, gid);
                        long gAddress;
                        if (gColumn == -1) {
                            gAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, gid);
                        } else {
                            MemorySegment gSegment = flecs_h.ecs_record_get_by_column(record, gColumn, 0);
                            gAddress = gSegment.address();
                        }

                        // The table stays locked while the callback holds raw column addresses;
                        // the finally block unlocks it even if the callback throws.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), table);
                        try {
                            VA viewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            viewA.setBaseAddress(aAddress);
                            VB viewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            viewB.setBaseAddress(bAddress);
                            VC viewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            viewC.setBaseAddress(cAddress);
                            VD viewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            viewD.setBaseAddress(dAddress);
                            VE viewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            viewE.setBaseAddress(eAddress);
                            VF viewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            viewF.setBaseAddress(fAddress);
                            VG viewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            viewG.setBaseAddress(gAddress);
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), table);
                        }

                        // Modified notifications are sent only after the table is unlocked and the
                        // callback has returned; if the callback throws, none are sent.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, aid);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, bid);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, cid);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, did);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, eid);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, fid);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, gid);
                        return (T) this;
                    }
                }
            }
        }

        // This path covers deferred mode and entities that have no record or table.
        long aAddress;
        long bAddress;
        long cAddress;
        long dAddress;
        long eAddress;
        long fAddress;
        long gAddress;
        // While deferred, each ecs_ensure_id returns its own storage, so the addresses are taken
        // straight from these calls.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            aAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, aid, sizeA).address();
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            bAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, bid, sizeB).address();
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            cAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, cid, sizeC).address();
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            dAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, did, sizeD).address();
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            eAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, eid, sizeE).address();
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            fAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, fid, sizeF).address();
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            gAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, gid, sizeG).address();
        } else {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, aid, sizeA);
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, bid, sizeB);
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, cid, sizeC);
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, did, sizeD);
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, eid, sizeE);
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, fid, sizeF);
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, gid, sizeG);

            aAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, aid);
            bAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, bid);
            cAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, cid);
            dAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, did);
            eAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, eid);
            fAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, fid);
            gAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, gid);
        }

        // Unlike the in-place path, no table lock is held while the callback runs here.
        VA viewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        viewA.setBaseAddress(aAddress);
        VB viewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        viewB.setBaseAddress(bAddress);
        VC viewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        viewC.setBaseAddress(cAddress);
        VD viewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        viewD.setBaseAddress(dAddress);
        VE viewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        viewE.setBaseAddress(eAddress);
        VF viewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        viewF.setBaseAddress(fAddress);
        VG viewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        viewG.setBaseAddress(gAddress);
        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG);

        // This mirrors the in-place path: the modified calls run only after the callback returns
        // normally.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, aid);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, bid);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, cid);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, did);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, eid);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, fid);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, gid);

        return (T) this;
    }

}
