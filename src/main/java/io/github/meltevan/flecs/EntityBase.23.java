package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for entity types.
 *
 * @param <T> The concrete entity type (CRTP pattern)
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Makes sure the entity has the given 25 components, passes mutable views on them to the callback
     * and then marks each of them as modified.
     * <p>
     * When the world is not deferred and the entity already lives in a table, the components are added
     * through a single table move and the table is locked while the callback runs.
     *
     * @return this entity for method chaining
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT, Class<?> componentClassU, Class<?> componentClassV, Class<?> componentClassW, Class<?> componentClassX, Class<?> componentClassY, ComponentView25Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY> callback) {
        // Indices and ids for all 25 classes are resolved before any branch because every path
        // below needs them. The same componentIdA is later given to the traversal, the address
        // lookup and ecs_modified_id.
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
        int indexQ = ComponentMap.getIndex(componentClassQ);
        long componentIdQ = world.componentRegistry().getComponentId(indexQ, componentClassQ);
        int indexR = ComponentMap.getIndex(componentClassR);
        long componentIdR = world.componentRegistry().getComponentId(indexR, componentClassR);
        int indexS = ComponentMap.getIndex(componentClassS);
        long componentIdS = world.componentRegistry().getComponentId(indexS, componentClassS);
        int indexT = ComponentMap.getIndex(componentClassT);
        long componentIdT = world.componentRegistry().getComponentId(indexT, componentClassT);
        int indexU = ComponentMap.getIndex(componentClassU);
        long componentIdU = world.componentRegistry().getComponentId(indexU, componentClassU);
        int indexV = ComponentMap.getIndex(componentClassV);
        long componentIdV = world.componentRegistry().getComponentId(indexV, componentClassV);
        int indexW = ComponentMap.getIndex(componentClassW);
        long componentIdW = world.componentRegistry().getComponentId(indexW, componentClassW);
        int indexX = ComponentMap.getIndex(componentClassX);
        long componentIdX = world.componentRegistry().getComponentId(indexX, componentClassX);
        int indexY = ComponentMap.getIndex(componentClassY);
        long componentIdY = world.componentRegistry().getComponentId(indexY, componentClassY);

        // The traversal and ecs_commit below change the entity's table at once, so they run only
        // when the world is not deferred. A deferred world always goes through ecs_ensure_id
        // further down.
        if (!flecs_h.ecs_is_deferred(world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(world.worldSeg(), this.id);
            // A zero address means the entity has no record. That case skips the fast path and
            // falls through to the ecs_ensure_id path below.
            if (recordSeg.address() != 0) {
                // ecs_record_find hands back a zero-length segment, so it is resized to the
                // ecs_record_t layout before its table field can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // An entity that has a record but no table also takes the ecs_ensure_id path,
                // since there is no table to start the traversal from.
                if (tableSeg.address() != 0) {
                    // The confined arena frees the diff, the id slot, the added buffer and the
                    // type when this block exits. That happens on the return below and on any
                    // exception from the callback. Nothing allocated here is used after the block.
                    try (Arena arena = Arena.ofConfined()) {
                        // One diff buffer serves all 25 traversals. Its added flags are read right
                        // after each call, before the next call reuses the buffer.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // A single native id slot that the traversal reads from and may write back
                        // to.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // One slot per component. Each of the 25 steps records at most one id, so
                        // addedCount stays within 0..25 and never runs past the buffer.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 25);
                        int addedCount = 0;

                    // The id is written to native memory because the traversal receives it through
                    // a pointer.
                    idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                    MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    // flecs_table_traverse_add takes the id by pointer and may rewrite it, so the
                    // value is read back from idSlot. The read-back id is what goes into addedBuf
                    // and ecs_add_id. The original componentIdA is still what the column lookup,
                    // ecs_get_mut_id and ecs_modified_id use.
                    long idA = idSlot.get(flecs_h.C_LONG, 0);
                    // The id counts as new only when it leads to a different table. An id the
                    // current table already holds, such as a class passed a second time, leaves
                    // the table unchanged and is not recorded by this branch.
                    if (nextSeg.address() != tableSeg.address()) {
                        // A different table means the id is new to the entity, so it is kept for
                        // the commit's added type.
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        // The table did not change, yet the diff carries EcsTableHasDontFragment,
                        // so this id is not stored by a table move. It is added to the entity
                        // right here and is still recorded, which makes addedCount non-zero so the
                        // commit below runs.
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idA); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                    }
                    // Each traversal starts from the table the previous one reached, so after the
                    // 25th step tableSeg is the table holding every listed id.
                    tableSeg = nextSeg;

                    // Same step for B, starting from the table reached after A.
                    idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idB = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idB); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idC = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idC); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idD = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idD); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idE = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idE); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idF = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idF); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idG = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idG); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idH = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idH); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idI = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idI); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdJ);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idJ = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idJ); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdK);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idK = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idK); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdL);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idL = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idL); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdM);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idM = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idM); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdN);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idN = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idN); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdO);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idO = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idO); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdP);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idP = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idP); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdQ);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idQ = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idQ); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdR);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idR = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idR); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdS);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idS = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idS); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdT);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idT = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idT); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdU);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idU = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idU); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdV);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idV = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idV); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdW);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idW = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idW); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                    }
                    tableSeg = nextSeg;

                    idSlot.set(flecs_h.C_LONG, 0, componentIdX);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idX = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idX); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                    }
                    tableSeg = nextSeg;

                    // Last step. After it, tableSeg is the table the entity is committed to and
                    // locked on.
                    idSlot.set(flecs_h.C_LONG, 0, componentIdY);
                    nextSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, idSlot, diffSeg);
                    long idY = idSlot.get(flecs_h.C_LONG, 0);
                    if (nextSeg.address() != tableSeg.address()) {
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                    } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                        flecs_h.ecs_add_id(world.worldSeg(), this.id, idY); 
                        addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                    }
                    tableSeg = nextSeg;

                    // Nothing is committed when every id was already present. The entity then
                    // stays in its table, and the column lookups below use that same table.
                    if (addedCount > 0) {
                        MemorySegment typeSeg = ecs_type_t.allocate(arena);
                        // The type covers only the first addedCount slots. With 3 of the 25 ids
                        // new, count is 3 and the remaining 22 slots are ignored.
                        ecs_type_t.array(typeSeg, addedBuf);
                        ecs_type_t.count(typeSeg, addedCount);
                        // A single commit moves the entity from the table in its record straight
                        // to the final table, instead of one move per component. The added type
                        // names the ids that are new, and NULL is passed for removed ids because
                        // nothing is removed.
                        flecs_h.ecs_commit(world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                    }

                    // Columns are looked up only after the commit and against the final table, so
                    // they match the row the record now refers to. Looking them up before the
                    // commit would index the old table.
                    int columnA = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                    long addressA;
                    // -1 means the id has no column in this table, so its address comes from
                    // ecs_get_mut_id instead of from a column of the record.
                    if (columnA == -1) {
                        addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA);
                    } else {
                        // The address is taken from the given column at the row the record now
                        // holds.
                        addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0).address();
                    }
                    int columnB = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                    long addressB;
                    if (columnB == -1) {
                        addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB);
                    } else {
                        addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0).address();
                    }
                    int columnC = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdC);
                    long addressC;
                    if (columnC == -1) {
                        addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC);
                    } else {
                        addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0).address();
                    }
                    int columnD = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdD);
                    long addressD;
                    if (columnD == -1) {
                        addressD = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdD);
                    } else {
                        addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0).address();
                    }
                    int columnE = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdE);
                    long addressE;
                    if (columnE == -1) {
                        addressE = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdE);
                    } else {
                        addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0).address();
                    }
                    int columnF = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdF);
                    long addressF;
                    if (columnF == -1) {
                        addressF = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdF);
                    } else {
                        addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0).address();
                    }
                    int columnG = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdG);
                    long addressG;
                    if (columnG == -1) {
                        addressG = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdG);
                    } else {
                        addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0).address();
                    }
                    int columnH = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdH);
                    long addressH;
                    if (columnH == -1) {
                        addressH = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdH);
                    } else {
                        addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0).address();
                    }
                    int columnI = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdI);
                    long addressI;
                    if (columnI == -1) {
                        addressI = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdI);
                    } else {
                        addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0).address();
                    }
                    int columnJ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdJ);
                    long addressJ;
                    if (columnJ == -1) {
                        addressJ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdJ);
                    } else {
                        addressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0).address();
                    }
                    int columnK = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdK);
                    long addressK;
                    if (columnK == -1) {
                        addressK = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdK);
                    } else {
                        addressK = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0).address();
                    }
                    int columnL = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdL);
                    long addressL;
                    if (columnL == -1) {
                        addressL = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdL);
                    } else {
                        addressL = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0).address();
                    }
                    int columnM = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdM);
                    long addressM;
                    if (columnM == -1) {
                        addressM = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdM);
                    } else {
                        addressM = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0).address();
                    }
                    int columnN = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdN);
                    long addressN;
                    if (columnN == -1) {
                        addressN = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdN);
                    } else {
                        addressN = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0).address();
                    }
                    int columnO = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdO);
                    long addressO;
                    if (columnO == -1) {
                        addressO = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdO);
                    } else {
                        addressO = flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0).address();
                    }
                    int columnP = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdP);
                    long addressP;
                    if (columnP == -1) {
                        addressP = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP);
                    } else {
                        addressP = flecs_h.ecs_record_get_by_column(recordSeg, columnP, 0).address();
                    }
                    int columnQ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdQ);
                    long addressQ;
                    if (columnQ == -1) {
                        addressQ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ);
                    } else {
                        addressQ = flecs_h.ecs_record_get_by_column(recordSeg, columnQ, 0).address();
                    }
                    int columnR = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdR);
                    long addressR;
                    if (columnR == -1) {
                        addressR = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR);
                    } else {
                        addressR = flecs_h.ecs_record_get_by_column(recordSeg, columnR, 0).address();
                    }
                    int columnS = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdS);
                    long addressS;
                    if (columnS == -1) {
                        addressS = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdS);
                    } else {
                        addressS = flecs_h.ecs_record_get_by_column(recordSeg, columnS, 0).address();
                    }
                    int columnT = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdT);
                    long addressT;
                    if (columnT == -1) {
                        addressT = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdT);
                    } else {
                        addressT = flecs_h.ecs_record_get_by_column(recordSeg, columnT, 0).address();
                    }
                    int columnU = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdU);
                    long addressU;
                    if (columnU == -1) {
                        addressU = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdU);
                    } else {
                        addressU = flecs_h.ecs_record_get_by_column(recordSeg, columnU, 0).address();
                    }
                    int columnV = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdV);
                    long addressV;
                    if (columnV == -1) {
                        addressV = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdV);
                    } else {
                        addressV = flecs_h.ecs_record_get_by_column(recordSeg, columnV, 0).address();
                    }
                    int columnW = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdW);
                    long addressW;
                    if (columnW == -1) {
                        addressW = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdW);
                    } else {
                        addressW = flecs_h.ecs_record_get_by_column(recordSeg, columnW, 0).address();
                    }
                    int columnX = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdX);
                    long addressX;
                    if (columnX == -1) {
                        addressX = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdX);
                    } else {
                        addressX = flecs_h.ecs_record_get_by_column(recordSeg, columnX, 0).address();
                    }
                    int columnY = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdY);
                    long addressY;
                    if (columnY == -1) {
                        addressY = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdY);
                    } else {
                        addressY = flecs_h.ecs_record_get_by_column(recordSeg, columnY, 0).address();
                    }

                    // The final table is locked for the duration of the callback because the views
                    // point straight into its columns. Moving rows of this table while the
                    // callback writes through them would leave the views on stale storage.
                    flecs_h.ecs_table_lock(world.worldSeg(), tableSeg);
                    try {
                        // Each view is taken from the world's view cache for its component index
                        // and is then pointed at that component's address. The cast to the
                        // caller's view type is unchecked, so a mismatch surfaces only where the
                        // callback uses the view.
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
                        VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                        componentViewT.setBaseAddress(addressT);
                        VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
                        componentViewU.setBaseAddress(addressU);
                        VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
                        componentViewV.setBaseAddress(addressV);
                        VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
                        componentViewW.setBaseAddress(addressW);
                        VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
                        componentViewX.setBaseAddress(addressX);
                        VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
                        componentViewY.setBaseAddress(addressY);
                        // The addresses behind the views belong to the entity's current row, so
                        // they hold only while the entity is not moved.
                        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY);
                    } finally {
                        // Unlocking in finally keeps the table from staying locked when the
                        // callback throws.
                        flecs_h.ecs_table_unlock(world.worldSeg(), tableSeg);
                    }

                    // Components are marked modified only after the table is unlocked, and only if
                    // the callback returned normally. An exception from the callback skips all 25
                    // calls and propagates to the caller.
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
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdO);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdP);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdQ);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdR);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdS);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdT);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdU);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdV);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdW);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdX);
                    flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdY);
                    // Returning here skips the ecs_ensure_id path. The arena closes on the way
                    // out, after its last use by ecs_commit.
                    return (T) this;
                    }
                }
            }
        }

        // Reached when the world is deferred or the fast path found no record or table. Each
        // address is assigned in exactly one of the two branches below.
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
        long addressT;
        long addressU;
        long addressV;
        long addressW;
        long addressX;
        long addressY;

        // Deferment is checked again because non-deferred worlds also reach this point when the
        // entity had no record or no table.
        if (flecs_h.ecs_is_deferred(world.worldSeg())) {
            // The size of the registered component is passed to ecs_ensure_id together with the
            // id.
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            // While deferred, the pointer ecs_ensure_id returns is where the callback's writes go,
            // so it is kept as is rather than fetched again.
            addressA = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA).address();
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB).address();
            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, sizeC).address();
            long sizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, sizeD).address();
            long sizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, sizeE).address();
            long sizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, sizeF).address();
            long sizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, sizeG).address();
            long sizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, sizeH).address();
            long sizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, sizeI).address();
            long sizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, sizeJ).address();
            long sizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, sizeK).address();
            long sizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, sizeL).address();
            long sizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, sizeM).address();
            long sizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, sizeN).address();
            long sizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, sizeO).address();
            long sizeP = world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP, sizeP).address();
            long sizeQ = world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ, sizeQ).address();
            long sizeR = world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, sizeR).address();
            long sizeS = world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdS, sizeS).address();
            long sizeT = world.componentRegistry().getComponent(indexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdT, sizeT).address();
            long sizeU = world.componentRegistry().getComponent(indexU, componentClassU).size();
            addressU = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdU, sizeU).address();
            long sizeV = world.componentRegistry().getComponent(indexV, componentClassV).size();
            addressV = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdV, sizeV).address();
            long sizeW = world.componentRegistry().getComponent(indexW, componentClassW).size();
            addressW = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdW, sizeW).address();
            long sizeX = world.componentRegistry().getComponent(indexX, componentClassX).size();
            addressX = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdX, sizeX).address();
            long sizeY = world.componentRegistry().getComponent(indexY, componentClassY).size();
            addressY = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdY, sizeY).address();
        } else {
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            // The returned pointer is dropped on purpose. Later ensures in this run may move the
            // entity, so addresses are fetched only once all 25 components exist.
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA);
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB);
            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, sizeC);
            long sizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, sizeD);
            long sizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, sizeE);
            long sizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, sizeF);
            long sizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, sizeG);
            long sizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, sizeH);
            long sizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, sizeI);
            long sizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, sizeJ);
            long sizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, sizeK);
            long sizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, sizeL);
            long sizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, sizeM);
            long sizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, sizeN);
            long sizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, sizeO);
            long sizeP = world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP, sizeP);
            long sizeQ = world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ, sizeQ);
            long sizeR = world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, sizeR);
            long sizeS = world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdS, sizeS);
            long sizeT = world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdT, sizeT);
            long sizeU = world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdU, sizeU);
            long sizeV = world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdV, sizeV);
            long sizeW = world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdW, sizeW);
            long sizeX = world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdX, sizeX);
            long sizeY = world.componentRegistry().getComponent(indexY, componentClassY).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdY, sizeY);

            // Addresses are read only after all 25 ensures have run, because each ecs_ensure_id
            // that adds a missing component can move the entity to another table. A pointer taken
            // before that move would still point into the old table. For example, if A's pointer
            // were kept and ensuring B then moved the row, A's pointer would no longer be the
            // entity's storage.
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
            addressO = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdO);
            addressP = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP);
            addressQ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ);
            addressR = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR);
            addressS = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdS);
            addressT = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdT);
            addressU = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdU);
            addressV = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdV);
            addressW = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdW);
            addressX = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdX);
            addressY = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdY);
        }

        // Views are fetched and rebased as on the fast path, but here the callback runs without a
        // table lock around it.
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
        VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentViewT.setBaseAddress(addressT);
        VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
        componentViewU.setBaseAddress(addressU);
        VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
        componentViewV.setBaseAddress(addressV);
        VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
        componentViewW.setBaseAddress(addressW);
        VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
        componentViewX.setBaseAddress(addressX);
        VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
        componentViewY.setBaseAddress(addressY);
        // No lock is taken on this path, so the views are exposed to the callback while the
        // entity's table is unlocked.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY);

        // Each component is marked modified after the callback, in argument order. If the callback
        // throws, none of them is marked.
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
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdO);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdP);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdQ);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdR);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdS);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdT);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdU);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdV);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdW);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdX);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdY);

        return (T) this;
    }

}
