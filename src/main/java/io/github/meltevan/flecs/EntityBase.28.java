package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. T is the concrete subclass, so methods like insert can return the
 * subclass type for chained calls.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds the thirty given components to this entity where they are missing, hands the callback a
     * mutable view on each, marks each one modified and returns this entity for chaining. A
     * component that is already present keeps its current value, and the callback sees that value
     * in place. The fast path needs a world that is not deferred and an entity that already sits
     * in a table; in every other case the slow path runs.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView,
            VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView,
            VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView,
            VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView,
            VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView>
    T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD,
             Class<?> componentClassE,
             Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI,
             Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM,
             Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, Class<?> componentClassQ,
             Class<?> componentClassR,
             Class<?> componentClassS, Class<?> componentClassT, Class<?> componentClassU, Class<?> componentClassV,
             Class<?> componentClassW, Class<?> componentClassX, Class<?> componentClassY, Class<?> componentClassZ,
             Class<?> componentClassAA, Class<?> componentClassAB, Class<?> componentClassAC, Class<?> componentClassAD,
             ComponentView30Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ,
                     VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD> callback) {

        // Every class is resolved to its index and component id before any branch, so both paths
        // work with the same ids. The index also selects the view in the view cache further down.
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
        int indexT = ComponentMap.getIndex(componentClassT);
        long componentIdT = this.world.componentRegistry().getComponentId(indexT, componentClassT);
        int indexU = ComponentMap.getIndex(componentClassU);
        long componentIdU = this.world.componentRegistry().getComponentId(indexU, componentClassU);
        int indexV = ComponentMap.getIndex(componentClassV);
        long componentIdV = this.world.componentRegistry().getComponentId(indexV, componentClassV);
        int indexW = ComponentMap.getIndex(componentClassW);
        long componentIdW = this.world.componentRegistry().getComponentId(indexW, componentClassW);
        int indexX = ComponentMap.getIndex(componentClassX);
        long componentIdX = this.world.componentRegistry().getComponentId(indexX, componentClassX);
        int indexY = ComponentMap.getIndex(componentClassY);
        long componentIdY = this.world.componentRegistry().getComponentId(indexY, componentClassY);
        int indexZ = ComponentMap.getIndex(componentClassZ);
        long componentIdZ = this.world.componentRegistry().getComponentId(indexZ, componentClassZ);
        int indexAA = ComponentMap.getIndex(componentClassAA);
        long componentIdAA = this.world.componentRegistry().getComponentId(indexAA, componentClassAA);
        int indexAB = ComponentMap.getIndex(componentClassAB);
        long componentIdAB = this.world.componentRegistry().getComponentId(indexAB, componentClassAB);
        int indexAC = ComponentMap.getIndex(componentClassAC);
        long componentIdAC = this.world.componentRegistry().getComponentId(indexAC, componentClassAC);
        int indexAD = ComponentMap.getIndex(componentClassAD);
        long componentIdAD = this.world.componentRegistry().getComponentId(indexAD, componentClassAD);

        // fast path: entity already lives in a table, move it directly
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // A zero address means the entity has no record. That case, like a record without a
            // table below, falls through to the slow path.
            if (recordSeg.address() != 0L) {
                // ecs_record_find returns a zero-length segment. It is widened to the size of
                // ecs_record_t so its table field can be read. The same widened segment is then
                // passed to ecs_commit and ecs_record_get_by_column.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // An entity with a record but no table also takes the slow path, where ensure_id
                // places it in a table.
                if (tableSeg.address() != 0L) {
                    // Every native buffer of the fast path comes from this confined arena. The
                    // arena is freed when the block exits, including through the return below.
                    try (Arena arena = Arena.ofConfined()) {
                        // One diff buffer is reused for all thirty table steps. Only its
                        // added_flags are read, right after each step, so a leftover value from an
                        // earlier step never decides anything.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // Holds thirty ids, one per component. addedCount rises at most once per
                        // component, so it never goes past 30, even for an entity that had none of
                        // them before.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 30L);
                        int addedCount = 0;

                        // The id goes through a one-slot native buffer because
                        // flecs_table_traverse_add takes it by pointer. The value read back after
                        // the call, not componentIdA itself, is what gets recorded as added.
                        idSlot.set(flecs_h.C_LONG, 0L, componentIdA);
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        // This is the id as the traverse left it in the slot. It goes into the
                        // added list and into ecs_add_id.
                        long idA = idSlot.get(flecs_h.C_LONG, 0L);
                        // A different table means this id was new to the entity. If the table
                        // stays the same, the component was either already present or carries the
                        // DontFragment flag in this step's diff. Only the DontFragment case still
                        // needs an explicit add and a place in the added list. Example: the entity
                        // sits in a table with Position only, and the call inserts Position then
                        // Velocity. The Position step keeps the table and records nothing. The
                        // Velocity step moves to the Position and Velocity table and records one
                        // id, so addedCount becomes 1.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // A DontFragment component never changes the table, so the table walk
                            // alone would not add it. It is added here at once, and its id is
                            // still listed in the type passed to ecs_commit.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // Each step starts from the table the previous step reached, so after the
                        // last step tableSeg is the one table holding all thirty components. Up to
                        // this point only the table graph has been walked; the entity itself has
                        // not moved.
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idB = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idC = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idD = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idE = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idF = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idF);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idG = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idG);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idH = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idH);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idI = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idI);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idJ = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idJ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idK = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idK);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idL = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idL);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idM = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idM);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idN = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idN);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idO = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idO);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idP = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idP);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdQ);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idQ = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idQ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdR);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idR = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idR);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdS);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idS = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idS);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdT);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idT = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idT);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdU);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idU = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idU);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdV);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idV = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idV);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdW);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idW = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idW);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdX);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idX = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idX);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdY);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idY = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idY);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdZ);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idZ = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idZ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idZ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idZ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdAA);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idAA = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAA);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdAB);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idAB = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdAC);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idAC = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0L, componentIdAD);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idAD = idSlot.get(flecs_h.C_LONG, 0L);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAD);
                        }
                        tableSeg = nextSeg;

                        // All table changes land in a single ecs_commit to the final table instead
                        // of up to thirty separate moves. An addedCount of 0 means every component
                        // was already there, and the entity stays where it is. The removed
                        // argument is NULL because insert only adds.
                        if (addedCount > 0) {
                            // typeSeg uses addedBuf as its array without copying it. Both live in
                            // the confined arena, which stays open until after the commit returns.
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Column lookups use the final table and run only after the commit,
                        // because the commit moves the entity's row. Looking up earlier would
                        // yield addresses in the old table.
                        int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        long addressA;
                        // A column index of -1 means this table keeps no column for the component.
                        // The pointer then comes from ecs_get_mut_id instead of from the record's
                        // row.
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0L).address();
                        }
                        int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        long addressB;
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0L).address();
                        }
                        int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        long addressC;
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0L).address();
                        }
                        int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        long addressD;
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0L).address();
                        }
                        int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        long addressE;
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0L).address();
                        }
                        int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        long addressF;
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0L).address();
                        }
                        int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        long addressG;
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0L).address();
                        }
                        int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        long addressH;
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0L).address();
                        }
                        int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        long addressI;
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0L).address();
                        }
                        int columnJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        long addressJ;
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0L).address();
                        }
                        int columnK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        long addressK;
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0L).address();
                        }
                        int columnL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        long addressL;
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0L).address();
                        }
                        int columnM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        long addressM;
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0L).address();
                        }
                        int columnN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        long addressN;
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0L).address();
                        }
                        int columnO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        long addressO;
                        if (columnO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0L).address();
                        }
                        int columnP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);
                        long addressP;
                        if (columnP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(recordSeg, columnP, 0L).address();
                        }
                        int columnQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);
                        long addressQ;
                        if (columnQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(recordSeg, columnQ, 0L).address();
                        }
                        int columnR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdR);
                        long addressR;
                        if (columnR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(recordSeg, columnR, 0L).address();
                        }
                        int columnS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdS);
                        long addressS;
                        if (columnS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(recordSeg, columnS, 0L).address();
                        }
                        int columnT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdT);
                        long addressT;
                        if (columnT == -1) {
                            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
                        } else {
                            addressT = flecs_h.ecs_record_get_by_column(recordSeg, columnT, 0L).address();
                        }
                        int columnU = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdU);
                        long addressU;
                        if (columnU == -1) {
                            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
                        } else {
                            addressU = flecs_h.ecs_record_get_by_column(recordSeg, columnU, 0L).address();
                        }
                        int columnV = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdV);
                        long addressV;
                        if (columnV == -1) {
                            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
                        } else {
                            addressV = flecs_h.ecs_record_get_by_column(recordSeg, columnV, 0L).address();
                        }
                        int columnW = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdW);
                        long addressW;
                        if (columnW == -1) {
                            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
                        } else {
                            addressW = flecs_h.ecs_record_get_by_column(recordSeg, columnW, 0L).address();
                        }
                        int columnX = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdX);
                        long addressX;
                        if (columnX == -1) {
                            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
                        } else {
                            addressX = flecs_h.ecs_record_get_by_column(recordSeg, columnX, 0L).address();
                        }
                        int columnY = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdY);
                        long addressY;
                        if (columnY == -1) {
                            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
                        } else {
                            addressY = flecs_h.ecs_record_get_by_column(recordSeg, columnY, 0L).address();
                        }
                        int columnZ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdZ);
                        long addressZ;
                        if (columnZ == -1) {
                            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
                        } else {
                            addressZ = flecs_h.ecs_record_get_by_column(recordSeg, columnZ, 0L).address();
                        }
                        int columnAA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAA);
                        long addressAA;
                        if (columnAA == -1) {
                            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAA);
                        } else {
                            addressAA = flecs_h.ecs_record_get_by_column(recordSeg, columnAA, 0L).address();
                        }
                        int columnAB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAB);
                        long addressAB;
                        if (columnAB == -1) {
                            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAB);
                        } else {
                            addressAB = flecs_h.ecs_record_get_by_column(recordSeg, columnAB, 0L).address();
                        }
                        int columnAC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAC);
                        long addressAC;
                        if (columnAC == -1) {
                            addressAC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAC);
                        } else {
                            addressAC = flecs_h.ecs_record_get_by_column(recordSeg, columnAC, 0L).address();
                        }
                        int columnAD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAD);
                        long addressAD;
                        if (columnAD == -1) {
                            addressAD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAD);
                        } else {
                            addressAD = flecs_h.ecs_record_get_by_column(recordSeg, columnAD, 0L).address();
                        }

                        // The table is locked while the callback writes through raw addresses into
                        // its columns. Nothing may move rows in this table until the unlock below.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // The cast to VA is unchecked and erased at run time. If the cache
                            // holds a different view type for componentClassA, the
                            // ClassCastException appears when the callback is invoked, not here.
                            @SuppressWarnings("unchecked") VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            // The view is pointed at this entity's memory for the component. That
                            // address only holds while the entity stays in this table, so the view
                            // is meant to be used inside the callback only.
                            componentViewA.setBaseAddress(addressA);
                            @SuppressWarnings("unchecked") VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);
                            @SuppressWarnings("unchecked") VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);
                            @SuppressWarnings("unchecked") VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);
                            @SuppressWarnings("unchecked") VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);
                            @SuppressWarnings("unchecked") VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);
                            @SuppressWarnings("unchecked") VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);
                            @SuppressWarnings("unchecked") VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);
                            @SuppressWarnings("unchecked") VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);
                            @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(addressJ);
                            @SuppressWarnings("unchecked") VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(addressK);
                            @SuppressWarnings("unchecked") VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(addressL);
                            @SuppressWarnings("unchecked") VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(addressM);
                            @SuppressWarnings("unchecked") VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(addressN);
                            @SuppressWarnings("unchecked") VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(addressO);
                            @SuppressWarnings("unchecked") VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(addressP);
                            @SuppressWarnings("unchecked") VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentViewQ.setBaseAddress(addressQ);
                            @SuppressWarnings("unchecked") VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentViewR.setBaseAddress(addressR);
                            @SuppressWarnings("unchecked") VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentViewS.setBaseAddress(addressS);
                            @SuppressWarnings("unchecked") VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                            componentViewT.setBaseAddress(addressT);
                            @SuppressWarnings("unchecked") VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
                            componentViewU.setBaseAddress(addressU);
                            @SuppressWarnings("unchecked") VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
                            componentViewV.setBaseAddress(addressV);
                            @SuppressWarnings("unchecked") VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
                            componentViewW.setBaseAddress(addressW);
                            @SuppressWarnings("unchecked") VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
                            componentViewX.setBaseAddress(addressX);
                            @SuppressWarnings("unchecked") VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
                            componentViewY.setBaseAddress(addressY);
                            @SuppressWarnings("unchecked") VZ componentViewZ = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
                            componentViewZ.setBaseAddress(addressZ);
                            @SuppressWarnings("unchecked") VAA componentViewAA = (VAA) this.world.viewCache().getComponentMutView(indexAA, componentClassAA);
                            componentViewAA.setBaseAddress(addressAA);
                            @SuppressWarnings("unchecked") VAB componentViewAB = (VAB) this.world.viewCache().getComponentMutView(indexAB, componentClassAB);
                            componentViewAB.setBaseAddress(addressAB);
                            @SuppressWarnings("unchecked") VAC componentViewAC = (VAC) this.world.viewCache().getComponentMutView(indexAC, componentClassAC);
                            componentViewAC.setBaseAddress(addressAC);
                            @SuppressWarnings("unchecked") VAD componentViewAD = (VAD) this.world.viewCache().getComponentMutView(indexAD, componentClassAD);
                            componentViewAD.setBaseAddress(addressAD);

                            // The callback runs while the table lock is held. Writes through the
                            // views go straight into table storage, and change notifications
                            // follow only after the unlock.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD,
                                    componentViewE, componentViewF, componentViewG, componentViewH,
                                    componentViewI, componentViewJ, componentViewK, componentViewL,
                                    componentViewM, componentViewN, componentViewO, componentViewP,
                                    componentViewQ, componentViewR, componentViewS, componentViewT,
                                    componentViewU, componentViewV, componentViewW, componentViewX,
                                    componentViewY, componentViewZ, componentViewAA, componentViewAB,
                                    componentViewAC, componentViewAD);
                        } finally {
                            // The unlock sits in finally so the table is released even when the
                            // callback throws. In that case the ecs_modified_id calls below never
                            // run, and the arena is still closed on the way out.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modified notifications run only after the unlock, because the hooks and
                        // observers they trigger may change the table. They go out for all thirty
                        // components, including ones that already existed, since the callback
                        // could have written to any of them.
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
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdY);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdZ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAD);

                        // This cast is unchecked. It holds when a subclass passes itself as T, as
                        // in E extends EntityBase<E>.
                        @SuppressWarnings("unchecked") T result = (T) this;
                        return result;
                    }
                }
            }
        }

        // slow path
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
        long addressZ;
        long addressAA;
        long addressAB;
        long addressAC;
        long addressAD;

        // The slow path is reached when the world is deferred, or when the entity had no record or
        // no table. ecs_is_deferred is checked again here to pick between those cases.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // While deferred, the address is taken straight from ensure_id and no ecs_get_mut_id
            // follows. The add goes through the command queue, so the address ensure_id returns is
            // the one to write to.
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
            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO).address();
            long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP).address();
            long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ).address();
            long sizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR).address();
            long sizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS).address();
            long sizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, sizeT).address();
            long sizeU = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            addressU = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, sizeU).address();
            long sizeV = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            addressV = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, sizeV).address();
            long sizeW = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            addressW = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, sizeW).address();
            long sizeX = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            addressX = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, sizeX).address();
            long sizeY = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            addressY = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, sizeY).address();
            long sizeZ = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            addressZ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, sizeZ).address();
            long sizeAA = this.world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            addressAA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAA, sizeAA).address();
            long sizeAB = this.world.componentRegistry().getComponent(indexAB, componentClassAB).size();
            addressAB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAB, sizeAB).address();
            long sizeAC = this.world.componentRegistry().getComponent(indexAC, componentClassAC).size();
            addressAC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAC, sizeAC).address();
            long sizeAD = this.world.componentRegistry().getComponent(indexAD, componentClassAD).size();
            addressAD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAD, sizeAD).address();
        } else {
            // Outside deferred mode the pointer ensure_id returns is ignored, for the reason given
            // where the addresses are fetched below.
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
            long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP);
            long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ);
            long sizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR);
            long sizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS);
            long sizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, sizeT);
            long sizeU = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, sizeU);
            long sizeV = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, sizeV);
            long sizeW = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, sizeW);
            long sizeX = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, sizeX);
            long sizeY = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, sizeY);
            long sizeZ = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, sizeZ);
            long sizeAA = this.world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAA, sizeAA);
            long sizeAB = this.world.componentRegistry().getComponent(indexAB, componentClassAB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAB, sizeAB);
            long sizeAC = this.world.componentRegistry().getComponent(indexAC, componentClassAC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAC, sizeAC);
            long sizeAD = this.world.componentRegistry().getComponent(indexAD, componentClassAD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAD, sizeAD);
            // Addresses are fetched only after all thirty ensure calls have run. Each ensure can
            // move the entity to a different table, and an address taken earlier would then point
            // into the table the entity has just left.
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
            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAA);
            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAB);
            addressAC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAC);
            addressAD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAD);
        }

        // Unlike the fast path, no table lock is held while these views and the callback are in
        // use.
        @SuppressWarnings("unchecked") VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(addressA);
        @SuppressWarnings("unchecked") VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(addressB);
        @SuppressWarnings("unchecked") VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        componentViewC.setBaseAddress(addressC);
        @SuppressWarnings("unchecked") VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        componentViewD.setBaseAddress(addressD);
        @SuppressWarnings("unchecked") VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        componentViewE.setBaseAddress(addressE);
        @SuppressWarnings("unchecked") VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        componentViewF.setBaseAddress(addressF);
        @SuppressWarnings("unchecked") VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        componentViewG.setBaseAddress(addressG);
        @SuppressWarnings("unchecked") VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        componentViewH.setBaseAddress(addressH);
        @SuppressWarnings("unchecked") VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        componentViewI.setBaseAddress(addressI);
        @SuppressWarnings("unchecked") VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentViewJ.setBaseAddress(addressJ);
        @SuppressWarnings("unchecked") VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentViewK.setBaseAddress(addressK);
        @SuppressWarnings("unchecked") VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentViewL.setBaseAddress(addressL);
        @SuppressWarnings("unchecked") VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentViewM.setBaseAddress(addressM);
        @SuppressWarnings("unchecked") VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentViewN.setBaseAddress(addressN);
        @SuppressWarnings("unchecked") VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentViewO.setBaseAddress(addressO);
        @SuppressWarnings("unchecked") VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentViewP.setBaseAddress(addressP);
        @SuppressWarnings("unchecked") VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentViewQ.setBaseAddress(addressQ);
        @SuppressWarnings("unchecked") VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentViewR.setBaseAddress(addressR);
        @SuppressWarnings("unchecked") VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentViewS.setBaseAddress(addressS);
        @SuppressWarnings("unchecked") VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentViewT.setBaseAddress(addressT);
        @SuppressWarnings("unchecked") VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
        componentViewU.setBaseAddress(addressU);
        @SuppressWarnings("unchecked") VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
        componentViewV.setBaseAddress(addressV);
        @SuppressWarnings("unchecked") VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
        componentViewW.setBaseAddress(addressW);
        @SuppressWarnings("unchecked") VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
        componentViewX.setBaseAddress(addressX);
        @SuppressWarnings("unchecked") VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
        componentViewY.setBaseAddress(addressY);
        @SuppressWarnings("unchecked") VZ componentViewZ = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
        componentViewZ.setBaseAddress(addressZ);
        @SuppressWarnings("unchecked") VAA componentViewAA = (VAA) this.world.viewCache().getComponentMutView(indexAA, componentClassAA);
        componentViewAA.setBaseAddress(addressAA);
        @SuppressWarnings("unchecked") VAB componentViewAB = (VAB) this.world.viewCache().getComponentMutView(indexAB, componentClassAB);
        componentViewAB.setBaseAddress(addressAB);
        @SuppressWarnings("unchecked") VAC componentViewAC = (VAC) this.world.viewCache().getComponentMutView(indexAC, componentClassAC);
        componentViewAC.setBaseAddress(addressAC);
        @SuppressWarnings("unchecked") VAD componentViewAD = (VAD) this.world.viewCache().getComponentMutView(indexAD, componentClassAD);
        componentViewAD.setBaseAddress(addressAD);

        // By this point every component exists on the entity, or is queued when deferred, and each
        // view holds its final address.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI,
                componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS,
                componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ, componentViewAA, componentViewAB,
                componentViewAC, componentViewAD);

        // As on the fast path, all thirty components are marked modified after the callback. This
        // is skipped if the callback throws.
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
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdY);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdZ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAD);

        // Same unchecked self-type cast as on the fast path.
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }

}
