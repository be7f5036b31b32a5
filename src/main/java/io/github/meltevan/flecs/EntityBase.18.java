package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base class for entity handles in the ECS.
 * <p>
 * This class uses the CRTP (Curiously Recurring Template Pattern) pattern to enable
 * method chaining while preserving the concrete entity type.
 *
 * @param <T> The concrete type of the entity
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds or ensures twenty components on this entity and passes a mutable view of each to the
     * callback in argument order. It then reports each component as modified and returns this
     * entity for chaining. When the world is not deferred and the entity already sits in a table,
     * all missing components are added with a single table move. Otherwise each component is
     * ensured one at a time. The views hold raw addresses into this entity's component storage,
     * and later structural changes can move the entity's row, so they should not be kept past the
     * callback.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView> T insert(
        final Class<?> componentClassA, final Class<?> componentClassB, final Class<?> componentClassC,
        final Class<?> componentClassD, final Class<?> componentClassE, final Class<?> componentClassF,
        final Class<?> componentClassG, final Class<?> componentClassH, final Class<?> componentClassI,
        final Class<?> componentClassJ, final Class<?> componentClassK, final Class<?> componentClassL,
        final Class<?> componentClassM, final Class<?> componentClassN, final Class<?> componentClassO,
        final Class<?> componentClassP, final Class<?> componentClassQ, final Class<?> componentClassR,
        final Class<?> componentClassS, final Class<?> componentClassT,
        final ComponentView20Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT> callback) {
        
        // All twenty ids are resolved up front because the fast path, the fallback and the final
        // modified calls all need them. Each class is first mapped to an index, and the registry
        // lookup takes both the index and the class.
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

        // Fast path: walk the table graph for all components and move the entity with a single commit
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // A zero address means the entity has no record in this world, and the method falls
            // through to the per-component path below.
            MemorySegment entityRecordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            
            if (entityRecordSeg.address() != 0) {
                // The record segment returned from native code has zero length. It is widened to
                // the size of ecs_record_t so the struct accessors can read its table field, and
                // so it can be passed to ecs_commit and ecs_record_get_by_column further down.
                entityRecordSeg = entityRecordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment archetypeSeg = ecs_record_t.table(entityRecordSeg);
                
                // An entity that has a record but no table holds no components yet, and it also
                // takes the per-component path below.
                if (archetypeSeg.address() != 0) {
                    // The confined arena frees the diff, the id slot, the added buffer and the
                    // type struct when this block ends, so ecs_commit must run inside it. The
                    // component addresses point into world storage, not into this arena, so they
                    // stay usable after it closes.
                    try (Arena arena = Arena.ofConfined()) {
                        // One diff struct is shared by all twenty traversals. Its added flags are
                        // read immediately after each call, before the next traversal writes to
                        // it.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // The traversal takes the id by pointer and may write a different id back.
                        // That is why the id lives in a one-slot native buffer and is read back
                        // after every call rather than reused from componentIdA.
                        MemorySegment idSeg = arena.allocate(flecs_h.C_LONG);
                        // There are twenty slots, one per component, so addedCount never exceeds
                        // the buffer, even when all twenty components are new.
                        MemorySegment addedBufferSeg = arena.allocate(flecs_h.C_LONG, 20);
                        int addedCount = 0;

                        // Each traversal starts from the table reached by the previous one, so
                        // after the twentieth step archetypeSeg is a table holding every requested
                        // component. For example, from a table with only A, adding B moves to a
                        // table with A and B, and adding A again stays in that same table.
                        idSeg.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment nextArchetypeA = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        // The id written back by the traversal is the one recorded in the added
                        // list and used for any direct add, not the id that was passed in.
                        long finalComponentIdA = idSeg.get(flecs_h.C_LONG, 0);
                        // A different table means the component is new to the entity and must be
                        // part of the commit. The same table means either the entity already has
                        // it, or the component does not fragment tables, which the diff flags
                        // reveal.
                        if (nextArchetypeA.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // A don't-fragment component leaves the table unchanged, so it is
                            // added to the entity directly here. It is still listed in the added
                            // type handed to ecs_commit, keeping addedCount in step with what was
                            // added.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdA);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdA);
                        }
                        archetypeSeg = nextArchetypeA;
                        // Steps B through T repeat the pattern above. A fragmenting class passed
                        // twice is added only once, because its second traversal finds it already
                        // in the table and puts nothing into the buffer.
                        idSeg.set(flecs_h.C_LONG, 0, componentIdB);
                        MemorySegment nextArchetypeB = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdB = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeB.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdB);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdB);
                        }
                        archetypeSeg = nextArchetypeB;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdC);
                        MemorySegment nextArchetypeC = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdC = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeC.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdC);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdC);
                        }
                        archetypeSeg = nextArchetypeC;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdD);
                        MemorySegment nextArchetypeD = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdD = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeD.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdD);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdD);
                        }
                        archetypeSeg = nextArchetypeD;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdE);
                        MemorySegment nextArchetypeE = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdE = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeE.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdE);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdE);
                        }
                        archetypeSeg = nextArchetypeE;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdF);
                        MemorySegment nextArchetypeF = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdF = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeF.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdF);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdF);
                        }
                        archetypeSeg = nextArchetypeF;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdG);
                        MemorySegment nextArchetypeG = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdG = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeG.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdG);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdG);
                        }
                        archetypeSeg = nextArchetypeG;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdH);
                        MemorySegment nextArchetypeH = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdH = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeH.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdH);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdH);
                        }
                        archetypeSeg = nextArchetypeH;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdI);
                        MemorySegment nextArchetypeI = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdI = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeI.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdI);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdI);
                        }
                        archetypeSeg = nextArchetypeI;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdJ);
                        MemorySegment nextArchetypeJ = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdJ = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeJ.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdJ);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdJ);
                        }
                        archetypeSeg = nextArchetypeJ;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdK);
                        MemorySegment nextArchetypeK = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdK = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeK.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdK);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdK);
                        }
                        archetypeSeg = nextArchetypeK;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdL);
                        MemorySegment nextArchetypeL = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdL = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeL.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdL);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdL);
                        }
                        archetypeSeg = nextArchetypeL;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdM);
                        MemorySegment nextArchetypeM = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdM = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeM.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdM);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdM);
                        }
                        archetypeSeg = nextArchetypeM;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdN);
                        MemorySegment nextArchetypeN = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdN = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeN.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdN);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdN);
                        }
                        archetypeSeg = nextArchetypeN;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdO);
                        MemorySegment nextArchetypeO = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdO = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeO.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdO);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdO);
                        }
                        archetypeSeg = nextArchetypeO;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdP);
                        MemorySegment nextArchetypeP = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdP = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeP.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdP);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdP);
                        }
                        archetypeSeg = nextArchetypeP;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdQ);
                        MemorySegment nextArchetypeQ = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdQ = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeQ.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdQ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdQ);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdQ);
                        }
                        archetypeSeg = nextArchetypeQ;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdR);
                        MemorySegment nextArchetypeR = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdR = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeR.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdR);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdR);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdR);
                        }
                        archetypeSeg = nextArchetypeR;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdS);
                        MemorySegment nextArchetypeS = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdS = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeS.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdS);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdS);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdS);
                        }
                        archetypeSeg = nextArchetypeS;
                        idSeg.set(flecs_h.C_LONG, 0, componentIdT);
                        MemorySegment nextArchetypeT = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), archetypeSeg, idSeg, diffSeg);
                        long finalComponentIdT = idSeg.get(flecs_h.C_LONG, 0);
                        if (nextArchetypeT.address() != archetypeSeg.address()) {
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdT);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, finalComponentIdT);
                            addedBufferSeg.setAtIndex(flecs_h.C_LONG, addedCount++, finalComponentIdT);
                        }
                        // archetypeSeg now names the destination table. The commit, the column
                        // lookups and the lock below all use this table.
                        archetypeSeg = nextArchetypeT;

                        // When every component was already present, nothing is committed and the
                        // entity keeps its current table and row. For example, if the entity
                        // already holds 5 of the 20 and none is don't-fragment, addedCount is 15
                        // and the added type lists those 15 ids in argument order.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            // The type points straight at the arena buffer, and only its first
                            // addedCount entries are meaningful.
                            ecs_type_t.array(typeSeg, addedBufferSeg);
                            ecs_type_t.count(typeSeg, addedCount);
                            // One commit moves the entity straight to the final table and updates
                            // its record in place, instead of passing through each intermediate
                            // table. Nothing is removed, so the removed-type argument is NULL.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, entityRecordSeg, archetypeSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Addresses are read only after the commit. The commit moves the entity to
                        // a row in the destination table, so a pointer taken before it would still
                        // refer to the old table.
                        long addressA;
                        // The column index is looked up in the final table, after the commit. A
                        // result of -1 means the component has no column in that table, as with a
                        // don't-fragment component, so the pointer comes from ecs_get_mut_id.
                        // Otherwise it is read from that column through the record, which the
                        // commit has already pointed at the new row.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdA);
                        if (columnIndexA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            addressA = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexA, 0).address();
                        }
                        long addressB;
                        int columnIndexB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdB);
                        if (columnIndexB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexB, 0).address();
                        }
                        long addressC;
                        int columnIndexC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdC);
                        if (columnIndexC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexC, 0).address();
                        }
                        long addressD;
                        int columnIndexD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdD);
                        if (columnIndexD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexD, 0).address();
                        }
                        long addressE;
                        int columnIndexE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdE);
                        if (columnIndexE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexE, 0).address();
                        }
                        long addressF;
                        int columnIndexF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdF);
                        if (columnIndexF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexF, 0).address();
                        }
                        long addressG;
                        int columnIndexG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdG);
                        if (columnIndexG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexG, 0).address();
                        }
                        long addressH;
                        int columnIndexH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdH);
                        if (columnIndexH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexH, 0).address();
                        }
                        long addressI;
                        int columnIndexI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdI);
                        if (columnIndexI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexI, 0).address();
                        }
                        long addressJ;
                        int columnIndexJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdJ);
                        if (columnIndexJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexJ, 0).address();
                        }
                        long addressK;
                        int columnIndexK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdK);
                        if (columnIndexK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexK, 0).address();
                        }
                        long addressL;
                        int columnIndexL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdL);
                        if (columnIndexL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexL, 0).address();
                        }
                        long addressM;
                        int columnIndexM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdM);
                        if (columnIndexM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexM, 0).address();
                        }
                        long addressN;
                        int columnIndexN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdN);
                        if (columnIndexN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexN, 0).address();
                        }
                        long addressO;
                        int columnIndexO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdO);
                        if (columnIndexO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexO, 0).address();
                        }
                        long addressP;
                        int columnIndexP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdP);
                        if (columnIndexP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexP, 0).address();
                        }
                        long addressQ;
                        int columnIndexQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdQ);
                        if (columnIndexQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexQ, 0).address();
                        }
                        long addressR;
                        int columnIndexR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdR);
                        if (columnIndexR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexR, 0).address();
                        }
                        long addressS;
                        int columnIndexS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdS);
                        if (columnIndexS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexS, 0).address();
                        }
                        long addressT;
                        int columnIndexT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), archetypeSeg, componentIdT);
                        if (columnIndexT == -1) {
                            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
                        } else {
                            addressT = flecs_h.ecs_record_get_by_column(entityRecordSeg, columnIndexT, 0).address();
                        }

                        // Keep the table locked while the callback writes through the views
                        flecs_h.ecs_table_lock(this.world.worldSeg(), archetypeSeg);
                        // The finally block unlocks the table even if the callback throws. In that
                        // case control leaves the method before the modified calls below, so no
                        // component is reported as modified.
                        try {
                            // Each view is taken from the world's view cache by class index and
                            // pointed at this entity's storage for that component before the
                            // callback sees it. The unchecked cast relies on the cache returning
                            // the view type the caller declared for that class.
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
                            final VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentViewR.setBaseAddress(addressR);
                            final VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentViewS.setBaseAddress(addressS);
                            final VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                            componentViewT.setBaseAddress(addressT);
                            // The views are passed in the same order as the class arguments, so
                            // view A belongs to componentClassA and so on.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), archetypeSeg);
                        }

                        // Every component is reported as modified, including ones the entity
                        // already had. These calls run only after the table has been unlocked, and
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
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdQ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdR);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdS);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdT);
                        // Returning here means the per-component path below never runs for an
                        // entity that took the fast path.
                        return (T) this;
                    }
                }
            }
        }

        // Fallback: deferred world, or entity without a record or table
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

        // The deferred check is repeated because this point is also reached from a non-deferred
        // world when the entity had no record or no table.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // Sizes come from the registry so that ecs_ensure_id reserves the right number of
            // bytes for each component. While deferred, the structural change is queued rather
            // than applied, so each pointer is kept as soon as its own ensure call returns.
            final long componentSizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSizeA).address();
            final long componentSizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSizeB).address();
            final long componentSizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSizeC).address();
            final long componentSizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSizeD).address();
            final long componentSizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSizeE).address();
            final long componentSizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSizeF).address();
            final long componentSizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSizeG).address();
            final long componentSizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSizeH).address();
            final long componentSizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSizeI).address();
            final long componentSizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSizeJ).address();
            final long componentSizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSizeK).address();
            final long componentSizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentSizeL).address();
            final long componentSizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentSizeM).address();
            final long componentSizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, componentSizeN).address();
            final long componentSizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, componentSizeO).address();
            final long componentSizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, componentSizeP).address();
            final long componentSizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, componentSizeQ).address();
            final long componentSizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, componentSizeR).address();
            final long componentSizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, componentSizeS).address();
            final long componentSizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, componentSizeT).address();
        } else {
            // Outside deferred mode, each ensure can move the entity to a new table, which leaves
            // pointers fetched earlier on the old one. So all twenty components are ensured first
            // and the addresses are fetched only afterwards, which puts every address in the final
            // table.
            final long componentSizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSizeA);
            final long componentSizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSizeB);
            final long componentSizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSizeC);
            final long componentSizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSizeD);
            final long componentSizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSizeE);
            final long componentSizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSizeF);
            final long componentSizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSizeG);
            final long componentSizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSizeH);
            final long componentSizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSizeI);
            final long componentSizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSizeJ);
            final long componentSizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSizeK);
            final long componentSizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentSizeL);
            final long componentSizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentSizeM);
            final long componentSizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, componentSizeN);
            final long componentSizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, componentSizeO);
            final long componentSizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, componentSizeP);
            final long componentSizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, componentSizeQ);
            final long componentSizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, componentSizeR);
            final long componentSizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, componentSizeS);
            final long componentSizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, componentSizeT);
            // These fetches run only after the last ensure, for the reason above. Interleaving
            // them with the ensure calls would hand the callback addresses into a table the entity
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
        }
        
        // This binds the views the same way as the fast path, but the addresses come from
        // ecs_ensure_id while deferred and from ecs_get_mut_id otherwise.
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
        final VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentViewR.setBaseAddress(addressR);
        final VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentViewS.setBaseAddress(addressS);
        final VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentViewT.setBaseAddress(addressT);
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT);
        // As in the fast path, every component is reported as modified after the callback returns,
        // in argument order, whether or not the entity had it before.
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
        
        // The unchecked cast holds because each concrete entity type passes itself as T.
        return (T) this;
    }

}
