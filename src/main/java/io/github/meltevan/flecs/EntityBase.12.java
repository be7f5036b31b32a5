package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. T is the concrete subclass, so fluent methods such as insert can return
 * `(T) this` without the caller casting.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {


    /**
     * Ensures the entity has all fourteen components, points a mutable view at each one's storage,
     * and runs the callback. It then marks each component modified and returns this handle. View A
     * is bound to class A, view B to class B, and so on in argument order. The casts to VA..VN are
     * unchecked, so a callback whose view types do not match the classes fails only when a view is
     * used.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView> T insert(
        Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH,
                        Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN,
        ComponentView14Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN> callback)
    {
        // Each class is turned into an index, and the registry turns index plus class into the
        // component id. The index is reused below to fetch the cached view for the same class.
        int indexA = ComponentMap.getIndex(componentClassA);
        long componentIdA = world.componentRegistry().getComponentId(indexA, componentClassA);
        int indexB = ComponentMap.getIndex(componentClassB);
        long componentIdB = world.componentRegistry().getComponentId(indexB, componentClassB);
        int indexC = ComponentMap.getIndex(componentClassC);
        long componentIdC = world.componentRegistry().getComponentId(indexC, componentClassC);
        int indexD = ComponentMap.getIndex(componentClassD);
        long componentIdD = world.componentRegistry().getComponentId(indexD, componentClassD);
        int indexE = ComponentMap.getIndex(componentClassE);
        long componentIdE = world.componentRegistry().getComponentId(indexE, componentClassE);
        int indexF = ComponentMap.getIndex(componentClassF);
        long componentIdF = world.componentRegistry().getComponentId(indexF, componentClassF);
        int indexG = ComponentMap.getIndex(componentClassG);
        long componentIdG = world.componentRegistry().getComponentId(indexG, componentClassG);
        int indexH = ComponentMap.getIndex(componentClassH);
        long componentIdH = world.componentRegistry().getComponentId(indexH, componentClassH);
        int indexI = ComponentMap.getIndex(componentClassI);
        long componentIdI = world.componentRegistry().getComponentId(indexI, componentClassI);
        int indexJ = ComponentMap.getIndex(componentClassJ);
        long componentIdJ = world.componentRegistry().getComponentId(indexJ, componentClassJ);
        int indexK = ComponentMap.getIndex(componentClassK);
        long componentIdK = world.componentRegistry().getComponentId(indexK, componentClassK);
        int indexL = ComponentMap.getIndex(componentClassL);
        long componentIdL = world.componentRegistry().getComponentId(indexL, componentClassL);
        int indexM = ComponentMap.getIndex(componentClassM);
        long componentIdM = world.componentRegistry().getComponentId(indexM, componentClassM);
        int indexN = ComponentMap.getIndex(componentClassN);
        long componentIdN = world.componentRegistry().getComponentId(indexN, componentClassN);
        // Fast path: walk the table graph for all components and commit the move once.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // Fast path only. A record address of 0 means the entity has no record, and the method
            // drops to the fallback below.
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (recordSeg.address() != 0) {
                // The record pointer comes back from native code as a segment of unknown length.
                // It is widened to the size of ecs_record_t so the struct accessors can read its
                // fields.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // An entity that has a record but no table yet cannot use graph traversal, so it
                // also takes the fallback.
                if (tableSeg.address() != 0) {
                    // The arena owns the diff, the id slot, the added-id buffer and the type
                    // struct. The commit and the address lookups below read these, so they must
                    // stay inside this block. The arena is freed when the block exits, including
                    // on return or exception.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // flecs_table_traverse_add takes the id by pointer and may rewrite it.
                        // That is why the id is written into this slot and read back after each
                        // call, and the read-back value is the one recorded.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // Capacity is exactly 14 because each of the fourteen steps appends at
                        // most one id. If the component count changes, this size and the step
                        // count must change together.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 14);
                        int addedCount = 0;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        // diffSeg is shared by all fourteen traversals, and its flags are read
                        // right after each call.
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idA = idSlot.get(flecs_h.C_LONG, 0);
                        // A different destination table means this id was not yet on the entity
                        // and the traversal added it.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else {
                            // A non-fragmenting id is added directly here because a table move
                            // cannot carry it. It is still listed in the added type passed to the
                            // commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                            }
                        }
                        // Each step starts from the table the previous step reached. After all
                        // fourteen steps, tableSeg is the one destination table holding every
                        // requested id. The entity itself has not moved yet.
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idB = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idC = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idD = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idE = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idF = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idF);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idG = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idG);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idH = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idH);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idI = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idI);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idJ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idJ);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idK = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idK);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idL = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idL);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idM = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idM);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idN = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idN);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                            }
                        }
                        tableSeg = nextSeg;

                        // The entity is moved once, to the final table, instead of once per
                        // component. If nothing was added (addedCount 0), no commit happens and
                        // tableSeg still equals the entity's current table. Example: if A and B
                        // were new and the other twelve already present, addedCount is 2 and the
                        // type lists those two ids.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            // The record segment is the one found above. The commit updates it so
                            // later column reads use the new table.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Storage addresses are read only after the commit, because the commit may
                        // relocate the entity's row. Pointers taken earlier would refer to the old
                        // table.
                        long addressA;
                        // A column index of -1 means the component has no column in this table, so
                        // its value is fetched through ecs_get_mut_id. Otherwise the pointer is
                        // read straight from the entity's row in that column.
                        int columnA = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA);
                        } else {
                            // The size argument 0 means this call does not check the column's
                            // element size.
                            addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0L).address();
                        }

                        long addressB;
                        int columnB = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0L).address();
                        }

                        long addressC;
                        int columnC = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdC);
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0L).address();
                        }

                        long addressD;
                        int columnD = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdD);
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0L).address();
                        }

                        long addressE;
                        int columnE = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdE);
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0L).address();
                        }

                        long addressF;
                        int columnF = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdF);
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0L).address();
                        }

                        long addressG;
                        int columnG = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdG);
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0L).address();
                        }

                        long addressH;
                        int columnH = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdH);
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0L).address();
                        }

                        long addressI;
                        int columnI = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdI);
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0L).address();
                        }

                        long addressJ;
                        int columnJ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdJ);
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0L).address();
                        }

                        long addressK;
                        int columnK = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdK);
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0L).address();
                        }

                        long addressL;
                        int columnL = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdL);
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0L).address();
                        }

                        long addressM;
                        int columnM = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdM);
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0L).address();
                        }

                        long addressN;
                        int columnN = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdN);
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0L).address();
                        }

                        // The table stays locked while user code runs, so the views' addresses
                        // cannot be invalidated by changes to this table during the callback. The
                        // unlock sits in finally so an exception from the callback does not leave
                        // the table locked.
                        flecs_h.ecs_table_lock(world.worldSeg(), tableSeg);
                        try {
                            // Each view is rebased onto this entity's storage. The address is only
                            // meaningful while the entity stays in tableSeg, so views should not
                            // be relied on after the callback returns.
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
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN);
                        } finally {
                            flecs_h.ecs_table_unlock(world.worldSeg(), tableSeg);
                        }
                        // Modified notifications are sent after the unlock and after the callback
                        // has written its values. Hooks or observers triggered here therefore see
                        // the final data and may change the table. If the callback throws, none of
                        // these calls happen.
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdA);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdB);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdC);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdD);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdE);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdF);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdG);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdH);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdI);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdJ);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdK);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdL);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdM);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdN);
                        // Returning here skips the fallback. The arena is closed as the try block
                        // exits.
                        return (T) this;
                    }
                }
            }
        }
        // Fallback for deferred worlds or entities without a record or table.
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
        // In a deferred world, ecs_ensure_id still returns a usable pointer, so each address is
        // taken directly from its own call.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The byte size registered for the component is passed along with its id so ensure can
            // provide storage of that size.
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA).address();
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB).address();
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC).address();
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD).address();
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE).address();
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF).address();
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG).address();
            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH).address();
            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI).address();
            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ).address();
            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK).address();
            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL).address();
            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM).address();
            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN).address();
        } else {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA);
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB);
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC);
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD);
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE);
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF);
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG);
            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH);
            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI);
            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ);
            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK);
            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL);
            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM);
            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN);
            // These lookups run only after every ensure has finished, so all fourteen addresses
            // refer to the entity's final table.
            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC);
            addressD = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdD);
            addressE = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdE);
            addressF = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdF);
            addressG = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdG);
            addressH = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdH);
            addressI = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdI);
            addressJ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdJ);
            addressK = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdK);
            addressL = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdL);
            addressM = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdM);
            addressN = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdN);
        }
        // The fallback binds views exactly as the fast path does, but without locking a table
        // around the callback.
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
        // User code runs here with mutable access to the fourteen components.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN);
        // Every component is marked modified whether or not the callback changed it, one call per
        // id in A..N order. In a deferred world these calls are queued along with the ensures.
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
        // Both paths end by returning this handle typed as T, for chaining.
        return (T) this;
    }

}
