package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Self-typed base, so that insert can return the concrete entity type through an unchecked cast of
 * this. The id and world fields used below are inherited from Id.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds or ensures 18 components on this entity and passes a mutable view of each one to the
     * callback. Every component is then marked modified. The view types are never checked against
     * their classes, so the caller must pick matching ones. It returns this entity typed as T so
     * calls can be chained.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView> T insert(
        Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD,
        Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH,
        Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL,
        Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP,
        Class<?> componentClassQ, Class<?> componentClassR,
        ComponentView18Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR> callback) {

        // All 18 indices and component ids are resolved before any native call. A failing lookup
        // therefore leaves the entity unchanged.
        final int indexA = ComponentMap.getIndex(componentClassA);
        final long componentIdA = world.componentRegistry().getComponentId(indexA, componentClassA);
        final int indexB = ComponentMap.getIndex(componentClassB);
        final long componentIdB = world.componentRegistry().getComponentId(indexB, componentClassB);
        final int indexC = ComponentMap.getIndex(componentClassC);
        final long componentIdC = world.componentRegistry().getComponentId(indexC, componentClassC);
        final int indexD = ComponentMap.getIndex(componentClassD);
        final long componentIdD = world.componentRegistry().getComponentId(indexD, componentClassD);
        final int indexE = ComponentMap.getIndex(componentClassE);
        final long componentIdE = world.componentRegistry().getComponentId(indexE, componentClassE);
        final int indexF = ComponentMap.getIndex(componentClassF);
        final long componentIdF = world.componentRegistry().getComponentId(indexF, componentClassF);
        final int indexG = ComponentMap.getIndex(componentClassG);
        final long componentIdG = world.componentRegistry().getComponentId(indexG, componentClassG);
        final int indexH = ComponentMap.getIndex(componentClassH);
        final long componentIdH = world.componentRegistry().getComponentId(indexH, componentClassH);
        final int indexI = ComponentMap.getIndex(componentClassI);
        final long componentIdI = world.componentRegistry().getComponentId(indexI, componentClassI);
        final int indexJ = ComponentMap.getIndex(componentClassJ);
        final long componentIdJ = world.componentRegistry().getComponentId(indexJ, componentClassJ);
        final int indexK = ComponentMap.getIndex(componentClassK);
        final long componentIdK = world.componentRegistry().getComponentId(indexK, componentClassK);
        final int indexL = ComponentMap.getIndex(componentClassL);
        final long componentIdL = world.componentRegistry().getComponentId(indexL, componentClassL);
        final int indexM = ComponentMap.getIndex(componentClassM);
        final long componentIdM = world.componentRegistry().getComponentId(indexM, componentClassM);
        final int indexN = ComponentMap.getIndex(componentClassN);
        final long componentIdN = world.componentRegistry().getComponentId(indexN, componentClassN);
        final int indexO = ComponentMap.getIndex(componentClassO);
        final long componentIdO = world.componentRegistry().getComponentId(indexO, componentClassO);
        final int indexP = ComponentMap.getIndex(componentClassP);
        final long componentIdP = world.componentRegistry().getComponentId(indexP, componentClassP);
        final int indexQ = ComponentMap.getIndex(componentClassQ);
        final long componentIdQ = world.componentRegistry().getComponentId(indexQ, componentClassQ);
        final int indexR = ComponentMap.getIndex(componentClassR);
        final long componentIdR = world.componentRegistry().getComponentId(indexR, componentClassR);
        // These are left unassigned here. Each path below assigns all 18 before the views are
        // bound.
        long addressA, addressB, addressC, addressD, addressE, addressF, addressG, addressH;
        long addressI, addressJ, addressK, addressL, addressM, addressN, addressO, addressP;
        long addressQ, addressR;

        // The fast path edits table membership directly through traverse and commit, so it runs
        // only when the world is not deferring commands. A deferred world always goes to the
        // fallback below.
        boolean txOpen = !flecs_h.ecs_is_deferred(world.worldSeg());

        // Fast path: move the entity to the target table once and write the components in place
        if (txOpen) {
            final MemorySegment ecsRecord = flecs_h.ecs_record_find(world.worldSeg(), this.id);
            // A zero address means the entity has no record. The method then skips the fast path
            // and uses the fallback.
            if (ecsRecord.address() != 0L) {
                // The record returned by the native call is treated as a zero-length segment.
                // Reinterpreting it to the record layout's size lets the struct accessors read its
                // table field and lets it be passed on to commit and column lookups.
                final MemorySegment recordSeg = ecsRecord.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment table = ecs_record_t.table(recordSeg);

                // A record without a table also falls through to the fallback. In that case
                // nothing has been traversed or committed yet.
                if (table.address() != 0L) {
                    // The confined arena holds the diff, the id slot, the migrate array and the
                    // type header. It is freed when the fast path returns, so none of these
                    // segments may outlive this block.
                    try (Arena arena = Arena.ofConfined()) {
                        // A single diff is reused for all 18 traversals. Its added_flags therefore
                        // only describe the most recent traverse call, which is the only one each
                        // DontFragment check looks at.
                        MemorySegment diffSegment = ecs_table_diff_t.allocate(arena);
                        MemorySegment nextTableSeg;
                        long traversedComponentId;
                        MemorySegment traversedComponentIdSeg = arena.allocate(flecs_h.C_LONG);
                        // There is one slot per component. Each step appends at most one id, so
                        // count never exceeds 18 and the array cannot overflow.
                        MemorySegment componentsToMigrateSeg = arena.allocate(flecs_h.C_LONG, 18);
                        int count = 0;
                        // The id is passed through a native slot because the traverse call takes a
                        // pointer to it. The slot is read back after the call, and the value read
                        // back is what gets recorded, not componentIdA itself.
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdA);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        // A different table means this id is not yet on the entity and belongs in
                        // the single commit. For example, if the entity already holds A through P,
                        // only Q and R change the table and count ends at 2.
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // Reached when the table did not change but the diff reports a
                            // DontFragment id. Such a component is not part of the table, so the
                            // commit alone would not attach it to the entity. It is added here
                            // right away and is still recorded in the migrate list.
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        // Each traverse starts from the table reached by the previous one. After
                        // step R, table is the final table that holds all 18 ids.
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdB);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdC);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdD);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdE);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdF);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdG);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdH);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdI);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdK);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdL);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdM);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdN);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdO);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdP);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdQ);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        // Last step. After this traverse the table holds all 18 requested ids, or
                        // the entity already had them.
                        traversedComponentIdSeg.set(flecs_h.C_LONG, 0, componentIdR);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), table, traversedComponentIdSeg, diffSegment);
                        traversedComponentId = traversedComponentIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != table.address()) {
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        } else if ((ecs_table_diff_t.added_flags(diffSegment) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(world.worldSeg(), this.id, traversedComponentId);
                            componentsToMigrateSeg.setAtIndex(flecs_h.C_LONG, count++, traversedComponentId);
                        }
                        table = nextTableSeg;
                        // With count 0, every id was already present, so no commit is made and the
                        // entity stays in its current table.
                        if (count > 0) {
                            MemorySegment mergeArray = ecs_type_t.allocate(arena);
                            ecs_type_t.array(mergeArray, componentsToMigrateSeg);
                            ecs_type_t.count(mergeArray, count);
                            // Moves the entity once, from the table still stored in its record
                            // straight to the final table, with every collected id listed as added
                            // and no removed ids. This replaces up to 18 separate table moves with
                            // one. The mergeArray only borrows the arena's id buffer, so it must
                            // be used before the arena closes.
                            flecs_h.ecs_commit(world.worldSeg(), this.id, recordSeg, table, mergeArray, MemorySegment.NULL);
                        }
                        // Column addresses are read only after the commit, because the commit
                        // moves the entity's data. Pointers taken earlier would still point into
                        // the old table. A column index of -1 means the final table has no column
                        // for the id, as with components added through ecs_add_id above. Those are
                        // fetched per entity with ecs_get_mut_id instead.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdA);
                        addressA = columnIndexA == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexA, 0L).address();
                        int columnIndexB = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdB);
                        addressB = columnIndexB == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexB, 0L).address();
                        int columnIndexC = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdC);
                        addressC = columnIndexC == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexC, 0L).address();
                        int columnIndexD = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdD);
                        addressD = columnIndexD == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdD) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexD, 0L).address();
                        int columnIndexE = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdE);
                        addressE = columnIndexE == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdE) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexE, 0L).address();
                        int columnIndexF = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdF);
                        addressF = columnIndexF == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdF) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexF, 0L).address();
                        int columnIndexG = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdG);
                        addressG = columnIndexG == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdG) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexG, 0L).address();
                        int columnIndexH = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdH);
                        addressH = columnIndexH == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdH) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexH, 0L).address();
                        int columnIndexI = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdI);
                        addressI = columnIndexI == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdI) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexI, 0L).address();
                        int columnIndexJ = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdJ);
                        addressJ = columnIndexJ == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdJ) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexJ, 0L).address();
                        int columnIndexK = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdK);
                        addressK = columnIndexK == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdK) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexK, 0L).address();
                        int columnIndexL = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdL);
                        addressL = columnIndexL == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdL) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexL, 0L).address();
                        int columnIndexM = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdM);
                        addressM = columnIndexM == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdM) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexM, 0L).address();
                        int columnIndexN = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdN);
                        addressN = columnIndexN == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdN) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexN, 0L).address();
                        int columnIndexO = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdO);
                        addressO = columnIndexO == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdO) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexO, 0L).address();
                        int columnIndexP  = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdP );
                        addressP  = columnIndexP  == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP ) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexP , 0L).address();
                        int columnIndexQ  = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdQ );
                        addressQ  = columnIndexQ  == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ ) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexQ , 0L).address();
                        int columnIndexR = flecs_h.ecs_table_get_column_index(world.worldSeg(), table, componentIdR);
                        addressR = columnIndexR == -1 ? flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR) : flecs_h.ecs_record_get_by_column(recordSeg, columnIndexR, 0L).address();
                        // The table stays locked while the callback runs, because the views point
                        // straight into its columns. A structural change to the table during the
                        // callback would leave those addresses dangling.
                        flecs_h.ecs_table_lock(world.worldSeg(), table);
                        try {
                            // Each view comes from the world's view cache and is rebound to this
                            // entity's address. The address is only meaningful until the entity
                            // changes tables again. The (VA) to (VR) casts are unchecked, so a
                            // mismatched view type fails in the callback, not here.
                            VA viewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
                            viewA.setBaseAddress(addressA);
                            VB viewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
                            viewB.setBaseAddress(addressB);
                            VC viewC = (VC) world.viewCache().getComponentMutView(indexC, componentClassC);
                            viewC.setBaseAddress(addressC);
                            VD viewD = (VD) world.viewCache().getComponentMutView(indexD, componentClassD);
                            viewD.setBaseAddress(addressD);
                            VE viewE = (VE) world.viewCache().getComponentMutView(indexE, componentClassE);
                            viewE.setBaseAddress(addressE);
                            VF viewF = (VF) world.viewCache().getComponentMutView(indexF, componentClassF);
                            viewF.setBaseAddress(addressF);
                            VG viewG = (VG) world.viewCache().getComponentMutView(indexG, componentClassG);
                            viewG.setBaseAddress(addressG);
                            VH viewH = (VH) world.viewCache().getComponentMutView(indexH, componentClassH);
                            viewH.setBaseAddress(addressH);
                            VI viewI = (VI) world.viewCache().getComponentMutView(indexI, componentClassI);
                            viewI.setBaseAddress(addressI);
                            VJ viewJ = (VJ) world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            viewJ.setBaseAddress(addressJ);
                            VK viewK = (VK) world.viewCache().getComponentMutView(indexK, componentClassK);
                            viewK.setBaseAddress(addressK);
                            VL viewL = (VL) world.viewCache().getComponentMutView(indexL, componentClassL);
                            viewL.setBaseAddress(addressL);
                            VM viewM = (VM) world.viewCache().getComponentMutView(indexM, componentClassM);
                            viewM.setBaseAddress(addressM);
                            VN viewN = (VN) world.viewCache().getComponentMutView(indexN, componentClassN);
                            viewN.setBaseAddress(addressN);
                            VO viewO = (VO) world.viewCache().getComponentMutView(indexO, componentClassO);
                            viewO.setBaseAddress(addressO);
                            VP viewP  = (VP) world.viewCache().getComponentMutView(indexP , componentClassP );
                            viewP.setBaseAddress(addressP );
                            VQ viewQ  = (VQ) world.viewCache().getComponentMutView(indexQ , componentClassQ );
                            viewQ.setBaseAddress(addressQ );
                            VR viewR = (VR) world.viewCache().getComponentMutView(indexR, componentClassR);
                            viewR.setBaseAddress(addressR);
                            // Parameters are passed in the same A through R order as the component
                            // classes.
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG,
                                viewH, viewI, viewJ, viewK, viewL, viewM,
                                viewN, viewO, viewP , viewQ , viewR);
                        } finally {
                            // Unlocking in finally keeps the table usable even when the callback
                            // throws. In that case the exception propagates and none of the
                            // ecs_modified_id calls below run.
                            flecs_h.ecs_table_unlock(world.worldSeg(), table);
                        }
                        // Change notifications are sent only after the unlock. Anything they
                        // trigger therefore runs against an unlocked table. The order A through R
                        // matches the parameter order.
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
                        // Returning from inside the try closes the arena. All native scratch
                        // memory is freed before the caller continues.
                        return (T) this;
                    }
                }
            }
        }

        // Fallback: ensure each component through the regular API
        if (flecs_h.ecs_is_deferred(world.worldSeg())) {
            // While deferred, the components are queued rather than stored in a table, so
            // ecs_get_mut_id could not return them. The pointer returned by each ecs_ensure_id is
            // kept instead. Each call passes the size recorded in the registry for that class.
            long registeredSizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, registeredSizeA).address();
            long registeredSizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, registeredSizeB).address();
            long registeredSizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, registeredSizeC).address();
            long registeredSizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, registeredSizeD).address();
            long registeredSizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, registeredSizeE).address();
            long registeredSizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, registeredSizeF).address();
            long registeredSizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, registeredSizeG).address();
            long registeredSizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, registeredSizeH).address();
            long registeredSizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, registeredSizeI).address();
            long registeredSizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, registeredSizeJ).address();
            long registeredSizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, registeredSizeK).address();
            long registeredSizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, registeredSizeL).address();
            long registeredSizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, registeredSizeM).address();
            long registeredSizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, registeredSizeN).address();
            long registeredSizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, registeredSizeO).address();
            long registeredSizeP  = world.componentRegistry().getComponent(indexP , componentClassP ).size();
            addressP  = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP , registeredSizeP ).address();
            long registeredSizeQ  = world.componentRegistry().getComponent(indexQ , componentClassQ ).size();
            addressQ  = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ , registeredSizeQ ).address();
            long registeredSizeR = world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, registeredSizeR).address();
        } else {
            // Reached when the world is not deferred but the entity had no record or no table.
            // Every component is ensured first, and the addresses are collected afterwards.
            long registeredSizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, registeredSizeA);
            long registeredSizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, registeredSizeB);
            long registeredSizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, registeredSizeC);
            long registeredSizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, registeredSizeD);
            long registeredSizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, registeredSizeE);
            long registeredSizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, registeredSizeF);
            long registeredSizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, registeredSizeG);
            long registeredSizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, registeredSizeH);
            long registeredSizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, registeredSizeI);
            long registeredSizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, registeredSizeJ);
            long registeredSizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, registeredSizeK);
            long registeredSizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, registeredSizeL);
            long registeredSizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, registeredSizeM);
            long registeredSizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, registeredSizeN);
            long registeredSizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, registeredSizeO);
            long registeredSizeP  = world.componentRegistry().getComponent(indexP , componentClassP ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP , registeredSizeP );
            long registeredSizeQ  = world.componentRegistry().getComponent(indexQ , componentClassQ ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ , registeredSizeQ );
            long registeredSizeR = world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, registeredSizeR);
            // Addresses are read only after all 18 ensures. Each ensure may move the entity to
            // another table, which would leave any pointer taken by an earlier ensure stale.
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
            addressP  = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP );
            addressQ  = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ );
            addressR = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR);
        }

        // Views are bound the same way as in the fast path, except that here no table is locked
        // around the callback.
        VA viewA = (VA) world.viewCache().getComponentMutView(indexA, componentClassA);
        viewA.setBaseAddress(addressA);
        VB viewB = (VB) world.viewCache().getComponentMutView(indexB, componentClassB);
        viewB.setBaseAddress(addressB);
        VC viewC = (VC) world.viewCache().getComponentMutView(indexC, componentClassC);
        viewC.setBaseAddress(addressC);
        VD viewD = (VD) world.viewCache().getComponentMutView(indexD, componentClassD);
        viewD.setBaseAddress(addressD);
        VE viewE = (VE) world.viewCache().getComponentMutView(indexE, componentClassE);
        viewE.setBaseAddress(addressE);
        VF viewF = (VF) world.viewCache().getComponentMutView(indexF, componentClassF);
        viewF.setBaseAddress(addressF);
        VG viewG = (VG) world.viewCache().getComponentMutView(indexG, componentClassG);
        viewG.setBaseAddress(addressG);
        VH viewH = (VH) world.viewCache().getComponentMutView(indexH, componentClassH);
        viewH.setBaseAddress(addressH);
        VI viewI = (VI) world.viewCache().getComponentMutView(indexI, componentClassI);
        viewI.setBaseAddress(addressI);
        VJ viewJ = (VJ) world.viewCache().getComponentMutView(indexJ, componentClassJ);
        viewJ.setBaseAddress(addressJ);
        VK viewK = (VK) world.viewCache().getComponentMutView(indexK, componentClassK);
        viewK.setBaseAddress(addressK);
        VL viewL = (VL) world.viewCache().getComponentMutView(indexL, componentClassL);
        viewL.setBaseAddress(addressL);
        VM viewM = (VM) world.viewCache().getComponentMutView(indexM, componentClassM);
        viewM.setBaseAddress(addressM);
        VN viewN = (VN) world.viewCache().getComponentMutView(indexN, componentClassN);
        viewN.setBaseAddress(addressN);
        VO viewO = (VO) world.viewCache().getComponentMutView(indexO, componentClassO);
        viewO.setBaseAddress(addressO);
        VP viewP  = (VP) world.viewCache().getComponentMutView(indexP , componentClassP );
        viewP.setBaseAddress(addressP );
        VQ viewQ  = (VQ) world.viewCache().getComponentMutView(indexQ , componentClassQ );
        viewQ.setBaseAddress(addressQ );
        VR viewR = (VR) world.viewCache().getComponentMutView(indexR, componentClassR);
        viewR.setBaseAddress(addressR);
        // If the callback throws, the exception propagates and no modified notification below is
        // sent.
        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG,
            viewH, viewI, viewJ, viewK, viewL, viewM,
            viewN, viewO, viewP , viewQ , viewR);

        // Notifications follow the callback so that observers see the values it wrote. This holds
        // whether the world is deferred or not.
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
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdP );
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdQ );
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdR);
        return (T) this;
    }

}
