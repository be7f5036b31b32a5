package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Self-typed base: insert returns this cast to T so calls chain on the concrete entity type, and
 * the cast holds only when a subclass passes itself as T. The unchecked warnings come from that
 * cast and from the casts of the views to VA through VU.
 */
@SuppressWarnings("unchecked")
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds twenty-one components to the entity and then hands their mutable component views to the callback.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView> T insert(
            Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD,
            Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH,
            Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL,
            Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP,
            Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT,
            Class<?> componentClassU, ComponentView21Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU> callback) {
        // All twenty-one ids are resolved before any native call, so a lookup that throws does so
        // before the entity is changed.
        int idA = ComponentMap.getIndex(componentClassA);
        long componentIdA = world.componentRegistry().getComponentId(idA, componentClassA);
        int idB = ComponentMap.getIndex(componentClassB);
        long componentIdB = world.componentRegistry().getComponentId(idB, componentClassB);
        int idC = ComponentMap.getIndex(componentClassC);
        long componentIdC = world.componentRegistry().getComponentId(idC, componentClassC);
        int idD = ComponentMap.getIndex(componentClassD);
        long componentIdD = world.componentRegistry().getComponentId(idD, componentClassD);
        int idE = ComponentMap.getIndex(componentClassE);
        long componentIdE = world.componentRegistry().getComponentId(idE, componentClassE);
        int idF = ComponentMap.getIndex(componentClassF);
        long componentIdF = world.componentRegistry().getComponentId(idF, componentClassF);
        int idG = ComponentMap.getIndex(componentClassG);
        long componentIdG = world.componentRegistry().getComponentId(idG, componentClassG);
        int idH = ComponentMap.getIndex(componentClassH);
        long componentIdH = world.componentRegistry().getComponentId(idH, componentClassH);
        int idI = ComponentMap.getIndex(componentClassI);
        long componentIdI = world.componentRegistry().getComponentId(idI, componentClassI);
        int idJ = ComponentMap.getIndex(componentClassJ);
        long componentIdJ = world.componentRegistry().getComponentId(idJ, componentClassJ);
        int idK = ComponentMap.getIndex(componentClassK);
        long componentIdK = world.componentRegistry().getComponentId(idK, componentClassK);
        int idL = ComponentMap.getIndex(componentClassL);
        long componentIdL = world.componentRegistry().getComponentId(idL, componentClassL);
        int idM = ComponentMap.getIndex(componentClassM);
        long componentIdM = world.componentRegistry().getComponentId(idM, componentClassM);
        int idN = ComponentMap.getIndex(componentClassN);
        long componentIdN = world.componentRegistry().getComponentId(idN, componentClassN);
        int idO = ComponentMap.getIndex(componentClassO);
        long componentIdO = world.componentRegistry().getComponentId(idO, componentClassO);
        int idP = ComponentMap.getIndex(componentClassP);
        long componentIdP = world.componentRegistry().getComponentId(idP, componentClassP);
        int idQ = ComponentMap.getIndex(componentClassQ);
        long componentIdQ = world.componentRegistry().getComponentId(idQ, componentClassQ);
        int idR = ComponentMap.getIndex(componentClassR);
        long componentIdR = world.componentRegistry().getComponentId(idR, componentClassR);
        int idS = ComponentMap.getIndex(componentClassS);
        long componentIdS = world.componentRegistry().getComponentId(idS, componentClassS);
        int idT = ComponentMap.getIndex(componentClassT);
        long componentIdT = world.componentRegistry().getComponentId(idT, componentClassT);
        int idU = ComponentMap.getIndex(componentClassU);
        long componentIdU = world.componentRegistry().getComponentId(idU, componentClassU);

        // Both start as NULL, so skipping the lookup or finding no record routes to the else
        // branch below.
        MemorySegment recordSeg = MemorySegment.NULL;
        MemorySegment tableSeg = MemorySegment.NULL;
        MemorySegment add;
        // Every path that reaches the shared code after the if/else assigns all twenty-one
        // addresses. The batched path sets them too but returns before that code.
        long addressA, addressB, addressC, addressD, addressE, addressF, addressG, addressH,
             addressI, addressJ, addressK, addressL, addressM, addressN, addressO, addressP,
             addressQ, addressR, addressS, addressT, addressU;

        // Chemin rapide par la table de l'entité, uniquement hors mode différé
        if (!flecs_h.ecs_is_deferred(world.worldSeg())) {
            // Looked up only outside deferred mode. A NULL address is treated as the entity having
            // no record.
            recordSeg = flecs_h.ecs_record_find(world.worldSeg(), this.id);
            // Raw addresses are compared, so the check does not depend on the size the returned
            // segment carries.
            if (recordSeg.address() != MemorySegment.NULL.address()) {
                // Pointers returned from native calls come back as zero-length segments, so the
                // record is resized to the ecs_record_t layout before its table field can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                tableSeg = ecs_record_t.table(recordSeg);
            }
        }

        // Only an entity that already has both a record and a table takes the batched path. In
        // deferred mode recordSeg is never looked up and stays NULL, so that case always falls
        // through to the else branch.
        if (recordSeg.address() != MemorySegment.NULL.address() && tableSeg.address() != MemorySegment.NULL.address()) {
            // The confined arena frees the diff, the id slot and the added list when the block
            // ends, including on the return below. The component addresses point into table
            // storage, not into this arena, so they are unaffected by its closing.
            try (Arena arena = Arena.ofConfined()) {
                // The diff is refilled by every traverse call. Only its added flags are read, and
                // only right after the call that filled them.
                MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                // flecs_table_traverse_add takes the id by pointer, so one reusable slot holds
                // each id in turn.
                MemorySegment tempIdSeg = arena.allocate(flecs_h.C_LONG);
                // One slot per component: each of the twenty-one steps appends at most one id, so
                // addedCount never exceeds 21. Adding a component to this method means growing
                // this array.
                MemorySegment addedSeg = arena.allocate(flecs_h.C_LONG, 21);
                int addedCount = 0;

                // ---------- composant A ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdA);
                // Only the table graph is walked here: the result is the table the entity would be
                // in with this id added. The entity itself stays in its original table until the
                // single ecs_commit below.
                MemorySegment nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                // The id is passed by pointer and read back after the call because
                // flecs_table_traverse_add may replace it. The value read here, not componentIdA,
                // is what gets recorded and added.
                long candidateA = tempIdSeg.get(flecs_h.C_LONG, 0);
                // A different table means the id is new to the entity, so it goes into the commit
                // list.
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateA);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    // The table did not change, but the diff flags mark a non-fragmenting
                    // component, so it is not carried by the table and is added to the entity
                    // directly. If neither branch applies, the component was already present and
                    // nothing is recorded for it.
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateA);
                    // Still appended to the added list so the commit sees it alongside the ids
                    // that changed the table.
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateA);
                }
                // Each step starts from the table the previous step reached. After U, this holds
                // the destination table with every new id.
                tableSeg = nextTableSeg;

                // ---------- composant B ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdB);
                // Same step as for A, now starting from the table that A led to. Each later id is
                // resolved against the table built up so far.
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateB = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateB);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateB);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateB);
                }
                tableSeg = nextTableSeg;

                // ---------- composant C ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdC);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateC = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateC);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateC);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateC);
                }
                tableSeg = nextTableSeg;

                // ---------- composant D ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdD);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateD = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateD);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateD);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateD);
                }
                tableSeg = nextTableSeg;

                // ---------- composant E ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdE);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateE = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateE);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateE);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateE);
                }
                tableSeg = nextTableSeg;

                // ---------- composant F ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdF);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateF = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateF);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateF);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateF);
                }
                tableSeg = nextTableSeg;

                // ---------- composant G ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdG);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateG = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateG);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateG);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateG);
                }
                tableSeg = nextTableSeg;

                // ---------- composant H ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdH);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateH = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateH);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateH);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateH);
                }
                tableSeg = nextTableSeg;

                // ---------- composant I ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdI);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateI = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateI);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateI);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateI);
                }
                tableSeg = nextTableSeg;

                // ---------- composant J ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdJ);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateJ = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateJ);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateJ);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateJ);
                }
                tableSeg = nextTableSeg;

                // ---------- composant K ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdK);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateK = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateK);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateK);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateK);
                }
                tableSeg = nextTableSeg;

                // ---------- composant L ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdL);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateL = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateL);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateL);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateL);
                }
                tableSeg = nextTableSeg;

                // ---------- composant M ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdM);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateM = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateM);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateM);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateM);
                }
                tableSeg = nextTableSeg;

                // ---------- composant N ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdN);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateN = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateN);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateN);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateN);
                }
                tableSeg = nextTableSeg;

                // ---------- composant O ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdO);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateO = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateO);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateO);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateO);
                }
                tableSeg = nextTableSeg;

                // ---------- composant P ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdP);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateP = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateP);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateP);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateP);
                }
                tableSeg = nextTableSeg;

                // ---------- composant Q ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdQ);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateQ = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateQ);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateQ);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateQ);
                }
                tableSeg = nextTableSeg;

                // ---------- composant R ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdR);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateR = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateR);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateR);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateR);
                }
                tableSeg = nextTableSeg;

                // ---------- composant S ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdS);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateS = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateS);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateS);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateS);
                }
                tableSeg = nextTableSeg;

                // ---------- composant T ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdT);
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateT = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateT);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateT);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateT);
                }
                tableSeg = nextTableSeg;

                // ---------- composant U ----------
                tempIdSeg.set(flecs_h.C_LONG, 0, componentIdU);
                // Last step; after it, tableSeg is the destination used by the commit and by the
                // column lookups.
                nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tempIdSeg, diffSeg);
                long candidateU = tempIdSeg.get(flecs_h.C_LONG, 0);
                if (nextTableSeg.address() != tableSeg.address()) {
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateU);
                } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                    flecs_h.ecs_add_id(world.worldSeg(), this.id, candidateU);
                    addedSeg.setAtIndex(flecs_h.C_LONG, addedCount++, candidateU);
                }
                tableSeg = nextTableSeg;

                // Commit unique si nécessaire
                if (addedCount > 0) {
                    // Built only when at least one id was recorded. With addedCount at 0, every
                    // component was already present, tableSeg is still the entity's own table, and
                    // the commit is skipped.
                    MemorySegment addTypeSeg = ecs_type_t.allocate(arena);
                    ecs_type_t.array(addTypeSeg, addedSeg);
                    // Tells ecs_commit how many leading slots of addedSeg are filled. If B and F
                    // were already on the entity, addedCount is 19 and only slots 0 to 18 are
                    // read.
                    ecs_type_t.count(addTypeSeg, addedCount);
                    // Moves the entity once, from the table its record points to into the
                    // destination table. The collected ids are the added type, and the last
                    // argument passes no removed ids. This call must stay inside the try block
                    // because addTypeSeg and addedSeg live in the confined arena.
                    flecs_h.ecs_commit(world.worldSeg(), this.id, recordSeg, tableSeg, addTypeSeg, MemorySegment.NULL);
                }

                // Récupération des adresses
                int colIdxA = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                // Column indices come from the destination table, which after the commit is the
                // table the record points to, so they line up with recordSeg. A result of -1 means
                // the component has no column in that table, as with a non-fragmenting component,
                // and its address is then looked up through the entity instead.
                addressA = (colIdxA == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxA, 0).address();

                int colIdxB = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                addressB = (colIdxB == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxB, 0).address();

                int colIdxC = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdC);
                addressC = (colIdxC == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxC, 0).address();

                int colIdxD = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdD);
                addressD = (colIdxD == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdD) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxD, 0).address();

                int colIdxE = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdE);
                addressE = (colIdxE == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdE) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxE, 0).address();

                int colIdxF = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdF);
                addressF = (colIdxF == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdF) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxF, 0).address();

                int colIdxG = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdG);
                addressG = (colIdxG == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdG) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxG, 0).address();

                int colIdxH = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdH);
                addressH = (colIdxH == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdH) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxH, 0).address();

                int colIdxI = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdI);
                addressI = (colIdxI == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdI) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxI, 0).address();

                int colIdxJ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdJ);
                addressJ = (colIdxJ == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdJ) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxJ, 0).address();

                int colIdxK = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdK);
                addressK = (colIdxK == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdK) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxK, 0).address();

                int colIdxL = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdL);
                addressL = (colIdxL == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdL) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxL, 0).address();

                int colIdxM = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdM);
                addressM = (colIdxM == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdM) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxM, 0).address();

                int colIdxN = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdN);
                addressN = (colIdxN == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdN) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxN, 0).address();

                int colIdxO = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdO);
                addressO = (colIdxO == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdO) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxO, 0).address();

                int colIdxP = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdP);
                addressP = (colIdxP == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxP, 0).address();

                int colIdxQ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdQ);
                addressQ = (colIdxQ == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxQ, 0).address();

                int colIdxR = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdR);
                addressR = (colIdxR == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxR, 0).address();

                int colIdxS = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdS);
                addressS = (colIdxS == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdS) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxS, 0).address();

                int colIdxT = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdT);
                addressT = (colIdxT == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdT) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxT, 0).address();

                int colIdxU = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdU);
                addressU = (colIdxU == -1) ?
                        flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdU) :
                        flecs_h.ecs_record_get_by_column(recordSeg, colIdxU, 0).address();

                // La table reste verrouillée pendant le callback
                flecs_h.ecs_table_lock(world.worldSeg(), tableSeg);
                // The table stays locked until the callback has returned because every view points
                // straight into its column storage. A structural change to that table while the
                // callback runs would leave the views pointing at moved data.
                try {
                    // Views are fetched and bound inside the try, so a failure here still unlocks
                    // the table. Each view is rebound to this entity's component address, in the
                    // same A to U order as the callback's parameters.
                    VA componentViewA = (VA) world.viewCache().getComponentMutView(idA, componentClassA);
                    componentViewA.setBaseAddress(addressA);
                    VB componentViewB = (VB) world.viewCache().getComponentMutView(idB, componentClassB);
                    componentViewB.setBaseAddress(addressB);
                    VC componentViewC = (VC) world.viewCache().getComponentMutView(idC, componentClassC);
                    componentViewC.setBaseAddress(addressC);
                    VD componentViewD = (VD) world.viewCache().getComponentMutView(idD, componentClassD);
                    componentViewD.setBaseAddress(addressD);
                    VE componentViewE = (VE) world.viewCache().getComponentMutView(idE, componentClassE);
                    componentViewE.setBaseAddress(addressE);
                    VF componentViewF = (VF) world.viewCache().getComponentMutView(idF, componentClassF);
                    componentViewF.setBaseAddress(addressF);
                    VG componentViewG = (VG) world.viewCache().getComponentMutView(idG, componentClassG);
                    componentViewG.setBaseAddress(addressG);
                    VH componentViewH = (VH) world.viewCache().getComponentMutView(idH, componentClassH);
                    componentViewH.setBaseAddress(addressH);
                    VI componentViewI = (VI) world.viewCache().getComponentMutView(idI, componentClassI);
                    componentViewI.setBaseAddress(addressI);
                    VJ componentViewJ = (VJ) world.viewCache().getComponentMutView(idJ, componentClassJ);
                    componentViewJ.setBaseAddress(addressJ);
                    VK componentViewK = (VK) world.viewCache().getComponentMutView(idK, componentClassK);
                    componentViewK.setBaseAddress(addressK);
                    VL componentViewL = (VL) world.viewCache().getComponentMutView(idL, componentClassL);
                    componentViewL.setBaseAddress(addressL);
                    VM componentViewM = (VM) world.viewCache().getComponentMutView(idM, componentClassM);
                    componentViewM.setBaseAddress(addressM);
                    VN componentViewN = (VN) world.viewCache().getComponentMutView(idN, componentClassN);
                    componentViewN.setBaseAddress(addressN);
                    VO componentViewO = (VO) world.viewCache().getComponentMutView(idO, componentClassO);
                    componentViewO.setBaseAddress(addressO);
                    VP componentViewP = (VP) world.viewCache().getComponentMutView(idP, componentClassP);
                    componentViewP.setBaseAddress(addressP);
                    VQ componentViewQ = (VQ) world.viewCache().getComponentMutView(idQ, componentClassQ);
                    componentViewQ.setBaseAddress(addressQ);
                    VR componentViewR = (VR) world.viewCache().getComponentMutView(idR, componentClassR);
                    componentViewR.setBaseAddress(addressR);
                    VS componentViewS = (VS) world.viewCache().getComponentMutView(idS, componentClassS);
                    componentViewS.setBaseAddress(addressS);
                    VT componentViewT = (VT) world.viewCache().getComponentMutView(idT, componentClassT);
                    componentViewT.setBaseAddress(addressT);
                    VU componentViewU = (VU) world.viewCache().getComponentMutView(idU, componentClassU);
                    componentViewU.setBaseAddress(addressU);
                    // Runs while the table is still locked.
                    callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU);
                } finally {
                    // Unlocking in finally means an exception from view setup or from the callback
                    // still releases the table. In that case none of the ecs_modified_id calls
                    // below run, and the arena is still closed.
                    flecs_h.ecs_table_unlock(world.worldSeg(), tableSeg);
                }

                // Runs after the unlock, so whatever ecs_modified_id sets off does not meet a
                // locked table. It is called for all twenty-one components, including those the
                // entity already had before this call.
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

                // Returning here skips the shared view code after the if/else, which serves only
                // the other two paths.
                return (T) this;
            }

        } else {
            // Reached either when the world is deferred or when the entity has no record or no
            // table. The deferred state is checked again because the first check only left
            // recordSeg at NULL.
            if (flecs_h.ecs_is_deferred(world.worldSeg())) {
                // ensure needs the component size, taken from the registry entry for that class.
                long length = world.componentRegistry().getComponent(idA, componentClassA).size();
                // While the world is deferred, adds are queued rather than moving the entity right
                // away. The pointer each ensure call returns is therefore kept as is and not
                // refetched after the later ensure calls, unlike the non-deferred branch below.
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, length);
                addressA = add.address();

                length = world.componentRegistry().getComponent(idB, componentClassB).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, length);
                addressB = add.address();

                length = world.componentRegistry().getComponent(idC, componentClassC).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, length);
                addressC = add.address();

                length = world.componentRegistry().getComponent(idD, componentClassD).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, length);
                addressD = add.address();

                length = world.componentRegistry().getComponent(idE, componentClassE).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, length);
                addressE = add.address();

                length = world.componentRegistry().getComponent(idF, componentClassF).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, length);
                addressF = add.address();

                length = world.componentRegistry().getComponent(idG, componentClassG).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, length);
                addressG = add.address();

                length = world.componentRegistry().getComponent(idH, componentClassH).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, length);
                addressH = add.address();

                length = world.componentRegistry().getComponent(idI, componentClassI).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, length);
                addressI = add.address();

                length = world.componentRegistry().getComponent(idJ, componentClassJ).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, length);
                addressJ = add.address();

                length = world.componentRegistry().getComponent(idK, componentClassK).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, length);
                addressK = add.address();

                length = world.componentRegistry().getComponent(idL, componentClassL).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, length);
                addressL = add.address();

                length = world.componentRegistry().getComponent(idM, componentClassM).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, length);
                addressM = add.address();

                length = world.componentRegistry().getComponent(idN, componentClassN).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, length);
                addressN = add.address();

                length = world.componentRegistry().getComponent(idO, componentClassO).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, length);
                addressO = add.address();

                length = world.componentRegistry().getComponent(idP, componentClassP).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP, length);
                addressP = add.address();

                length = world.componentRegistry().getComponent(idQ, componentClassQ).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ, length);
                addressQ = add.address();

                length = world.componentRegistry().getComponent(idR, componentClassR).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, length);
                addressR = add.address();

                length = world.componentRegistry().getComponent(idS, componentClassS).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdS, length);
                addressS = add.address();

                length = world.componentRegistry().getComponent(idT, componentClassT).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdT, length);
                addressT = add.address();

                length = world.componentRegistry().getComponent(idU, componentClassU).size();
                add = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdU, length);
                addressU = add.address();
            } else {
                // The entity had no record or no table. Each ensure adds the component if it is
                // missing, and its returned pointer is dropped because later ensure calls may move
                // the entity.
                long length = world.componentRegistry().getComponent(idA, componentClassA).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, length);

                length = world.componentRegistry().getComponent(idB, componentClassB).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, length);

                length = world.componentRegistry().getComponent(idC, componentClassC).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, length);

                length = world.componentRegistry().getComponent(idD, componentClassD).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, length);

                length = world.componentRegistry().getComponent(idE, componentClassE).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, length);

                length = world.componentRegistry().getComponent(idF, componentClassF).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, length);

                length = world.componentRegistry().getComponent(idG, componentClassG).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, length);

                length = world.componentRegistry().getComponent(idH, componentClassH).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, length);

                length = world.componentRegistry().getComponent(idI, componentClassI).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, length);

                length = world.componentRegistry().getComponent(idJ, componentClassJ).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, length);

                length = world.componentRegistry().getComponent(idK, componentClassK).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, length);

                length = world.componentRegistry().getComponent(idL, componentClassL).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, length);

                length = world.componentRegistry().getComponent(idM, componentClassM).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, length);

                length = world.componentRegistry().getComponent(idN, componentClassN).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, length);

                length = world.componentRegistry().getComponent(idO, componentClassO).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, length);

                length = world.componentRegistry().getComponent(idP, componentClassP).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP, length);

                length = world.componentRegistry().getComponent(idQ, componentClassQ).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ, length);

                length = world.componentRegistry().getComponent(idR, componentClassR).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, length);

                length = world.componentRegistry().getComponent(idS, componentClassS).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdS, length);

                length = world.componentRegistry().getComponent(idT, componentClassT).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdT, length);

                length = world.componentRegistry().getComponent(idU, componentClassU).size();
                flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdU, length);

                // Addresses are read only after all twenty-one ensure calls have run. Each ensure
                // can move the entity into another table and relocate components added before it,
                // so a pointer taken between two ensure calls could point at storage the entity
                // has already left.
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
            }
        }

        // Shared by the deferred and the no-record paths. No table lock is taken here, unlike on
        // the batched path.
        VA componentViewA = (VA) world.viewCache().getComponentMutView(idA, componentClassA);
        componentViewA.setBaseAddress(addressA);
        VB componentViewB = (VB) world.viewCache().getComponentMutView(idB, componentClassB);
        componentViewB.setBaseAddress(addressB);
        VC componentViewC = (VC) world.viewCache().getComponentMutView(idC, componentClassC);
        componentViewC.setBaseAddress(addressC);
        VD componentViewD = (VD) world.viewCache().getComponentMutView(idD, componentClassD);
        componentViewD.setBaseAddress(addressD);
        VE componentViewE = (VE) world.viewCache().getComponentMutView(idE, componentClassE);
        componentViewE.setBaseAddress(addressE);
        VF componentViewF = (VF) world.viewCache().getComponentMutView(idF, componentClassF);
        componentViewF.setBaseAddress(addressF);
        VG componentViewG = (VG) world.viewCache().getComponentMutView(idG, componentClassG);
        componentViewG.setBaseAddress(addressG);
        VH componentViewH = (VH) world.viewCache().getComponentMutView(idH, componentClassH);
        componentViewH.setBaseAddress(addressH);
        VI componentViewI = (VI) world.viewCache().getComponentMutView(idI, componentClassI);
        componentViewI.setBaseAddress(addressI);
        VJ componentViewJ = (VJ) world.viewCache().getComponentMutView(idJ, componentClassJ);
        componentViewJ.setBaseAddress(addressJ);
        VK componentViewK = (VK) world.viewCache().getComponentMutView(idK, componentClassK);
        componentViewK.setBaseAddress(addressK);
        VL componentViewL = (VL) world.viewCache().getComponentMutView(idL, componentClassL);
        componentViewL.setBaseAddress(addressL);
        VM componentViewM = (VM) world.viewCache().getComponentMutView(idM, componentClassM);
        componentViewM.setBaseAddress(addressM);
        VN componentViewN = (VN) world.viewCache().getComponentMutView(idN, componentClassN);
        componentViewN.setBaseAddress(addressN);
        VO componentViewO = (VO) world.viewCache().getComponentMutView(idO, componentClassO);
        componentViewO.setBaseAddress(addressO);
        VP componentViewP = (VP) world.viewCache().getComponentMutView(idP, componentClassP);
        componentViewP.setBaseAddress(addressP);
        VQ componentViewQ = (VQ) world.viewCache().getComponentMutView(idQ, componentClassQ);
        componentViewQ.setBaseAddress(addressQ);
        VR componentViewR = (VR) world.viewCache().getComponentMutView(idR, componentClassR);
        componentViewR.setBaseAddress(addressR);
        VS componentViewS = (VS) world.viewCache().getComponentMutView(idS, componentClassS);
        componentViewS.setBaseAddress(addressS);
        VT componentViewT = (VT) world.viewCache().getComponentMutView(idT, componentClassT);
        componentViewT.setBaseAddress(addressT);
        VU componentViewU = (VU) world.viewCache().getComponentMutView(idU, componentClassU);
        componentViewU.setBaseAddress(addressU);
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU);

        // Same notifications as on the batched path, sent after the callback has returned. If the
        // callback throws, none are sent.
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

        return (T) this;
    }
}
