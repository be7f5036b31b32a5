package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. The self type T lets insert return the concrete subclass, so calls can
 * be chained.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Makes sure the entity has all nine components and hands mutable views of them to the
     * callback. Each component is then marked modified and this handle is returned. If the
     * callback throws, no modified notifications are sent.
     */
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView,
            VC extends ComponentView, VD extends ComponentView,
            VE extends ComponentView, VF extends ComponentView,
            VG extends ComponentView, VH extends ComponentView,
            VI extends ComponentView> T insert(
            Class<?> componentClassA, Class<?> componentClassB,
            Class<?> componentClassC, Class<?> componentClassD,
            Class<?> componentClassE, Class<?> componentClassF,
            Class<?> componentClassG, Class<?> componentClassH,
            Class<?> componentClassI,
            final ComponentView9Callback<VA, VB, VC,
                    VD, VE, VF,
                    VG, VH, VI> callback) {

        // Component ids are resolved once here, before any storage change. Every later step reuses
        // them.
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

        // The fast path moves the entity between tables itself. It only runs when the world is not
        // deferred, because it needs structural changes to apply immediately.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // A zero address means no record exists for this id. The ensure-based path below
            // handles that case.
            if (recordSeg.address() != 0L){
                // The pointer returned by the native call has no size, so it is resized to the
                // record layout before its fields are read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());

                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // With no current table there is no starting point for the traversal, so this also
                // falls through to the path below.
                if (tableSeg.address() != 0L) {
                    // All scratch buffers live in this confined arena until the commit has run.
                    // The return at the end of this block closes the arena.
                    try (Arena arena = Arena.ofConfined()) {
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);
                        // One slot per component. Each of the nine steps appends at most once, so
                        // addedCount never exceeds 9.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 9L);
                        int addedCount = 0;

                        // The traversal only looks up the table that results from adding the id;
                        // the entity does not move yet. The id is passed by pointer and read back
                        // because the traversal may rewrite it. The read-back value is what goes
                        // into the commit list.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idA = idSlot.get(flecs_h.C_LONG, 0);

                        // A different table means the component is new and changes the entity's
                        // table, so it is recorded for the commit. The same table with no
                        // DontFragment flag means the component is already present, and nothing is
                        // recorded.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // The table did not change, but the diff reports a non-fragmenting
                            // component. Such a component is stored outside the table, so it is
                            // added directly here and still listed as added. diffSeg is read right
                            // after its own traversal because the next call reuses it.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // The next component's traversal starts from the table that already
                        // includes this one. After the ninth step, tableSeg is the final target
                        // table.
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idB = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        // Same step as for the first component: traverse, record if new, then
                        // advance tableSeg.
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idC = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idD = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idE = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idF = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idF);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idG = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idG);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idH = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idH);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                        long idI = idSlot.get(flecs_h.C_LONG, 0);

                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idI);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;

                        // A single commit moves the entity from its current table straight to the
                        // final table. With nothing added, tableSeg is still the original table
                        // and no move is needed. Nothing is removed, so the removed list is NULL.
                        if (addedCount > 0) {
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }

                        // Column lookups happen after the commit, against the final table, where
                        // recordSeg now points at the entity's row. A result of -1 means the
                        // component has no column in this table, as with non-fragmenting ones, so
                        // its address is fetched by id instead.
                        int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        long addressA;
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0L).address();
                        }

                        int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        long addressB;
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0L).address();
                        }

                        int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        long addressC;
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0L).address();
                        }

                        int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        long addressD;
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0L).address();
                        }

                        int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        long addressE;
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0L).address();
                        }

                        int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        long addressF;
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0L).address();
                        }

                        int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        long addressG;
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0L).address();
                        }

                        int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        long addressH;
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0L).address();
                        }

                        int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        long addressI;
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0L).address();
                        }

                        // The views point straight into table storage. The table stays locked for
                        // the whole callback so that storage cannot be restructured under them.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        try {
                            VA componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            componentViewA.setBaseAddress(addressA);

                            VB componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);

                            VC componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);

                            VD componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);

                            VE componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);

                            VF componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);

                            VG componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);

                            VH componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);

                            VI componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);

                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD,
                                    componentViewE, componentViewF, componentViewG, componentViewH, componentViewI
                            );
                        } finally {
                            // The unlock sits in finally so the table is released even if the
                            // callback throws.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }

                        // Modified is sent for all nine components, whether or not they were newly
                        // added. It runs after the unlock, so hooks triggered here are free to
                        // change the table.
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdF);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdG);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdH);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdI);

                        // Returning here closes the arena. Nothing allocated in it is used after
                        // this point.
                        return (T) this;
                    }
                }
            }
        }

        // This path is reached when the world is deferred, or when the entity has no record or no
        // table.
        final long addressA;
        final long addressB;
        final long addressC;
        final long addressD;
        final long addressE;
        final long addressF;
        final long addressG;
        final long addressH;
        final long addressI;

        // While deferred, the adds are queued rather than applied. The pointer each ensure returns
        // is used directly as the write target.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            final long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA).address();

            final long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB).address();

            final long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC).address();

            final long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD).address();

            final long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE).address();

            final long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF).address();

            final long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG).address();

            final long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH).address();

            final long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI).address();
        } else {
            // Not deferred: every ensure runs before any address is read. An ensure that adds a
            // component can move the entity to another table, which would leave an earlier pointer
            // stale.
            final long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA);

            final long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB);

            final long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC);

            final long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD);

            final long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE);

            final long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF);

            final long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG);

            final long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH);

            final long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI);

            // These reads come only after the last ensure, so each address reflects the entity's
            // final table.
            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
        }

        // Views are taken from the world's view cache and rebased onto this entity's component
        // memory. Unlike the fast path, no table lock is held around this callback.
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

        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD,
                componentViewE, componentViewF, componentViewG, componentViewH, componentViewI
        );

        // Modified is sent for all nine components after the callback returns. It is skipped if
        // the callback throws.
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdE);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdF);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdG);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdH);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdI);

        return (T) this;
    }

}
