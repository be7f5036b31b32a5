package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Self-referencing type parameter, so insert can return this as the concrete entity type for
 * chained calls.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Makes sure the entity has all eleven components and hands the callback mutable views over
     * their data in argument order. Each component is then marked modified. When not deferred and
     * the entity already sits in a table, the missing ones are added with a single move.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView>
            T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC,
                     Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF,
                     Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI,
                     Class<?> componentClassJ, Class<?> componentClassK,
                     ComponentView11Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK> callback) {
        // Each class is mapped to an index and then to its component id. Index and class are
        // passed together to the registry, the view cache and the size lookup below. The A..K
        // order decides which view reaches which callback argument.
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

        // Fast path: walk the table graph for all components and move the entity with a single commit.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // An address of 0 means the entity has no record, and the fallback below handles it; a
            // null table at the next check goes the same way.
            if (recordSeg.address() != 0) {
                // Pointers returned by a downcall come back as zero-length segments.
                // Reinterpreting to the record size is what lets the ecs_record_t accessors read
                // its fields.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                if (tableSeg.address() != 0) {
                    // The confined arena frees the diff, the id buffers and the type when this
                    // block exits. Every native call that reads them, the commit included, must
                    // therefore happen inside it.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // One-slot in/out buffer. traverse_add may rewrite the id it is given, so
                        // the value read back into actId is what gets recorded and added, not the
                        // requested componentId.
                        MemorySegment tmpIdSeg = arena.allocate(flecs_h.C_LONG);
                        // Eleven slots, one per component. Each step records at most one id, so
                        // count stays within 0..11 and never overruns this buffer.
                        MemorySegment idsSeg = arena.allocate(flecs_h.C_LONG, 11);
                        int count = 0;

                        // Each traversal starts from the table reached by the previous one, so the
                        // steps must keep this order and tableSeg must advance after each. diffSeg
                        // is reused, so its flags only describe the most recent traversal.
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        long actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        // A changed table means the id is now part of the entity's type, so it
                        // goes into the list committed below. If the table stayed the same but the
                        // diff's added flags include EcsTableHasDontFragment, the component lives
                        // outside the table. It is then added at once with ecs_add_id and still
                        // listed. If neither holds, the entity already has the id and nothing is
                        // recorded.
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // This runs before the commit, so a non-fragmenting component is
                            // already on the entity by the time the commit moves it.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdB);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }

                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdC);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdD);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdE);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdF);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdG);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdH);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdI);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdJ);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }
                        tableSeg = resultSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdK);
                        resultSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        actId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (resultSeg.address() != tableSeg.address()) {
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actId);
                            idsSeg.setAtIndex(flecs_h.C_LONG, count++, actId);
                        }

                        // tableSeg now holds the final table the entity ends up in. It is also the
                        // table searched for columns and locked below.
                        tableSeg = resultSeg;

                        // A count of 0 means the entity already had every component, so there is
                        // nothing to commit and the entity stays in its table. For example, an
                        // entity holding A to J but not K reaches here with count 1 and a single
                        // id in idsSeg.
                        if (count > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, idsSeg);
                            ecs_type_t.count(typeSeg, count);
                            // One commit moves the entity straight to the final table, where the
                            // fallback below may move it once per ensure. NULL is passed for the
                            // removed type because nothing is removed.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Components without a table column (e.g. non-fragmenting ones) are fetched by id.
                        int column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        // Addresses are read only after the commit, because the commit places the
                        // entity's data in tableSeg and an earlier address would point into the
                        // old table. A column index of -1 means this id has no column in the
                        // table.
                        long baseAddressA = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        long baseAddressB = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        long baseAddressC = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        long baseAddressD = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        long baseAddressE = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        long baseAddressF = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        long baseAddressG = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        long baseAddressH = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        long baseAddressI = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        long baseAddressJ = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();
                        column = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        long baseAddressK = (column == -1)
                                ? flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK)
                                : flecs_h.ecs_record_get_by_column(recordSeg, column, 0).address();

                        // The table stays locked while the callback works through raw addresses
                        // into it. Unlocking in finally keeps it from staying locked if the
                        // callback throws, but such an exception still skips the modified calls
                        // below.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            // These casts are unchecked. A view type argument that does not match
                            // its class is not caught here and fails only where the callback uses
                            // the view.
                            VA view0 = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            view0.setBaseAddress(baseAddressA);
                            VB view1 = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            view1.setBaseAddress(baseAddressB);
                            VC view2 = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            view2.setBaseAddress(baseAddressC);
                            VD view3 = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            view3.setBaseAddress(baseAddressD);
                            VE view4 = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            view4.setBaseAddress(baseAddressE);
                            VF view5 = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            view5.setBaseAddress(baseAddressF);
                            VG view6 = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            view6.setBaseAddress(baseAddressG);
                            VH view7 = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            view7.setBaseAddress(baseAddressH);
                            VI view8 = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            view8.setBaseAddress(baseAddressI);
                            VJ view9 = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            view9.setBaseAddress(baseAddressJ);
                            VK view10 = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            view10.setBaseAddress(baseAddressK);
                            callback.accept(view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10);
                        } finally {
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modified is sent for all eleven ids, including ids the entity already
                        // had. It comes after the callback and after the unlock, so observers see
                        // the values the callback wrote.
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

                        // Reached only after the lock is released and modified has been sent for
                        // every id.
                        return (T) this;
                    }
                }
            }
        }
        // Fallback: deferred world or entity without a table.
        long baseAddressA;
        long baseAddressB;
        long baseAddressC;
        long baseAddressD;
        long baseAddressE;
        long baseAddressF;
        long baseAddressG;
        long baseAddressH;
        long baseAddressI;
        long baseAddressJ;
        long baseAddressK;

        // The deferred check is repeated because the fallback is also reached by a non-deferred
        // entity with no record or no table. In deferred mode the pointer from each ensure is kept
        // right away, while the other branch re-reads every address after all ensures.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The registered component size is passed so ensure can allocate storage for an id the
            // entity does not have yet.
            long componentSize = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            MemorySegment ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSize);
            baseAddressA = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSize);
            baseAddressB = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSize);
            baseAddressC = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSize);
            baseAddressD = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSize);
            baseAddressE = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSize);
            baseAddressF = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSize);
            baseAddressG = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSize);
            baseAddressH = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSize);
            baseAddressI = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSize);
            baseAddressJ = ptr.address();
            componentSize = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            ptr = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSize);
            baseAddressK = ptr.address();
        } else {
            // Each ensure here may add a component and move the entity, so up to eleven moves can
            // happen; the returned pointers are discarded.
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

            // Addresses are read only after all components are ensured, since each ensure may move the entity.
            baseAddressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            baseAddressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            baseAddressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            baseAddressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            baseAddressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            baseAddressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            baseAddressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            baseAddressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
            baseAddressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
            baseAddressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
            baseAddressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
        }

        // No table lock is taken on this path, unlike the fast path, since there may be no table
        // to lock.
        VA view0 = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
        view0.setBaseAddress(baseAddressA);
        VB view1 = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
        view1.setBaseAddress(baseAddressB);
        VC view2 = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
        view2.setBaseAddress(baseAddressC);
        VD view3 = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
        view3.setBaseAddress(baseAddressD);
        VE view4 = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
        view4.setBaseAddress(baseAddressE);
        VF view5 = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
        view5.setBaseAddress(baseAddressF);
        VG view6 = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
        view6.setBaseAddress(baseAddressG);
        VH view7 = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
        view7.setBaseAddress(baseAddressH);
        VI view8 = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
        view8.setBaseAddress(baseAddressI);
        VJ view9 = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        view9.setBaseAddress(baseAddressJ);
        VK view10 = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        view10.setBaseAddress(baseAddressK);

        // On this path the callback runs without a table lock, and the modified calls follow it in
        // the same order as on the fast path.
        callback.accept(view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10);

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
        // Same return as the fast path, reached once every id has been marked modified.
        return (T) this;
    }
}
