package io.github.meltevan.flecs;

import static io.github.meltevan.flecs.flecs_h.C_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles, typed on its own subclass T so that insert can return the concrete
 * handle for chaining. Every call made here works on the world and id fields this class inherits
 * from Id.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Adds twenty-six components to this entity and passes their mutable views to the callback.
     * Every component is marked as modified once the callback returns.
     */
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT, Class<?> componentClassU, Class<?> componentClassV, Class<?> componentClassW, Class<?> componentClassX, Class<?> componentClassY, Class<?> componentClassZ, ComponentView26Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ> callback) {
        // All twenty-six classes are resolved to an index and a component id before any branch is
        // taken, so both the traversal path and the ensure-based path work from the same ids.
        // Class A through class Z map one to one onto the views VA through VZ passed to the
        // callback.
        int indexA = ComponentMap.getIndex(componentClassA);
        // The id is looked up by both the index and the class, so the registry entry for that pair
        // decides which component id every later call uses.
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
        int indexZ = ComponentMap.getIndex(componentClassZ);
        long componentIdZ = world.componentRegistry().getComponentId(indexZ, componentClassZ);

        // The traversal path is taken only when the world is not deferred. While deferred, control
        // goes straight to the ensure-based path, which re-checks the deferred state and takes its
        // deferred branch.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);

            // An address of 0 means the entity has no record. The method then falls through to the
            // ensure-based path below.
            if (recordSeg.address() != 0) {
                // The segment returned by ecs_record_find has no usable size until it is
                // reinterpreted. It is sized to one ecs_record_t so that its table field can be
                // read and the record can be passed on for column access.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment nextTableSeg; // Contient l'ID de l'archétype actuels evolutif utilisé pour les différents appels de traversée d'archétype
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // A record without a table also falls through to the ensure-based path, so the
                // traversal always starts from a real table.
                if (tableSeg.address() != 0) {
                    // The confined arena owns the diff, the id buffer, the id list and the type.
                    // All of them are freed when this block exits, including through the return
                    // below. Nothing allocated here may be kept past the callback.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // The traversal takes the id by pointer, so it lives in native memory and
                        // is rewritten before each of the twenty-six steps.
                        MemorySegment componentIdBuffer = arena.allocate(C_LONG); // Buffer mémoire utilisé pour contenir Le component_id du component ajouté
                        // Twenty-six slots suffice because each of the twenty-six steps records at
                        // most one id, so componentCount ranges from 0 to 26. Despite the trailing
                        // comment, the slots hold component ids and not component values.
                        MemorySegment componentBuffer = arena.allocate(C_LONG, 26); // Buffer mémoire allouer pour contenir toute les nouvelles valeurs
                        int componentCount = 0;
                        long componentId;

                        componentIdBuffer.set(C_LONG, 0, componentIdA);

                        // Traversal only computes the destination table and fills the diff; the
                        // entity itself is not moved here. It returns the starting table when
                        // adding the id would not change the type.
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        // The id is read back from the buffer rather than reusing componentIdA.
                        // Whatever the traversal left in the buffer is the value that gets
                        // recorded. Each following step repeats this pattern.
                        componentId = componentIdBuffer.get(C_LONG, 0);
                        // A different destination table means the id was not yet part of the
                        // entity's type, so it is recorded for the single commit below. When the
                        // table is unchanged the id was already present, or it does not fragment.
                        // An id passed twice lands here on its second step and is recorded only
                        // once.
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // An id flagged as not fragmenting never changes the table, so
                            // traversal alone cannot add it. It is added directly with ecs_add_id
                            // and still recorded, so that it appears in the added type handed to
                            // ecs_commit.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        // Each step starts from the table the previous step reached. After the Z
                        // step, tableSeg is the table that holds all twenty-six ids, and it is the
                        // table used for the commit, the column lookups and the lock.
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdB);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdC);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdD);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdE);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdF);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdG);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdH);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdI);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdJ);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdK);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdL);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdM);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdN);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdO);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdP);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdQ);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdR);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdS);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdT);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdU);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdV);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdW);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdX);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdY);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        componentIdBuffer.set(C_LONG, 0, componentIdZ);

                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, componentIdBuffer, diffSeg);

                        componentId = componentIdBuffer.get(C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, componentId);
                            componentBuffer.setAtIndex(C_LONG, componentCount++, componentId);
                        }
                        tableSeg = nextTableSeg;

                        // The entity is moved once, straight to the final table, instead of once
                        // per component, and only if at least one id was recorded. If the entity
                        // already had all twenty-six, componentCount stays 0 and no commit
                        // happens. If it lacked only Z, the count is 1 and the type handed to
                        // ecs_commit lists just Z. No removed type is passed because this method
                        // only adds ids.
                        if (componentCount > 0) {
                            MemorySegment ecs_typeSeg = ecs_type_t.allocate(arena);
                            // The type reads the first componentCount entries of the shared
                            // 26-slot buffer. Any slots beyond that count are never read.
                            ecs_type_t.array(ecs_typeSeg, componentBuffer);
                            ecs_type_t.count(ecs_typeSeg, componentCount);
                            // recordSeg is the same record found before the traversal. After the
                            // commit it describes the entity's place in the new table, which is
                            // what the column reads below depend on.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, ecs_typeSeg, MemorySegment.NULL);
                        }

                        long componentAddressA;
                        // The column index is looked up in the final table. A result of -1 means
                        // this component has no column there, for example a non-fragmenting id.
                        // Such a component is reached through ecs_get_mut_id instead of a direct
                        // column read.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);

                        if (columnIndexA == -1) {
                            componentAddressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            // Row-based access through the record is only valid because the entity
                            // now sits in tableSeg, either through the commit above or because it
                            // was already there.
                            componentAddressA = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexA, 0).address();
                        }
                        long componentAddressB;
                        int columnIndexB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);

                        if (columnIndexB == -1) {
                            componentAddressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            componentAddressB = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexB, 0).address();
                        }
                        long componentAddressC;
                        int columnIndexC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);

                        if (columnIndexC == -1) {
                            componentAddressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            componentAddressC = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexC, 0).address();
                        }
                        long componentAddressD;
                        int columnIndexD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);

                        if (columnIndexD == -1) {
                            componentAddressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            componentAddressD = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexD, 0).address();
                        }
                        long componentAddressE;
                        int columnIndexE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);

                        if (columnIndexE == -1) {
                            componentAddressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            componentAddressE = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexE, 0).address();
                        }
                        long componentAddressF;
                        int columnIndexF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);

                        if (columnIndexF == -1) {
                            componentAddressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            componentAddressF = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexF, 0).address();
                        }
                        long componentAddressG;
                        int columnIndexG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);

                        if (columnIndexG == -1) {
                            componentAddressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            componentAddressG = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexG, 0).address();
                        }
                        long componentAddressH;
                        int columnIndexH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);

                        if (columnIndexH == -1) {
                            componentAddressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            componentAddressH = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexH, 0).address();
                        }
                        long componentAddressI;
                        int columnIndexI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);

                        if (columnIndexI == -1) {
                            componentAddressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            componentAddressI = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexI, 0).address();
                        }
                        long componentAddressJ;
                        int columnIndexJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);

                        if (columnIndexJ == -1) {
                            componentAddressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            componentAddressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexJ, 0).address();
                        }
                        long componentAddressK;
                        int columnIndexK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);

                        if (columnIndexK == -1) {
                            componentAddressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            componentAddressK = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexK, 0).address();
                        }
                        long componentAddressL;
                        int columnIndexL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);

                        if (columnIndexL == -1) {
                            componentAddressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            componentAddressL = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexL, 0).address();
                        }
                        long componentAddressM;
                        int columnIndexM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);

                        if (columnIndexM == -1) {
                            componentAddressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            componentAddressM = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexM, 0).address();
                        }
                        long componentAddressN;
                        int columnIndexN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);

                        if (columnIndexN == -1) {
                            componentAddressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            componentAddressN = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexN, 0).address();
                        }
                        long componentAddressO;
                        int columnIndexO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);

                        if (columnIndexO == -1) {
                            componentAddressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            componentAddressO = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexO, 0).address();
                        }
                        long componentAddressP;
                        int columnIndexP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);

                        if (columnIndexP == -1) {
                            componentAddressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            componentAddressP = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexP, 0).address();
                        }
                        long componentAddressQ;
                        int columnIndexQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);

                        if (columnIndexQ == -1) {
                            componentAddressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            componentAddressQ = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexQ, 0).address();
                        }
                        long componentAddressR;
                        int columnIndexR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdR);

                        if (columnIndexR == -1) {
                            componentAddressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            componentAddressR = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexR, 0).address();
                        }
                        long componentAddressS;
                        int columnIndexS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdS);

                        if (columnIndexS == -1) {
                            componentAddressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            componentAddressS = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexS, 0).address();
                        }
                        long componentAddressT;
                        int columnIndexT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdT);

                        if (columnIndexT == -1) {
                            componentAddressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
                        } else {
                            componentAddressT = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexT, 0).address();
                        }
                        long componentAddressU;
                        int columnIndexU = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdU);

                        if (columnIndexU == -1) {
                            componentAddressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
                        } else {
                            componentAddressU = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexU, 0).address();
                        }
                        long componentAddressV;
                        int columnIndexV = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdV);

                        if (columnIndexV == -1) {
                            componentAddressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
                        } else {
                            componentAddressV = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexV, 0).address();
                        }
                        long componentAddressW;
                        int columnIndexW = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdW);

                        if (columnIndexW == -1) {
                            componentAddressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
                        } else {
                            componentAddressW = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexW, 0).address();
                        }
                        long componentAddressX;
                        int columnIndexX = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdX);

                        if (columnIndexX == -1) {
                            componentAddressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
                        } else {
                            componentAddressX = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexX, 0).address();
                        }
                        long componentAddressY;
                        int columnIndexY = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdY);

                        if (columnIndexY == -1) {
                            componentAddressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
                        } else {
                            componentAddressY = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexY, 0).address();
                        }
                        long componentAddressZ;
                        int columnIndexZ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdZ);

                        if (columnIndexZ == -1) {
                            componentAddressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
                        } else {
                            componentAddressZ = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexZ, 0).address();
                        }

                        // The table is locked while the callback runs because every view that came
                        // from a column points straight into this table's storage. If that storage
                        // were restructured while the callback still held the views, their base
                        // addresses would no longer match the entity's data. The unlock sits in a
                        // finally block, so the table is released even if the callback throws. In
                        // that case the ecs_modified_id calls below are skipped, and no change
                        // notification is sent for this insert.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // The cast is unchecked. The view the cache returns for this index and
                            // class must really be of type VA, or a ClassCastException appears
                            // when the callback uses it. The view is then pointed at this entity's
                            // component storage.
                            VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(componentAddressA);

                            VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(componentAddressB);

                            VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(componentAddressC);

                            VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(componentAddressD);

                            VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(componentAddressE);

                            VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(componentAddressF);

                            VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(componentAddressG);

                            VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(componentAddressH);

                            VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(componentAddressI);

                            VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(componentAddressJ);

                            VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(componentAddressK);

                            VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(componentAddressL);

                            VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(componentAddressM);

                            VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(componentAddressN);

                            VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(componentAddressO);

                            VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(componentAddressP);

                            VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentViewQ.setBaseAddress(componentAddressQ);

                            VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentViewR.setBaseAddress(componentAddressR);

                            VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentViewS.setBaseAddress(componentAddressS);

                            VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                            componentViewT.setBaseAddress(componentAddressT);

                            VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
                            componentViewU.setBaseAddress(componentAddressU);

                            VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
                            componentViewV.setBaseAddress(componentAddressV);

                            VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
                            componentViewW.setBaseAddress(componentAddressW);

                            VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
                            componentViewX.setBaseAddress(componentAddressX);

                            VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
                            componentViewY.setBaseAddress(componentAddressY);

                            VZ componentViewZ = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
                            componentViewZ.setBaseAddress(componentAddressZ);

                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modification is signalled only after the unlock. Hooks or observers
                        // triggered here may change the entity's components, and that would
                        // conflict with a locked table. All twenty-six ids are signalled in order
                        // A to Z, whether or not the component was newly added by this call.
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

                        // Returning from inside the arena block closes the arena and skips the
                        // ensure-based path entirely. That path therefore only runs when this one
                        // was not taken.
                        return (T) this;
                    }
                }
            }
        }

        // This path runs when the world is deferred, when the entity has no record, or when its
        // record has no table. The traversal path above was skipped in every one of these cases.
        long componentAddressA;
        long componentAddressB;
        long componentAddressC;
        long componentAddressD;
        long componentAddressE;
        long componentAddressF;
        long componentAddressG;
        long componentAddressH;
        long componentAddressI;
        long componentAddressJ;
        long componentAddressK;
        long componentAddressL;
        long componentAddressM;
        long componentAddressN;
        long componentAddressO;
        long componentAddressP;
        long componentAddressQ;
        long componentAddressR;
        long componentAddressS;
        long componentAddressT;
        long componentAddressU;
        long componentAddressV;
        long componentAddressW;
        long componentAddressX;
        long componentAddressY;
        long componentAddressZ;
        // While deferred, structural changes are queued rather than applied, so ensuring one
        // component does not move the entity and invalidate the address of another. Each address
        // is therefore taken directly from its own ensure call. The size passed comes from the
        // registry entry for the same index and class.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The size is looked up per component because each ensure call must know how much
            // storage to reserve for that id.
            long componentSize = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            componentAddressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            componentAddressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            componentAddressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            componentAddressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            componentAddressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            componentAddressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            componentAddressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            componentAddressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            componentAddressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            componentAddressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            componentAddressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            componentAddressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            componentAddressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            componentAddressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            componentAddressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            componentAddressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            componentAddressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            componentAddressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            componentAddressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            componentAddressT = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            componentAddressU = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            componentAddressV = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            componentAddressW = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            componentAddressX = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            componentAddressY = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, componentSize).address();

            componentSize = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            componentAddressZ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, componentSize).address();
        } else {
            // Outside deferred mode every ecs_ensure_id call can move the entity to a different
            // table, and a move invalidates any component address taken earlier. That is why all
            // twenty-six components are ensured first and their addresses are only read
            // afterwards. If the address of A were kept from its own ensure call, the ensure for B
            // could move the entity and leave A's address pointing at storage the entity no longer
            // uses. The return value of these calls is therefore ignored on purpose.
            long componentSize = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, componentSize);

            componentSize = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, componentSize);

            // Addresses are read only now, after the last ensure call, when the entity has reached
            // its final table and no further move happens before the callback. Do not interleave
            // these reads with the ensure calls above, or earlier addresses may go stale.
            componentAddressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            componentAddressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            componentAddressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            componentAddressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            componentAddressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            componentAddressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            componentAddressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            componentAddressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
            componentAddressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
            componentAddressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
            componentAddressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
            componentAddressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
            componentAddressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
            componentAddressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
            componentAddressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
            componentAddressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
            componentAddressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
            componentAddressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
            componentAddressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
            componentAddressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
            componentAddressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
            componentAddressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
            componentAddressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
            componentAddressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
            componentAddressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
            componentAddressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
        }

        // On this path the callback runs without a table lock, unlike the traversal path. The
        // views point at the addresses gathered above and are only meaningful while the entity
        // stays where those addresses were taken.
        VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        componentViewA.setBaseAddress(componentAddressA);

        VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        componentViewB.setBaseAddress(componentAddressB);

        VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        componentViewC.setBaseAddress(componentAddressC);

        VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        componentViewD.setBaseAddress(componentAddressD);

        VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        componentViewE.setBaseAddress(componentAddressE);

        VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        componentViewF.setBaseAddress(componentAddressF);

        VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        componentViewG.setBaseAddress(componentAddressG);

        VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        componentViewH.setBaseAddress(componentAddressH);

        VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        componentViewI.setBaseAddress(componentAddressI);

        VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentViewJ.setBaseAddress(componentAddressJ);

        VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentViewK.setBaseAddress(componentAddressK);

        VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentViewL.setBaseAddress(componentAddressL);

        VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentViewM.setBaseAddress(componentAddressM);

        VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentViewN.setBaseAddress(componentAddressN);

        VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentViewO.setBaseAddress(componentAddressO);

        VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentViewP.setBaseAddress(componentAddressP);

        VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentViewQ.setBaseAddress(componentAddressQ);

        VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentViewR.setBaseAddress(componentAddressR);

        VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentViewS.setBaseAddress(componentAddressS);

        VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentViewT.setBaseAddress(componentAddressT);

        VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
        componentViewU.setBaseAddress(componentAddressU);

        VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
        componentViewV.setBaseAddress(componentAddressV);

        VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
        componentViewW.setBaseAddress(componentAddressW);

        VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
        componentViewX.setBaseAddress(componentAddressX);

        VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
        componentViewY.setBaseAddress(componentAddressY);

        VZ componentViewZ = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
        componentViewZ.setBaseAddress(componentAddressZ);

        // The callback receives the views in the same A to Z order as the class parameters. The
        // modifications below are signalled only after it returns, so an exception thrown by the
        // callback skips them.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX, componentViewY, componentViewZ);

        // As on the traversal path, every one of the twenty-six ids is signalled as modified, in
        // order A to Z, after the callback has written through the views.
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

        return (T) this;
    }
}
