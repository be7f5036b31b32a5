package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The self type lets chained calls return the concrete entity class. The method ends by returning
 * this cast to T.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    // Adds sixteen components to the entity, points their views at the component data and runs the callback.
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, ComponentView16Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP> callback) {
        // All sixteen ids are resolved before any native call. If a lookup throws, nothing on the
        // entity has changed yet.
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
        int indexO = ComponentMap.getIndex(componentClassO);
        long componentIdO = world.componentRegistry().getComponentId(indexO, componentClassO);
        int indexP = ComponentMap.getIndex(componentClassP);
        long componentIdP = world.componentRegistry().getComponentId(indexP, componentClassP);

        // The direct table path runs only outside deferred mode, where the entity's table can be
        // read and changed at once. In deferred mode, or when the entity has no record or no
        // table, control falls through to the ecs_ensure_id path below.
        if (!flecs_h.ecs_is_deferred(world.worldSeg())) {
            // ecs_record_find gives a NULL-address segment for an entity with no record. Only the
            // address is tested, because the returned segment carries no size.
            MemorySegment recordSeg = flecs_h.ecs_record_find(world.worldSeg(), id);
            if (recordSeg.address() != 0L) {
                // The segment is given the size of ecs_record_t so that its table field can be
                // read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                // An entity with a record but no table yet takes the ensure path below.
                if (tableSeg.address() != 0L) {
                    // The confined arena frees the diff, the id slot, the added buffer and the
                    // type descriptor when this block exits, including through the return below.
                    // None of them may be kept past the block, and they are usable only from this
                    // thread.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // There is one slot per component. addedCount grows by at most one per
                        // step, so it tops out at 16 and never writes past the buffer.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 16);
                        int addedCount = 0;

                        // The id goes through a native slot because flecs_table_traverse_add takes
                        // it by pointer. The value read back into idA is what gets recorded as
                        // added, not componentIdA.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        // Each add starts from the table reached by the previous one, so after the
                        // sixteenth step tableSeg is the table holding all requested components,
                        // and the entity is moved only once, by ecs_commit. Dropping or reordering
                        // the `tableSeg = nextSeg` assignments would make later steps start from a
                        // table that lacks the earlier components.
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idA = idSlot.get(flecs_h.C_LONG, 0);
                        // A different table means the id is new to the entity's type. The same
                        // table means one of two things. Either the component was already present,
                        // and nothing is recorded. Or the diff flags a DontFragment component,
                        // which never changes the table and so has to be added with ecs_add_id
                        // directly.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idA);
                            // The id is recorded even though ecs_add_id already added it, so the
                            // commit reports it together with the table-changing ids.
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idB = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idC = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idD = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idE = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idF = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idF);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idG = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idG);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idH = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idH);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idI = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idI);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idJ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idJ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idK = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idK);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idL = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idL);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idM = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idM);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idN = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idN);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idO = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idO);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idP = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), id, idP);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        }
                        tableSeg = nextSeg;

                        // This is skipped when every component was already present, and the entity
                        // then stays where it is. Otherwise the added ids go in as an ecs_type_t
                        // over addedBuf with the real count, and NULL as the removed set, so one
                        // commit moves the entity to the final table.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            flecs_h.ecs_commit(world.worldSeg(), id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Columns are looked up in the final table and read through recordSeg
                        // after the commit. A column index of -1 means the component has no column
                        // in that table, as with DontFragment components, so its address comes
                        // from ecs_get_mut_id instead.
                        int columnA = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                        long addressA = columnA == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdA) : flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0).address();
                        int columnB = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                        long addressB = columnB == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdB) : flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0).address();
                        int columnC = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdC);
                        long addressC = columnC == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdC) : flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0).address();
                        int columnD = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdD);
                        long addressD = columnD == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdD) : flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0).address();
                        int columnE = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdE);
                        long addressE = columnE == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdE) : flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0).address();
                        int columnF = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdF);
                        long addressF = columnF == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdF) : flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0).address();
                        int columnG = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdG);
                        long addressG = columnG == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdG) : flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0).address();
                        int columnH = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdH);
                        long addressH = columnH == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdH) : flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0).address();
                        int columnI = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdI);
                        long addressI = columnI == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdI) : flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0).address();
                        int columnJ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdJ);
                        long addressJ = columnJ == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdJ) : flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0).address();
                        int columnK = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdK);
                        long addressK = columnK == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdK) : flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0).address();
                        int columnL = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdL);
                        long addressL = columnL == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdL) : flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0).address();
                        int columnM = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdM);
                        long addressM = columnM == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdM) : flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0).address();
                        int columnN = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdN);
                        long addressN = columnN == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdN) : flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0).address();
                        int columnO = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdO);
                        long addressO = columnO == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdO) : flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0).address();
                        int columnP = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdP);
                        long addressP = columnP == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdP) : flecs_h.ecs_record_get_by_column(recordSeg, columnP, 0).address();

                        // The table stays locked while the views point into its columns and the
                        // callback runs, guarding those addresses against structural changes. The
                        // unlock is in finally, so an exception from the callback does not leave
                        // the table locked.
                        flecs_h.ecs_table_lock(world.worldSeg(), tableSeg);
                        try {
                            // Views come from the world's view cache and are only repointed here.
                            // The addresses they hold are meant for the callback alone, since
                            // later changes to the entity can move its data.
                            VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(addressA);
                            VB componentViewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);
                            VC componentViewC = (VC) world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);
                            VD componentViewD = (VD) world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);
                            VE componentViewE = (VE) world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);
                            VF componentViewF = (VF) world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);
                            VG componentViewG = (VG) world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);
                            VH componentViewH = (VH) world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);
                            VI componentViewI = (VI) world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);
                            VJ componentViewJ = (VJ) world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(addressJ);
                            VK componentViewK = (VK) world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(addressK);
                            VL componentViewL = (VL) world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(addressL);
                            VM componentViewM = (VM) world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(addressM);
                            VN componentViewN = (VN) world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(addressN);
                            VO componentViewO = (VO) world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(addressO);
                            VP componentViewP = (VP) world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(addressP);
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP);
                        } finally {
                            flecs_h.ecs_table_unlock(world.worldSeg(), tableSeg);
                        }

                        // Modified is signalled only after the unlock and after the callback has
                        // written. It covers all sixteen components, including ones that were
                        // already present, so hooks and observers see the new values and do not
                        // run against a locked table.
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdA);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdB);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdC);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdD);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdE);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdF);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdG);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdH);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdI);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdJ);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdK);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdL);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdM);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdN);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdO);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdP);

                        // The arena is closed as this return leaves the try block. The code below
                        // runs only when one of the outer checks failed.
                        return (T) this;
                    }
                }
            }
        }

        // These start unassigned. Both branches below set all sixteen, and the compiler enforces
        // that.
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

        // This is tested again because this point is also reached outside deferred mode when the
        // record or table was missing. While deferred, ecs_ensure_id returns the storage for the
        // staged value, so its address is used directly. The byte size passed in comes from the
        // registry entry for the same index and class.
        if (flecs_h.ecs_is_deferred(world.worldSeg())) {
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdA, sizeA).address();
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdB, sizeB).address();
            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdC, sizeC).address();
            long sizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdD, sizeD).address();
            long sizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdE, sizeE).address();
            long sizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdF, sizeF).address();
            long sizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdG, sizeG).address();
            long sizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdH, sizeH).address();
            long sizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdI, sizeI).address();
            long sizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdJ, sizeJ).address();
            long sizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdK, sizeK).address();
            long sizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdL, sizeL).address();
            long sizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdM, sizeM).address();
            long sizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdN, sizeN).address();
            long sizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdO, sizeO).address();
            long sizeP = world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdP, sizeP).address();
        } else {
            // In the immediate path every component is ensured before any address is read. Each
            // ecs_ensure_id that adds a missing component can move the entity to another table,
            // which would leave pointers taken after earlier ensures pointing at old storage.
            // Reading all sixteen with ecs_get_mut_id afterwards gives addresses in the final
            // table.
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdA, sizeA);
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdB, sizeB);
            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdC, sizeC);
            long sizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdD, sizeD);
            long sizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdE, sizeE);
            long sizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdF, sizeF);
            long sizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdG, sizeG);
            long sizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdH, sizeH);
            long sizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdI, sizeI);
            long sizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdJ, sizeJ);
            long sizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdK, sizeK);
            long sizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdL, sizeL);
            long sizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdM, sizeM);
            long sizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdN, sizeN);
            long sizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdO, sizeO);
            long sizeP = world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIdP, sizeP);

            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdC);
            addressD = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdD);
            addressE = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdE);
            addressF = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdF);
            addressG = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdG);
            addressH = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdH);
            addressI = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdI);
            addressJ = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdJ);
            addressK = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdK);
            addressL = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdL);
            addressM = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdM);
            addressN = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdN);
            addressO = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdO);
            addressP = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIdP);
        }

            // Unlike the table path, the views are bound here without a table lock. An address can
            // therefore change if the callback alters the entity's components.
            VA componentViewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
            componentViewA.setBaseAddress(addressA);
            VB componentViewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
            componentViewB.setBaseAddress(addressB);
            VC componentViewC = (VC) world.viewCache().getComponentMutView(indexC, componentClassC);
            componentViewC.setBaseAddress(addressC);
            VD componentViewD = (VD) world.viewCache().getComponentMutView(indexD, componentClassD);
            componentViewD.setBaseAddress(addressD);
            VE componentViewE = (VE) world.viewCache().getComponentMutView(indexE, componentClassE);
            componentViewE.setBaseAddress(addressE);
            VF componentViewF = (VF) world.viewCache().getComponentMutView(indexF, componentClassF);
            componentViewF.setBaseAddress(addressF);
            VG componentViewG = (VG) world.viewCache().getComponentMutView(indexG, componentClassG);
            componentViewG.setBaseAddress(addressG);
            VH componentViewH = (VH) world.viewCache().getComponentMutView(indexH, componentClassH);
            componentViewH.setBaseAddress(addressH);
            VI componentViewI = (VI) world.viewCache().getComponentMutView(indexI, componentClassI);
            componentViewI.setBaseAddress(addressI);
            VJ componentViewJ = (VJ) world.viewCache().getComponentMutView(indexJ, componentClassJ);
            componentViewJ.setBaseAddress(addressJ);
            VK componentViewK = (VK) world.viewCache().getComponentMutView(indexK, componentClassK);
            componentViewK.setBaseAddress(addressK);
            VL componentViewL = (VL) world.viewCache().getComponentMutView(indexL, componentClassL);
            componentViewL.setBaseAddress(addressL);
            VM componentViewM = (VM) world.viewCache().getComponentMutView(indexM, componentClassM);
            componentViewM.setBaseAddress(addressM);
            VN componentViewN = (VN) world.viewCache().getComponentMutView(indexN, componentClassN);
            componentViewN.setBaseAddress(addressN);
            VO componentViewO = (VO) world.viewCache().getComponentMutView(indexO, componentClassO);
            componentViewO.setBaseAddress(addressO);
            VP componentViewP = (VP) world.viewCache().getComponentMutView(indexP, componentClassP);
            componentViewP.setBaseAddress(addressP);
            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP);

        // As in the table path, every component is marked modified once the callback has returned,
        // whether or not it was newly added.
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdA);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdB);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdC);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdD);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdE);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdF);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdG);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdH);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdI);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdJ);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdK);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdL);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdM);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdN);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdO);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIdP);

        return (T) this;
    }
}
