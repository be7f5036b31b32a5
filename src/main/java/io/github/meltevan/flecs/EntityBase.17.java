package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. T is the concrete subclass, so the chained calls below can return
 * `this` typed as that subclass.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Makes sure the entity has all 19 components, passes the callback mutable views onto their
     * storage, then marks each one modified, in argument order. Unchecked casts: because of
     * erasure, the cast to each view type is not checked against its component class here. A
     * mismatched pairing only fails where the callback uses the view. Returns `this` for chaining.
     */
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, ComponentView19Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS> callback) {
        // All 19 ids are resolved before any native call, so both the fast and the slow path work
        // with the same ids.
        int indexA = ComponentMap.getIndex(componentClassA);
        long componentIdA = this.world.componentRegistry().getComponentId(indexA, componentClassA);
        int indexB = ComponentMap.getIndex(componentClassB);
        long componentIdB = this.world.componentRegistry().getComponentId(indexB, componentClassB);
        int indexC = ComponentMap.getIndex(componentClassC);
        long componentIdC = this.world.componentRegistry().getComponentId(indexC, componentClassC);
        int indexD = ComponentMap.getIndex(componentClassD);
        long componentIdD = this.world.componentRegistry().getComponentId(indexD, componentClassD);
        int indexE = ComponentMap.getIndex(componentClassE);
        long componentIdE = this.world.componentRegistry().getComponentId(indexE, componentClassE);
        int indexF = ComponentMap.getIndex(componentClassF);
        long componentIdF = this.world.componentRegistry().getComponentId(indexF, componentClassF);
        int indexG = ComponentMap.getIndex(componentClassG);
        long componentIdG = this.world.componentRegistry().getComponentId(indexG, componentClassG);
        int indexH = ComponentMap.getIndex(componentClassH);
        long componentIdH = this.world.componentRegistry().getComponentId(indexH, componentClassH);
        int indexI = ComponentMap.getIndex(componentClassI);
        long componentIdI = this.world.componentRegistry().getComponentId(indexI, componentClassI);
        int indexJ = ComponentMap.getIndex(componentClassJ);
        long componentIdJ = this.world.componentRegistry().getComponentId(indexJ, componentClassJ);
        int indexK = ComponentMap.getIndex(componentClassK);
        long componentIdK = this.world.componentRegistry().getComponentId(indexK, componentClassK);
        int indexL = ComponentMap.getIndex(componentClassL);
        long componentIdL = this.world.componentRegistry().getComponentId(indexL, componentClassL);
        int indexM = ComponentMap.getIndex(componentClassM);
        long componentIdM = this.world.componentRegistry().getComponentId(indexM, componentClassM);
        int indexN = ComponentMap.getIndex(componentClassN);
        long componentIdN = this.world.componentRegistry().getComponentId(indexN, componentClassN);
        int indexO = ComponentMap.getIndex(componentClassO);
        long componentIdO = this.world.componentRegistry().getComponentId(indexO, componentClassO);
        int indexP = ComponentMap.getIndex(componentClassP);
        long componentIdP = this.world.componentRegistry().getComponentId(indexP, componentClassP);
        int indexQ = ComponentMap.getIndex(componentClassQ);
        long componentIdQ = this.world.componentRegistry().getComponentId(indexQ, componentClassQ);
        int indexR = ComponentMap.getIndex(componentClassR);
        long componentIdR = this.world.componentRegistry().getComponentId(indexR, componentClassR);
        int indexS = ComponentMap.getIndex(componentClassS);
        long componentIdS = this.world.componentRegistry().getComponentId(indexS, componentClassS);

        // Fast path: walk the table graph directly and commit all added ids at once.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The entity's record gives the table it lives in now, which is where the add
            // traversal starts.
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);

            // An address of 0 means there is no record, so the fast path is skipped.
            if (recordSeg.address() != 0) {
                // A pointer returned from native code comes back as a zero-length segment. Without
                // resizing it to the record layout, reading the table field would be out of
                // bounds.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                // A record with no table also falls through to the slow path.
                if (tableSeg.address() != 0) {
                    // A confined arena holds all scratch native memory for this path. It is
                    // released when the try exits, whether through the return below or through an
                    // exception thrown by the callback.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // A single id slot is reused for all 19 traversals. It is passed by
                        // pointer, so the native call can read it and write it.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // One slot per component. Each of the 19 steps records at most one id, so
                        // addedCount never goes past 19.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 19);
                        int addedCount = 0;

                        // Every step follows the same pattern. Put the id in the slot, traverse
                        // from the current table, read the slot back, and record the id if it
                        // counts as added.
                        idSlot.set(flecs_h.C_LONG, 0L, componentIdA);
                        // diffSeg is overwritten on every traversal. Only the added_flags from the
                        // current call are read afterwards.
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        // The id is read back from the slot, not taken from componentIdA. The
                        // recorded id is whatever the traversal left there.
                        long idA = idSlot.get(flecs_h.C_LONG, 0);

                        // A different table means this id is new for the entity and needs a table
                        // move, so it goes into the commit list.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // Same table, but the added flags carry DontFragment. Such an id does
                            // not produce a new table, so it is added to the entity directly here.
                            // It is still recorded for the commit. If neither branch applies, the
                            // entity already has the id and nothing is recorded. This also means a
                            // class passed twice is counted only once.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // Steps are chained. The next id is traversed from the table this step
                        // reached, not from the entity's starting table.
                        tableSeg = nextSeg;


                        // Same step for B. It starts from the table reached after A.
                        idSlot.set(flecs_h.C_LONG, 0L, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idB = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idC = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idD = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idE = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idF = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idF);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idG = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idG);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idH = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idH);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idI = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idI);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idJ = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idJ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idK = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idK);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idL = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idL);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idM = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idM);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idN = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idN);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idO = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idO);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idP = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idP);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdQ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idQ = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idQ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdR);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idR = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idR);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        }
                        tableSeg = nextSeg;


                        idSlot.set(flecs_h.C_LONG, 0L, componentIdS);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idS = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idS);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        }
                        // After the last step, tableSeg is the table that holds all 19 ids. The
                        // commit and every column lookup below use it.
                        tableSeg = nextSeg;


                        // When the entity already had every component, addedCount is 0 and there
                        // is no commit. The code goes straight to the address lookups.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            // The type points into addedBuf, which lives in the arena, so typeSeg
                            // is only valid inside this try block.
                            ecs_type_t.array(typeSeg, addedBuf);
                            // The count is addedCount, not 19, so unused slots at the end of the
                            // buffer are ignored.
                            ecs_type_t.count(typeSeg, addedCount);

                            // Moves the entity to the final table in one step, with the collected
                            // ids as the added set and nothing removed.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Columns are looked up in the final table. After the commit, recordSeg
                        // describes the entity's new table and row, and the reads below go through
                        // it.
                        int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        long addressA;
                        // -1 means the component has no column in this table. The pointer is then
                        // fetched per entity instead of through the record.
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            // Reads the component pointer for the entity's row directly from the
                            // record at that column.
                            addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, (long) 0).address();
                        }

                        int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        long addressB;
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, (long) 0).address();
                        }

                        int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        long addressC;
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, (long) 0).address();
                        }

                        int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        long addressD;
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, (long) 0).address();
                        }

                        int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        long addressE;
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, (long) 0).address();
                        }

                        int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        long addressF;
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, (long) 0).address();
                        }

                        int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        long addressG;
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, (long) 0).address();
                        }

                        int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        long addressH;
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, (long) 0).address();
                        }

                        int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        long addressI;
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, (long) 0).address();
                        }

                        int columnJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        long addressJ;
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, (long) 0).address();
                        }

                        int columnK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        long addressK;
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(recordSeg, columnK, (long) 0).address();
                        }

                        int columnL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        long addressL;
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(recordSeg, columnL, (long) 0).address();
                        }

                        int columnM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        long addressM;
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(recordSeg, columnM, (long) 0).address();
                        }

                        int columnN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        long addressN;
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(recordSeg, columnN, (long) 0).address();
                        }

                        int columnO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        long addressO;
                        if (columnO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(recordSeg, columnO, (long) 0).address();
                        }

                        int columnP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);
                        long addressP;
                        if (columnP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(recordSeg, columnP, (long) 0).address();
                        }

                        int columnQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);
                        long addressQ;
                        if (columnQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(recordSeg, columnQ, (long) 0).address();
                        }

                        int columnR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdR);
                        long addressR;
                        if (columnR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(recordSeg, columnR, (long) 0).address();
                        }

                        int columnS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdS);
                        long addressS;
                        if (columnS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(recordSeg, columnS, (long) 0).address();
                        }

                        // All 19 addresses are collected before the lock. The table stays locked
                        // while the callback holds raw addresses into it.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // Each view gets a raw address. That address only points at this
                            // entity's data while the entity stays in the table it was committed
                            // to.
                            VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(addressA);

                            VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);

                            VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);

                            VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);

                            VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);

                            VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);

                            VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);

                            VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);

                            VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);

                            VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(addressJ);

                            VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(addressK);

                            VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(addressL);

                            VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(addressM);

                            VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(addressN);

                            VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(addressO);

                            VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(addressP);

                            VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentViewQ.setBaseAddress(addressQ);

                            VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentViewR.setBaseAddress(addressR);

                            VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentViewS.setBaseAddress(addressS);

                            // The callback can write through all 19 views. The table lock is held
                            // for its whole run.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS);
                        } finally {
                            // Unlocking in finally means a callback that throws still leaves the
                            // table unlocked.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modified is signalled after unlocking, for every component, whether or
                        // not the callback wrote it. If the callback throws, none of these calls
                        // run.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdH);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdI);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdJ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdK);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdL);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdM);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdN);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdO);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdQ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdR);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdS);

                        // Returning from inside the try closes the arena before the caller
                        // resumes.
                        return (T) this;
                    }
                }
            }
        }
        // Slow path: deferred world, or entity without a record or table yet.
        long addressA;
        long addressB;
        long addressC;
        long addressD;
        long addressE;
        long addressF;
        long addressG;
        long addressH;
        long addressI;
        long addressJ;
        long addressK;
        long addressL;
        long addressM;
        long addressN;
        long addressO;
        long addressP;
        long addressQ;
        long addressR;
        long addressS;
        // Deferred mode is checked again because this path is also reached when the world is not
        // deferred but the entity had no record or no table.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The registered size is passed so ensure knows how much storage the component needs.
            long sizeA =  this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // In deferred mode, the address returned by ensure is used directly for each
            // component.
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA).address();
            long sizeB =  this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB).address();
            long sizeC =  this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC).address();
            long sizeD =  this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD).address();
            long sizeE =  this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE).address();
            long sizeF =  this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF).address();
            long sizeG =  this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG).address();
            long sizeH =  this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH).address();
            long sizeI =  this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI).address();
            long sizeJ =  this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ).address();
            long sizeK =  this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK).address();
            long sizeL =  this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL).address();
            long sizeM =  this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM).address();
            long sizeN =  this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN).address();
            long sizeO =  this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO).address();
            long sizeP =  this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP).address();
            long sizeQ =  this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ).address();
            long sizeR =  this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR).address();
            long sizeS =  this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS).address();
        } else {
            // Not deferred: every component is ensured first, and no address is kept from these
            // calls.
            long sizeA =  this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA);
            long sizeB =  this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB);
            long sizeC =  this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC);
            long sizeD =  this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD);
            long sizeE =  this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE);
            long sizeF =  this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF);
            long sizeG =  this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG);
            long sizeH =  this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH);
            long sizeI =  this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI);
            long sizeJ =  this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ);
            long sizeK =  this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK);
            long sizeL =  this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL);
            long sizeM =  this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM);
            long sizeN =  this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN);
            long sizeO =  this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO);
            long sizeP =  this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP);
            long sizeQ =  this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ);
            long sizeR =  this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR);
            long sizeS =  this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS);

            // Addresses are fetched only after all 19 ensures. Each ensure can move the entity to
            // another table, so a pointer taken after ensuring A could point into the old table
            // once ensuring B moves the entity.
            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
        }

        // This path sets up the same views but does not lock any table around the callback.
        VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);

        VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(addressB);

        VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        componentViewC.setBaseAddress(addressC);

        VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        componentViewD.setBaseAddress(addressD);

        VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        componentViewE.setBaseAddress(addressE);

        VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        componentViewF.setBaseAddress(addressF);

        VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        componentViewG.setBaseAddress(addressG);

        VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        componentViewH.setBaseAddress(addressH);

        VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        componentViewI.setBaseAddress(addressI);

        VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentViewJ.setBaseAddress(addressJ);

        VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentViewK.setBaseAddress(addressK);

        VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentViewL.setBaseAddress(addressL);

        VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentViewM.setBaseAddress(addressM);

        VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentViewN.setBaseAddress(addressN);

        VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentViewO.setBaseAddress(addressO);

        VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentViewP.setBaseAddress(addressP);

        VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentViewQ.setBaseAddress(addressQ);

        VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentViewR.setBaseAddress(addressR);

        VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentViewS.setBaseAddress(addressS);

        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS);

        // As on the fast path, every component is marked modified after the callback returns, in
        // argument order, and not at all if the callback throws.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdH);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdI);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdJ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdK);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdL);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdM);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdN);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdO);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdP);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdQ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdR);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdS);

        // The cast is unchecked, but it holds as long as subclasses pass themselves as T.
        return (T) this;
    }
}
