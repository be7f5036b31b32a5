package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles. T is the concrete subclass, so methods such as insert can return it
 * with an unchecked cast and callers keep the subclass type when chaining.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    // Adds thirteen components to the entity, fetches their mutable views, runs the callback
    // and then marks each component as modified.
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView> T insert(
        Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC,
        Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF,
        Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI,
        Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL,
        Class<?> componentClassM,
        ComponentView13Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM> callback) {
      // All thirteen indexes and component ids are resolved before the entity's storage is
      // touched. The same ids are reused on both paths below and for the modified notifications.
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

      int indexL = ComponentMap.getIndex(componentClassL);
      long componentIdL = this.world.componentRegistry().getComponentId(indexL, componentClassL);

      int indexM = ComponentMap.getIndex(componentClassM);
      long componentIdM = this.world.componentRegistry().getComponentId(indexM, componentClassM);

      // Each address is assigned on every path that reaches the views: either the fast path, which
      // returns early, or one of the two branches after it.
      long address0;
      long address1;
      long address2;
      long address3;
      long address4;
      long address5;
      long address6;
      long address7;
      long address8;
      long address9;
      long address10;
      long address11;
      long address12;

      // The fast path applies only when the world is not deferred and the entity already has a
      // record with a table. In every other case, control falls through to the ensure-based path
      // below.
      if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
         MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);

         if (recordSeg.address() != 0) {
            // The record pointer comes back from native code as a zero-length segment. It must be
            // widened to the record layout before its table field can be read.
            recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
            MemorySegment tableSeg = ecs_record_t.table(recordSeg);

            if (tableSeg.address() != 0) {
               // The confined arena holds only scratch memory: the diff, the id slot, the added-id
               // buffer and the type passed to ecs_commit. Component addresses point into world
               // storage, not this arena, so they stay usable after it closes, including on the
               // early return below.
               try (Arena arena = Arena.ofConfined()) {
                  MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                  MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);

                  // Each component adds at most one id, so thirteen slots always suffice and
                  // addedCount never exceeds 13.
                  MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 13);
                  int addedCount = 0;

                  // The id travels through a slot because flecs_table_traverse_add can rewrite it.
                  // The id read back afterwards is the one recorded and passed to ecs_add_id, not
                  // componentIdA itself.
                  idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                  MemorySegment nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  long actualId = idSlot.get(flecs_h.C_LONG, 0);

                  // A different table means this id adds a column, so it is recorded for the final
                  // commit. The entity itself does not move yet; only the target table is walked.
                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  // The walk always continues from the latest table, even when it did not change.
                  // Each later id is therefore resolved against the combined type, and a duplicate
                  // class finds its table unchanged and is not recorded twice.
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                  // The same diff segment is reused for every traversal, so the flags tested below
                  // always come from the most recent call.
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdJ);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdK);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdL);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;
                  idSlot.set(flecs_h.C_LONG, 0, componentIdM);
                  nextTableSeg = flecs_h.flecs_table_traverse_add(this.world.worldSeg(), tableSeg, idSlot, diffSeg);
                  actualId = idSlot.get(flecs_h.C_LONG, 0);

                  if (nextTableSeg.address() != tableSeg.address()) {
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                     flecs_h.ecs_add_id(this.world.worldSeg(), this.id, actualId);
                     addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, actualId);
                  }
                  tableSeg = nextTableSeg;

                  // Example: if A and C are new and B was already present, addedBuf holds the ids
                  // for A and C and addedCount is 2. When nothing was recorded, the entity keeps
                  // its table and no commit happens.
                  if (addedCount > 0) {
                     MemorySegment typeSeg = ecs_type_t.allocate(arena);
                     ecs_type_t.array(typeSeg, addedBuf);
                     ecs_type_t.count(typeSeg, addedCount);
                     // A single commit moves the entity from its current table straight to the
                     // final table found by the walk, with only the recorded ids as the added type
                     // and no removed type.
                     flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                  }

                  // Column indexes must come from the final table, because after the commit the
                  // record's row refers to that table.
                  final int column0 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                  // -1 means the component has no column in this table, as with the
                  // non-fragmenting ids added above. Its pointer is then fetched by id instead.
                  if (column0 == -1) {
                     address0 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                  } else {
                     // Reads the column at the entity's row in the record. The result is the
                     // component's address inside table storage.
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column0, 0L);
                     address0 = seg.address();
                  }

                  final int column1 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                  if (column1 == -1) {
                     address1 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column1, 0L);
                     address1 = seg.address();
                  }

                  final int column2 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                  if (column2 == -1) {
                     address2 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column2, 0L);
                     address2 = seg.address();
                  }

                  final int column3 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                  if (column3 == -1) {
                     address3 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column3, 0L);
                     address3 = seg.address();
                  }

                  final int column4 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                  if (column4 == -1) {
                     address4 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column4, 0L);
                     address4 = seg.address();
                  }

                  final int column5 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                  if (column5 == -1) {
                     address5 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column5, 0L);
                     address5 = seg.address();
                  }

                  final int column6 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                  if (column6 == -1) {
                     address6 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column6, 0L);
                     address6 = seg.address();
                  }

                  final int column7 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                  if (column7 == -1) {
                     address7 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column7, 0L);
                     address7 = seg.address();
                  }

                  final int column8 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                  if (column8 == -1) {
                     address8 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column8, 0L);
                     address8 = seg.address();
                  }

                  final int column9 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                  if (column9 == -1) {
                     address9 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column9, 0L);
                     address9 = seg.address();
                  }

                  final int column10 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                  if (column10 == -1) {
                     address10 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column10, 0L);
                     address10 = seg.address();
                  }

                  final int column11 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                  if (column11 == -1) {
                     address11 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column11, 0L);
                     address11 = seg.address();
                  }

                  final int column12 = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                  if (column12 == -1) {
                     address12 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                  } else {
                     MemorySegment seg = flecs_h.ecs_record_get_by_column(recordSeg, column12, 0L);
                     address12 = seg.address();
                  }

                  // The table stays locked for as long as the views point into its columns. Flecs
                  // can then catch a structural change to this table made from the callback,
                  // instead of leaving the views holding stale addresses.
                  flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                  try {
                     // Views are taken from the world's view cache by component index and are only
                     // re-pointed at the entity's data, not copied.
                     final VA view0 = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                     view0.setBaseAddress(address0);

                     final VB view1 = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                     view1.setBaseAddress(address1);

                     final VC view2 = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                     view2.setBaseAddress(address2);

                     final VD view3 = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                     view3.setBaseAddress(address3);

                     final VE view4 = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                     view4.setBaseAddress(address4);

                     final VF view5 = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                     view5.setBaseAddress(address5);

                     final VG view6 = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                     view6.setBaseAddress(address6);

                     final VH view7 = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                     view7.setBaseAddress(address7);

                     final VI view8 = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                     view8.setBaseAddress(address8);

                     final VJ view9 = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                     view9.setBaseAddress(address9);

                     final VK view10 = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                     view10.setBaseAddress(address10);

                     final VL view11 = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                     view11.setBaseAddress(address11);

                     final VM view12 = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                     view12.setBaseAddress(address12);

                     // The views are passed in the same A-to-M order as the component classes,
                     // matching the callback's type parameters.
                     callback.accept(view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12);
                  } finally {
                     // The unlock is in finally so an exception from the callback cannot leave the
                     // table locked. In that case, the modified calls below are skipped.
                     flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                  }

                  // Modified notifications are sent only after the table is unlocked and only if
                  // the callback returned normally. They go one per component in A-to-M order.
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

                  // Returning here closes the arena first. Nothing read from it is used after this
                  // point.
                  return (T) this;
               }
            }
         }
      }


      // Reached when the world is deferred, or when the entity has no record or no table.
      if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
         long componentSizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
         // While deferred, the adds are queued and the entity does not change table. Each pointer
         // from ecs_ensure_id can therefore be kept as soon as it is returned. The size passed for
         // each component comes from the registry entry for that class.
         final MemorySegment ptr0 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSizeA);
         address0 = ptr0.address();

         long componentSizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
         final MemorySegment ptr1 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSizeB);
         address1 = ptr1.address();

         long componentSizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
         final MemorySegment ptr2 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSizeC);
         address2 = ptr2.address();

         long componentSizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
         final MemorySegment ptr3 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSizeD);
         address3 = ptr3.address();

         long componentSizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
         final MemorySegment ptr4 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSizeE);
         address4 = ptr4.address();

         long componentSizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
         final MemorySegment ptr5 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSizeF);
         address5 = ptr5.address();

         long componentSizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
         final MemorySegment ptr6 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSizeG);
         address6 = ptr6.address();

         long componentSizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
         final MemorySegment ptr7 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSizeH);
         address7 = ptr7.address();

         long componentSizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
         final MemorySegment ptr8 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSizeI);
         address8 = ptr8.address();

         long componentSizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
         final MemorySegment ptr9 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSizeJ);
         address9 = ptr9.address();

         long componentSizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
         final MemorySegment ptr10 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSizeK);
         address10 = ptr10.address();

         long componentSizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
         final MemorySegment ptr11 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentSizeL);
         address11 = ptr11.address();

         long componentSizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
         final MemorySegment ptr12 = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentSizeM);
         address12 = ptr12.address();
      } else {
         long componentSizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
         // Each ensure can move the entity to a new table, which would leave an earlier pointer
         // stale. That is why every component is ensured first and pointers are fetched only
         // afterwards.
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, componentSizeA);

         long componentSizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, componentSizeB);

         long componentSizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, componentSizeC);

         long componentSizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, componentSizeD);

         long componentSizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, componentSizeE);

         long componentSizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, componentSizeF);

         long componentSizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, componentSizeG);

         long componentSizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, componentSizeH);

         long componentSizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, componentSizeI);

         long componentSizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, componentSizeJ);

         long componentSizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, componentSizeK);

         long componentSizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, componentSizeL);

         long componentSizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
         flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, componentSizeM);

         // All thirteen components are present by now, so these pointers reflect the entity's
         // final table.
         address0 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
         address1 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
         address2 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
         address3 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
         address4 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
         address5 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
         address6 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
         address7 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
         address8 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
         address9 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
         address10 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
         address11 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
         address12 = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
      }

      // This path does not lock any table around the callback. The views are set up and used the
      // same way as on the fast path.
      final VA view0 = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
      view0.setBaseAddress(address0);

      final VB view1 = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
      view1.setBaseAddress(address1);

      final VC view2 = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
      view2.setBaseAddress(address2);

      final VD view3 = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
      view3.setBaseAddress(address3);

      final VE view4 = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
      view4.setBaseAddress(address4);

      final VF view5 = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
      view5.setBaseAddress(address5);

      final VG view6 = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
      view6.setBaseAddress(address6);

      final VH view7 = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
      view7.setBaseAddress(address7);

      final VI view8 = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
      view8.setBaseAddress(address8);

      final VJ view9 = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
      view9.setBaseAddress(address9);

      final VK view10 = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
      view10.setBaseAddress(address10);

      final VL view11 = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
      view11.setBaseAddress(address11);

      final VM view12 = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
      view12.setBaseAddress(address12);

      callback.accept(view0, view1, view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12);

      // As on the fast path, each component is marked modified after the callback, in A-to-M
      // order. If the callback throws, none of these calls run.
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

      return (T) this;
   }
}
