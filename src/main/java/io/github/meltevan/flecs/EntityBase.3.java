package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Ensures the entity has all five components, hands the callback a mutable view of each, then
     * marks each one modified. It returns this entity for chaining. There are two paths: a direct
     * table move when the world is not deferred and the entity already has a table, and the
     * ensure_id path for every other case.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView> T insert(
            final Class<?> componentClassA, final Class<?> componentClassB, final Class<?> componentClassC, final Class<?> componentClassD, final Class<?> componentClassE,
            final ComponentView5Callback<VA, VB, VC, VD, VE> callback) {
        final int indexA = ComponentMap.getIndex(componentClassA);
        final long componentIdA = this.world.componentRegistry().getComponentId(indexA, componentClassA);
        final int indexB = ComponentMap.getIndex(componentClassB);
        final long componentIdB = this.world.componentRegistry().getComponentId(indexB, componentClassB);
        final int indexC = ComponentMap.getIndex(componentClassC);
        final long componentIdC = this.world.componentRegistry().getComponentId(indexC, componentClassC);
        final int indexD = ComponentMap.getIndex(componentClassD);
        final long componentIdD = this.world.componentRegistry().getComponentId(indexD, componentClassD);
        final int indexE = ComponentMap.getIndex(componentClassE);
        final long componentIdE = this.world.componentRegistry().getComponentId(indexE, componentClassE);

        // The direct table walk is only done outside deferred mode. Otherwise the work goes
        // through ensure_id below.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);

            // An entity with no record, or a record with no table, falls through to the ensure_id
            // path.
            if (recordSeg.address() != 0) {
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                if (tableSeg.address() != 0) {
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // flecs_table_traverse_add takes the id by pointer and may rewrite it, so
                        // the id is read back from this slot after each call.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // There is one slot per component, so addedCount is at most 5.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 5);
                        int addedCount = 0;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idA = idSlot.get(flecs_h.C_LONG, 0);
                        // A changed table means the id was new. If the table stays the same but
                        // the diff reports a DontFragment id, the id is added with ecs_add_id and
                        // still listed as added.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // Each step starts from the table reached by the previous one, so tableSeg
                        // ends as the table holding all five ids.
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idB = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idC = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idD = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idE = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        // The entity moves from the table in its record to the final table in one
                        // commit. Nothing is committed when all five ids were already present.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Columns are looked up after the commit, so the record and column index
                        // refer to the final table. A column of -1 means the component has no
                        // column in this table, so its address comes from ecs_get_mut_id.
                        long addrA;
                        int colA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        if (colA == -1) {
                            addrA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            addrA = flecs_h.ecs_record_get_by_column(recordSeg, colA, 0L).address();
                        }

                        long addrB;
                        int colB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        if (colB == -1) {
                            addrB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addrB = flecs_h.ecs_record_get_by_column(recordSeg, colB, 0L).address();
                        }

                        long addrC;
                        int colC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        if (colC == -1) {
                            addrC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addrC = flecs_h.ecs_record_get_by_column(recordSeg, colC, 0L).address();
                        }

                        long addrD;
                        int colD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        if (colD == -1) {
                            addrD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addrD = flecs_h.ecs_record_get_by_column(recordSeg, colD, 0L).address();
                        }

                        long addrE;
                        int colE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        if (colE == -1) {
                            addrE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addrE = flecs_h.ecs_record_get_by_column(recordSeg, colE, 0L).address();
                        }

                        // The table stays locked while the views point into its storage. The
                        // finally block unlocks it even if the callback throws.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // Views are rebased onto this entity's addresses. They only hold valid
                            // data during this callback.
                            VA va = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            va.setBaseAddress(addrA);
                            VB vb = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            vb.setBaseAddress(addrB);
                            VC vc = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            vc.setBaseAddress(addrC);
                            VD vd = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            vd.setBaseAddress(addrD);
                            VE ve = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            ve.setBaseAddress(addrE);

                            callback.accept(va, vb, vc, vd, ve);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // ecs_modified_id is called for every component, including ones that
                        // already existed. It runs after the unlock, so whatever it triggers runs
                        // against an unlocked table.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);

                        // Closing the arena here frees only the scratch buffers. The view
                        // addresses point into world storage.
                        return (T) this;
                    }
                }
            }
        }

        // Path lent ou différé
        long addrA;
        long addrB;
        long addrC;
        long addrD;
        long addrE;

        // In deferred mode, the pointer returned by each ensure_id call is used as it is.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The component size from the registry is passed to ensure_id.
            long sA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            addrA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sA).address();
            long sB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addrB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sB).address();
            long sC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addrC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sC).address();
            long sD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addrD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sD).address();
            long sE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addrE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sE).address();
        } else {
            // When not deferred, all five components are ensured before any address is read. Each
            // ensure_id can move the entity to another table, which would invalidate an address
            // taken earlier.
            long sA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sA);
            long sB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sB);
            long sC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sC);
            long sD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sD);
            long sE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sE);

            addrA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            addrB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            addrC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            addrD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            addrE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
        }

        VA va = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        va.setBaseAddress(addrA);
        VB vb = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        vb.setBaseAddress(addrB);
        VC vc = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        vc.setBaseAddress(addrC);
        VD vd = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        vd.setBaseAddress(addrD);
        VE ve = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        ve.setBaseAddress(addrE);

        callback.accept(va, vb, vc, vd, ve);

        // Every component is marked modified after the callback has written it, on both paths.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);

        return (T) this;
    }

}
