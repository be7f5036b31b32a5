package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The type parameter T is the concrete entity class, declared as a subclass extending EntityBase
 * of itself. insert returns this cast to T, which is only correct when a subclass follows that
 * pattern.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Adds twenty-three components to the entity, passes their mutable component views to the callback
     * and then marks each component as modified.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView> T insert(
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
            Class<?> componentClassR,
            Class<?> componentClassS,
            Class<?> componentClassT,
            Class<?> componentClassU,
            Class<?> componentClassV,
            Class<?> componentClassW,
            ComponentView23Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW> callback
    ) {
        // Component ids for all 23 classes are resolved once, before either path, and both paths
        // reuse them. Each path runs the callback exactly once, then marks every component
        // modified and returns this entity. If a class is not known to the registry, the lookup
        // happens here, before the entity is touched.
        int compIndexA = ComponentMap.getIndex(componentClassA);
        // The index from ComponentMap and the class are both passed to the registry. The resulting
        // id is what every flecs call below works with.
        long compIdA = this.world.componentRegistry().getComponentId(compIndexA, componentClassA);
        int compIndexB = ComponentMap.getIndex(componentClassB);
        long compIdB = this.world.componentRegistry().getComponentId(compIndexB, componentClassB);
        int compIndexC = ComponentMap.getIndex(componentClassC);
        long compIdC = this.world.componentRegistry().getComponentId(compIndexC, componentClassC);
        int compIndexD = ComponentMap.getIndex(componentClassD);
        long compIdD = this.world.componentRegistry().getComponentId(compIndexD, componentClassD);
        int compIndexE = ComponentMap.getIndex(componentClassE);
        long compIdE = this.world.componentRegistry().getComponentId(compIndexE, componentClassE);
        int compIndexF = ComponentMap.getIndex(componentClassF);
        long compIdF = this.world.componentRegistry().getComponentId(compIndexF, componentClassF);
        int compIndexG = ComponentMap.getIndex(componentClassG);
        long compIdG = this.world.componentRegistry().getComponentId(compIndexG, componentClassG);
        int compIndexH = ComponentMap.getIndex(componentClassH);
        long compIdH = this.world.componentRegistry().getComponentId(compIndexH, componentClassH);
        int compIndexI = ComponentMap.getIndex(componentClassI);
        long compIdI = this.world.componentRegistry().getComponentId(compIndexI, componentClassI);
        int compIndexJ = ComponentMap.getIndex(componentClassJ);
        long compIdJ = this.world.componentRegistry().getComponentId(compIndexJ, componentClassJ);
        int compIndexK = ComponentMap.getIndex(componentClassK);
        long compIdK = this.world.componentRegistry().getComponentId(compIndexK, componentClassK);
        int compIndexL = ComponentMap.getIndex(componentClassL);
        long compIdL = this.world.componentRegistry().getComponentId(compIndexL, componentClassL);
        int compIndexM = ComponentMap.getIndex(componentClassM);
        long compIdM = this.world.componentRegistry().getComponentId(compIndexM, componentClassM);
        int compIndexN = ComponentMap.getIndex(componentClassN);
        long compIdN = this.world.componentRegistry().getComponentId(compIndexN, componentClassN);
        int compIndexO = ComponentMap.getIndex(componentClassO);
        long compIdO = this.world.componentRegistry().getComponentId(compIndexO, componentClassO);
        int compIndexP = ComponentMap.getIndex(componentClassP);
        long compIdP = this.world.componentRegistry().getComponentId(compIndexP, componentClassP);
        int compIndexQ = ComponentMap.getIndex(componentClassQ);
        long compIdQ = this.world.componentRegistry().getComponentId(compIndexQ, componentClassQ);
        int compIndexR = ComponentMap.getIndex(componentClassR);
        long compIdR = this.world.componentRegistry().getComponentId(compIndexR, componentClassR);
        int compIndexS = ComponentMap.getIndex(componentClassS);
        long compIdS = this.world.componentRegistry().getComponentId(compIndexS, componentClassS);
        int compIndexT = ComponentMap.getIndex(componentClassT);
        long compIdT = this.world.componentRegistry().getComponentId(compIndexT, componentClassT);
        int compIndexU = ComponentMap.getIndex(componentClassU);
        long compIdU = this.world.componentRegistry().getComponentId(compIndexU, componentClassU);
        int compIndexV = ComponentMap.getIndex(componentClassV);
        long compIdV = this.world.componentRegistry().getComponentId(compIndexV, componentClassV);
        int compIndexW = ComponentMap.getIndex(componentClassW);
        long compIdW = this.world.componentRegistry().getComponentId(compIndexW, componentClassW);

        // The fast path runs only when commands are not deferred, since it changes table storage
        // at once through ecs_commit. In deferred mode that storage must not be changed directly,
        // so those calls go through ecs_ensure_id below.
        if(!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The record is looked up only on the fast path, because the general path works
            // through entity-level calls that need no record.
            MemorySegment record = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (record.address() != 0L) {
                // ecs_record_find gives back a zero-length segment. Reinterpreting it to the size
                // of ecs_record_t is what lets ecs_record_t.table read the table field without an
                // out-of-bounds error. A zero address means the entity has no record, and control
                // falls through to the general path below.
                record = record.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment oldArchetype = ecs_record_t.table(record);
                // An entity whose record has no table also takes the general path, which adds each
                // component with ecs_ensure_id.
                if (oldArchetype.address() != 0L) {
                    // The confined arena frees the diff, the id slot, addedBuf and the type when
                    // the try block exits, including the early return. None of these segments may
                    // be used after it, and only the calling thread may touch them.
                    try (Arena arena = Arena.ofConfined()) {
                        // A single diff is reused for all 23 traversals. Each call writes into it,
                        // and only added_flags is read after each step.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);

                        // A one-element native buffer, because the traversal reads and writes the
                        // id through a pointer.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // There is one slot per component. Each of the 23 steps records at most
                        // one id, so currentCount never exceeds 23 and setAtIndex stays in bounds.
                        // If a component is added to this method, this size must grow with it.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 23);
                        int currentCount = 0;

                        // The traversal only walks from table to table, one id per step, starting
                        // from the entity's current table. The entity itself is moved only by the
                        // ecs_commit below. Until then its record and row still belong to
                        // oldArchetype.
                        MemorySegment currentArchetype = oldArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdA);
                        MemorySegment nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        // flecs_table_traverse_add takes the id by pointer and may write a
                        // different id back. The value read from idSlot, not compIdA, is what gets
                        // recorded in addedBuf and passed to ecs_add_id. The same holds for every
                        // step below.
                        long entityId = idSlot.get(flecs_h.C_LONG, 0);

                        // A different table means the id is new to the entity, so it is recorded
                        // for the commit. If the table stays the same but the diff reports a
                        // DontFragment id, the component is not kept in a table column. It is
                        // added to the entity directly with ecs_add_id and still goes into the
                        // type passed to ecs_commit. If neither holds, the entity already has the
                        // id and nothing is recorded.
                        if (nextArchetype.address() != currentArchetype.address()) {
                            // The id is new to the entity, so it gets the next free slot in
                            // addedBuf.
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // Adds the id to the entity immediately, because moving to a new table
                            // will not place it. It is still counted so that the commit reports it
                            // as added.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        // Each step starts from the table the previous step reached, so the ids
                        // are applied in the order A through W. currentArchetype must be carried
                        // forward here, or later steps would lose the ids added before them.
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdB);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdC);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdD);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdE);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdF);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdG);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdH);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdI);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdJ);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdK);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdL);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdM);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdN);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdO);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdP);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdQ);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdR);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdS);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdT);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdU);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdV);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        currentArchetype = nextArchetype;
                        idSlot.set(flecs_h.C_LONG, 0, compIdW);
                        nextArchetype = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), currentArchetype, idSlot, diffSeg);
                        entityId = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextArchetype.address() != currentArchetype.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, entityId);
                            addedBuf.setAtIndex(flecs_h.C_LONG, currentCount++, entityId);
                        }
                        // After the last step, currentArchetype is the table that holds all 23
                        // ids. The commit, the column lookups, the lock and the unlock below all
                        // use it.
                        currentArchetype = nextArchetype;

                        // ecs_commit is called at most once, for all recorded ids. Example: the
                        // entity already has A and B. The first two steps stay on the same table,
                        // C through W each move to a new one, and currentCount ends at 21, with
                        // the ids in addedBuf slots 0 to 20. The entity then moves once, from its
                        // old table straight to the final one. With a count of zero the entity
                        // already has all 23 ids, so it stays where it is and no commit happens.
                        if (currentCount > 0) {
                            MemorySegment ecsTypeSeg = ecs_type_t.allocate(arena);
                            // The type's array points into addedBuf rather than holding a copy.
                            // Both are in the same arena, so they stay valid through the
                            // ecs_commit call. MemorySegment.NULL in the last argument passes no
                            // removed ids.
                            ecs_type_t.array(ecsTypeSeg, addedBuf);
                            ecs_type_t.count(ecsTypeSeg, currentCount);
                            // Moves the entity into currentArchetype and reports the listed ids as
                            // added. The record is updated for the new table, so the column reads
                            // below take their row from it.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, record, currentArchetype, ecsTypeSeg, MemorySegment.NULL);
                        }

                        long ptrToComponentA;
                        // The column index is looked up in the final table, after the commit,
                        // because the old table may not have a column for this id.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdA);
                        // -1 means the final table has no column for this id, for example one
                        // added through the DontFragment branch above. ecs_get_mut_id then looks
                        // the value up by entity instead of by column.
                        if (columnIndexA == -1) {
                            ptrToComponentA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdA);
                        } else {
                            // Reads this entity's address in the column through the same record
                            // given to ecs_commit. The row it points at is in the final table, not
                            // the old one.
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexA, 0);
                            // Only the address is kept. The view below is bound to it and reads
                            // and writes the component's native memory in place.
                            ptrToComponentA = colPtr.address();
                        }
                        long ptrToComponentB;
                        int columnIndexB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdB);
                        if (columnIndexB == -1) {
                            ptrToComponentB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdB);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexB, 0);
                            ptrToComponentB = colPtr.address();
                        }
                        long ptrToComponentC;
                        int columnIndexC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdC);
                        if (columnIndexC == -1) {
                            ptrToComponentC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdC);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexC, 0);
                            ptrToComponentC = colPtr.address();
                        }
                        long ptrToComponentD;
                        int columnIndexD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdD);
                        if (columnIndexD == -1) {
                            ptrToComponentD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdD);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexD, 0);
                            ptrToComponentD = colPtr.address();
                        }
                        long ptrToComponentE;
                        int columnIndexE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdE);
                        if (columnIndexE == -1) {
                            ptrToComponentE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdE);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexE, 0);
                            ptrToComponentE = colPtr.address();
                        }
                        long ptrToComponentF;
                        int columnIndexF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdF);
                        if (columnIndexF == -1) {
                            ptrToComponentF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdF);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexF, 0);
                            ptrToComponentF = colPtr.address();
                        }
                        long ptrToComponentG;
                        int columnIndexG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdG);
                        if (columnIndexG == -1) {
                            ptrToComponentG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdG);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexG, 0);
                            ptrToComponentG = colPtr.address();
                        }
                        long ptrToComponentH;
                        int columnIndexH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdH);
                        if (columnIndexH == -1) {
                            ptrToComponentH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdH);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexH, 0);
                            ptrToComponentH = colPtr.address();
                        }
                        long ptrToComponentI;
                        int columnIndexI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdI);
                        if (columnIndexI == -1) {
                            ptrToComponentI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdI);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexI, 0);
                            ptrToComponentI = colPtr.address();
                        }
                        long ptrToComponentJ;
                        int columnIndexJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdJ);
                        if (columnIndexJ == -1) {
                            ptrToComponentJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdJ);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexJ, 0);
                            ptrToComponentJ = colPtr.address();
                        }
                        long ptrToComponentK;
                        int columnIndexK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdK);
                        if (columnIndexK == -1) {
                            ptrToComponentK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdK);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexK, 0);
                            ptrToComponentK = colPtr.address();
                        }
                        long ptrToComponentL;
                        int columnIndexL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdL);
                        if (columnIndexL == -1) {
                            ptrToComponentL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdL);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexL, 0);
                            ptrToComponentL = colPtr.address();
                        }
                        long ptrToComponentM;
                        int columnIndexM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdM);
                        if (columnIndexM == -1) {
                            ptrToComponentM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdM);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexM, 0);
                            ptrToComponentM = colPtr.address();
                        }
                        long ptrToComponentN;
                        int columnIndexN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdN);
                        if (columnIndexN == -1) {
                            ptrToComponentN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdN);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexN, 0);
                            ptrToComponentN = colPtr.address();
                        }
                        long ptrToComponentO;
                        int columnIndexO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdO);
                        if (columnIndexO == -1) {
                            ptrToComponentO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdO);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexO, 0);
                            ptrToComponentO = colPtr.address();
                        }
                        long ptrToComponentP;
                        int columnIndexP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdP);
                        if (columnIndexP == -1) {
                            ptrToComponentP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdP);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexP, 0);
                            ptrToComponentP = colPtr.address();
                        }
                        long ptrToComponentQ;
                        int columnIndexQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdQ);
                        if (columnIndexQ == -1) {
                            ptrToComponentQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdQ);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexQ, 0);
                            ptrToComponentQ = colPtr.address();
                        }
                        long ptrToComponentR;
                        int columnIndexR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdR);
                        if (columnIndexR == -1) {
                            ptrToComponentR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdR);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexR, 0);
                            ptrToComponentR = colPtr.address();
                        }
                        long ptrToComponentS;
                        int columnIndexS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdS);
                        if (columnIndexS == -1) {
                            ptrToComponentS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdS);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexS, 0);
                            ptrToComponentS = colPtr.address();
                        }
                        long ptrToComponentT;
                        int columnIndexT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdT);
                        if (columnIndexT == -1) {
                            ptrToComponentT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdT);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexT, 0);
                            ptrToComponentT = colPtr.address();
                        }
                        long ptrToComponentU;
                        int columnIndexU = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdU);
                        if (columnIndexU == -1) {
                            ptrToComponentU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdU);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexU, 0);
                            ptrToComponentU = colPtr.address();
                        }
                        long ptrToComponentV;
                        int columnIndexV = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdV);
                        if (columnIndexV == -1) {
                            ptrToComponentV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdV);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexV, 0);
                            ptrToComponentV = colPtr.address();
                        }
                        long ptrToComponentW;
                        int columnIndexW = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), currentArchetype, compIdW);
                        if (columnIndexW == -1) {
                            ptrToComponentW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdW);
                        } else {
                            MemorySegment colPtr = flecs_h.ecs_record_get_by_column(record, columnIndexW, 0);
                            ptrToComponentW = colPtr.address();
                        }

                        // Locks the table whose columns the views point into, for as long as the
                        // callback runs. Structural changes to this table are guarded while the
                        // views hold raw addresses into it.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), currentArchetype);
                        try {
                            // The views are bound only after the table is locked, and the callback
                            // receives them only inside the locked region. The same unchecked-cast
                            // rule as in the general path applies.
                            @SuppressWarnings("unchecked") VA aView = (VA) this.world.viewCache().getComponentMutView(compIndexA, componentClassA);
                            aView.setBaseAddress(ptrToComponentA);
                            @SuppressWarnings("unchecked") VB bView = (VB) this.world.viewCache().getComponentMutView(compIndexB, componentClassB);
                            bView.setBaseAddress(ptrToComponentB);
                            @SuppressWarnings("unchecked") VC cView = (VC) this.world.viewCache().getComponentMutView(compIndexC, componentClassC);
                            cView.setBaseAddress(ptrToComponentC);
                            @SuppressWarnings("unchecked") VD dView = (VD) this.world.viewCache().getComponentMutView(compIndexD, componentClassD);
                            dView.setBaseAddress(ptrToComponentD);
                            @SuppressWarnings("unchecked") VE eView = (VE) this.world.viewCache().getComponentMutView(compIndexE, componentClassE);
                            eView.setBaseAddress(ptrToComponentE);
                            @SuppressWarnings("unchecked") VF fView = (VF) this.world.viewCache().getComponentMutView(compIndexF, componentClassF);
                            fView.setBaseAddress(ptrToComponentF);
                            @SuppressWarnings("unchecked") VG gView = (VG) this.world.viewCache().getComponentMutView(compIndexG, componentClassG);
                            gView.setBaseAddress(ptrToComponentG);
                            @SuppressWarnings("unchecked") VH hView = (VH) this.world.viewCache().getComponentMutView(compIndexH, componentClassH);
                            hView.setBaseAddress(ptrToComponentH);
                            @SuppressWarnings("unchecked") VI iView = (VI) this.world.viewCache().getComponentMutView(compIndexI, componentClassI);
                            iView.setBaseAddress(ptrToComponentI);
                            @SuppressWarnings("unchecked") VJ jView = (VJ) this.world.viewCache().getComponentMutView(compIndexJ, componentClassJ);
                            jView.setBaseAddress(ptrToComponentJ);
                            @SuppressWarnings("unchecked") VK kView = (VK) this.world.viewCache().getComponentMutView(compIndexK, componentClassK);
                            kView.setBaseAddress(ptrToComponentK);
                            @SuppressWarnings("unchecked") VL lView = (VL) this.world.viewCache().getComponentMutView(compIndexL, componentClassL);
                            lView.setBaseAddress(ptrToComponentL);
                            @SuppressWarnings("unchecked") VM mView = (VM) this.world.viewCache().getComponentMutView(compIndexM, componentClassM);
                            mView.setBaseAddress(ptrToComponentM);
                            @SuppressWarnings("unchecked") VN nView = (VN) this.world.viewCache().getComponentMutView(compIndexN, componentClassN);
                            nView.setBaseAddress(ptrToComponentN);
                            @SuppressWarnings("unchecked") VO oView = (VO) this.world.viewCache().getComponentMutView(compIndexO, componentClassO);
                            oView.setBaseAddress(ptrToComponentO);
                            @SuppressWarnings("unchecked") VP pView = (VP) this.world.viewCache().getComponentMutView(compIndexP, componentClassP);
                            pView.setBaseAddress(ptrToComponentP);
                            @SuppressWarnings("unchecked") VQ qView = (VQ) this.world.viewCache().getComponentMutView(compIndexQ, componentClassQ);
                            qView.setBaseAddress(ptrToComponentQ);
                            @SuppressWarnings("unchecked") VR rView = (VR) this.world.viewCache().getComponentMutView(compIndexR, componentClassR);
                            rView.setBaseAddress(ptrToComponentR);
                            @SuppressWarnings("unchecked") VS sView = (VS) this.world.viewCache().getComponentMutView(compIndexS, componentClassS);
                            sView.setBaseAddress(ptrToComponentS);
                            @SuppressWarnings("unchecked") VT tView = (VT) this.world.viewCache().getComponentMutView(compIndexT, componentClassT);
                            tView.setBaseAddress(ptrToComponentT);
                            @SuppressWarnings("unchecked") VU uView = (VU) this.world.viewCache().getComponentMutView(compIndexU, componentClassU);
                            uView.setBaseAddress(ptrToComponentU);
                            @SuppressWarnings("unchecked") VV vView = (VV) this.world.viewCache().getComponentMutView(compIndexV, componentClassV);
                            vView.setBaseAddress(ptrToComponentV);
                            @SuppressWarnings("unchecked") VW wView = (VW) this.world.viewCache().getComponentMutView(compIndexW, componentClassW);
                            wView.setBaseAddress(ptrToComponentW);

                            // The callback runs exactly once, with the views in the order of the
                            // class arguments A through W. It runs while the final table is
                            // locked.
                            callback.accept(
                                    aView,
                                    bView,
                                    cView,
                                    dView,
                                    eView,
                                    fView,
                                    gView,
                                    hView,
                                    iView,
                                    jView,
                                    kView,
                                    lView,
                                    mView,
                                    nView,
                                    oView,
                                    pView,
                                    qView,
                                    rView,
                                    sView,
                                    tView,
                                    uView,
                                    vView,
                                    wView
                            );
                        } finally {
                            // The unlock is in finally, so an exception from the callback still
                            // unlocks the table. The exception then propagates without any
                            // component being marked modified.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), currentArchetype);
                        }

                        // Components are marked modified only after the unlock, so any hooks or
                        // observers this triggers see an unlocked table. All 23 are marked,
                        // including ones the entity already had, because the callback got a
                        // mutable view of each.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdH);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdI);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdJ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdK);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdL);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdM);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdN);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdO);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdQ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdR);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdS);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdT);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdU);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdV);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdW);

                        // Returning from inside the try closes the arena before the caller
                        // resumes. Nothing returned here points into it.
                        return (T) this;
                    }
                }
            }
        }

        // These are declared without values. Each branch below assigns all 23, and the compiler
        // checks this before the views are bound.
        long ptrToComponentA;
        long ptrToComponentB;
        long ptrToComponentC;
        long ptrToComponentD;
        long ptrToComponentE;
        long ptrToComponentF;
        long ptrToComponentG;
        long ptrToComponentH;
        long ptrToComponentI;
        long ptrToComponentJ;
        long ptrToComponentK;
        long ptrToComponentL;
        long ptrToComponentM;
        long ptrToComponentN;
        long ptrToComponentO;
        long ptrToComponentP;
        long ptrToComponentQ;
        long ptrToComponentR;
        long ptrToComponentS;
        long ptrToComponentT;
        long ptrToComponentU;
        long ptrToComponentV;
        long ptrToComponentW;
        // This point is reached in two cases: when commands are deferred, and when the fast path
        // found no record or no table. The deferral state alone selects the branch below.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment ptr;

            long sizeA = this.world.componentRegistry().getComponent(compIndexA, componentClassA).size();
            // In deferred mode each ecs_ensure_id address is used as returned, one component at a
            // time. The size passed is the size registered for the component class, which
            // ecs_ensure_id is given along with the id.
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdA, sizeA);
            // Each address is stored as a plain long because setBaseAddress takes a raw address,
            // not a segment.
            ptrToComponentA = ptr.address();

            long sizeB = this.world.componentRegistry().getComponent(compIndexB, componentClassB).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdB, sizeB);
            ptrToComponentB = ptr.address();

            long sizeC = this.world.componentRegistry().getComponent(compIndexC, componentClassC).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdC, sizeC);
            ptrToComponentC = ptr.address();

            long sizeD = this.world.componentRegistry().getComponent(compIndexD, componentClassD).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdD, sizeD);
            ptrToComponentD = ptr.address();

            long sizeE = this.world.componentRegistry().getComponent(compIndexE, componentClassE).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdE, sizeE);
            ptrToComponentE = ptr.address();

            long sizeF = this.world.componentRegistry().getComponent(compIndexF, componentClassF).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdF, sizeF);
            ptrToComponentF = ptr.address();

            long sizeG = this.world.componentRegistry().getComponent(compIndexG, componentClassG).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdG, sizeG);
            ptrToComponentG = ptr.address();

            long sizeH = this.world.componentRegistry().getComponent(compIndexH, componentClassH).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdH, sizeH);
            ptrToComponentH = ptr.address();

            long sizeI = this.world.componentRegistry().getComponent(compIndexI, componentClassI).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdI, sizeI);
            ptrToComponentI = ptr.address();

            long sizeJ = this.world.componentRegistry().getComponent(compIndexJ, componentClassJ).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdJ, sizeJ);
            ptrToComponentJ = ptr.address();

            long sizeK = this.world.componentRegistry().getComponent(compIndexK, componentClassK).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdK, sizeK);
            ptrToComponentK = ptr.address();

            long sizeL = this.world.componentRegistry().getComponent(compIndexL, componentClassL).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdL, sizeL);
            ptrToComponentL = ptr.address();

            long sizeM = this.world.componentRegistry().getComponent(compIndexM, componentClassM).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdM, sizeM);
            ptrToComponentM = ptr.address();

            long sizeN = this.world.componentRegistry().getComponent(compIndexN, componentClassN).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdN, sizeN);
            ptrToComponentN = ptr.address();

            long sizeO = this.world.componentRegistry().getComponent(compIndexO, componentClassO).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdO, sizeO);
            ptrToComponentO = ptr.address();

            long sizeP = this.world.componentRegistry().getComponent(compIndexP, componentClassP).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdP, sizeP);
            ptrToComponentP = ptr.address();

            long sizeQ = this.world.componentRegistry().getComponent(compIndexQ, componentClassQ).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdQ, sizeQ);
            ptrToComponentQ = ptr.address();

            long sizeR = this.world.componentRegistry().getComponent(compIndexR, componentClassR).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdR, sizeR);
            ptrToComponentR = ptr.address();

            long sizeS = this.world.componentRegistry().getComponent(compIndexS, componentClassS).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdS, sizeS);
            ptrToComponentS = ptr.address();

            long sizeT = this.world.componentRegistry().getComponent(compIndexT, componentClassT).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdT, sizeT);
            ptrToComponentT = ptr.address();

            long sizeU = this.world.componentRegistry().getComponent(compIndexU, componentClassU).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdU, sizeU);
            ptrToComponentU = ptr.address();

            long sizeV = this.world.componentRegistry().getComponent(compIndexV, componentClassV).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdV, sizeV);
            ptrToComponentV = ptr.address();

            long sizeW = this.world.componentRegistry().getComponent(compIndexW, componentClassW).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdW, sizeW);
            ptrToComponentW = ptr.address();

        } else {
            // Not deferred, but the entity has no record or no table. The components are added one
            // at a time, and the returned addresses are ignored because a later ensure can move
            // the entity again.
            long sizeA = this.world.componentRegistry().getComponent(compIndexA, componentClassA).size();
            // The size comes from the registry entry for the class, so the memory reserved matches
            // the component's registered layout.
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdA, sizeA);
            long sizeB = this.world.componentRegistry().getComponent(compIndexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdB, sizeB);
            long sizeC = this.world.componentRegistry().getComponent(compIndexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdC, sizeC);
            long sizeD = this.world.componentRegistry().getComponent(compIndexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdD, sizeD);
            long sizeE = this.world.componentRegistry().getComponent(compIndexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdE, sizeE);
            long sizeF = this.world.componentRegistry().getComponent(compIndexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdF, sizeF);
            long sizeG = this.world.componentRegistry().getComponent(compIndexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdG, sizeG);
            long sizeH = this.world.componentRegistry().getComponent(compIndexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdH, sizeH);
            long sizeI = this.world.componentRegistry().getComponent(compIndexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdI, sizeI);
            long sizeJ = this.world.componentRegistry().getComponent(compIndexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdJ, sizeJ);
            long sizeK = this.world.componentRegistry().getComponent(compIndexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdK, sizeK);
            long sizeL = this.world.componentRegistry().getComponent(compIndexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdL, sizeL);
            long sizeM = this.world.componentRegistry().getComponent(compIndexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdM, sizeM);
            long sizeN = this.world.componentRegistry().getComponent(compIndexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdN, sizeN);
            long sizeO = this.world.componentRegistry().getComponent(compIndexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdO, sizeO);
            long sizeP = this.world.componentRegistry().getComponent(compIndexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdP, sizeP);
            long sizeQ = this.world.componentRegistry().getComponent(compIndexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdQ, sizeQ);
            long sizeR = this.world.componentRegistry().getComponent(compIndexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdR, sizeR);
            long sizeS = this.world.componentRegistry().getComponent(compIndexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdS, sizeS);
            long sizeT = this.world.componentRegistry().getComponent(compIndexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdT, sizeT);
            long sizeU = this.world.componentRegistry().getComponent(compIndexU, componentClassU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdU, sizeU);
            long sizeV = this.world.componentRegistry().getComponent(compIndexV, componentClassV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdV, sizeV);
            long sizeW = this.world.componentRegistry().getComponent(compIndexW, componentClassW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, compIdW, sizeW);

            // The addresses are read only after all 23 ecs_ensure_id calls have finished. Each
            // ensure can move the entity to another table, which leaves an address taken earlier
            // pointing at the old row. Reading them in this second pass means all 23 refer to the
            // table the entity ends up in. Calling ensure and ecs_get_mut_id in turn per component
            // would give the earlier components stale addresses.
            ptrToComponentA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdA);
            ptrToComponentB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdB);
            ptrToComponentC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdC);
            ptrToComponentD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdD);
            ptrToComponentE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdE);
            ptrToComponentF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdF);
            ptrToComponentG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdG);
            ptrToComponentH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdH);
            ptrToComponentI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdI);
            ptrToComponentJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdJ);
            ptrToComponentK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdK);
            ptrToComponentL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdL);
            ptrToComponentM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdM);
            ptrToComponentN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdN);
            ptrToComponentO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdO);
            ptrToComponentP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdP);
            ptrToComponentQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdQ);
            ptrToComponentR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdR);
            ptrToComponentS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdS);
            ptrToComponentT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdT);
            ptrToComponentU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdU);
            ptrToComponentV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdV);
            ptrToComponentW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, compIdW);
        }

        // Every view gets a raw native address that is only valid until the entity's components
        // move again, so the callback should not keep a view after it returns. The cast is
        // unchecked, so if a type argument does not match the view the cache returns for a class,
        // the ClassCastException only appears where the callback uses that view.
        @SuppressWarnings("unchecked") VA aView = (VA) this.world.viewCache().getComponentMutView(compIndexA, componentClassA);
        aView.setBaseAddress(ptrToComponentA);
        @SuppressWarnings("unchecked") VB bView = (VB) this.world.viewCache().getComponentMutView(compIndexB, componentClassB);
        bView.setBaseAddress(ptrToComponentB);
        @SuppressWarnings("unchecked") VC cView = (VC) this.world.viewCache().getComponentMutView(compIndexC, componentClassC);
        cView.setBaseAddress(ptrToComponentC);
        @SuppressWarnings("unchecked") VD dView = (VD) this.world.viewCache().getComponentMutView(compIndexD, componentClassD);
        dView.setBaseAddress(ptrToComponentD);
        @SuppressWarnings("unchecked") VE eView = (VE) this.world.viewCache().getComponentMutView(compIndexE, componentClassE);
        eView.setBaseAddress(ptrToComponentE);
        @SuppressWarnings("unchecked") VF fView = (VF) this.world.viewCache().getComponentMutView(compIndexF, componentClassF);
        fView.setBaseAddress(ptrToComponentF);
        @SuppressWarnings("unchecked") VG gView = (VG) this.world.viewCache().getComponentMutView(compIndexG, componentClassG);
        gView.setBaseAddress(ptrToComponentG);
        @SuppressWarnings("unchecked") VH hView = (VH) this.world.viewCache().getComponentMutView(compIndexH, componentClassH);
        hView.setBaseAddress(ptrToComponentH);
        @SuppressWarnings("unchecked") VI iView = (VI) this.world.viewCache().getComponentMutView(compIndexI, componentClassI);
        iView.setBaseAddress(ptrToComponentI);
        @SuppressWarnings("unchecked") VJ jView = (VJ) this.world.viewCache().getComponentMutView(compIndexJ, componentClassJ);
        jView.setBaseAddress(ptrToComponentJ);
        @SuppressWarnings("unchecked") VK kView = (VK) this.world.viewCache().getComponentMutView(compIndexK, componentClassK);
        kView.setBaseAddress(ptrToComponentK);
        @SuppressWarnings("unchecked") VL lView = (VL) this.world.viewCache().getComponentMutView(compIndexL, componentClassL);
        lView.setBaseAddress(ptrToComponentL);
        @SuppressWarnings("unchecked") VM mView = (VM) this.world.viewCache().getComponentMutView(compIndexM, componentClassM);
        mView.setBaseAddress(ptrToComponentM);
        @SuppressWarnings("unchecked") VN nView = (VN) this.world.viewCache().getComponentMutView(compIndexN, componentClassN);
        nView.setBaseAddress(ptrToComponentN);
        @SuppressWarnings("unchecked") VO oView = (VO) this.world.viewCache().getComponentMutView(compIndexO, componentClassO);
        oView.setBaseAddress(ptrToComponentO);
        @SuppressWarnings("unchecked") VP pView = (VP) this.world.viewCache().getComponentMutView(compIndexP, componentClassP);
        pView.setBaseAddress(ptrToComponentP);
        @SuppressWarnings("unchecked") VQ qView = (VQ) this.world.viewCache().getComponentMutView(compIndexQ, componentClassQ);
        qView.setBaseAddress(ptrToComponentQ);
        @SuppressWarnings("unchecked") VR rView = (VR) this.world.viewCache().getComponentMutView(compIndexR, componentClassR);
        rView.setBaseAddress(ptrToComponentR);
        @SuppressWarnings("unchecked") VS sView = (VS) this.world.viewCache().getComponentMutView(compIndexS, componentClassS);
        sView.setBaseAddress(ptrToComponentS);
        @SuppressWarnings("unchecked") VT tView = (VT) this.world.viewCache().getComponentMutView(compIndexT, componentClassT);
        tView.setBaseAddress(ptrToComponentT);
        @SuppressWarnings("unchecked") VU uView = (VU) this.world.viewCache().getComponentMutView(compIndexU, componentClassU);
        uView.setBaseAddress(ptrToComponentU);
        @SuppressWarnings("unchecked") VV vView = (VV) this.world.viewCache().getComponentMutView(compIndexV, componentClassV);
        vView.setBaseAddress(ptrToComponentV);
        @SuppressWarnings("unchecked") VW wView = (VW) this.world.viewCache().getComponentMutView(compIndexW, componentClassW);
        wView.setBaseAddress(ptrToComponentW);

        callback.accept(
                aView,
                bView,
                cView,
                dView,
                eView,
                fView,
                gView,
                hView,
                iView,
                jView,
                kView,
                lView,
                mView,
                nView,
                oView,
                pView,
                qView,
                rView,
                sView,
                tView,
                uView,
                vView,
                wView
        );

        // The general path marks all 23 components modified after the callback as well. It takes
        // no table lock around the callback. If the callback throws, none of these calls run.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdH);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdI);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdJ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdK);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdL);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdM);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdN);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdO);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdP);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdQ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdR);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdS);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdT);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdU);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdV);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, compIdW);

        // Returns this entity so calls can be chained. The cast relies on the subclass using its
        // own type as T.
        return (T) this;
    }
}
