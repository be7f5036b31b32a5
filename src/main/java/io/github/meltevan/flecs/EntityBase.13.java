package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * This is the base for entity handles. T is the concrete handle type, so fluent methods can return
 * it. The unchecked (T) this casts are correct only when each subclass passes itself as T.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds up to fifteen components to this entity if they are missing. It then passes a mutable
     * view of each one to the callback and marks all fifteen as modified. The fast path batches
     * the adds into one table move; the fallback ensures each component one by one. It returns
     * this entity for chaining.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView> T insert(
            Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO,
            ComponentView15Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO> callback) {

        // Every class is resolved to its index and world component id before any native structural
        // call, so a lookup failure throws before the entity is changed.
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

        // The batched path runs only when commands are not deferred and the entity already has a
        // record and a table. Every other case, including an entity with no record, drops to the
        // per-component path below.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (recordSeg.address() != 0) {
                // ecs_record_find hands back a zero-length segment. It is widened to the record
                // struct's size so that its table field can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());

                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // A record with a null table is handled by the per-component path below.
                if (tableSeg.address() != 0) {
                    // The confined arena owns only the temporary native buffers: the diff, the id
                    // slot, the added list and the type header. Component addresses point into
                    // world storage, not into this arena, so closing it on return does not affect
                    // them.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // This is a single native long used to pass each id by pointer to
                        // flecs_table_traverse_add. It is reused for all fifteen steps.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // There is room for exactly fifteen ids, one per argument. Each step
                        // appends at most one id, so addedCount never exceeds 15.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 15);
                        int addedCount = 0;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        // flecs_table_traverse_add walks the table graph from the current table to
                        // the table that also has this id, without moving the entity yet. Chaining
                        // fifteen walks and doing one commit at the end moves the entity once
                        // instead of up to fifteen times. The id goes in through idSlot because
                        // the native call takes a pointer to it.
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        // The id is read back from the slot instead of reusing componentIdA,
                        // because traverse receives it by pointer and may write through it. The
                        // value read back is the one recorded in addedBuf.
                        long idA = idSlot.get(flecs_h.C_LONG, 0);

                        // A different destination table means the id was not yet on the entity, so
                        // it belongs in the added set passed to ecs_commit. The same table means
                        // either the id is already present or it does not fragment tables.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else {
                            // Ids flagged DontFragment never change the table, so the address
                            // check alone would treat them as already present. They are added
                            // directly with ecs_add_id and still recorded in addedBuf so the
                            // commit reports them as added.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                            }
                        }

                        // Each step starts from the previous destination. After the fifteenth step
                        // tableSeg is the final table that holds all fifteen ids, and that table
                        // is what the commit and the column lookups use.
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

                        idSlot.set(flecs_h.C_LONG, 0, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idO = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idO);
                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                            }
                        }

                        tableSeg = nextSeg;

                        // The entity moves only once, into the final table, with the collected ids
                        // as the added set and no removed set. When every id was already present,
                        // addedCount stays 0 and nothing is committed, so the entity stays in its
                        // current table and row.
                        if (addedCount > 0) {
                            // The type header's array field is set to addedBuf, with count limited
                            // to the filled prefix. addedBuf and this header both live in the
                            // arena, which outlives the commit call.
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Column indexes are looked up only after the commit, in the final table,
                        // because the entity's row and columns before the move no longer hold its
                        // data.
                        int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        long addressA;
                        // A column index of -1 means the component has no column in this table.
                        // Its storage is then reached through ecs_get_mut_id instead of the table
                        // row.
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            // The record is the same one found before the commit. The commit
                            // updates its table and row in place, so indexing a column through it
                            // yields the entity's slot in the final table.
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0L);
                            addressA = toCommitSeg.address();
                        }
                        int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        long addressB;
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0L);
                            addressB = toCommitSeg.address();
                        }
                        int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        long addressC;
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0L);
                            addressC = toCommitSeg.address();
                        }
                        int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        long addressD;
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0L);
                            addressD = toCommitSeg.address();
                        }
                        int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        long addressE;
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0L);
                            addressE = toCommitSeg.address();
                        }
                        int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        long addressF;
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0L);
                            addressF = toCommitSeg.address();
                        }
                        int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        long addressG;
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0L);
                            addressG = toCommitSeg.address();
                        }
                        int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        long addressH;
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0L);
                            addressH = toCommitSeg.address();
                        }
                        int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        long addressI;
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0L);
                            addressI = toCommitSeg.address();
                        }
                        int columnJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        long addressJ;
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0L);
                            addressJ = toCommitSeg.address();
                        }
                        int columnK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        long addressK;
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0L);
                            addressK = toCommitSeg.address();
                        }
                        int columnL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        long addressL;
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0L);
                            addressL = toCommitSeg.address();
                        }
                        int columnM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        long addressM;
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0L);
                            addressM = toCommitSeg.address();
                        }
                        int columnN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        long addressN;
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0L);
                            addressN = toCommitSeg.address();
                        }
                        int columnO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        long addressO;
                        if (columnO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            MemorySegment toCommitSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0L);
                            addressO = toCommitSeg.address();
                        }
                        // The table is locked while user code runs so that the raw addresses
                        // handed to the views are not invalidated by a structural change to this
                        // table. Any add or remove the callback tries on this table falls under
                        // the lock.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // The cast to the view type parameter is unchecked. A caller whose
                            // callback's view types do not match the given classes gets a
                            // ClassCastException only when the callback uses the view.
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

                            // The views are valid only inside this call. Their base addresses
                            // point into table storage that may move once the lock is released.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO);
                        } finally {
                            // Unlocking in finally keeps the table usable even if the callback
                            // throws. In that case no modified notifications are sent.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modified notifications are sent only after the unlock, because they can
                        // run hooks and observers that may change structure. There is one
                        // notification per component, in argument order, whether or not the
                        // callback wrote to it.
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

                        // Returning from inside the try closes the arena. Nothing allocated in it
                        // is referenced after this point.
                        return (T) this;
                    }
                }
            }
        }

        // This path handles deferred mode, an entity with no record, and an entity with no table.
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
        // In deferred mode the returned pointer is used right away for each component instead of
        // being fetched again after all fifteen ensures.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // The size comes from the Java-side component registry and must match the size the
            // component was registered with in the world.
            MemorySegment toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA);
            addressA = toCommitSeg.address();
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB);
            addressB = toCommitSeg.address();
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC);
            addressC = toCommitSeg.address();
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD);
            addressD = toCommitSeg.address();
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE);
            addressE = toCommitSeg.address();
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF);
            addressF = toCommitSeg.address();
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG);
            addressG = toCommitSeg.address();
            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH);
            addressH = toCommitSeg.address();
            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI);
            addressI = toCommitSeg.address();
            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ);
            addressJ = toCommitSeg.address();
            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK);
            addressK = toCommitSeg.address();
            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL);
            addressL = toCommitSeg.address();
            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM);
            addressM = toCommitSeg.address();
            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN);
            addressN = toCommitSeg.address();
            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            toCommitSeg = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO);
            addressO = toCommitSeg.address();
        } else {
            // Outside deferred mode, each ensure may move the entity to another table and leave
            // earlier pointers stale. For that reason all fifteen components are ensured first and
            // only then are their addresses fetched.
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
            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO);
            // The entity is in its final table at this point, so these addresses stay valid as
            // long as the callback does not change the entity's structure. No lock guards this
            // path.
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
        }

        // Views are bound to the addresses gathered above. The addresses differ by mode: in
        // deferred mode they come straight from each ensure, otherwise from ecs_get_mut_id after
        // all ensures.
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

        // Unlike the batched path, this path runs the callback without a table lock.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO);

        // As in the batched path, every component gets a modified notification after the callback,
        // in argument order.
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

        // The unchecked cast relies on the subclass passing itself as T.
        return (T) this;
    }
}
