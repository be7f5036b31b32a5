package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The self type T lets insert return the concrete entity subtype, so calls can be chained without
 * casts.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds twenty-eight components to this entity, hands mutable views of them to the callback,
     * and marks them as modified afterwards.
     */
	public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView, VI extends ComponentView,
            VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView,
            VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView,
            VS extends ComponentView, VT extends ComponentView, VU extends ComponentView,
            VV extends ComponentView, VW extends ComponentView, VX extends ComponentView,
            VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView>
    T insert(Class<?> componentA, Class<?> componentB, Class<?> componentC, Class<?> componentD,
             Class<?> componentE, Class<?> componentF, Class<?> componentG, Class<?> componentH,
             Class<?> componentI, Class<?> componentJ, Class<?> componentK, Class<?> componentL,
             Class<?> componentM, Class<?> componentN, Class<?> componentO, Class<?> componentP,
             Class<?> componentQ, Class<?> componentR, Class<?> componentS, Class<?> componentT,
             Class<?> componentU, Class<?> componentV, Class<?> componentW, Class<?> componentX,
             Class<?> componentY, Class<?> componentZ, Class<?> componentAA, Class<?> componentAB,
             ComponentView28Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB> callback) {

        // Every class is resolved to its component index and world id before any branching,
        // because both the fast path and the fallback use these values. The index is also the key
        // for the registry size lookup and the view cache.
        int componentIndexA = ComponentMap.getIndex(componentA);
        long idA = world.componentRegistry().getComponentId(componentIndexA, componentA);
        int componentIndexB = ComponentMap.getIndex(componentB);
        long idB = world.componentRegistry().getComponentId(componentIndexB, componentB);
        int componentIndexC = ComponentMap.getIndex(componentC);
        long idC = world.componentRegistry().getComponentId(componentIndexC, componentC);
        int componentIndexD = ComponentMap.getIndex(componentD);
        long idD = world.componentRegistry().getComponentId(componentIndexD, componentD);
        int componentIndexE = ComponentMap.getIndex(componentE);
        long idE = world.componentRegistry().getComponentId(componentIndexE, componentE);
        int componentIndexF = ComponentMap.getIndex(componentF);
        long idF = world.componentRegistry().getComponentId(componentIndexF, componentF);
        int componentIndexG = ComponentMap.getIndex(componentG);
        long idG = world.componentRegistry().getComponentId(componentIndexG, componentG);
        int componentIndexH = ComponentMap.getIndex(componentH);
        long idH = world.componentRegistry().getComponentId(componentIndexH, componentH);
        int componentIndexI = ComponentMap.getIndex(componentI);
        long idI = world.componentRegistry().getComponentId(componentIndexI, componentI);
        int componentIndexJ = ComponentMap.getIndex(componentJ);
        long idJ = world.componentRegistry().getComponentId(componentIndexJ, componentJ);
        int componentIndexK = ComponentMap.getIndex(componentK);
        long idK = world.componentRegistry().getComponentId(componentIndexK, componentK);
        int componentIndexL = ComponentMap.getIndex(componentL);
        long idL = world.componentRegistry().getComponentId(componentIndexL, componentL);
        int componentIndexM = ComponentMap.getIndex(componentM);
        long idM = world.componentRegistry().getComponentId(componentIndexM, componentM);
        int componentIndexN = ComponentMap.getIndex(componentN);
        long idN = world.componentRegistry().getComponentId(componentIndexN, componentN);
        int componentIndexO = ComponentMap.getIndex(componentO);
        long idO = world.componentRegistry().getComponentId(componentIndexO, componentO);
        int componentIndexP = ComponentMap.getIndex(componentP);
        long idP = world.componentRegistry().getComponentId(componentIndexP, componentP);
        int componentIndexQ = ComponentMap.getIndex(componentQ);
        long idQ = world.componentRegistry().getComponentId(componentIndexQ, componentQ);
        int componentIndexR = ComponentMap.getIndex(componentR);
        long idR = world.componentRegistry().getComponentId(componentIndexR, componentR);
        int componentIndexS = ComponentMap.getIndex(componentS);
        long idS = world.componentRegistry().getComponentId(componentIndexS, componentS);
        int componentIndexT = ComponentMap.getIndex(componentT);
        long idT = world.componentRegistry().getComponentId(componentIndexT, componentT);
        int componentIndexU = ComponentMap.getIndex(componentU);
        long idU = world.componentRegistry().getComponentId(componentIndexU, componentU);
        int componentIndexV = ComponentMap.getIndex(componentV);
        long idV = world.componentRegistry().getComponentId(componentIndexV, componentV);
        int componentIndexW = ComponentMap.getIndex(componentW);
        long idW = world.componentRegistry().getComponentId(componentIndexW, componentW);
        int componentIndexX = ComponentMap.getIndex(componentX);
        long idX = world.componentRegistry().getComponentId(componentIndexX, componentX);
        int componentIndexY = ComponentMap.getIndex(componentY);
        long idY = world.componentRegistry().getComponentId(componentIndexY, componentY);
        int componentIndexZ = ComponentMap.getIndex(componentZ);
        long idZ = world.componentRegistry().getComponentId(componentIndexZ, componentZ);
        int componentIndexAA = ComponentMap.getIndex(componentAA);
        long idAA = world.componentRegistry().getComponentId(componentIndexAA, componentAA);
        int componentIndexAB = ComponentMap.getIndex(componentAB);
        long idAB = world.componentRegistry().getComponentId(componentIndexAB, componentAB);

        // Fast path: walk the table graph directly and commit all additions at once.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // If no record or no table is found, every nested if falls through and the entity is
            // handled by the ensure-based path below.
            MemorySegment ecsRecord = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (ecsRecord.address() != MemorySegment.NULL.address()) {
                // ecs_record_find returns a native pointer as a segment with no usable size.
                // Reinterpreting it to the size of ecs_record_t lets the table field be read and
                // lets the same record be passed to ecs_commit and ecs_record_get_by_column.
                final MemorySegment cachedRecord = ecsRecord.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment table = ecs_record_t.table(cachedRecord);
                if (table.address() != MemorySegment.NULL.address()) {
                    // The confined arena frees diff, addIdSeg, addedArray and the commit type when
                    // the try block ends, including on the return inside it. The views receive raw
                    // long addresses rather than arena segments, so closing the arena does not
                    // affect them. The arena is confined, so everything here must run on the
                    // calling thread.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diff = ecs_table_diff_t.allocate(arena);
                        // addIdSeg is both an input and an output of flecs_table_traverse_add. The
                        // id is written before each call and read back after it, and the read-back
                        // value is what gets recorded and added. It can therefore differ from
                        // idA..idAB. The later column lookups and ecs_modified_id calls still use
                        // the original idA..idAB.
                        MemorySegment addIdSeg = arena.allocate(flecs_h.C_LONG);
                        // Each component adds at most one entry, so 28 slots always suffice and
                        // addedCount ends between 0 and 28.
                        MemorySegment addedArray = arena.allocate(flecs_h.C_LONG, 28);
                        int addedCount = 0;

                        addIdSeg.set(flecs_h.C_LONG, 0, idA);
                        // One diff is shared by all 28 traversals. Its added flags are read only
                        // right after the traversal that filled them, so they describe the current
                        // step alone.
                        MemorySegment nextTableA = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdA = addIdSeg.get(flecs_h.C_LONG, 0);
                        // If the traversal lands on a different table, the id was not yet part of
                        // the entity's type. It is queued in addedArray for the single ecs_commit
                        // below. Passing the same class twice yields the same id, so the second
                        // traversal stays on the same table and the id is not queued twice.
                        if (nextTableA.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdA);
                        } else {
                            // The table is unchanged, so the id is either already on the entity or
                            // does not fragment. Only the second case, flagged by
                            // EcsTableHasDontFragment in the shared diff, is added right away with
                            // ecs_add_id while the entity still sits in its old table. It is also
                            // recorded in addedArray. An id that was already present is skipped
                            // and never reaches the commit.
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdA);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdA);
                            }
                        }
                        // The next traversal starts from this table, so each step sees every id
                        // added by the steps before it. The order A..AB fixes the path taken
                        // through the table graph. The table left in this variable after the last
                        // step is the target of the commit.
                        table = nextTableA;

                        addIdSeg.set(flecs_h.C_LONG, 0, idB);
                        MemorySegment nextTableB = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdB = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableB.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdB);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdB);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdB);
                            }
                        }
                        table = nextTableB;

                        addIdSeg.set(flecs_h.C_LONG, 0, idC);
                        MemorySegment nextTableC = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdC = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableC.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdC);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdC);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdC);
                            }
                        }
                        table = nextTableC;

                        addIdSeg.set(flecs_h.C_LONG, 0, idD);
                        MemorySegment nextTableD = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdD = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableD.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdD);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdD);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdD);
                            }
                        }
                        table = nextTableD;

                        addIdSeg.set(flecs_h.C_LONG, 0, idE);
                        MemorySegment nextTableE = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdE = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableE.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdE);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdE);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdE);
                            }
                        }
                        table = nextTableE;

                        addIdSeg.set(flecs_h.C_LONG, 0, idF);
                        MemorySegment nextTableF = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdF = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableF.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdF);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdF);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdF);
                            }
                        }
                        table = nextTableF;

                        addIdSeg.set(flecs_h.C_LONG, 0, idG);
                        MemorySegment nextTableG = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdG = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableG.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdG);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdG);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdG);
                            }
                        }
                        table = nextTableG;

                        addIdSeg.set(flecs_h.C_LONG, 0, idH);
                        MemorySegment nextTableH = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdH = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableH.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdH);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdH);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdH);
                            }
                        }
                        table = nextTableH;

                        addIdSeg.set(flecs_h.C_LONG, 0, idI);
                        MemorySegment nextTableI = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdI = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableI.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdI);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdI);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdI);
                            }
                        }
                        table = nextTableI;

                        addIdSeg.set(flecs_h.C_LONG, 0, idJ);
                        MemorySegment nextTableJ = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdJ = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableJ.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdJ);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdJ);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdJ);
                            }
                        }
                        table = nextTableJ;

                        addIdSeg.set(flecs_h.C_LONG, 0, idK);
                        MemorySegment nextTableK = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdK = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableK.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdK);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdK);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdK);
                            }
                        }
                        table = nextTableK;

                        addIdSeg.set(flecs_h.C_LONG, 0, idL);
                        MemorySegment nextTableL = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdL = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableL.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdL);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdL);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdL);
                            }
                        }
                        table = nextTableL;

                        addIdSeg.set(flecs_h.C_LONG, 0, idM);
                        MemorySegment nextTableM = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdM = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableM.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdM);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdM);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdM);
                            }
                        }
                        table = nextTableM;

                        addIdSeg.set(flecs_h.C_LONG, 0, idN);
                        MemorySegment nextTableN = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdN = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableN.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdN);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdN);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdN);
                            }
                        }
                        table = nextTableN;

                        addIdSeg.set(flecs_h.C_LONG, 0, idO);
                        MemorySegment nextTableO = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdO = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableO.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdO);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdO);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdO);
                            }
                        }
                        table = nextTableO;

                        addIdSeg.set(flecs_h.C_LONG, 0, idP);
                        MemorySegment nextTableP = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdP = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableP.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdP);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdP);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdP);
                            }
                        }
                        table = nextTableP;

                        addIdSeg.set(flecs_h.C_LONG, 0, idQ);
                        MemorySegment nextTableQ = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdQ = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableQ.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdQ);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdQ);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdQ);
                            }
                        }
                        table = nextTableQ;

                        addIdSeg.set(flecs_h.C_LONG, 0, idR);
                        MemorySegment nextTableR = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdR = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableR.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdR);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdR);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdR);
                            }
                        }
                        table = nextTableR;

                        addIdSeg.set(flecs_h.C_LONG, 0, idS);
                        MemorySegment nextTableS = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdS = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableS.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdS);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdS);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdS);
                            }
                        }
                        table = nextTableS;

                        addIdSeg.set(flecs_h.C_LONG, 0, idT);
                        MemorySegment nextTableT = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdT = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableT.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdT);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdT);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdT);
                            }
                        }
                        table = nextTableT;

                        addIdSeg.set(flecs_h.C_LONG, 0, idU);
                        MemorySegment nextTableU = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdU = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableU.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdU);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdU);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdU);
                            }
                        }
                        table = nextTableU;

                        addIdSeg.set(flecs_h.C_LONG, 0, idV);
                        MemorySegment nextTableV = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdV = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableV.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdV);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdV);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdV);
                            }
                        }
                        table = nextTableV;

                        addIdSeg.set(flecs_h.C_LONG, 0, idW);
                        MemorySegment nextTableW = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdW = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableW.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdW);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdW);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdW);
                            }
                        }
                        table = nextTableW;

                        addIdSeg.set(flecs_h.C_LONG, 0, idX);
                        MemorySegment nextTableX = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdX = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableX.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdX);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdX);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdX);
                            }
                        }
                        table = nextTableX;

                        addIdSeg.set(flecs_h.C_LONG, 0, idY);
                        MemorySegment nextTableY = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdY = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableY.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdY);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdY);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdY);
                            }
                        }
                        table = nextTableY;

                        addIdSeg.set(flecs_h.C_LONG, 0, idZ);
                        MemorySegment nextTableZ = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdZ = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableZ.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdZ);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdZ);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdZ);
                            }
                        }
                        table = nextTableZ;

                        addIdSeg.set(flecs_h.C_LONG, 0, idAA);
                        MemorySegment nextTableAA = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdAA = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableAA.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdAA);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdAA);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdAA);
                            }
                        }
                        table = nextTableAA;

                        addIdSeg.set(flecs_h.C_LONG, 0, idAB);
                        MemorySegment nextTableAB = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, addIdSeg, diff);
                        long addedIdAB = addIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableAB.address() != table.address()) {
                            addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdAB);
                        } else {
                            int flags = ecs_table_diff_t.added_flags(diff);
                            if ((flags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdAB);
                                addedArray.setAtIndex(flecs_h.C_LONG, addedCount++, addedIdAB);
                            }
                        }
                        table = nextTableAB;

                        // The commit happens only if at least one id was queued. When all 28 are
                        // already present, the entity does not move and no add is reported. For
                        // example, if B and C were already on the entity, addedCount is 26 and
                        // only those 26 ids go into the type. Nothing is removed, hence the NULL
                        // final argument.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            // The type's array points at arena memory, so the type is only valid
                            // inside this try block. ecs_commit consumes it here, before the arena
                            // closes.
                            ecs_type_t.array(typeSeg, addedArray);
                            ecs_type_t.count(typeSeg, addedCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, cachedRecord, table, typeSeg, MemorySegment.NULL);
                        }

                        // Column lookups must come after the commit so they are made against the
                        // table the entity ends up in. A column index of -1 means that table has
                        // no data column for the id. The address is then fetched by id through
                        // ecs_get_mut_id. Otherwise it is read directly from the entity's record
                        // for that column.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idA);
                        long addressA;
                        if (columnIndexA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idA);
                        } else {
                            addressA = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexA, 0).address();
                        }
                        int columnIndexB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idB);
                        long addressB;
                        if (columnIndexB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexB, 0).address();
                        }
                        int columnIndexC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idC);
                        long addressC;
                        if (columnIndexC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexC, 0).address();
                        }
                        int columnIndexD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idD);
                        long addressD;
                        if (columnIndexD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexD, 0).address();
                        }
                        int columnIndexE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idE);
                        long addressE;
                        if (columnIndexE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexE, 0).address();
                        }
                        int columnIndexF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idF);
                        long addressF;
                        if (columnIndexF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexF, 0).address();
                        }
                        int columnIndexG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idG);
                        long addressG;
                        if (columnIndexG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexG, 0).address();
                        }
                        int columnIndexH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idH);
                        long addressH;
                        if (columnIndexH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexH, 0).address();
                        }
                        int columnIndexI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idI);
                        long addressI;
                        if (columnIndexI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexI, 0).address();
                        }
                        int columnIndexJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idJ);
                        long addressJ;
                        if (columnIndexJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexJ, 0).address();
                        }
                        int columnIndexK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idK);
                        long addressK;
                        if (columnIndexK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexK, 0).address();
                        }
                        int columnIndexL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idL);
                        long addressL;
                        if (columnIndexL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexL, 0).address();
                        }
                        int columnIndexM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idM);
                        long addressM;
                        if (columnIndexM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexM, 0).address();
                        }
                        int columnIndexN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idN);
                        long addressN;
                        if (columnIndexN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexN, 0).address();
                        }
                        int columnIndexO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idO);
                        long addressO;
                        if (columnIndexO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexO, 0).address();
                        }
                        int columnIndexP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idP);
                        long addressP;
                        if (columnIndexP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexP, 0).address();
                        }
                        int columnIndexQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idQ);
                        long addressQ;
                        if (columnIndexQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexQ, 0).address();
                        }
                        int columnIndexR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idR);
                        long addressR;
                        if (columnIndexR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexR, 0).address();
                        }
                        int columnIndexS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idS);
                        long addressS;
                        if (columnIndexS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexS, 0).address();
                        }
                        int columnIndexT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idT);
                        long addressT;
                        if (columnIndexT == -1) {
                            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idT);
                        } else {
                            addressT = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexT, 0).address();
                        }
                        int columnIndexU = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idU);
                        long addressU;
                        if (columnIndexU == -1) {
                            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idU);
                        } else {
                            addressU = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexU, 0).address();
                        }
                        int columnIndexV = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idV);
                        long addressV;
                        if (columnIndexV == -1) {
                            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idV);
                        } else {
                            addressV = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexV, 0).address();
                        }
                        int columnIndexW = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idW);
                        long addressW;
                        if (columnIndexW == -1) {
                            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idW);
                        } else {
                            addressW = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexW, 0).address();
                        }
                        int columnIndexX = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idX);
                        long addressX;
                        if (columnIndexX == -1) {
                            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idX);
                        } else {
                            addressX = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexX, 0).address();
                        }
                        int columnIndexY = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idY);
                        long addressY;
                        if (columnIndexY == -1) {
                            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idY);
                        } else {
                            addressY = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexY, 0).address();
                        }
                        int columnIndexZ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idZ);
                        long addressZ;
                        if (columnIndexZ == -1) {
                            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idZ);
                        } else {
                            addressZ = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexZ, 0).address();
                        }
                        int columnIndexAA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idAA);
                        long addressAA;
                        if (columnIndexAA == -1) {
                            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idAA);
                        } else {
                            addressAA = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexAA, 0).address();
                        }
                        int columnIndexAB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, idAB);
                        long addressAB;
                        if (columnIndexAB == -1) {
                            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idAB);
                        } else {
                            addressAB = flecs_h.ecs_record_get_by_column(cachedRecord, columnIndexAB, 0).address();
                        }

                        // The target table stays locked only while the views are live. Their base
                        // addresses point straight into its storage, and moving the entity's row
                        // would leave them dangling. The finally block unlocks the table even if
                        // the callback throws. In that case the ecs_modified_id calls below are
                        // skipped and the exception propagates after the arena closes.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), table);
                        try {
                            // The casts to VA..VAB are unchecked. If a type parameter does not
                            // match the view the cache returns for the class, the error appears
                            // only where the callback uses the view. Views come from the world's
                            // view cache keyed by component index. Passing the same class twice
                            // therefore looks up the same entry.
                            VA viewA = (VA) world.viewCache().getComponentMutView(componentIndexA, componentA);
                            viewA.setBaseAddress(addressA);
                            VB viewB = (VB) world.viewCache().getComponentMutView(componentIndexB, componentB);
                            viewB.setBaseAddress(addressB);
                            VC viewC = (VC) world.viewCache().getComponentMutView(componentIndexC, componentC);
                            viewC.setBaseAddress(addressC);
                            VD viewD = (VD) world.viewCache().getComponentMutView(componentIndexD, componentD);
                            viewD.setBaseAddress(addressD);
                            VE viewE = (VE) world.viewCache().getComponentMutView(componentIndexE, componentE);
                            viewE.setBaseAddress(addressE);
                            VF viewF = (VF) world.viewCache().getComponentMutView(componentIndexF, componentF);
                            viewF.setBaseAddress(addressF);
                            VG viewG = (VG) world.viewCache().getComponentMutView(componentIndexG, componentG);
                            viewG.setBaseAddress(addressG);
                            VH viewH = (VH) world.viewCache().getComponentMutView(componentIndexH, componentH);
                            viewH.setBaseAddress(addressH);
                            VI viewI = (VI) world.viewCache().getComponentMutView(componentIndexI, componentI);
                            viewI.setBaseAddress(addressI);
                            VJ viewJ = (VJ) world.viewCache().getComponentMutView(componentIndexJ, componentJ);
                            viewJ.setBaseAddress(addressJ);
                            VK viewK = (VK) world.viewCache().getComponentMutView(componentIndexK, componentK);
                            viewK.setBaseAddress(addressK);
                            VL viewL = (VL) world.viewCache().getComponentMutView(componentIndexL, componentL);
                            viewL.setBaseAddress(addressL);
                            VM viewM = (VM) world.viewCache().getComponentMutView(componentIndexM, componentM);
                            viewM.setBaseAddress(addressM);
                            VN viewN = (VN) world.viewCache().getComponentMutView(componentIndexN, componentN);
                            viewN.setBaseAddress(addressN);
                            VO viewO = (VO) world.viewCache().getComponentMutView(componentIndexO, componentO);
                            viewO.setBaseAddress(addressO);
                            VP viewP = (VP) world.viewCache().getComponentMutView(componentIndexP, componentP);
                            viewP.setBaseAddress(addressP);
                            VQ viewQ = (VQ) world.viewCache().getComponentMutView(componentIndexQ, componentQ);
                            viewQ.setBaseAddress(addressQ);
                            VR viewR = (VR) world.viewCache().getComponentMutView(componentIndexR, componentR);
                            viewR.setBaseAddress(addressR);
                            VS viewS = (VS) world.viewCache().getComponentMutView(componentIndexS, componentS);
                            viewS.setBaseAddress(addressS);
                            VT viewT = (VT) world.viewCache().getComponentMutView(componentIndexT, componentT);
                            viewT.setBaseAddress(addressT);
                            VU viewU = (VU) world.viewCache().getComponentMutView(componentIndexU, componentU);
                            viewU.setBaseAddress(addressU);
                            VV viewV = (VV) world.viewCache().getComponentMutView(componentIndexV, componentV);
                            viewV.setBaseAddress(addressV);
                            VW viewW = (VW) world.viewCache().getComponentMutView(componentIndexW, componentW);
                            viewW.setBaseAddress(addressW);
                            VX viewX = (VX) world.viewCache().getComponentMutView(componentIndexX, componentX);
                            viewX.setBaseAddress(addressX);
                            VY viewY = (VY) world.viewCache().getComponentMutView(componentIndexY, componentY);
                            viewY.setBaseAddress(addressY);
                            VZ viewZ = (VZ) world.viewCache().getComponentMutView(componentIndexZ, componentZ);
                            viewZ.setBaseAddress(addressZ);
                            VAA viewAA = (VAA) world.viewCache().getComponentMutView(componentIndexAA, componentAA);
                            viewAA.setBaseAddress(addressAA);
                            VAB viewAB = (VAB) world.viewCache().getComponentMutView(componentIndexAB, componentAB);
                            viewAB.setBaseAddress(addressAB);

                            // Mutations the callback makes through the views write directly into
                            // component storage. The views are only bound to these addresses for
                            // the duration of this call.
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB);

                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), table);
                        }

                        // The modified notifications are sent after the table is unlocked and only
                        // once the callback has returned normally. They use the original ids, in
                        // A..AB order.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idH);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idI);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idJ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idK);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idL);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idM);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idN);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idO);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idQ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idR);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idS);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idT);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idU);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idV);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idW);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idX);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idY);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idZ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idAA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), id, idAB);

                        // The return happens inside the try, so the confined arena is closed after
                        // the commit, the callback and all notifications have finished.
                        return (T) this;
                    }
                }
            }
        }
        // This path is reached when the world is deferred, when the entity has no record, or when
        // its record has no table. The addresses are declared here so both branches below can
        // assign them before the shared view setup.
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

        // This repeats the deferral check from the fast path, so the branch also holds for
        // entities that reach here only because their record or table was NULL. While deferred,
        // the address returned by each ecs_ensure_id is used as is. Nothing below locks a table,
        // unlike the fast path.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The size registered for each component is passed to ecs_ensure_id, so storage is
            // sized from the registry rather than from the view.
            long sizeA = this.world.componentRegistry().getComponent(componentIndexA, componentA).size();
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idA, sizeA).address();

            long sizeB = this.world.componentRegistry().getComponent(componentIndexB, componentB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idB, sizeB).address();

            long sizeC = this.world.componentRegistry().getComponent(componentIndexC, componentC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idC, sizeC).address();

            long sizeD = this.world.componentRegistry().getComponent(componentIndexD, componentD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idD, sizeD).address();

            long sizeE = this.world.componentRegistry().getComponent(componentIndexE, componentE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idE, sizeE).address();

            long sizeF = this.world.componentRegistry().getComponent(componentIndexF, componentF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idF, sizeF).address();

            long sizeG = this.world.componentRegistry().getComponent(componentIndexG, componentG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idG, sizeG).address();

            long sizeH = this.world.componentRegistry().getComponent(componentIndexH, componentH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idH, sizeH).address();

            long sizeI = this.world.componentRegistry().getComponent(componentIndexI, componentI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idI, sizeI).address();

            long sizeJ = this.world.componentRegistry().getComponent(componentIndexJ, componentJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idJ, sizeJ).address();

            long sizeK = this.world.componentRegistry().getComponent(componentIndexK, componentK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idK, sizeK).address();

            long sizeL = this.world.componentRegistry().getComponent(componentIndexL, componentL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idL, sizeL).address();

            long sizeM = this.world.componentRegistry().getComponent(componentIndexM, componentM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idM, sizeM).address();

            long sizeN = this.world.componentRegistry().getComponent(componentIndexN, componentN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idN, sizeN).address();

            long sizeO = this.world.componentRegistry().getComponent(componentIndexO, componentO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idO, sizeO).address();

            long sizeP = this.world.componentRegistry().getComponent(componentIndexP, componentP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idP, sizeP).address();

            long sizeQ = this.world.componentRegistry().getComponent(componentIndexQ, componentQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idQ, sizeQ).address();

            long sizeR = this.world.componentRegistry().getComponent(componentIndexR, componentR).size();
            addressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idR, sizeR).address();

            long sizeS = this.world.componentRegistry().getComponent(componentIndexS, componentS).size();
            addressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idS, sizeS).address();

            long sizeT = this.world.componentRegistry().getComponent(componentIndexT, componentT).size();
            addressT = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idT, sizeT).address();

            long sizeU = this.world.componentRegistry().getComponent(componentIndexU, componentU).size();
            addressU = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idU, sizeU).address();

            long sizeV = this.world.componentRegistry().getComponent(componentIndexV, componentV).size();
            addressV = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idV, sizeV).address();

            long sizeW = this.world.componentRegistry().getComponent(componentIndexW, componentW).size();
            addressW = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idW, sizeW).address();

            long sizeX = this.world.componentRegistry().getComponent(componentIndexX, componentX).size();
            addressX = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idX, sizeX).address();

            long sizeY = this.world.componentRegistry().getComponent(componentIndexY, componentY).size();
            addressY = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idY, sizeY).address();

            long sizeZ = this.world.componentRegistry().getComponent(componentIndexZ, componentZ).size();
            addressZ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idZ, sizeZ).address();

            long sizeAA = this.world.componentRegistry().getComponent(componentIndexAA, componentAA).size();
            addressAA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idAA, sizeAA).address();

            long sizeAB = this.world.componentRegistry().getComponent(componentIndexAB, componentAB).size();
            addressAB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idAB, sizeAB).address();
        } else {
            // Every ensure runs before any address is read. Each ecs_ensure_id may move the entity
            // to a new table, and an address taken after an earlier ensure could point into the
            // table the entity has since left. Reading all 28 addresses with ecs_get_mut_id after
            // the last ensure puts them all in the final storage.
            long sizeA = this.world.componentRegistry().getComponent(componentIndexA, componentA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idA, sizeA);

            long sizeB = this.world.componentRegistry().getComponent(componentIndexB, componentB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idB, sizeB);

            long sizeC = this.world.componentRegistry().getComponent(componentIndexC, componentC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idC, sizeC);

            long sizeD = this.world.componentRegistry().getComponent(componentIndexD, componentD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idD, sizeD);

            long sizeE = this.world.componentRegistry().getComponent(componentIndexE, componentE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idE, sizeE);

            long sizeF = this.world.componentRegistry().getComponent(componentIndexF, componentF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idF, sizeF);

            long sizeG = this.world.componentRegistry().getComponent(componentIndexG, componentG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idG, sizeG);

            long sizeH = this.world.componentRegistry().getComponent(componentIndexH, componentH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idH, sizeH);

            long sizeI = this.world.componentRegistry().getComponent(componentIndexI, componentI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idI, sizeI);

            long sizeJ = this.world.componentRegistry().getComponent(componentIndexJ, componentJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idJ, sizeJ);

            long sizeK = this.world.componentRegistry().getComponent(componentIndexK, componentK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idK, sizeK);

            long sizeL = this.world.componentRegistry().getComponent(componentIndexL, componentL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idL, sizeL);

            long sizeM = this.world.componentRegistry().getComponent(componentIndexM, componentM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idM, sizeM);

            long sizeN = this.world.componentRegistry().getComponent(componentIndexN, componentN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idN, sizeN);

            long sizeO = this.world.componentRegistry().getComponent(componentIndexO, componentO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idO, sizeO);

            long sizeP = this.world.componentRegistry().getComponent(componentIndexP, componentP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idP, sizeP);

            long sizeQ = this.world.componentRegistry().getComponent(componentIndexQ, componentQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idQ, sizeQ);

            long sizeR = this.world.componentRegistry().getComponent(componentIndexR, componentR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idR, sizeR);

            long sizeS = this.world.componentRegistry().getComponent(componentIndexS, componentS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idS, sizeS);

            long sizeT = this.world.componentRegistry().getComponent(componentIndexT, componentT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idT, sizeT);

            long sizeU = this.world.componentRegistry().getComponent(componentIndexU, componentU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idU, sizeU);

            long sizeV = this.world.componentRegistry().getComponent(componentIndexV, componentV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idV, sizeV);

            long sizeW = this.world.componentRegistry().getComponent(componentIndexW, componentW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idW, sizeW);

            long sizeX = this.world.componentRegistry().getComponent(componentIndexX, componentX).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idX, sizeX);

            long sizeY = this.world.componentRegistry().getComponent(componentIndexY, componentY).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idY, sizeY);

            long sizeZ = this.world.componentRegistry().getComponent(componentIndexZ, componentZ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idZ, sizeZ);

            long sizeAA = this.world.componentRegistry().getComponent(componentIndexAA, componentAA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idAA, sizeAA);

            long sizeAB = this.world.componentRegistry().getComponent(componentIndexAB, componentAB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, idAB, sizeAB);

            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idA);
            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idB);
            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idC);
            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idD);
            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idE);
            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idF);
            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idG);
            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idH);
            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idI);
            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idJ);
            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idK);
            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idL);
            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idM);
            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idN);
            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idO);
            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idP);
            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idQ);
            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idR);
            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idS);
            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idT);
            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idU);
            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idV);
            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idW);
            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idX);
            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idY);
            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idZ);
            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idAA);
            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, idAB);
        }
        // The views are bound to the addresses gathered above, with the same unchecked casts as
        // the fast path. No table lock is taken, so the callback holds raw addresses with nothing
        // preventing the entity from being moved.
        VA viewA = (VA) world.viewCache().getComponentMutView(componentIndexA, componentA);
        viewA.setBaseAddress(addressA);
        VB viewB = (VB) world.viewCache().getComponentMutView(componentIndexB, componentB);
        viewB.setBaseAddress(addressB);
        VC viewC = (VC) world.viewCache().getComponentMutView(componentIndexC, componentC);
        viewC.setBaseAddress(addressC);
        VD viewD = (VD) world.viewCache().getComponentMutView(componentIndexD, componentD);
        viewD.setBaseAddress(addressD);
        VE viewE = (VE) world.viewCache().getComponentMutView(componentIndexE, componentE);
        viewE.setBaseAddress(addressE);
        VF viewF = (VF) world.viewCache().getComponentMutView(componentIndexF, componentF);
        viewF.setBaseAddress(addressF);
        VG viewG = (VG) world.viewCache().getComponentMutView(componentIndexG, componentG);
        viewG.setBaseAddress(addressG);
        VH viewH = (VH) world.viewCache().getComponentMutView(componentIndexH, componentH);
        viewH.setBaseAddress(addressH);
        VI viewI = (VI) world.viewCache().getComponentMutView(componentIndexI, componentI);
        viewI.setBaseAddress(addressI);
        VJ viewJ = (VJ) world.viewCache().getComponentMutView(componentIndexJ, componentJ);
        viewJ.setBaseAddress(addressJ);
        VK viewK = (VK) world.viewCache().getComponentMutView(componentIndexK, componentK);
        viewK.setBaseAddress(addressK);
        VL viewL = (VL) world.viewCache().getComponentMutView(componentIndexL, componentL);
        viewL.setBaseAddress(addressL);
        VM viewM = (VM) world.viewCache().getComponentMutView(componentIndexM, componentM);
        viewM.setBaseAddress(addressM);
        VN viewN = (VN) world.viewCache().getComponentMutView(componentIndexN, componentN);
        viewN.setBaseAddress(addressN);
        VO viewO = (VO) world.viewCache().getComponentMutView(componentIndexO, componentO);
        viewO.setBaseAddress(addressO);
        VP viewP = (VP) world.viewCache().getComponentMutView(componentIndexP, componentP);
        viewP.setBaseAddress(addressP);
        VQ viewQ = (VQ) world.viewCache().getComponentMutView(componentIndexQ, componentQ);
        viewQ.setBaseAddress(addressQ);
        VR viewR = (VR) world.viewCache().getComponentMutView(componentIndexR, componentR);
        viewR.setBaseAddress(addressR);
        VS viewS = (VS) world.viewCache().getComponentMutView(componentIndexS, componentS);
        viewS.setBaseAddress(addressS);
        VT viewT = (VT) world.viewCache().getComponentMutView(componentIndexT, componentT);
        viewT.setBaseAddress(addressT);
        VU viewU = (VU) world.viewCache().getComponentMutView(componentIndexU, componentU);
        viewU.setBaseAddress(addressU);
        VV viewV = (VV) world.viewCache().getComponentMutView(componentIndexV, componentV);
        viewV.setBaseAddress(addressV);
        VW viewW = (VW) world.viewCache().getComponentMutView(componentIndexW, componentW);
        viewW.setBaseAddress(addressW);
        VX viewX = (VX) world.viewCache().getComponentMutView(componentIndexX, componentX);
        viewX.setBaseAddress(addressX);
        VY viewY = (VY) world.viewCache().getComponentMutView(componentIndexY, componentY);
        viewY.setBaseAddress(addressY);
        VZ viewZ = (VZ) world.viewCache().getComponentMutView(componentIndexZ, componentZ);
        viewZ.setBaseAddress(addressZ);
        VAA viewAA = (VAA) world.viewCache().getComponentMutView(componentIndexAA, componentAA);
        viewAA.setBaseAddress(addressAA);
        VAB viewAB = (VAB) world.viewCache().getComponentMutView(componentIndexAB, componentAB);
        viewAB.setBaseAddress(addressAB);

        // If the callback throws, none of the ecs_modified_id calls below run. Any components
        // already ensured stay on the entity.
        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB);

        // Each component is marked modified after the callback, in A..AB order. This happens
        // whether or not the world is deferred.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idH);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idI);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idJ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idK);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idL);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idM);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idN);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idO);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idP);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idQ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idR);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idS);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idT);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idU);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idV);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idW);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idX);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idY);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idZ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idAA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, idAB);

        return (T) this;
    }

}
