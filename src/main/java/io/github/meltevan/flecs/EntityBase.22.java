package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The self-referencing type parameter lets insert return the concrete subclass so calls can be
 * chained. The unchecked casts to T at each return rely on every subclass naming itself as T.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    // Adds twenty-four components to this entity, hands their mutable views to the callback
    // and then marks each component as modified.
    public <
        VA extends ComponentView,
        VB extends ComponentView,
        VC extends ComponentView,
        VD extends ComponentView,
        VE extends ComponentView,
        VF extends ComponentView,
        VG extends ComponentView,
        VH extends ComponentView,
        VI extends ComponentView,
        VJ extends ComponentView,
        VK extends ComponentView,
        VL extends ComponentView,
        VM extends ComponentView,
        VN extends ComponentView,
        VO extends ComponentView,
        VP extends ComponentView,
        VQ extends ComponentView,
        VR extends ComponentView,
        VS extends ComponentView,
        VT extends ComponentView,
        VU extends ComponentView,
        VV extends ComponentView,
        VW extends ComponentView,
        VX extends ComponentView
    > T insert(
        final Class<?> componentClassA, final Class<?> componentClassB,
        final Class<?> componentClassC, final Class<?> componentClassD,
        final Class<?> componentClassE, final Class<?> componentClassF,
        final Class<?> componentClassG, final Class<?> componentClassH,
        final Class<?> componentClassI, final Class<?> componentClassJ,
        final Class<?> componentClassK, final Class<?> componentClassL,
        final Class<?> componentClassM, final Class<?> componentClassN,
        final Class<?> componentClassO, final Class<?> componentClassP,
        final Class<?> componentClassQ, final Class<?> componentClassR,
        final Class<?> componentClassS, final Class<?> componentClassT,
        final Class<?> componentClassU, final Class<?> componentClassV,
        final Class<?> componentClassW, final Class<?> componentClassX,
        final ComponentView24Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX> callback
    ) {
        // All twenty-four component ids are resolved before the entity is touched. Both the direct
        // path and the fallback path use these same ids, and nothing is added until every class
        // has been looked up.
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
        final int indexR = ComponentMap.getIndex(componentClassR);
        final long componentIdR = this.world.componentRegistry().getComponentId(indexR, componentClassR);
        final int indexS = ComponentMap.getIndex(componentClassS);
        final long componentIdS = this.world.componentRegistry().getComponentId(indexS, componentClassS);
        final int indexT = ComponentMap.getIndex(componentClassT);
        final long componentIdT = this.world.componentRegistry().getComponentId(indexT, componentClassT);
        final int indexU = ComponentMap.getIndex(componentClassU);
        final long componentIdU = this.world.componentRegistry().getComponentId(indexU, componentClassU);
        final int indexV = ComponentMap.getIndex(componentClassV);
        final long componentIdV = this.world.componentRegistry().getComponentId(indexV, componentClassV);
        final int indexW = ComponentMap.getIndex(componentClassW);
        final long componentIdW = this.world.componentRegistry().getComponentId(indexW, componentClassW);
        final int indexX = ComponentMap.getIndex(componentClassX);
        final long componentIdX = this.world.componentRegistry().getComponentId(indexX, componentClassX);
        // The direct path runs only when the world is not deferred, the entity has a record and
        // that record points at a table. If any of these checks fails, control falls through to
        // the ensure-based fallback after the block.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // ecs_record_find yields a null pointer, address 0, when the entity has no record.
            // That case skips the direct path.
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (recordSeg.address() != 0) {
                // The returned pointer carries no usable size. It is widened to the ecs_record_t
                // layout so that its table field can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // An entity can have a record without a table. That case also takes the fallback
                // path.
                if (tableSeg.address() != 0) {
                    // The confined arena frees the diff, the id slot, the added-id buffer and the
                    // type struct when the block exits, including on an exception. The type handed
                    // to ecs_commit points into this arena, so the commit has to happen inside the
                    // block.
                    try (Arena arena = Arena.ofConfined()) {
                        // One diff struct is passed to every traversal, and its added flags are
                        // read right after each call.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // The id goes through a one-long native slot because
                        // flecs_table_traverse_add takes it by pointer.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // The buffer holds 24 ids, one per component. Each step records at most
                        // one id, so addedCount stays within 0..24.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 24);
                        int addedCount = 0;

                        // The entity is not moved per component. The loop only walks the table
                        // graph from the current table, and the single ecs_commit below performs
                        // the move.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        // The slot is read back after the call. The value read back, not
                        // componentIdA, is what gets recorded and passed to ecs_add_id.
                        final long idA = idSlot.get(flecs_h.C_LONG, 0);
                        // A different table means the component was not in the current table, so
                        // its id is recorded for the commit. When the table is the same and the
                        // DontFragment flag is not set, nothing is recorded for this component.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // When the table stays the same but the added flags carry
                            // EcsTableHasDontFragment, the component does not live in a table. It
                            // is therefore added directly, and its id is still recorded in the
                            // added list.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // The next step starts from the table this one reached. After the last
                        // step, tableSeg is the table that holds all twenty-four components.
                        tableSeg = nextSeg;

                        // Components B through X repeat the same traverse, record and advance
                        // steps in the order of the parameters.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idB = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idC = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idD = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idE = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idF = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idF);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idG = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idG);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idH = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idH);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idI = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idI);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idJ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idJ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idK = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idK);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idL = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idL);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idM = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idM);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idN = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idN);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idO = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idO);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idP = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idP);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdQ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idQ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idQ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdR);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idR = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idR);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdS);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idS = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idS);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdT);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idT = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idT);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdU);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idU = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idU);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdV);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idV = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idV);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdW);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idW = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idW);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdX);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        final long idX = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idX);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        }
                        tableSeg = nextSeg;
                        // addedCount is 0 only when no step changed the table and no DontFragment
                        // add happened. In that case tableSeg is still the entity's original table
                        // and no commit is made.
                        if (addedCount > 0) {
                            // The type describes only the first addedCount entries of addedBuf.
                            // For example, if 3 of the 24 components are new, count is 3 and the
                            // remaining 21 slots are ignored.
                            final MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            // The final argument is NULL because this commit removes nothing. The
                            // entity moves to tableSeg in a single step rather than once per
                            // component.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Addresses are taken only after the commit. Moving the entity relocates
                        // its component data, so a pointer taken before the commit would refer to
                        // the old table.
                        final long addressA;
                        // The column is looked up in the final table. A result of -1 means the
                        // component has no column there, for example one added through the
                        // DontFragment branch, so its address comes from ecs_get_mut_id instead.
                        final int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            // recordSeg is the same record that was passed to ecs_commit, so this
                            // read uses the table and row that the commit left in it.
                            addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0L).address();
                        }
                        final long addressB;
                        // Components B through X follow the same rule: use the column in the final
                        // table when one exists, otherwise fall back to ecs_get_mut_id.
                        final int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0L).address();
                        }
                        final long addressC;
                        final int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0L).address();
                        }
                        final long addressD;
                        final int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0L).address();
                        }
                        final long addressE;
                        final int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0L).address();
                        }
                        final long addressF;
                        final int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0L).address();
                        }
                        final long addressG;
                        final int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0L).address();
                        }
                        final long addressH;
                        final int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0L).address();
                        }
                        final long addressI;
                        final int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0L).address();
                        }
                        final long addressJ;
                        final int columnJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0L).address();
                        }
                        final long addressK;
                        final int columnK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0L).address();
                        }
                        final long addressL;
                        final int columnL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0L).address();
                        }
                        final long addressM;
                        final int columnM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0L).address();
                        }
                        final long addressN;
                        final int columnN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0L).address();
                        }
                        final long addressO;
                        final int columnO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        if (columnO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0L).address();
                        }
                        final long addressP;
                        final int columnP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);
                        if (columnP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(recordSeg, columnP, 0L).address();
                        }
                        final long addressQ;
                        final int columnQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);
                        if (columnQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(recordSeg, columnQ, 0L).address();
                        }
                        final long addressR;
                        final int columnR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdR);
                        if (columnR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(recordSeg, columnR, 0L).address();
                        }
                        final long addressS;
                        final int columnS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdS);
                        if (columnS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(recordSeg, columnS, 0L).address();
                        }
                        final long addressT;
                        final int columnT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdT);
                        if (columnT == -1) {
                            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
                        } else {
                            addressT = flecs_h.ecs_record_get_by_column(recordSeg, columnT, 0L).address();
                        }
                        final long addressU;
                        final int columnU = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdU);
                        if (columnU == -1) {
                            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
                        } else {
                            addressU = flecs_h.ecs_record_get_by_column(recordSeg, columnU, 0L).address();
                        }
                        final long addressV;
                        final int columnV = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdV);
                        if (columnV == -1) {
                            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
                        } else {
                            addressV = flecs_h.ecs_record_get_by_column(recordSeg, columnV, 0L).address();
                        }
                        final long addressW;
                        final int columnW = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdW);
                        if (columnW == -1) {
                            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
                        } else {
                            addressW = flecs_h.ecs_record_get_by_column(recordSeg, columnW, 0L).address();
                        }
                        final long addressX;
                        final int columnX = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdX);
                        if (columnX == -1) {
                            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
                        } else {
                            addressX = flecs_h.ecs_record_get_by_column(recordSeg, columnX, 0L).address();
                        }

                        // The final table stays locked for as long as the callback holds raw
                        // addresses into it. The lock is released in the finally clause so that an
                        // exception from a view lookup or from the callback cannot leave the table
                        // locked.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // The cast to VA is unchecked and erased, so no check happens here. If
                            // the class and the type argument do not match, the ClassCastException
                            // appears only where the callback uses the view as its concrete type.
                            @SuppressWarnings("unchecked")
                            final VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            // Each view is pointed at this entity's storage. The address stays
                            // valid only as long as the entity does not move to another table.
                            componentViewA.setBaseAddress(addressA);
                            @SuppressWarnings("unchecked")
                            final VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);
                            @SuppressWarnings("unchecked")
                            final VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);
                            @SuppressWarnings("unchecked")
                            final VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);
                            @SuppressWarnings("unchecked")
                            final VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);
                            @SuppressWarnings("unchecked")
                            final VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);
                            @SuppressWarnings("unchecked")
                            final VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);
                            @SuppressWarnings("unchecked")
                            final VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);
                            @SuppressWarnings("unchecked")
                            final VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);
                            @SuppressWarnings("unchecked")
                            final VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(addressJ);
                            @SuppressWarnings("unchecked")
                            final VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(addressK);
                            @SuppressWarnings("unchecked")
                            final VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(addressL);
                            @SuppressWarnings("unchecked")
                            final VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(addressM);
                            @SuppressWarnings("unchecked")
                            final VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(addressN);
                            @SuppressWarnings("unchecked")
                            final VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(addressO);
                            @SuppressWarnings("unchecked")
                            final VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(addressP);
                            @SuppressWarnings("unchecked")
                            final VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentViewQ.setBaseAddress(addressQ);
                            @SuppressWarnings("unchecked")
                            final VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentViewR.setBaseAddress(addressR);
                            @SuppressWarnings("unchecked")
                            final VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentViewS.setBaseAddress(addressS);
                            @SuppressWarnings("unchecked")
                            final VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                            componentViewT.setBaseAddress(addressT);
                            @SuppressWarnings("unchecked")
                            final VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
                            componentViewU.setBaseAddress(addressU);
                            @SuppressWarnings("unchecked")
                            final VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
                            componentViewV.setBaseAddress(addressV);
                            @SuppressWarnings("unchecked")
                            final VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
                            componentViewW.setBaseAddress(addressW);
                            @SuppressWarnings("unchecked")
                            final VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
                            componentViewX.setBaseAddress(addressX);

                            // The callback receives the views in parameter order A through X,
                            // matching the order of the classes.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX);
                        } finally {
                            // The lock is released before the modified notifications below are
                            // sent, so anything those notifications trigger runs with the table
                            // unlocked. Keep this order.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Each component is marked modified in order A through X, after the
                        // callback has returned. If the callback throws, none of these calls
                        // happen and the exception propagates.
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
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdT);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdU);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdV);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdW);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdX);
                        // The arena is closed as this return leaves the try-with-resources block.
                        // The views now point into table storage, not into the arena.
                        return (T) this;
                    }
                }
            }
        }

        // This fallback path is reached when the world is deferred, when the entity has no record
        // or when its record has no table. Each of these addresses is assigned exactly once in one
        // of the two branches below.
        final long addressA;
        final long addressB;
        final long addressC;
        final long addressD;
        final long addressE;
        final long addressF;
        final long addressG;
        final long addressH;
        final long addressI;
        final long addressJ;
        final long addressK;
        final long addressL;
        final long addressM;
        final long addressN;
        final long addressO;
        final long addressP;
        final long addressQ;
        final long addressR;
        final long addressS;
        final long addressT;
        final long addressU;
        final long addressV;
        final long addressW;
        final long addressX;
        // The deferred check is repeated because a non-deferred call also reaches this point when
        // the entity has no record or no table.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The registered component size is passed to ecs_ensure_id so that storage of that
            // size is provided for the component.
            final long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // While deferred, each address is taken directly from its ecs_ensure_id call. This
            // differs from the non-deferred branch, which fetches addresses only after all the
            // ensures.
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA).address();
            final long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB).address();
            final long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC).address();
            final long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD).address();
            final long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE).address();
            final long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF).address();
            final long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG).address();
            final long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH).address();
            final long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI).address();
            final long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ).address();
            final long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK).address();
            final long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL).address();
            final long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM).address();
            final long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN).address();
            final long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO).address();
            final long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP).address();
            final long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ).address();
            final long sizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR).address();
            final long sizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS).address();
            final long sizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, sizeT).address();
            final long sizeU = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            addressU = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, sizeU).address();
            final long sizeV = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            addressV = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, sizeV).address();
            final long sizeW = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            addressW = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, sizeW).address();
            final long sizeX = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            addressX = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, sizeX).address();
        } else {
            // In the non-deferred branch, all twenty-four components are ensured first, and their
            // return values are discarded.
            final long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA);
            final long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB);
            final long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC);
            final long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD);
            final long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE);
            final long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF);
            final long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG);
            final long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH);
            final long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI);
            final long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ);
            final long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK);
            final long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL);
            final long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM);
            final long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN);
            final long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO);
            final long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP);
            final long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ);
            final long sizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR);
            final long sizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS);
            final long sizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, sizeT);
            final long sizeU = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, sizeU);
            final long sizeV = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, sizeV);
            final long sizeW = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, sizeW);
            final long sizeX = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, sizeX);

            // Addresses are fetched only after the last ensure. Each ensure can move the entity to
            // another table, so a pointer taken between ensures could refer to storage the entity
            // has already left.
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
            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
        }
        // The views are set up as on the direct path, but here no table lock is held while the
        // callback runs.
        @SuppressWarnings("unchecked") final VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);
        @SuppressWarnings("unchecked") final VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(addressB);
        @SuppressWarnings("unchecked") final VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        componentViewC.setBaseAddress(addressC);
        @SuppressWarnings("unchecked") final VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        componentViewD.setBaseAddress(addressD);
        @SuppressWarnings("unchecked") final VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        componentViewE.setBaseAddress(addressE);
        @SuppressWarnings("unchecked") final VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        componentViewF.setBaseAddress(addressF);
        @SuppressWarnings("unchecked") final VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        componentViewG.setBaseAddress(addressG);
        @SuppressWarnings("unchecked") final VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        componentViewH.setBaseAddress(addressH);
        @SuppressWarnings("unchecked") final VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        componentViewI.setBaseAddress(addressI);
        @SuppressWarnings("unchecked") final VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentViewJ.setBaseAddress(addressJ);
        @SuppressWarnings("unchecked") final VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentViewK.setBaseAddress(addressK);
        @SuppressWarnings("unchecked") final VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentViewL.setBaseAddress(addressL);
        @SuppressWarnings("unchecked") final VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentViewM.setBaseAddress(addressM);
        @SuppressWarnings("unchecked") final VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentViewN.setBaseAddress(addressN);
        @SuppressWarnings("unchecked") final VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentViewO.setBaseAddress(addressO);
        @SuppressWarnings("unchecked") final VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentViewP.setBaseAddress(addressP);
        @SuppressWarnings("unchecked") final VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentViewQ.setBaseAddress(addressQ);
        @SuppressWarnings("unchecked") final VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentViewR.setBaseAddress(addressR);
        @SuppressWarnings("unchecked") final VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentViewS.setBaseAddress(addressS);
        @SuppressWarnings("unchecked") final VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentViewT.setBaseAddress(addressT);
        @SuppressWarnings("unchecked") final VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
        componentViewU.setBaseAddress(addressU);
        @SuppressWarnings("unchecked") final VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
        componentViewV.setBaseAddress(addressV);
        @SuppressWarnings("unchecked") final VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
        componentViewW.setBaseAddress(addressW);
        @SuppressWarnings("unchecked") final VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
        componentViewX.setBaseAddress(addressX);

        // If the callback throws, the modified notifications below are skipped and the exception
        // propagates.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX);
        // Modified notifications go out in order A through X, after the callback, the same as on
        // the direct path.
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
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdT);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdU);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdV);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdW);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdX);
        // The same unchecked self-cast as on the direct path. Both paths return the entity so that
        // calls can be chained.
        return (T) this;
    }
}
