package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The class is generic over its own subclass so that insert can return the concrete entity type
 * for chaining. The unchecked cast in each return holds only if every subclass passes itself as T.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Adds components of 32 classes to the entity and then calls a callback with a mutable view for each of them.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView, VAF extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT, Class<?> componentClassU, Class<?> componentClassV, Class<?> componentClassW, Class<?> componentClassX, Class<?> componentClassY, Class<?> componentClassZ, Class<?> componentClassAA, Class<?> componentClassAB, Class<?> componentClassAC, Class<?> componentClassAD, Class<?> componentClassAE, Class<?> componentClassAF, ComponentView32Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE, VAF> callback) {
        // Each class is resolved to an index once, and that index travels with the class to the
        // registry and the view cache. All 32 ids and indices are computed before either path
        // runs, since both paths use every one of them.
        int compIndexA = ComponentMap.getIndex(componentClassA);
        long typeIdA = world.componentRegistry().getComponentId(compIndexA, componentClassA);
        int compIndexB = ComponentMap.getIndex(componentClassB);
        long typeIdB = world.componentRegistry().getComponentId(compIndexB, componentClassB);
        int compIndexC = ComponentMap.getIndex(componentClassC);
        long typeIdC = world.componentRegistry().getComponentId(compIndexC, componentClassC);
        int compIndexD = ComponentMap.getIndex(componentClassD);
        long typeIdD = world.componentRegistry().getComponentId(compIndexD, componentClassD);
        int compIndexE = ComponentMap.getIndex(componentClassE);
        long typeIdE = world.componentRegistry().getComponentId(compIndexE, componentClassE);
        int compIndexF = ComponentMap.getIndex(componentClassF);
        long typeIdF = world.componentRegistry().getComponentId(compIndexF, componentClassF);
        int compIndexG = ComponentMap.getIndex(componentClassG);
        long typeIdG = world.componentRegistry().getComponentId(compIndexG, componentClassG);
        int compIndexH = ComponentMap.getIndex(componentClassH);
        long typeIdH = world.componentRegistry().getComponentId(compIndexH, componentClassH);
        int compIndexI = ComponentMap.getIndex(componentClassI);
        long typeIdI = world.componentRegistry().getComponentId(compIndexI, componentClassI);
        int compIndexJ = ComponentMap.getIndex(componentClassJ);
        long typeIdJ = world.componentRegistry().getComponentId(compIndexJ, componentClassJ);
        int compIndexK = ComponentMap.getIndex(componentClassK);
        long typeIdK = world.componentRegistry().getComponentId(compIndexK, componentClassK);
        int compIndexL = ComponentMap.getIndex(componentClassL);
        long typeIdL = world.componentRegistry().getComponentId(compIndexL, componentClassL);
        int compIndexM = ComponentMap.getIndex(componentClassM);
        long typeIdM = world.componentRegistry().getComponentId(compIndexM, componentClassM);
        int compIndexN = ComponentMap.getIndex(componentClassN);
        long typeIdN = world.componentRegistry().getComponentId(compIndexN, componentClassN);
        int compIndexO = ComponentMap.getIndex(componentClassO);
        long typeIdO = world.componentRegistry().getComponentId(compIndexO, componentClassO);
        int compIndexP = ComponentMap.getIndex(componentClassP);
        long typeIdP = world.componentRegistry().getComponentId(compIndexP, componentClassP);
        int compIndexQ = ComponentMap.getIndex(componentClassQ);
        long typeIdQ = world.componentRegistry().getComponentId(compIndexQ, componentClassQ);
        int compIndexR = ComponentMap.getIndex(componentClassR);
        long typeIdR = world.componentRegistry().getComponentId(compIndexR, componentClassR);
        int compIndexS = ComponentMap.getIndex(componentClassS);
        long typeIdS = world.componentRegistry().getComponentId(compIndexS, componentClassS);
        int compIndexT = ComponentMap.getIndex(componentClassT);
        long typeIdT = world.componentRegistry().getComponentId(compIndexT, componentClassT);
        int compIndexU = ComponentMap.getIndex(componentClassU);
        long typeIdU = world.componentRegistry().getComponentId(compIndexU, componentClassU);
        int compIndexV = ComponentMap.getIndex(componentClassV);
        long typeIdV = world.componentRegistry().getComponentId(compIndexV, componentClassV);
        int compIndexW = ComponentMap.getIndex(componentClassW);
        long typeIdW = world.componentRegistry().getComponentId(compIndexW, componentClassW);
        int compIndexX = ComponentMap.getIndex(componentClassX);
        long typeIdX = world.componentRegistry().getComponentId(compIndexX, componentClassX);
        int compIndexY = ComponentMap.getIndex(componentClassY);
        long typeIdY = world.componentRegistry().getComponentId(compIndexY, componentClassY);
        int compIndexZ = ComponentMap.getIndex(componentClassZ);
        long typeIdZ = world.componentRegistry().getComponentId(compIndexZ, componentClassZ);
        int compIndexAA = ComponentMap.getIndex(componentClassAA);
        long typeIdAA = world.componentRegistry().getComponentId(compIndexAA, componentClassAA);
        int compIndexAB = ComponentMap.getIndex(componentClassAB);
        long typeIdAB = world.componentRegistry().getComponentId(compIndexAB, componentClassAB);
        int compIndexAC = ComponentMap.getIndex(componentClassAC);
        long typeIdAC = world.componentRegistry().getComponentId(compIndexAC, componentClassAC);
        int compIndexAD = ComponentMap.getIndex(componentClassAD);
        long typeIdAD = world.componentRegistry().getComponentId(compIndexAD, componentClassAD);
        int compIndexAE = ComponentMap.getIndex(componentClassAE);
        long typeIdAE = world.componentRegistry().getComponentId(compIndexAE, componentClassAE);
        int compIndexAF = ComponentMap.getIndex(componentClassAF);
        long typeIdAF = world.componentRegistry().getComponentId(compIndexAF, componentClassAF);
        // These variables are declared without values. Java's definite-assignment rule then
        // requires every path to set all 32 before the shared view block reads them. The fast path
        // returns before that block, so the block only ever sees addresses set by the ensure
        // paths.
        long addressA, addressB, addressC, addressD, addressE, addressF, addressG, addressH, addressI, addressJ, addressK, addressL, addressM, addressN, addressO, addressP, addressQ, addressR, addressS, addressT, addressU, addressV, addressW, addressX, addressY, addressZ, addressAA, addressAB, addressAC, addressAD, addressAE, addressAF;

        // Fast path: walk the table graph for all components and move the entity in one commit
        if(!flecs_h.ecs_is_deferred(world.worldSeg())) {
            // A zero address means the world holds no record for this entity. The method then
            // skips the fast path and falls through to the ecs_ensure_id path below.
            MemorySegment record = flecs_h.ecs_record_find(world.worldSeg(), this.id);
            if(record.address() != 0) {
                // ecs_record_find returns the pointer as a zero-length segment, which is how the
                // foreign function API exposes raw pointers. Reinterpreting it to the byte size of
                // ecs_record_t lets the generated accessor on the next line read the table field;
                // without it, that read fails its bounds check. The same reinterpreted record is
                // reused after ecs_commit to read column data, so it must keep pointing at this
                // entity's record.
                record = record.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment table = ecs_record_t.table(record);
                // An entity whose record has no table also falls through to the ensure path.
                if(table.address() != 0) {
                    // Everything allocated in this arena is freed when the try block exits: diff,
                    // idPtr, added and typePtr. That includes exit through the return at its end,
                    // so none of it may be referenced after the block. The component addresses
                    // handed to the views come from entity storage, not from this arena, so they
                    // are unaffected by closing it.
                    try (Arena arena = Arena.ofConfined()) {
                        // One diff buffer is shared by all 32 traversals. Its added_flags are read
                        // right after the call that filled them, before the next step's call can
                        // change them, so each flag test concerns only the component of its own
                        // step.
                        MemorySegment diff = ecs_table_diff_t.allocate(arena);
                        // idPtr is passed by address because the traversal call can hand back a
                        // different id than the one it was given. Each step writes its typeId in,
                        // makes the call, then reads the result back into idResult. That read-back
                        // id, not the typeId, is what goes into added and into ecs_add_id. The
                        // typeId is still what the column lookups and ecs_modified_id use below.
                        MemorySegment idPtr = arena.allocate(flecs_h.C_LONG);
                        // This buffer has room for exactly 32 ids. Each of the 32 steps records at
                        // most one id, so addedCount ends between 0 and 32 and every setAtIndex
                        // stays in bounds. Adding a component parameter means growing this
                        // allocation as well.
                        MemorySegment added = arena.allocate(flecs_h.C_LONG, 32);
                        // addedCount is both the write position in added and the count given to
                        // the commit type. The post-increment inside each setAtIndex keeps the two
                        // in step.
                        int addedCount = 0;
                        // A component that doesn't fragment leaves the table unchanged and is added directly
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdA);
                        // This call walks the table graph to find the destination table and fills
                        // diff. The entity itself stays where it is until ecs_commit, apart from
                        // any DontFragment component added in the branch below.
                        MemorySegment result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        // The id must be read back before the next step writes idPtr again; a
                        // later read would return the next component's id instead.
                        long idResultA = idPtr.get(flecs_h.C_LONG, 0);
                        // A different destination table means the component is new and
                        // fragmenting. Its id is only recorded here; the entity does not move
                        // until the single ecs_commit below. When the table is unchanged and the
                        // DontFragment flag is clear, the component is already on the entity and
                        // nothing is recorded. For a fragmenting class passed twice, the second
                        // step therefore finds the table already holding it and adds no duplicate
                        // id.
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultA);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // A component that does not fragment leaves the table unchanged, so
                            // the commit alone would not store it. It is added at once, while the
                            // entity is still in its original table. It is still listed in added,
                            // so addedCount becomes non-zero and the commit runs even when this is
                            // the only new component.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultA);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultA);
                        }
                        // Each step starts from the table the previous step reached. After the
                        // last step, table is therefore the destination holding all 32 components.
                        // Skipping or reordering this assignment in any step would make the commit
                        // target a table that lacks earlier components.
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdB);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultB = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultB);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultB);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultB);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdC);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultC = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultC);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultC);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultC);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdD);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultD = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultD);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultD);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultD);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdE);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultE = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultE);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultE);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultE);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdF);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultF = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultF);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultF);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultF);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdG);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultG = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultG);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultG);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultG);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdH);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultH = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultH);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultH);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultH);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdI);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultI = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultI);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultI);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultI);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdJ);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultJ = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultJ);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultJ);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultJ);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdK);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultK = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultK);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultK);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultK);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdL);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultL = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultL);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultL);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultL);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdM);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultM = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultM);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultM);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultM);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdN);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultN = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultN);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultN);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultN);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdO);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultO = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultO);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultO);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultO);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdP);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultP = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultP);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultP);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultP);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdQ);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultQ = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultQ);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultQ);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultQ);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdR);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultR = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultR);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultR);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultR);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdS);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultS = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultS);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultS);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultS);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdT);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultT = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultT);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultT);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultT);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdU);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultU = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultU);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultU);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultU);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdV);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultV = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultV);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultV);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultV);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdW);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultW = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultW);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultW);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultW);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdX);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultX = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultX);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultX);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultX);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdY);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultY = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultY);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultY);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultY);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdZ);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultZ = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultZ);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultZ);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultZ);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdAA);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultAA = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAA);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultAA);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAA);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdAB);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultAB = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAB);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultAB);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAB);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdAC);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultAC = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAC);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultAC);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAC);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdAD);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultAD = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAD);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultAD);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAD);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdAE);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultAE = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAE);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultAE);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAE);
                        }
                        table = result;
                        idPtr.set(flecs_h.C_LONG, 0L, typeIdAF);
                        result = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), table, idPtr, diff);
                        long idResultAF = idPtr.get(flecs_h.C_LONG, 0);
                        if (result.address() != table.address()) {
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAF);
                        } else if ((ecs_table_diff_t.added_flags(diff) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idResultAF);
                            added.setAtIndex(flecs_h.C_LONG, addedCount++, idResultAF);
                        }
                        table = result;
                        // When every component was already present, addedCount stays 0 and no
                        // commit happens. In that case table still equals the entity's original
                        // table. The addresses below are then read from where the components
                        // already live, and existing values are kept.
                        if(addedCount > 0) {
                            // typePtr wraps the added buffer as an ecs_type_t. Its array points
                            // into arena memory, so the commit that reads it must stay inside this
                            // try block.
                            MemorySegment typePtr = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typePtr, added);
                            // The count must match the number of ids actually written to added.
                            // For example, if 30 of the 32 components are new and fragment, and 2
                            // are already on the entity, addedCount is 30. The type then lists
                            // those 30 ids, in parameter order.
                            ecs_type_t.count(typePtr, addedCount);
                            // A single commit moves the entity straight to the final table instead
                            // of once per component. Every address below is read after this call,
                            // through the same record. Reading column data before the commit would
                            // give pointers into the table the entity has just left. The last
                            // argument passes no removed type.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, record, table, typePtr, MemorySegment.NULL);
                        }
                        // Components without a table column are looked up through the world
                        int index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdA);
                        if(index == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdA);
                        } else {
                            // The record was updated by the commit, so this read yields the
                            // component's address in the entity's current table and row.
                            addressA = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdB);
                        if(index == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdC);
                        if(index == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdD);
                        if(index == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdE);
                        if(index == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdF);
                        if(index == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdG);
                        if(index == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdH);
                        if(index == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdI);
                        if(index == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdJ);
                        if(index == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdK);
                        if(index == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdL);
                        if(index == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdM);
                        if(index == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdN);
                        if(index == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdO);
                        if(index == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdP);
                        if(index == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdQ);
                        if(index == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdR);
                        if(index == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdS);
                        if(index == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdT);
                        if(index == -1) {
                            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdT);
                        } else {
                            addressT = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdU);
                        if(index == -1) {
                            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdU);
                        } else {
                            addressU = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdV);
                        if(index == -1) {
                            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdV);
                        } else {
                            addressV = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdW);
                        if(index == -1) {
                            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdW);
                        } else {
                            addressW = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdX);
                        if(index == -1) {
                            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdX);
                        } else {
                            addressX = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdY);
                        if(index == -1) {
                            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdY);
                        } else {
                            addressY = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdZ);
                        if(index == -1) {
                            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdZ);
                        } else {
                            addressZ = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdAA);
                        if(index == -1) {
                            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdAA);
                        } else {
                            addressAA = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdAB);
                        if(index == -1) {
                            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdAB);
                        } else {
                            addressAB = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdAC);
                        if(index == -1) {
                            addressAC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdAC);
                        } else {
                            addressAC = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdAD);
                        if(index == -1) {
                            addressAD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdAD);
                        } else {
                            addressAD = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdAE);
                        if(index == -1) {
                            addressAE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdAE);
                        } else {
                            addressAE = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        index = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), table, typeIdAF);
                        if(index == -1) {
                            addressAF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, typeIdAF);
                        } else {
                            addressAF = flecs_h.ecs_record_get_by_column(record, index, 0).address();
                        }
                        // The table stays locked for the whole callback while the views hold raw
                        // addresses into its columns. This guards those addresses against a
                        // structural change that would move or reallocate the table's storage
                        // under them. The unlock sits in finally, so a callback that throws cannot
                        // leave the table locked.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), table);
                        try {
                            // These casts are unchecked. VA erases to ComponentView, so if the
                            // requested view type does not match what the cache returns for
                            // componentClassA, the ClassCastException appears where the callback
                            // uses the view, not here. Each view is looked up by the same index
                            // and class used for the id, then pointed at this entity's data by
                            // setBaseAddress.
                            VA compA = (VA) this.world.viewCache().getComponentMutView(compIndexA, componentClassA);
                            compA.setBaseAddress(addressA);
                            VB compB = (VB) this.world.viewCache().getComponentMutView(compIndexB, componentClassB);
                            compB.setBaseAddress(addressB);
                            VC compC = (VC) this.world.viewCache().getComponentMutView(compIndexC, componentClassC);
                            compC.setBaseAddress(addressC);
                            VD compD = (VD) this.world.viewCache().getComponentMutView(compIndexD, componentClassD);
                            compD.setBaseAddress(addressD);
                            VE compE = (VE) this.world.viewCache().getComponentMutView(compIndexE, componentClassE);
                            compE.setBaseAddress(addressE);
                            VF compF = (VF) this.world.viewCache().getComponentMutView(compIndexF, componentClassF);
                            compF.setBaseAddress(addressF);
                            VG compG = (VG) this.world.viewCache().getComponentMutView(compIndexG, componentClassG);
                            compG.setBaseAddress(addressG);
                            VH compH = (VH) this.world.viewCache().getComponentMutView(compIndexH, componentClassH);
                            compH.setBaseAddress(addressH);
                            VI compI = (VI) this.world.viewCache().getComponentMutView(compIndexI, componentClassI);
                            compI.setBaseAddress(addressI);
                            VJ compJ = (VJ) this.world.viewCache().getComponentMutView(compIndexJ, componentClassJ);
                            compJ.setBaseAddress(addressJ);
                            VK compK = (VK) this.world.viewCache().getComponentMutView(compIndexK, componentClassK);
                            compK.setBaseAddress(addressK);
                            VL compL = (VL) this.world.viewCache().getComponentMutView(compIndexL, componentClassL);
                            compL.setBaseAddress(addressL);
                            VM compM = (VM) this.world.viewCache().getComponentMutView(compIndexM, componentClassM);
                            compM.setBaseAddress(addressM);
                            VN compN = (VN) this.world.viewCache().getComponentMutView(compIndexN, componentClassN);
                            compN.setBaseAddress(addressN);
                            VO compO = (VO) this.world.viewCache().getComponentMutView(compIndexO, componentClassO);
                            compO.setBaseAddress(addressO);
                            VP compP = (VP) this.world.viewCache().getComponentMutView(compIndexP, componentClassP);
                            compP.setBaseAddress(addressP);
                            VQ compQ = (VQ) this.world.viewCache().getComponentMutView(compIndexQ, componentClassQ);
                            compQ.setBaseAddress(addressQ);
                            VR compR = (VR) this.world.viewCache().getComponentMutView(compIndexR, componentClassR);
                            compR.setBaseAddress(addressR);
                            VS compS = (VS) this.world.viewCache().getComponentMutView(compIndexS, componentClassS);
                            compS.setBaseAddress(addressS);
                            VT compT = (VT) this.world.viewCache().getComponentMutView(compIndexT, componentClassT);
                            compT.setBaseAddress(addressT);
                            VU compU = (VU) this.world.viewCache().getComponentMutView(compIndexU, componentClassU);
                            compU.setBaseAddress(addressU);
                            VV compV = (VV) this.world.viewCache().getComponentMutView(compIndexV, componentClassV);
                            compV.setBaseAddress(addressV);
                            VW compW = (VW) this.world.viewCache().getComponentMutView(compIndexW, componentClassW);
                            compW.setBaseAddress(addressW);
                            VX compX = (VX) this.world.viewCache().getComponentMutView(compIndexX, componentClassX);
                            compX.setBaseAddress(addressX);
                            VY compY = (VY) this.world.viewCache().getComponentMutView(compIndexY, componentClassY);
                            compY.setBaseAddress(addressY);
                            VZ compZ = (VZ) this.world.viewCache().getComponentMutView(compIndexZ, componentClassZ);
                            compZ.setBaseAddress(addressZ);
                            VAA compAA = (VAA) this.world.viewCache().getComponentMutView(compIndexAA, componentClassAA);
                            compAA.setBaseAddress(addressAA);
                            VAB compAB = (VAB) this.world.viewCache().getComponentMutView(compIndexAB, componentClassAB);
                            compAB.setBaseAddress(addressAB);
                            VAC compAC = (VAC) this.world.viewCache().getComponentMutView(compIndexAC, componentClassAC);
                            compAC.setBaseAddress(addressAC);
                            VAD compAD = (VAD) this.world.viewCache().getComponentMutView(compIndexAD, componentClassAD);
                            compAD.setBaseAddress(addressAD);
                            VAE compAE = (VAE) this.world.viewCache().getComponentMutView(compIndexAE, componentClassAE);
                            compAE.setBaseAddress(addressAE);
                            VAF compAF = (VAF) this.world.viewCache().getComponentMutView(compIndexAF, componentClassAF);
                            compAF.setBaseAddress(addressAF);
                            // The views are only meaningful during this call. They hold raw
                            // addresses, and once the table is unlocked, a structural change can
                            // move the entity's data elsewhere. If the callback throws, the table
                            // is still unlocked, but no ecs_modified_id call is made for any of
                            // the 32 components.
                            callback.accept(compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU, compV, compW, compX, compY, compZ, compAA, compAB, compAC, compAD, compAE, compAF);
                        } finally {
                            // This unlocks the same table that was locked; table is not reassigned
                            // between the lock and here.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), table);
                        }
                        // Modified notifications are sent only after the table is unlocked, so
                        // whatever they trigger is free to change the table. All 32 components are
                        // reported, including ones that were already on the entity before this
                        // call.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdH);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdI);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdJ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdK);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdL);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdM);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdN);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdO);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdQ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdR);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdS);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdT);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdU);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdV);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdW);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdX);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdY);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdZ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAF);
                        //noinspection unchecked
                        return (T) this;
                    }
                }
            }
        }

        // Execution reaches this point in three cases: the world is deferred, the entity has no
        // record, or its record has no table. The deferred check is repeated because the fast path
        // also falls through in the last two cases, with deferral off, and those must take the
        // else branch. In deferred mode, each address is taken straight from its ecs_ensure_id,
        // because structural changes are queued rather than applied immediately.
        if(flecs_h.ecs_is_deferred(world.worldSeg())) {
            // The registry size is the byte size handed to ecs_ensure_id. It is selected by the
            // same index and class that produced typeIdA, so all three must refer to the same
            // component.
            long size = world.componentRegistry().getComponent(compIndexA, componentClassA).size();
            // ecs_ensure_id adds the component when it is missing and returns its storage. A
            // component already on the entity keeps its current value.
            addressA = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdA, size).address();
            size = world.componentRegistry().getComponent(compIndexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdB, size).address();
            size = world.componentRegistry().getComponent(compIndexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdC, size).address();
            size = world.componentRegistry().getComponent(compIndexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdD, size).address();
            size = world.componentRegistry().getComponent(compIndexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdE, size).address();
            size = world.componentRegistry().getComponent(compIndexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdF, size).address();
            size = world.componentRegistry().getComponent(compIndexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdG, size).address();
            size = world.componentRegistry().getComponent(compIndexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdH, size).address();
            size = world.componentRegistry().getComponent(compIndexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdI, size).address();
            size = world.componentRegistry().getComponent(compIndexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdJ, size).address();
            size = world.componentRegistry().getComponent(compIndexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdK, size).address();
            size = world.componentRegistry().getComponent(compIndexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdL, size).address();
            size = world.componentRegistry().getComponent(compIndexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdM, size).address();
            size = world.componentRegistry().getComponent(compIndexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdN, size).address();
            size = world.componentRegistry().getComponent(compIndexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdO, size).address();
            size = world.componentRegistry().getComponent(compIndexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdP, size).address();
            size = world.componentRegistry().getComponent(compIndexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdQ, size).address();
            size = world.componentRegistry().getComponent(compIndexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdR, size).address();
            size = world.componentRegistry().getComponent(compIndexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdS, size).address();
            size = world.componentRegistry().getComponent(compIndexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdT, size).address();
            size = world.componentRegistry().getComponent(compIndexU, componentClassU).size();
            addressU = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdU, size).address();
            size = world.componentRegistry().getComponent(compIndexV, componentClassV).size();
            addressV = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdV, size).address();
            size = world.componentRegistry().getComponent(compIndexW, componentClassW).size();
            addressW = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdW, size).address();
            size = world.componentRegistry().getComponent(compIndexX, componentClassX).size();
            addressX = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdX, size).address();
            size = world.componentRegistry().getComponent(compIndexY, componentClassY).size();
            addressY = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdY, size).address();
            size = world.componentRegistry().getComponent(compIndexZ, componentClassZ).size();
            addressZ = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdZ, size).address();
            size = world.componentRegistry().getComponent(compIndexAA, componentClassAA).size();
            addressAA = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAA, size).address();
            size = world.componentRegistry().getComponent(compIndexAB, componentClassAB).size();
            addressAB = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAB, size).address();
            size = world.componentRegistry().getComponent(compIndexAC, componentClassAC).size();
            addressAC = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAC, size).address();
            size = world.componentRegistry().getComponent(compIndexAD, componentClassAD).size();
            addressAD = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAD, size).address();
            size = world.componentRegistry().getComponent(compIndexAE, componentClassAE).size();
            addressAE = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAE, size).address();
            size = world.componentRegistry().getComponent(compIndexAF, componentClassAF).size();
            addressAF = flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAF, size).address();
        } else {
            // Ensure all components first, then read the addresses once the entity stops moving between tables
            long size = world.componentRegistry().getComponent(compIndexA, componentClassA).size();
            // The returned addresses are discarded here on purpose. A later ensure can move the
            // entity to another table, which would leave any earlier address pointing at storage
            // the entity has left.
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdA, size);
            size = world.componentRegistry().getComponent(compIndexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdB, size);
            size = world.componentRegistry().getComponent(compIndexC, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdC, size);
            size = world.componentRegistry().getComponent(compIndexD, componentClassD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdD, size);
            size = world.componentRegistry().getComponent(compIndexE, componentClassE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdE, size);
            size = world.componentRegistry().getComponent(compIndexF, componentClassF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdF, size);
            size = world.componentRegistry().getComponent(compIndexG, componentClassG).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdG, size);
            size = world.componentRegistry().getComponent(compIndexH, componentClassH).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdH, size);
            size = world.componentRegistry().getComponent(compIndexI, componentClassI).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdI, size);
            size = world.componentRegistry().getComponent(compIndexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdJ, size);
            size = world.componentRegistry().getComponent(compIndexK, componentClassK).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdK, size);
            size = world.componentRegistry().getComponent(compIndexL, componentClassL).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdL, size);
            size = world.componentRegistry().getComponent(compIndexM, componentClassM).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdM, size);
            size = world.componentRegistry().getComponent(compIndexN, componentClassN).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdN, size);
            size = world.componentRegistry().getComponent(compIndexO, componentClassO).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdO, size);
            size = world.componentRegistry().getComponent(compIndexP, componentClassP).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdP, size);
            size = world.componentRegistry().getComponent(compIndexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdQ, size);
            size = world.componentRegistry().getComponent(compIndexR, componentClassR).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdR, size);
            size = world.componentRegistry().getComponent(compIndexS, componentClassS).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdS, size);
            size = world.componentRegistry().getComponent(compIndexT, componentClassT).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdT, size);
            size = world.componentRegistry().getComponent(compIndexU, componentClassU).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdU, size);
            size = world.componentRegistry().getComponent(compIndexV, componentClassV).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdV, size);
            size = world.componentRegistry().getComponent(compIndexW, componentClassW).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdW, size);
            size = world.componentRegistry().getComponent(compIndexX, componentClassX).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdX, size);
            size = world.componentRegistry().getComponent(compIndexY, componentClassY).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdY, size);
            size = world.componentRegistry().getComponent(compIndexZ, componentClassZ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdZ, size);
            size = world.componentRegistry().getComponent(compIndexAA, componentClassAA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAA, size);
            size = world.componentRegistry().getComponent(compIndexAB, componentClassAB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAB, size);
            size = world.componentRegistry().getComponent(compIndexAC, componentClassAC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAC, size);
            size = world.componentRegistry().getComponent(compIndexAD, componentClassAD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAD, size);
            size = world.componentRegistry().getComponent(compIndexAE, componentClassAE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAE, size);
            size = world.componentRegistry().getComponent(compIndexAF, componentClassAF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, typeIdAF, size);
            // By this point all 32 ensures have run, so each ecs_get_mut_id reads from the table
            // the entity ends up in.
            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdA);
            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdB);
            addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdC);
            addressD = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdD);
            addressE = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdE);
            addressF = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdF);
            addressG = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdG);
            addressH = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdH);
            addressI = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdI);
            addressJ = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdJ);
            addressK = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdK);
            addressL = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdL);
            addressM = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdM);
            addressN = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdN);
            addressO = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdO);
            addressP = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdP);
            addressQ = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdQ);
            addressR = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdR);
            addressS = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdS);
            addressT = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdT);
            addressU = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdU);
            addressV = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdV);
            addressW = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdW);
            addressX = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdX);
            addressY = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdY);
            addressZ = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdZ);
            addressAA = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdAA);
            addressAB = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdAB);
            addressAC = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdAC);
            addressAD = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdAD);
            addressAE = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdAE);
            addressAF = flecs_h.ecs_get_mut_id(world.worldSeg(), id, typeIdAF);
        }

        // This path takes no table lock around the callback. The views stay valid only while the
        // entity keeps its table and row.
        VA compA = (VA) this.world.viewCache().getComponentMutView(compIndexA, componentClassA);
        compA.setBaseAddress(addressA);
        VB compB = (VB) this.world.viewCache().getComponentMutView(compIndexB, componentClassB);
        compB.setBaseAddress(addressB);
        VC compC = (VC) this.world.viewCache().getComponentMutView(compIndexC, componentClassC);
        compC.setBaseAddress(addressC);
        VD compD = (VD) this.world.viewCache().getComponentMutView(compIndexD, componentClassD);
        compD.setBaseAddress(addressD);
        VE compE = (VE) this.world.viewCache().getComponentMutView(compIndexE, componentClassE);
        compE.setBaseAddress(addressE);
        VF compF = (VF) this.world.viewCache().getComponentMutView(compIndexF, componentClassF);
        compF.setBaseAddress(addressF);
        VG compG = (VG) this.world.viewCache().getComponentMutView(compIndexG, componentClassG);
        compG.setBaseAddress(addressG);
        VH compH = (VH) this.world.viewCache().getComponentMutView(compIndexH, componentClassH);
        compH.setBaseAddress(addressH);
        VI compI = (VI) this.world.viewCache().getComponentMutView(compIndexI, componentClassI);
        compI.setBaseAddress(addressI);
        VJ compJ = (VJ) this.world.viewCache().getComponentMutView(compIndexJ, componentClassJ);
        compJ.setBaseAddress(addressJ);
        VK compK = (VK) this.world.viewCache().getComponentMutView(compIndexK, componentClassK);
        compK.setBaseAddress(addressK);
        VL compL = (VL) this.world.viewCache().getComponentMutView(compIndexL, componentClassL);
        compL.setBaseAddress(addressL);
        VM compM = (VM) this.world.viewCache().getComponentMutView(compIndexM, componentClassM);
        compM.setBaseAddress(addressM);
        VN compN = (VN) this.world.viewCache().getComponentMutView(compIndexN, componentClassN);
        compN.setBaseAddress(addressN);
        VO compO = (VO) this.world.viewCache().getComponentMutView(compIndexO, componentClassO);
        compO.setBaseAddress(addressO);
        VP compP = (VP) this.world.viewCache().getComponentMutView(compIndexP, componentClassP);
        compP.setBaseAddress(addressP);
        VQ compQ = (VQ) this.world.viewCache().getComponentMutView(compIndexQ, componentClassQ);
        compQ.setBaseAddress(addressQ);
        VR compR = (VR) this.world.viewCache().getComponentMutView(compIndexR, componentClassR);
        compR.setBaseAddress(addressR);
        VS compS = (VS) this.world.viewCache().getComponentMutView(compIndexS, componentClassS);
        compS.setBaseAddress(addressS);
        VT compT = (VT) this.world.viewCache().getComponentMutView(compIndexT, componentClassT);
        compT.setBaseAddress(addressT);
        VU compU = (VU) this.world.viewCache().getComponentMutView(compIndexU, componentClassU);
        compU.setBaseAddress(addressU);
        VV compV = (VV) this.world.viewCache().getComponentMutView(compIndexV, componentClassV);
        compV.setBaseAddress(addressV);
        VW compW = (VW) this.world.viewCache().getComponentMutView(compIndexW, componentClassW);
        compW.setBaseAddress(addressW);
        VX compX = (VX) this.world.viewCache().getComponentMutView(compIndexX, componentClassX);
        compX.setBaseAddress(addressX);
        VY compY = (VY) this.world.viewCache().getComponentMutView(compIndexY, componentClassY);
        compY.setBaseAddress(addressY);
        VZ compZ = (VZ) this.world.viewCache().getComponentMutView(compIndexZ, componentClassZ);
        compZ.setBaseAddress(addressZ);
        VAA compAA = (VAA) this.world.viewCache().getComponentMutView(compIndexAA, componentClassAA);
        compAA.setBaseAddress(addressAA);
        VAB compAB = (VAB) this.world.viewCache().getComponentMutView(compIndexAB, componentClassAB);
        compAB.setBaseAddress(addressAB);
        VAC compAC = (VAC) this.world.viewCache().getComponentMutView(compIndexAC, componentClassAC);
        compAC.setBaseAddress(addressAC);
        VAD compAD = (VAD) this.world.viewCache().getComponentMutView(compIndexAD, componentClassAD);
        compAD.setBaseAddress(addressAD);
        VAE compAE = (VAE) this.world.viewCache().getComponentMutView(compIndexAE, componentClassAE);
        compAE.setBaseAddress(addressAE);
        VAF compAF = (VAF) this.world.viewCache().getComponentMutView(compIndexAF, componentClassAF);
        compAF.setBaseAddress(addressAF);
        // If the callback throws, none of the ecs_modified_id calls below run.
        callback.accept(compA, compB, compC, compD, compE, compF, compG, compH, compI, compJ, compK, compL, compM, compN, compO, compP, compQ, compR, compS, compT, compU, compV, compW, compX, compY, compZ, compAA, compAB, compAC, compAD, compAE, compAF);
        // Every component is reported as modified after the callback, whether or not it existed
        // before, so anything reacting to the notification sees the values the callback wrote.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdH);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdI);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdJ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdK);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdL);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdM);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdN);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdO);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdP);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdQ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdR);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdS);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdT);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdU);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdV);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdW);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdX);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdY);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdZ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, typeIdAF);
        //noinspection unchecked
        return (T) this;
    }
}
