package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * This is a self-typed base class. Methods return T so that calls on a concrete entity subclass
 * chain without casts. It uses the world and entity id inherited from Id.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds up to 27 components to this entity where missing and passes mutable views over their
     * storage to the callback, in parameter order A through AA. Then it reports every component as
     * modified and returns this. In an immediate-mode world, when the entity already has a table,
     * it moves the entity once through a precomputed destination table and locks that table during
     * the callback. Otherwise it ensures each component on its own and runs the callback without a
     * lock.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView
            , VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView,
            VZ extends ComponentView, VAA extends ComponentView>
    T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE,
             Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ,
             Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO,
             Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT,
             Class<?> componentClassU, Class<?> componentClassV, Class<?> componentClassW, Class<?> componentClassX, Class<?> componentClassY,
             Class<?> componentClassZ, Class<?> componentClassAA, ComponentView27Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA> callback) {

        // Each class is mapped to its ComponentMap index, and the registry turns that index and
        // class into the component id. The same index is used again for the size lookup and for
        // the view, so all three refer to one registry entry. All 27 ids are resolved before the
        // entity is touched.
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

        // This is the fast path for immediate mode. It works out the destination table for all 27
        // components up front and moves the entity once. Three cases skip it and fall through to
        // the ensure-based code after this block: a deferred world, an entity id with no record,
        // and a record with no table. Each nested check that fails drops to that shared code
        // rather than returning.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (recordSeg.address() != 0) {
                // ecs_record_find returns a segment with no usable size. It must be widened to the
                // size of ecs_record_t before the table field can be read from it. The widened
                // segment is the one later passed to ecs_commit and used for the column lookups. A
                // zero address was already ruled out by the check above.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // A record whose table is null has no table to start the traversal from. Such an
                // entity takes the ensure-based path below, the same as an entity with no record
                // at all.
                if (tableSeg.address() != 0) {
                    // The confined arena holds the diff, the one-slot id buffer, the added-id
                    // array and the ecs_type_t passed to ecs_commit. All of them live until this
                    // block exits, which is after ecs_commit has returned. The return inside the
                    // try closes the arena on the normal exit. The finally below covers the exit
                    // by exception.
                    try (Arena diffArena = Arena.ofConfined()) {
                        MemorySegment nextSeg;
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(diffArena);
                        // This is a one-element buffer for the id handed to each traversal. It is
                        // overwritten before every step, so it carries no value from one component
                        // to the next. It is separate from addedIdsSeg, which collects results.
                        MemorySegment idsSeg = diffArena.allocate(flecs_h.C_LONG);

                        // This array gets one slot per component parameter. Even if all 27
                        // components are new, or all of them are DontFragment ids, addedCount
                        // reaches at most 27. It is passed as the array of the ecs_type_t given to
                        // ecs_commit, together with addedCount as its length.
                        MemorySegment addedIdsSeg = diffArena.allocate(flecs_h.C_LONG, 27);
                        int addedCount = 0;

                        long idA;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdA);
                        // Each step starts from the table reached by the previous component, not
                        // from the entity's current table. After all 27 steps, tableSeg is
                        // therefore the one destination table that holds every requested id. Only
                        // the traversal runs here and nothing moves yet. The entity changes table
                        // once, in ecs_commit below, instead of once per component.
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        // The traversal gets the id by address, and the code reads it back after
                        // the call. Whatever value the traversal leaves in idsSeg, not
                        // componentIdA, is what gets recorded as added and what is passed to
                        // ecs_add_id. Every block below follows the same pattern, so keep the
                        // read-back after the traversal call in each one.
                        idA = idsSeg.get(flecs_h.C_LONG, 0);
                        // If the traversal lands on a different table, the id is new to the
                        // entity, so it goes into the added list that ecs_commit receives. If the
                        // id is already in the table, the table stays the same and, without the
                        // DontFragment flag, the id is neither listed nor added again. The same
                        // goes for a class passed twice: only its first occurrence is recorded.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // The table stayed the same, but the diff from this traversal carries
                            // the DontFragment flag. Such an id does not become part of the
                            // table's type, so a table move cannot add it. It is added to the
                            // entity directly here and still counted in the added list. This uses
                            // the field id, the same entity as this.id.
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idA);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // tableSeg is advanced after every step, including steps that did not
                        // change the table. The next traversal must start from the latest table,
                        // and after the last step tableSeg is the destination used by ecs_commit
                        // and the column lookups.
                        tableSeg = nextSeg;

                        long idB;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idB = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idB);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;

                        long idC;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idC = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idC);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        long idD;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idD = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idD);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        long idE;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idE = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idE);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        long idF;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idF = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idF);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;

                        long idG;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idG = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idG);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;

                        long idH;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idH = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idH);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;

                        long idI;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idI = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idI);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;

                        long idJ;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idJ = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idJ);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        }
                        tableSeg = nextSeg;

                        long idK;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idK = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idK);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        }
                        tableSeg = nextSeg;

                        long idL;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idL = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idL);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        }
                        tableSeg = nextSeg;

                        long idM;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idM = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idM);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        }
                        tableSeg = nextSeg;

                        long idN;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idN = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idN);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        }
                        tableSeg = nextSeg;

                        long idO;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idO = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idO);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        }
                        tableSeg = nextSeg;

                        long idP;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idP = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idP);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        }
                        tableSeg = nextSeg;

                        long idQ;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdQ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idQ = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idQ);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        }
                        tableSeg = nextSeg;

                        long idR;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdR);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idR = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idR);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        }
                        tableSeg = nextSeg;

                        long idS;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdS);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idS = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idS);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        }
                        tableSeg = nextSeg;

                        long idT;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdT);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idT = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idT);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        }
                        tableSeg = nextSeg;

                        long idU;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdU);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idU = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idU);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        }
                        tableSeg = nextSeg;

                        long idV;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdV);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idV = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idV);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        }
                        tableSeg = nextSeg;

                        long idW;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdW);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idW = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idW);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        }
                        tableSeg = nextSeg;

                        long idX;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdX);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idX = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idX);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        }
                        tableSeg = nextSeg;

                        long idY;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdY);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idY = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idY);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                        }
                        tableSeg = nextSeg;

                        long idZ;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdZ);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idZ = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idZ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idZ);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idZ);
                        }
                        tableSeg = nextSeg;

                        // The last component follows the same pattern as the others. After the
                        // tableSeg update that ends this block, tableSeg holds the final
                        // destination table.
                        long idAA;
                        idsSeg.set(flecs_h.C_LONG, 0, componentIdAA);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idsSeg, diffSeg);
                        idAA = idsSeg.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idAA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), id, idAA);
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, idAA);
                        }
                        tableSeg = nextSeg;

                        // When addedCount is 0, every step left the table unchanged. tableSeg is
                        // then still the entity's current table, and there is nothing to commit.
                        // In that case the components were all present already, and the callback
                        // only edits existing values.
                        if (addedCount > 0) {
                            MemorySegment addedSeg = ecs_type_t.allocate(diffArena);
                            ecs_type_t.array(addedSeg, addedIdsSeg);
                            ecs_type_t.count(addedSeg, addedCount);

                            // This is the single table move for the whole insert. It takes the
                            // entity from its current table to tableSeg and passes the list of
                            // newly added ids. Removed ids are passed as NULL because this method
                            // only adds. recordSeg is the entity's record and is used again below
                            // for column access in tableSeg, so it is not looked up again.
                            flecs_h.ecs_commit(
                                    this.world.worldSeg(),
                                    this.id,
                                    recordSeg,
                                    tableSeg,
                                    addedSeg,
                                    MemorySegment.NULL
                            );
                        }

                        long componentAAddress;
                        int componentAIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        // A column index of -1 means the destination table has no data column for
                        // this id. An example is a DontFragment id added directly during the
                        // traversal. Its storage is then looked up through ecs_get_mut_id. When
                        // there is a column, the address comes from the entity's record for that
                        // column.
                        if (componentAIndex == -1) {
                            componentAAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            componentAAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentAIndex, 0).address();
                        }

                        long componentBAddress;
                        int componentBIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        if (componentBIndex == -1) {
                            componentBAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            componentBAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentBIndex, 0).address();
                        }

                        long componentCAddress;
                        int componentCIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        if (componentCIndex == -1) {
                            componentCAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            componentCAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentCIndex, 0).address();
                        }

                        long componentDAddress;
                        int componentDIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        if (componentDIndex == -1) {
                            componentDAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            componentDAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentDIndex, 0).address();
                        }

                        long componentEAddress;
                        int componentEIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        if (componentEIndex == -1) {
                            componentEAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            componentEAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentEIndex, 0).address();
                        }

                        long componentFAddress;
                        int componentFIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        if (componentFIndex == -1) {
                            componentFAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            componentFAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentFIndex, 0).address();
                        }

                        long componentGAddress;
                        int componentGIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        if (componentGIndex == -1) {
                            componentGAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            componentGAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentGIndex, 0).address();
                        }

                        long componentHAddress;
                        int componentHIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        if (componentHIndex == -1) {
                            componentHAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            componentHAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentHIndex, 0).address();
                        }

                        long componentIAddress;
                        int componentIIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        if (componentIIndex == -1) {
                            componentIAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            componentIAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentIIndex, 0).address();
                        }

                        long componentJAddress;
                        int componentJIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        if (componentJIndex == -1) {
                            componentJAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            componentJAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentJIndex, 0).address();
                        }

                        long componentKAddress;
                        int componentKIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        if (componentKIndex == -1) {
                            componentKAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            componentKAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentKIndex, 0).address();
                        }

                        long componentLAddress;
                        int componentLIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        if (componentLIndex == -1) {
                            componentLAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            componentLAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentLIndex, 0).address();
                        }

                        long componentMAddress;
                        int componentMIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        if (componentMIndex == -1) {
                            componentMAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            componentMAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentMIndex, 0).address();
                        }

                        long componentNAddress;
                        int componentNIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        if (componentNIndex == -1) {
                            componentNAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            componentNAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentNIndex, 0).address();
                        }

                        long componentOAddress;
                        int componentOIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        if (componentOIndex == -1) {
                            componentOAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            componentOAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentOIndex, 0).address();
                        }

                        long componentPAddress;
                        int componentPIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);
                        if (componentPIndex == -1) {
                            componentPAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            componentPAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentPIndex, 0).address();
                        }

                        long componentQAddress;
                        int componentQIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);
                        if (componentQIndex == -1) {
                            componentQAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            componentQAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentQIndex, 0).address();
                        }

                        long componentRAddress;
                        int componentRIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdR);
                        if (componentRIndex == -1) {
                            componentRAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            componentRAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentRIndex, 0).address();
                        }

                        long componentSAddress;
                        int componentSIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdS);
                        if (componentSIndex == -1) {
                            componentSAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            componentSAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentSIndex, 0).address();
                        }

                        long componentTAddress;
                        int componentTIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdT);
                        if (componentTIndex == -1) {
                            componentTAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
                        } else {
                            componentTAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentTIndex, 0).address();
                        }

                        long componentUAddress;
                        int componentUIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdU);
                        if (componentUIndex == -1) {
                            componentUAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
                        } else {
                            componentUAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentUIndex, 0).address();
                        }

                        long componentVAddress;
                        int componentVIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdV);
                        if (componentVIndex == -1) {
                            componentVAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
                        } else {
                            componentVAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentVIndex, 0).address();
                        }

                        long componentWAddress;
                        int componentWIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdW);
                        if (componentWIndex == -1) {
                            componentWAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
                        } else {
                            componentWAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentWIndex, 0).address();
                        }

                        long componentXAddress;
                        int componentXIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdX);
                        if (componentXIndex == -1) {
                            componentXAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
                        } else {
                            componentXAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentXIndex, 0).address();
                        }

                        long componentYAddress;
                        int componentYIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdY);
                        if (componentYIndex == -1) {
                            componentYAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
                        } else {
                            componentYAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentYIndex, 0).address();
                        }

                        long componentZAddress;
                        int componentZIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdZ);
                        if (componentZIndex == -1) {
                            componentZAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
                        } else {
                            componentZAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentZIndex, 0).address();
                        }

                        long componentAAAddress;
                        int componentAAIndex = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAA);
                        if (componentAAIndex == -1) {
                            componentAAAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAA);
                        } else {
                            componentAAAddress = flecs_h.ecs_record_get_by_column(recordSeg, componentAAIndex, 0).address();
                        }

                        // The views below hold raw addresses into tableSeg's columns. Locking the
                        // table for the length of the callback guards it against structural
                        // changes that would move rows and leave those addresses pointing at old
                        // storage. The lock covers only the view setup and the callback. The
                        // column lookups above run before it and the modified notifications run
                        // after it.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // The cast to VA is unchecked because of erasure. A type argument that
                            // does not match the view returned for componentClassA only fails with
                            // ClassCastException where the callback uses the view, not here. Each
                            // view is pointed at this entity's storage with setBaseAddress, and
                            // that address is tied to the entity's current table.
                            VA componentAView = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentAView.setBaseAddress(componentAAddress);
                            VB componentBView = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentBView.setBaseAddress(componentBAddress);
                            VC componentCView = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentCView.setBaseAddress(componentCAddress);
                            VD componentDView = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentDView.setBaseAddress(componentDAddress);
                            VE componentEView = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentEView.setBaseAddress(componentEAddress);
                            VF componentFView = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentFView.setBaseAddress(componentFAddress);
                            VG componentGView = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentGView.setBaseAddress(componentGAddress);
                            VH componentHView = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentHView.setBaseAddress(componentHAddress);
                            VI componentIView = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentIView.setBaseAddress(componentIAddress);
                            VJ componentJView = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentJView.setBaseAddress(componentJAddress);
                            VK componentKView = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentKView.setBaseAddress(componentKAddress);
                            VL componentLView = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentLView.setBaseAddress(componentLAddress);
                            VM componentMView = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentMView.setBaseAddress(componentMAddress);
                            VN componentNView = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentNView.setBaseAddress(componentNAddress);
                            VO componentOView = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentOView.setBaseAddress(componentOAddress);
                            VP componentPView = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentPView.setBaseAddress(componentPAddress);
                            VQ componentQView = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentQView.setBaseAddress(componentQAddress);
                            VR componentRView = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentRView.setBaseAddress(componentRAddress);
                            VS componentSView = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentSView.setBaseAddress(componentSAddress);
                            VT componentTView = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                            componentTView.setBaseAddress(componentTAddress);
                            VU componentUView = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
                            componentUView.setBaseAddress(componentUAddress);
                            VV componentVView = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
                            componentVView.setBaseAddress(componentVAddress);
                            VW componentWView = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
                            componentWView.setBaseAddress(componentWAddress);
                            VX componentXView = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
                            componentXView.setBaseAddress(componentXAddress);
                            VY componentYView = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
                            componentYView.setBaseAddress(componentYAddress);
                            VZ componentZView = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
                            componentZView.setBaseAddress(componentZAddress);
                            VAA componentAAView = (VAA) this.world.viewCache().getComponentMutView(indexAA, componentClassAA);
                            componentAAView.setBaseAddress(componentAAAddress);
                            // The views are passed in parameter order, A through AA, with the same
                            // order as the class arguments. The callback runs while tableSeg is
                            // locked, so changes to the entity's table made from inside the
                            // callback are expected to be rejected rather than carried out.
                            callback.accept(componentAView, componentBView, componentCView, componentDView, componentEView, componentFView, componentGView, componentHView, componentIView, componentJView, componentKView, componentLView, componentMView, componentNView, componentOView, componentPView, componentQView, componentRView, componentSView, componentTView, componentUView, componentVView, componentWView, componentXView, componentYView, componentZView, componentAAView);
                        } finally {
                            // The unlock is in finally so that an exception thrown by the callback
                            // cannot leave the table locked. In that case the modified
                            // notifications below are skipped and the exception reaches the caller
                            // after the unlock. The arena is then closed as the try-with-resources
                            // block exits.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }
                        // Every one of the 27 components is reported as modified, whether or not
                        // the callback wrote to it, because nothing here tracks which views were
                        // written. These calls run only after the table is unlocked, so they are
                        // not made while tableSeg is locked. Keep them after the finally block.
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
                        // The fast path ends here. The cast to T is unchecked and holds as long as
                        // every subclass names itself as T. This early return skips the shared
                        // ensure-based code below.
                        return (T) this;
                    }
                }
            }
        }

        // The ensure-based code below runs when the world is deferred or the fast path found no
        // record or no table. Both branches of the following if assign every one of these locals
        // before the views are built, which Java's definite-assignment check confirms.
        long componentAAddress;
        long componentBAddress;
        long componentCAddress;
        long componentDAddress;
        long componentEAddress;
        long componentFAddress;
        long componentGAddress;
        long componentHAddress;
        long componentIAddress;
        long componentJAddress;
        long componentKAddress;
        long componentLAddress;
        long componentMAddress;
        long componentNAddress;
        long componentOAddress;
        long componentPAddress;
        long componentQAddress;
        long componentRAddress;
        long componentSAddress;
        long componentTAddress;
        long componentUAddress;
        long componentVAddress;
        long componentWAddress;
        long componentXAddress;
        long componentYAddress;
        long componentZAddress;
        long componentAAAddress;
        // This is checked again rather than carried over because the code below is also reached,
        // in immediate mode, by an entity that had no record or no table. Only a deferred world
        // takes the first branch.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The size comes from the registry entry for the same index and class used to resolve
            // componentIdA. It has to match the storage size flecs holds for that id, or the view
            // would cover a different number of bytes than the component has.
            long componentASize = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // While the world is deferred, ensure records the add for later instead of moving the
            // entity between tables. That is why each address is taken straight from its own
            // ensure call here, unlike the immediate branch below, which has to ensure everything
            // first and read the addresses afterwards. The registry size is passed so flecs knows
            // how many bytes to provide for a component the entity may not have yet.
            componentAAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentASize).address();

            long componentBSize = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            componentBAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentBSize).address();

            long componentCSize = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            componentCAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentCSize).address();

            long componentDSize = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            componentDAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentDSize).address();

            long componentESize = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            componentEAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentESize).address();

            long componentFSize = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            componentFAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentFSize).address();

            long componentGSize = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            componentGAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentGSize).address();

            long componentHSize = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            componentHAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentHSize).address();

            long componentISize = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            componentIAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentISize).address();

            long componentJSize = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            componentJAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentJSize).address();

            long componentKSize = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            componentKAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentKSize).address();

            long componentLSize = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            componentLAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentLSize).address();

            long componentMSize = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            componentMAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentMSize).address();

            long componentNSize = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            componentNAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, componentNSize).address();

            long componentOSize = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            componentOAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, componentOSize).address();

            long componentPSize = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            componentPAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, componentPSize).address();

            long componentQSize = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            componentQAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, componentQSize).address();

            long componentRSize = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            componentRAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, componentRSize).address();

            long componentSSize = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            componentSAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, componentSSize).address();

            long componentTSize = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            componentTAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, componentTSize).address();

            long componentUSize = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            componentUAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, componentUSize).address();

            long componentVSize = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            componentVAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, componentVSize).address();

            long componentWSize = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            componentWAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, componentWSize).address();

            long componentXSize = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            componentXAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, componentXSize).address();

            long componentYSize = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            componentYAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, componentYSize).address();

            long componentZSize = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            componentZAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, componentZSize).address();

            long componentAASize = this.world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            componentAAAddress = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAA, componentAASize).address();
        } else {
            // This is the immediate-mode fallback for an entity without a record or table. Each
            // ensure call can create storage and move the entity, so its return value is dropped
            // on purpose here. The addresses are read only after all 27 components exist, in the
            // block that follows.
            long componentASize = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentASize);

            long componentBSize = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentBSize);

            long componentCSize = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentCSize);

            long componentDSize = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentDSize);

            long componentESize = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentESize);

            long componentFSize = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentFSize);

            long componentGSize = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentGSize);

            long componentHSize = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentHSize);

            long componentISize = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentISize);

            long componentJSize = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentJSize);

            long componentKSize = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentKSize);

            long componentLSize = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentLSize);

            long componentMSize = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentMSize);

            long componentNSize = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, componentNSize);

            long componentOSize = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, componentOSize);

            long componentPSize = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, componentPSize);

            long componentQSize = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, componentQSize);

            long componentRSize = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, componentRSize);

            long componentSSize = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, componentSSize);

            long componentTSize = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, componentTSize);

            long componentUSize = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, componentUSize);

            long componentVSize = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, componentVSize);

            long componentWSize = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, componentWSize);

            long componentXSize = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, componentXSize);

            long componentYSize = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, componentYSize);

            long componentZSize = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, componentZSize);

            long componentAASize = this.world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAA, componentAASize);

            // This is the one place in the immediate branch where storage addresses are read. Each
            // ecs_ensure_id call above can add a missing component and move the entity to a new
            // table, which relocates every component it already had. A pointer taken right after
            // ensuring A could therefore point at old storage once B through AA have been ensured.
            // Reading all 27 addresses only after the last ensure has returned means none of them
            // is followed by another table move before the callback runs. Moving any of these
            // reads up into the ensure sequence would hand the callback stale addresses.
            componentAAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            componentBAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            componentCAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            componentDAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            componentEAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            componentFAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            componentGAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            componentHAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
            componentIAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
            componentJAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
            componentKAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
            componentLAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
            componentMAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
            componentNAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
            componentOAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
            componentPAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
            componentQAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
            componentRAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
            componentSAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
            componentTAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
            componentUAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
            componentVAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
            componentWAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
            componentXAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
            componentYAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
            componentZAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
            componentAAAddress = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAA);
        }

        // On this path the callback runs without a table lock, unlike the fast path. In deferred
        // mode the addresses come from ensure. In immediate mode they come from ecs_get_mut_id
        // after all ensures. The unchecked casts behave as on the fast path: a mismatched type
        // argument only fails inside the callback.
        VA componentAView = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        componentAView.setBaseAddress(componentAAddress);
        VB componentBView = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        componentBView.setBaseAddress(componentBAddress);
        VC componentCView = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        componentCView.setBaseAddress(componentCAddress);
        VD componentDView = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        componentDView.setBaseAddress(componentDAddress);
        VE componentEView = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        componentEView.setBaseAddress(componentEAddress);
        VF componentFView = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        componentFView.setBaseAddress(componentFAddress);
        VG componentGView = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        componentGView.setBaseAddress(componentGAddress);
        VH componentHView = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        componentHView.setBaseAddress(componentHAddress);
        VI componentIView = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        componentIView.setBaseAddress(componentIAddress);
        VJ componentJView = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentJView.setBaseAddress(componentJAddress);
        VK componentKView = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentKView.setBaseAddress(componentKAddress);
        VL componentLView = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentLView.setBaseAddress(componentLAddress);
        VM componentMView = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentMView.setBaseAddress(componentMAddress);
        VN componentNView = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentNView.setBaseAddress(componentNAddress);
        VO componentOView = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentOView.setBaseAddress(componentOAddress);
        VP componentPView = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentPView.setBaseAddress(componentPAddress);
        VQ componentQView = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentQView.setBaseAddress(componentQAddress);
        VR componentRView = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentRView.setBaseAddress(componentRAddress);
        VS componentSView = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentSView.setBaseAddress(componentSAddress);
        VT componentTView = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentTView.setBaseAddress(componentTAddress);
        VU componentUView = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
        componentUView.setBaseAddress(componentUAddress);
        VV componentVView = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
        componentVView.setBaseAddress(componentVAddress);
        VW componentWView = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
        componentWView.setBaseAddress(componentWAddress);
        VX componentXView = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
        componentXView.setBaseAddress(componentXAddress);
        VY componentYView = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
        componentYView.setBaseAddress(componentYAddress);
        VZ componentZView = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
        componentZView.setBaseAddress(componentZAddress);
        VAA componentAAView = (VAA) this.world.viewCache().getComponentMutView(indexAA, componentClassAA);
        componentAAView.setBaseAddress(componentAAAddress);

        // An exception from the callback propagates straight out of insert. No modified
        // notification is sent for any of the 27 components in that case, though any components
        // added before the callback stay on the entity.
        callback.accept(componentAView, componentBView, componentCView, componentDView, componentEView, componentFView, componentGView, componentHView, componentIView, componentJView, componentKView, componentLView, componentMView, componentNView, componentOView, componentPView, componentQView, componentRView, componentSView, componentTView, componentUView, componentVView, componentWView, componentXView, componentYView, componentZView, componentAAView);

        // As on the fast path, all 27 components are reported as modified, whether or not the
        // callback changed them. In a deferred world these reports follow the queued ensures
        // rather than running right away.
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
        // This is the unchecked self-type cast shared with the fast path. It lets callers chain
        // further calls on the concrete entity type.
        return (T) this;
    }


}
