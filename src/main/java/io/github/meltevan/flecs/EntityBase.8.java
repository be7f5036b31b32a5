package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. T is the concrete subclass, so methods that return (T) this keep
 * chained calls typed as that subclass.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds the ten components to the entity if missing, lets the callback write them through
     * mutable views and then marks them as modified. Outside of deferred mode the entity is moved
     * to its final table in one commit; otherwise the components are ensured one by one.
     */
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, ComponentView10Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ> callback) {
        // All ten class-to-id lookups happen before anything changes the entity. A lookup that
        // fails therefore leaves the entity untouched.
        int idxA = ComponentMap.getIndex(componentClassA);
        long idA = this.world.componentRegistry().getComponentId(idxA, componentClassA);
        int idxB = ComponentMap.getIndex(componentClassB);
        long idB = this.world.componentRegistry().getComponentId(idxB, componentClassB);
        int idxC = ComponentMap.getIndex(componentClassC);
        long idC = this.world.componentRegistry().getComponentId(idxC, componentClassC);
        int idxD = ComponentMap.getIndex(componentClassD);
        long idD = this.world.componentRegistry().getComponentId(idxD, componentClassD);
        int idxE = ComponentMap.getIndex(componentClassE);
        long idE = this.world.componentRegistry().getComponentId(idxE, componentClassE);
        int idxF = ComponentMap.getIndex(componentClassF);
        long idF = this.world.componentRegistry().getComponentId(idxF, componentClassF);
        int idxG = ComponentMap.getIndex(componentClassG);
        long idG = this.world.componentRegistry().getComponentId(idxG, componentClassG);
        int idxH = ComponentMap.getIndex(componentClassH);
        long idH = this.world.componentRegistry().getComponentId(idxH, componentClassH);
        int idxI = ComponentMap.getIndex(componentClassI);
        long idI = this.world.componentRegistry().getComponentId(idxI, componentClassI);
        int idxJ = ComponentMap.getIndex(componentClassJ);
        long idJ = this.world.componentRegistry().getComponentId(idxJ, componentClassJ);

        long addrA, addrB, addrC, addrD, addrE, addrF, addrG, addrH, addrI, addrJ;

        // The single-commit path needs an immediate-mode world, an existing record and a non-null
        // table. When any of these is missing, control falls through to the per-component ensure
        // path below, which does the same work one component at a time.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            if (recordSeg.address() != 0) {
                // The native pointer comes back as a zero-length segment, so it is widened to the
                // record's size before its table field is read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                if (tableSeg.address() != 0) {
                    // The diff, the id scratch cell and the id buffer are confined to this block.
                    // They are freed on exit, which happens after the commit and after the early
                    // return.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment tempId = arena.allocate(flecs_h.C_LONG);
                        // There is room for exactly ten ids, one per component. addCount can reach
                        // at most 10, because each component records at most one id.
                        MemorySegment toAdd = arena.allocate(flecs_h.C_LONG, 10L);
                        int addCount = 0;

                        tempId.set(flecs_h.C_LONG, 0, idA);
                        // The id goes in by pointer and is read back after the traversal, so the
                        // recorded id is whatever the traversal left in tempId, not necessarily
                        // idA. The same read-back is repeated for each of the ten components
                        // below.
                        MemorySegment nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdA = tempId.get(flecs_h.C_LONG, 0);
                        // A different table means the component is new to the entity's type and is
                        // only recorded here; the single commit below does the move. If the table
                        // stays the same but the diff has the DontFragment flag, the component
                        // never changes the table, so it is added right away and still recorded.
                        // If the table stays the same without the flag, the entity already has it
                        // and nothing is recorded. A class passed twice is therefore recorded only
                        // once.
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdA);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdA);
                        }
                        // Each traversal starts from the table the previous one reached, so after
                        // the tenth step tableSeg is the destination table for all ten components.
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idB);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdB = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdB);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdB);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idC);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdC = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdC);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdC);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idD);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdD = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdD);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdD);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idE);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdE = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdE);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdE);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idF);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdF = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdF);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdF);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idG);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdG = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdG);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdG);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idH);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdH = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdH);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdH);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idI);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdI = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdI);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdI);
                        }
                        tableSeg = nextTableSeg;

                        tempId.set(flecs_h.C_LONG, 0, idJ);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tempId, diffSeg);
                        long addedIdJ = tempId.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, addedIdJ);
                            toAdd.setAtIndex(flecs_h.C_LONG, addCount++, addedIdJ);
                        }
                        tableSeg = nextTableSeg;

                        // The commit runs only when at least one id was recorded. It moves the
                        // entity from the table in its record to tableSeg in one step, passing the
                        // added ids as the type and NULL for removed ids. When nothing was added,
                        // the entity is not moved.
                        if (addCount > 0) {
                            MemorySegment newTypeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(newTypeSeg, toAdd);
                            ecs_type_t.count(newTypeSeg, addCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, newTypeSeg, MemorySegment.NULL);
                        }

                        // Addresses are read only after the commit, because the commit may
                        // relocate the entity's row. A column index of -1 means the id has no
                        // column in the destination table, so the pointer comes from
                        // ecs_get_mut_id instead of the record's column.
                        int colA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idA);
                        addrA = (colA == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idA) : flecs_h.ecs_record_get_by_column(recordSeg, colA, 0).address();
                        int colB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idB);
                        addrB = (colB == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idB) : flecs_h.ecs_record_get_by_column(recordSeg, colB, 0).address();
                        int colC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idC);
                        addrC = (colC == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idC) : flecs_h.ecs_record_get_by_column(recordSeg, colC, 0).address();
                        int colD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idD);
                        addrD = (colD == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idD) : flecs_h.ecs_record_get_by_column(recordSeg, colD, 0).address();
                        int colE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idE);
                        addrE = (colE == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idE) : flecs_h.ecs_record_get_by_column(recordSeg, colE, 0).address();
                        int colF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idF);
                        addrF = (colF == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idF) : flecs_h.ecs_record_get_by_column(recordSeg, colF, 0).address();
                        int colG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idG);
                        addrG = (colG == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idG) : flecs_h.ecs_record_get_by_column(recordSeg, colG, 0).address();
                        int colH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idH);
                        addrH = (colH == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idH) : flecs_h.ecs_record_get_by_column(recordSeg, colH, 0).address();
                        int colI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idI);
                        addrI = (colI == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idI) : flecs_h.ecs_record_get_by_column(recordSeg, colI, 0).address();
                        int colJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, idJ);
                        addrJ = (colJ == -1) ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idJ) : flecs_h.ecs_record_get_by_column(recordSeg, colJ, 0).address();

                        // The destination table is locked while user code holds raw pointers into
                        // it. The finally block unlocks it even if the callback throws, but in
                        // that case the modified calls and the return are skipped.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // Each view comes from the world's view cache for its component index
                            // and is rebound to this entity's address before it is handed to the
                            // callback.
                            VA viewA = (VA) this.world.viewCache().getComponentMutView(idxA, componentClassA);
                            viewA.setBaseAddress(addrA);
                            VB viewB = (VB) this.world.viewCache().getComponentMutView(idxB, componentClassB);
                            viewB.setBaseAddress(addrB);
                            VC viewC = (VC) this.world.viewCache().getComponentMutView(idxC, componentClassC);
                            viewC.setBaseAddress(addrC);
                            VD viewD = (VD) this.world.viewCache().getComponentMutView(idxD, componentClassD);
                            viewD.setBaseAddress(addrD);
                            VE viewE = (VE) this.world.viewCache().getComponentMutView(idxE, componentClassE);
                            viewE.setBaseAddress(addrE);
                            VF viewF = (VF) this.world.viewCache().getComponentMutView(idxF, componentClassF);
                            viewF.setBaseAddress(addrF);
                            VG viewG = (VG) this.world.viewCache().getComponentMutView(idxG, componentClassG);
                            viewG.setBaseAddress(addrG);
                            VH viewH = (VH) this.world.viewCache().getComponentMutView(idxH, componentClassH);
                            viewH.setBaseAddress(addrH);
                            VI viewI = (VI) this.world.viewCache().getComponentMutView(idxI, componentClassI);
                            viewI.setBaseAddress(addrI);
                            VJ viewJ = (VJ) this.world.viewCache().getComponentMutView(idxJ, componentClassJ);
                            viewJ.setBaseAddress(addrJ);
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modified notifications go out only after the table is unlocked and only
                        // when the callback returned normally. They follow the same A to J order
                        // as the arguments.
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
                        return (T) this;
                    }
                }
            }
        }

        // This point is reached in deferred mode, or in immediate mode when the entity had no
        // record or no table. Each ensure requests storage of the size the registry gives for that
        // component.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            long sizeA = this.world.componentRegistry().getComponent(idxA, componentClassA).size();
            // In deferred mode the pointer returned by each ensure is kept directly, with no
            // second lookup.
            addrA = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idA, sizeA).address();
            long sizeB = this.world.componentRegistry().getComponent(idxB, componentClassB).size();
            addrB = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idB, sizeB).address();
            long sizeC = this.world.componentRegistry().getComponent(idxC, componentClassC).size();
            addrC = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idC, sizeC).address();
            long sizeD = this.world.componentRegistry().getComponent(idxD, componentClassD).size();
            addrD = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idD, sizeD).address();
            long sizeE = this.world.componentRegistry().getComponent(idxE, componentClassE).size();
            addrE = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idE, sizeE).address();
            long sizeF = this.world.componentRegistry().getComponent(idxF, componentClassF).size();
            addrF = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idF, sizeF).address();
            long sizeG = this.world.componentRegistry().getComponent(idxG, componentClassG).size();
            addrG = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idG, sizeG).address();
            long sizeH = this.world.componentRegistry().getComponent(idxH, componentClassH).size();
            addrH = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idH, sizeH).address();
            long sizeI = this.world.componentRegistry().getComponent(idxI, componentClassI).size();
            addrI = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idI, sizeI).address();
            long sizeJ = this.world.componentRegistry().getComponent(idxJ, componentClassJ).size();
            addrJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idJ, sizeJ).address();
        } else {
            // This is the immediate-mode fallback for an entity that is not yet in a table. Only
            // the ensures are run here; their returned pointers are ignored because later ensures
            // may move the entity.
            long sizeA = this.world.componentRegistry().getComponent(idxA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idA, sizeA);
            long sizeB = this.world.componentRegistry().getComponent(idxB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idB, sizeB);
            long sizeC = this.world.componentRegistry().getComponent(idxC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idC, sizeC);
            long sizeD = this.world.componentRegistry().getComponent(idxD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idD, sizeD);
            long sizeE = this.world.componentRegistry().getComponent(idxE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idE, sizeE);
            long sizeF = this.world.componentRegistry().getComponent(idxF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idF, sizeF);
            long sizeG = this.world.componentRegistry().getComponent(idxG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idG, sizeG);
            long sizeH = this.world.componentRegistry().getComponent(idxH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idH, sizeH);
            long sizeI = this.world.componentRegistry().getComponent(idxI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idI, sizeI);
            long sizeJ = this.world.componentRegistry().getComponent(idxJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), id, idJ, sizeJ);

            // Addresses are read only after all ensures, since each one may move the entity to another table
            addrA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idA);
            addrB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idB);
            addrC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idC);
            addrD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idD);
            addrE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idE);
            addrF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idF);
            addrG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idG);
            addrH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idH);
            addrI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idI);
            addrJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), id, idJ);
        }

        // Unlike the single-commit path, this path takes no table lock around the callback. The
        // views are bound to the addresses gathered in whichever branch ran above.
        VA viewA = (VA) this.world.viewCache().getComponentMutView(idxA, componentClassA);
        viewA.setBaseAddress(addrA);
        VB viewB = (VB) this.world.viewCache().getComponentMutView(idxB, componentClassB);
        viewB.setBaseAddress(addrB);
        VC viewC = (VC) this.world.viewCache().getComponentMutView(idxC, componentClassC);
        viewC.setBaseAddress(addrC);
        VD viewD = (VD) this.world.viewCache().getComponentMutView(idxD, componentClassD);
        viewD.setBaseAddress(addrD);
        VE viewE = (VE) this.world.viewCache().getComponentMutView(idxE, componentClassE);
        viewE.setBaseAddress(addrE);
        VF viewF = (VF) this.world.viewCache().getComponentMutView(idxF, componentClassF);
        viewF.setBaseAddress(addrF);
        VG viewG = (VG) this.world.viewCache().getComponentMutView(idxG, componentClassG);
        viewG.setBaseAddress(addrG);
        VH viewH = (VH) this.world.viewCache().getComponentMutView(idxH, componentClassH);
        viewH.setBaseAddress(addrH);
        VI viewI = (VI) this.world.viewCache().getComponentMutView(idxI, componentClassI);
        viewI.setBaseAddress(addrI);
        VJ viewJ = (VJ) this.world.viewCache().getComponentMutView(idxJ, componentClassJ);
        viewJ.setBaseAddress(addrJ);

        // The views point into raw component storage at the entity's current location, so they
        // must not be used after the callback returns.
        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ);

        // Every component is marked modified, including those the entity already had before the
        // call, since the callback may have written any of them.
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

        return (T) this;
    }
}
