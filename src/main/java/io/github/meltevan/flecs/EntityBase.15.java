package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. T is the concrete subclass, so insert can return it for chained calls.
 * Its methods act on the entity id through this.world.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Makes sure the entity has all 17 components, hands the callback mutable views onto their
     * storage, and then marks each component as modified. Returns this.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView> T insert(
            Class<?> componentClassA,
            Class<?> componentClassB,
            Class<?> componentClassC,
            Class<?> componentClassD,
            Class<?> componentClassE,
            Class<?> componentClassF,
            Class<?> componentClassG,
            Class<?> componentClassH,
            Class<?> componentClassI,
            Class<?> componentClassJ,
            Class<?> componentClassK,
            Class<?> componentClassL,
            Class<?> componentClassM,
            Class<?> componentClassN,
            Class<?> componentClassO,
            Class<?> componentClassP,
            Class<?> componentClassQ,
            ComponentView17Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ> callback
    ) {
        // Every class is resolved to an index and a component id before any branch, so both paths
        // work with the same ids. The same index is used again for the size lookup and for the
        // view cache.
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
        final int indexF = ComponentMap.getIndex(componentClassF);
        final long componentIdF = this.world.componentRegistry().getComponentId(indexF, componentClassF);
        final int indexG = ComponentMap.getIndex(componentClassG);
        final long componentIdG = this.world.componentRegistry().getComponentId(indexG, componentClassG);
        final int indexH = ComponentMap.getIndex(componentClassH);
        final long componentIdH = this.world.componentRegistry().getComponentId(indexH, componentClassH);
        final int indexI = ComponentMap.getIndex(componentClassI);
        final long componentIdI = this.world.componentRegistry().getComponentId(indexI, componentClassI);
        final int indexJ = ComponentMap.getIndex(componentClassJ);
        final long componentIdJ = this.world.componentRegistry().getComponentId(indexJ, componentClassJ);
        final int indexK = ComponentMap.getIndex(componentClassK);
        final long componentIdK = this.world.componentRegistry().getComponentId(indexK, componentClassK);
        final int indexL = ComponentMap.getIndex(componentClassL);
        final long componentIdL = this.world.componentRegistry().getComponentId(indexL, componentClassL);
        final int indexM = ComponentMap.getIndex(componentClassM);
        final long componentIdM = this.world.componentRegistry().getComponentId(indexM, componentClassM);
        final int indexN = ComponentMap.getIndex(componentClassN);
        final long componentIdN = this.world.componentRegistry().getComponentId(indexN, componentClassN);
        final int indexO = ComponentMap.getIndex(componentClassO);
        final long componentIdO = this.world.componentRegistry().getComponentId(indexO, componentClassO);
        final int indexP = ComponentMap.getIndex(componentClassP);
        final long componentIdP = this.world.componentRegistry().getComponentId(indexP, componentClassP);
        final int indexQ = ComponentMap.getIndex(componentClassQ);
        final long componentIdQ = this.world.componentRegistry().getComponentId(indexQ, componentClassQ);

        // The direct table walk runs only outside deferred mode. Deferred calls, entities without
        // a record, and records without a table all fall through to the ensure-based path further
        // down.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), id);
            // A zero address means the entity has no record, so the walk is skipped.
            if (recordSeg.address() != 0) {
                // The record pointer arrives as a zero-length segment. Reinterpreting it to the
                // size of ecs_record_t is what allows its table field to be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // A record without a table also falls through to the ensure-based path.
                if (tableSeg.address() != 0) {
                    // The confined arena frees diffSeg, idSlot, addedBuf and the type built from
                    // them when this block exits, including through the return below. Nothing
                    // allocated here outlives the block.
                    try (Arena arena = Arena.ofConfined()) {
                        // All 17 traversals share diffSeg. Its flags are read right after each
                        // call, before the next traversal reuses it.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // One slot per component is always enough, because each step adds at most
                        // one id. addedCount ends between 0 and 17.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 17);
                        
                        int addedCount = 0;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        
                        // The id is passed to the traversal by pointer and read back after the
                        // call. The value read back, not componentIdA, is what gets listed as
                        // added and passed to ecs_add_id.
                        long idA = idSlot.get(flecs_h.C_LONG, 0);

                        // A different table means the entity did not have this component yet, so
                        // the id is collected for the single commit after the last step.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else {
                            // The table did not change, so the component is either already present
                            // or of a kind that does not change the table. Only the second case
                            // needs work: the diff's added flags mark it with
                            // EcsTableHasDontFragment. Such a component is added to the entity
                            // right away with ecs_add_id and is still counted as added.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idA);

                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                            }
                        }
                        // Each step starts from the table the previous step reached, so after Q,
                        // tableSeg is the table that holds all 17 components. Ids enter addedBuf
                        // in A to Q order.
                        tableSeg = nextSeg;

                        // Steps B to Q repeat the step for A, each one starting from the table the
                        // previous step reached.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        
                        long idB = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idB);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idC);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idD);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idE);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idF);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idG);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idH);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idI);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idJ);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idK);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idL);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idM);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idN);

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
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idO);

                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        
                        long idP = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idP);

                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                            }
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdQ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        
                        long idQ = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        } else {
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), id, idQ);

                                addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                            }
                        }
                        tableSeg = nextSeg;

                        // If every component was already present and none was flagged as
                        // non-fragmenting, addedCount stays 0, nothing is committed and the entity
                        // keeps its table. Otherwise one commit moves the entity to the final
                        // table, with the collected ids as the added type and no removed type.
                        // Example: if only B and E are new, addedBuf starts with idB then idE and
                        // the count is 2.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);

                            flecs_h.ecs_commit(this.world.worldSeg(), id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        long addressA;
                        // Addresses are looked up only after the commit, against the final table.
                        // A column index of -1 means the component has no column there, so its
                        // pointer comes from ecs_get_mut_id instead of the record.
                        int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdA);
                        } else {
                            // The column holds this entity's value, so the pointer is read
                            // straight from the record.
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0L);
                            addressA = ptrSeg.address();
                        }
                        long addressB;
                        int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdB);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0L);
                            addressB = ptrSeg.address();
                        }
                        long addressC;
                        int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdC);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0L);
                            addressC = ptrSeg.address();
                        }
                        long addressD;
                        int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdD);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0L);
                            addressD = ptrSeg.address();
                        }
                        long addressE;
                        int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdE);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0L);
                            addressE = ptrSeg.address();
                        }
                        long addressF;
                        int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdF);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0L);
                            addressF = ptrSeg.address();
                        }
                        long addressG;
                        int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdG);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0L);
                            addressG = ptrSeg.address();
                        }
                        long addressH;
                        int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdH);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0L);
                            addressH = ptrSeg.address();
                        }
                        long addressI;
                        int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdI);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0L);
                            addressI = ptrSeg.address();
                        }
                        long addressJ;
                        int columnJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdJ);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0L);
                            addressJ = ptrSeg.address();
                        }
                        long addressK;
                        int columnK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdK);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0L);
                            addressK = ptrSeg.address();
                        }
                        long addressL;
                        int columnL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdL);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0L);
                            addressL = ptrSeg.address();
                        }
                        long addressM;
                        int columnM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdM);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0L);
                            addressM = ptrSeg.address();
                        }
                        long addressN;
                        int columnN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdN);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0L);
                            addressN = ptrSeg.address();
                        }
                        long addressO;
                        int columnO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        if (columnO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdO);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0L);
                            addressO = ptrSeg.address();
                        }
                        long addressP;
                        int columnP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);
                        if (columnP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdP);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnP, 0L);
                            addressP = ptrSeg.address();
                        }
                        long addressQ;
                        int columnQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);
                        if (columnQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdQ);
                        } else {
                            MemorySegment ptrSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnQ, 0L);
                            addressQ = ptrSeg.address();
                        }

                        // The table stays locked for exactly the length of the callback. The
                        // finally block unlocks it even when the callback throws. Every view is
                        // pointed at its address before the callback sees it.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            final VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(addressA);
                            final VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);
                            final VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);
                            final VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);
                            final VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);
                            final VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);
                            final VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);
                            final VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);
                            final VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);
                            final VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(addressJ);
                            final VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(addressK);
                            final VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(addressL);
                            final VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(addressM);
                            final VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(addressN);
                            final VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(addressO);
                            final VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(addressP);
                            final VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentViewQ.setBaseAddress(addressQ);
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }
                        // Modified notifications go out one per component, in A to Q order, only
                        // after the callback has returned and the table has been unlocked. If the
                        // callback throws, none of them is sent.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdH);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdI);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdJ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdK);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdL);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdM);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdN);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdO);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdQ);
                        // Returns this for chaining. The unchecked cast relies on T being the
                        // subclass itself.
                        return (T) this;
                    }
                }
            }
        }
        // This point is reached when the world is deferred, the entity has no record, or its
        // record has no table. Each address below is set in exactly one of the two branches.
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

        // In deferred mode, the pointer returned by each ensure is used directly as that
        // component's address. Each ensure is given the size the registry holds for the class.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdA, sizeA).address();
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdB, sizeB).address();
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdC, sizeC).address();
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdD, sizeD).address();
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdE, sizeE).address();
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdF, sizeF).address();
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdG, sizeG).address();
            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdH, sizeH).address();
            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdI, sizeI).address();
            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdJ, sizeJ).address();
            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdK, sizeK).address();
            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdL, sizeL).address();
            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdM, sizeM).address();
            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdN, sizeN).address();
            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdO, sizeO).address();
            long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdP, sizeP).address();
            long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdQ, sizeQ).address();
        } else {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdA, sizeA);
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdB, sizeB);
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdC, sizeC);
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdD, sizeD);
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdE, sizeE);
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdF, sizeF);
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdG, sizeG);
            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdH, sizeH);
            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdI, sizeI);
            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdJ, sizeJ);
            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdK, sizeK);
            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdL, sizeL);
            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdM, sizeM);
            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdN, sizeN);
            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdO, sizeO);
            long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdP, sizeP);
            long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, componentIdQ, sizeQ);
            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdC);
            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdD);
            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdE);
            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdF);
            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdG);
            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdH);
            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdI);
            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdJ);
            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdK);
            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdL);
            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdM);
            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdN);
            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdO);
            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdP);
            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, componentIdQ);
        }

        // Views are taken from the cache by the same index that was used to resolve the component
        // id, then pointed at the addresses gathered above.
        final VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);
        final VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(addressB);
        final VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        componentViewC.setBaseAddress(addressC);
        final VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        componentViewD.setBaseAddress(addressD);
        final VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        componentViewE.setBaseAddress(addressE);
        final VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        componentViewF.setBaseAddress(addressF);
        final VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        componentViewG.setBaseAddress(addressG);
        final VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        componentViewH.setBaseAddress(addressH);
        final VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        componentViewI.setBaseAddress(addressI);
        final VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentViewJ.setBaseAddress(addressJ);
        final VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentViewK.setBaseAddress(addressK);
        final VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentViewL.setBaseAddress(addressL);
        final VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentViewM.setBaseAddress(addressM);
        final VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentViewN.setBaseAddress(addressN);
        final VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentViewO.setBaseAddress(addressO);
        final VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentViewP.setBaseAddress(addressP);
        final VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentViewQ.setBaseAddress(addressQ);

        // Unlike the table path, here the callback runs without a table lock. The modified
        // notifications below follow it in A to Q order and are skipped if it throws.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ);

        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdH);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdI);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdJ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdK);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdL);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdM);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdN);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdO);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdP);
        flecs_h.ecs_modified_id(this.world.worldSeg(), id, componentIdQ);
        return (T) this;
    }

}
