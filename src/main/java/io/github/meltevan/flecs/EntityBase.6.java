package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * T is the concrete entity type, so insert can return this for chaining.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /*
     * Adds eight components to the entity and hands their mutable views to the callback.
     * Outside deferred mode, when the entity already sits in a table, the components are added
     * in one commit and the table is locked while the callback runs.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, ComponentView8Callback<VA, VB, VC, VD, VE, VF, VG, VH> callback) {
        // Each component's index and id are resolved once, up front, and reused by both paths, the
        // view lookups and the modified calls at the end.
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

        // The batched path below walks and commits tables directly, so it is only taken when
        // commands are not being deferred.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // An address of 0 means the entity has no record. That case, like an entity without a
            // table, falls through to the generic path below.
            if (recordSeg.address() != 0) {
                // The found record arrives as a zero-length segment, and reinterpreting it to the
                // record's size is what lets its fields be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment oldTableSeg = ecs_record_t.table(recordSeg);
                if (oldTableSeg.address() != 0) {
                    // The diff, the id slot, the id array and the added type all live in this
                    // confined arena. They are freed when the block exits, including through the
                    // return below, so none of them may be kept past it.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // The id goes through a one-slot buffer because the traversal may rewrite
                        // it. The value read back afterwards, not the original component id, is
                        // what gets listed and added.
                        MemorySegment idOutPtr = arena.allocate(flecs_h.C_LONG);
                        // There is one slot per component. Each step lists at most one id, so
                        // addedCount tops out at 8 and never overruns this array.
                        MemorySegment paddedIdsArraySeg = arena.allocate(flecs_h.C_LONG, 8);
                        int addedCount = 0;
                        // Each add starts from the table the previous add reached. After the eight
                        // steps, targetTableSeg is the table holding all of the components, and
                        // the entity has not moved yet.
                        MemorySegment targetTableSeg = oldTableSeg;

                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment nextTableSeg1 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId1 = idOutPtr.get(flecs_h.C_LONG, 0);
                        // A different table means the id was not yet present, so it goes in the
                        // added list. If the table is unchanged but the diff reports DontFragment,
                        // the component is kept outside the table, so it is added to the entity
                        // directly and still listed. An id that is already present is listed in
                        // neither case.
                        if (nextTableSeg1.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId1);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // The world is not deferred here, so this add takes effect immediately
                            // rather than waiting for the commit.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId1);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId1);
                        }
                        // If nothing was listed for this component, this leaves the target table
                        // unchanged.
                        targetTableSeg = nextTableSeg1;

                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdB);
                        MemorySegment nextTableSeg2 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId2 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg2.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId2);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId2);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId2);
                        }
                        targetTableSeg = nextTableSeg2;
                        
                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdC);
                        MemorySegment nextTableSeg3 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId3 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg3.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId3);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId3);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId3);
                        }
                        targetTableSeg = nextTableSeg3;
                        
                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdD);
                        MemorySegment nextTableSeg4 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId4 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg4.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId4);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId4);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId4);
                        }
                        targetTableSeg = nextTableSeg4;
                        
                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdE);
                        MemorySegment nextTableSeg5 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId5 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg5.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId5);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId5);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId5);
                        }
                        targetTableSeg = nextTableSeg5;
                        
                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdF);
                        MemorySegment nextTableSeg6 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId6 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg6.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId6);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId6);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId6);
                        }
                        targetTableSeg = nextTableSeg6;
                        
                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdG);
                        MemorySegment nextTableSeg7 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId7 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg7.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId7);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId7);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId7);
                        }
                        targetTableSeg = nextTableSeg7;
                        
                        idOutPtr.set(flecs_h.C_LONG, 0, componentIdH);
                        MemorySegment nextTableSeg8 = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), targetTableSeg, idOutPtr, diffSeg);
                        long trueId8 = idOutPtr.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg8.address() != targetTableSeg.address()) {
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId8);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, trueId8);
                            paddedIdsArraySeg.setAtIndex(flecs_h.C_LONG, addedCount++, trueId8);
                        }
                        targetTableSeg = nextTableSeg8;

                        // If nothing new was listed, there is no commit and the entity stays where
                        // it is. Otherwise a single ecs_commit moves the entity from its old table
                        // straight to the final one, with the listed ids as the added type and no
                        // removed type.
                        if (addedCount > 0) {
                            MemorySegment addedTypeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(addedTypeSeg, paddedIdsArraySeg);
                            ecs_type_t.count(addedTypeSeg, addedCount);
                            // recordSeg is used again below, and the column reads rely on this
                            // commit having updated the record to the target table and row.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, targetTableSeg, addedTypeSeg, MemorySegment.NULL);
                        }

                        long addrA, addrB, addrC, addrD, addrE, addrF, addrG, addrH;
                        
                        // -1 means the component has no column in the target table, so its pointer
                        // is fetched by id instead. Otherwise it is read straight from this
                        // entity's row in that column.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdA);
                        if (columnIndexA == -1) {
                            addrA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            addrA = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexA, 0).address();
                        }

                        int columnIndexB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdB);
                        if (columnIndexB == -1) {
                            addrB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addrB = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexB, 0).address();
                        }

                        int columnIndexC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdC);
                        if (columnIndexC == -1) {
                            addrC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addrC = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexC, 0).address();
                        }

                        int columnIndexD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdD);
                        if (columnIndexD == -1) {
                            addrD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addrD = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexD, 0).address();
                        }

                        int columnIndexE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdE);
                        if (columnIndexE == -1) {
                            addrE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addrE = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexE, 0).address();
                        }

                        int columnIndexF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdF);
                        if (columnIndexF == -1) {
                            addrF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addrF = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexF, 0).address();
                        }

                        int columnIndexG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdG);
                        if (columnIndexG == -1) {
                            addrG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addrG = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexG, 0).address();
                        }

                        int columnIndexH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), targetTableSeg, componentIdH);
                        if (columnIndexH == -1) {
                            addrH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addrH = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexH, 0).address();
                        }

                        // The views hold raw addresses into the table's columns, so the table is
                        // locked while the callback runs. The finally unlocks it even when the
                        // callback throws.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), targetTableSeg);
                        try {
                            // The view comes from the world's cache by component index and is
                            // repointed at this entity's storage. The address only holds while the
                            // entity stays in its current table.
                            @SuppressWarnings("all")
                            VA view1 = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            view1.setBaseAddress(addrA);
                            
                            @SuppressWarnings("all")
                            VB view2 = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            view2.setBaseAddress(addrB);
                            
                            @SuppressWarnings("all")
                            VC view3 = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            view3.setBaseAddress(addrC);
                            
                            @SuppressWarnings("all")
                            VD view4 = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            view4.setBaseAddress(addrD);
                            
                            @SuppressWarnings("all")
                            VE view5 = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            view5.setBaseAddress(addrE);
                            
                            @SuppressWarnings("all")
                            VF view6 = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            view6.setBaseAddress(addrF);
                            
                            @SuppressWarnings("all")
                            VG view7 = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            view7.setBaseAddress(addrG);
                            
                            @SuppressWarnings("all")
                            VH view8 = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            view8.setBaseAddress(addrH);
                            
                            callback.accept(view1, view2, view3, view4, view5, view6, view7, view8);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), targetTableSeg);
                        }

                        // These run after the unlock, once per component, including components
                        // that were already present. If the callback throws, none of them run.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdH);
                        return (T) this;
                    }
                }
            }
        }

        long addrA, addrB, addrC, addrD, addrE, addrF, addrG, addrH;
        
        // This point is reached when deferred, or when the entity had no record or no table, so
        // the deferred state is checked again here.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // While deferred, structural changes are queued instead of applied. The entity is
            // therefore not moved between these calls, and each pointer returned by ensure is used
            // as it comes.
            addrA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA).address();
            
            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addrB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB).address();
            
            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addrC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC).address();
            
            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addrD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD).address();
            
            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addrE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE).address();
            
            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addrF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF).address();
            
            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addrG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG).address();
            
            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addrH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH).address();

        } else {
            // The size from the registry tells ensure how many bytes the component takes. In this
            // branch the returned pointers are discarded because later ensures may move the
            // entity.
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

            // Addresses are read only after all eight ensures. Each ensure that adds a component
            // can move the entity into another table and relocate the data of components ensured
            // before it.
            addrA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            addrB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            addrC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            addrD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            addrE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            addrF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            addrG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            addrH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
        }

        @SuppressWarnings("all")
        VA view1 = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        view1.setBaseAddress(addrA);
        
        @SuppressWarnings("all")
        VB view2 = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        view2.setBaseAddress(addrB);
        
        @SuppressWarnings("all")
        VC view3 = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        view3.setBaseAddress(addrC);
        
        @SuppressWarnings("all")
        VD view4 = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        view4.setBaseAddress(addrD);
        
        @SuppressWarnings("all")
        VE view5 = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        view5.setBaseAddress(addrE);
        
        @SuppressWarnings("all")
        VF view6 = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        view6.setBaseAddress(addrF);
        
        @SuppressWarnings("all")
        VG view7 = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        view7.setBaseAddress(addrG);
        
        @SuppressWarnings("all")
        VH view8 = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        view8.setBaseAddress(addrH);

        // Unlike the batched path, no table is locked around the callback here.
        callback.accept(view1, view2, view3, view4, view5, view6, view7, view8);

        // These are the same per-component notifications as the batched path, and they are skipped
        // if the callback throws.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdH);

        return (T) this;
    }

}
