package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * T is the concrete subclass, so methods such as insert can return it for chaining without a cast
 * at the call site.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {
    /**
     * Adds the 22 components to the entity if it lacks them. It then hands the callback a mutable
     * view on each, and afterwards marks all 22 as modified. The generic view types are not
     * checked against the classes, so the caller must make them match the view class each
     * component uses.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView,
            VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView,
            VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView,
            VU extends ComponentView, VV extends ComponentView>
    T insert(
            Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE,
            Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ,
            Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO,
            Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT,
            Class<?> componentClassU, Class<?> componentClassV,
            ComponentView22Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV> callback
    ) {
        // All 22 indexes and ids are resolved before any flecs state is touched, and both paths
        // below reuse them. If the same class is passed twice, the second add finds the id already
        // present and is not recorded again, and both views get the same address.
        int componentAIndex = ComponentMap.getIndex(componentClassA);

        long componentAId = world.componentRegistry().getComponentId(componentAIndex, componentClassA);
        int componentBIndex = ComponentMap.getIndex(componentClassB);
        long componentBId = world.componentRegistry().getComponentId(componentBIndex, componentClassB);
        int componentCIndex = ComponentMap.getIndex(componentClassC);
        long componentCId = world.componentRegistry().getComponentId(componentCIndex, componentClassC);
        int componentDIndex = ComponentMap.getIndex(componentClassD);
        long componentDId = world.componentRegistry().getComponentId(componentDIndex, componentClassD);
        int componentEIndex = ComponentMap.getIndex(componentClassE);
        long componentEId = world.componentRegistry().getComponentId(componentEIndex, componentClassE);
        int componentFIndex = ComponentMap.getIndex(componentClassF);
        long componentFId = world.componentRegistry().getComponentId(componentFIndex, componentClassF);
        int componentGIndex = ComponentMap.getIndex(componentClassG);
        long componentGId = world.componentRegistry().getComponentId(componentGIndex, componentClassG);
        int componentHIndex = ComponentMap.getIndex(componentClassH);
        long componentHId = world.componentRegistry().getComponentId(componentHIndex, componentClassH);
        int componentIIndex = ComponentMap.getIndex(componentClassI);
        long componentIId = world.componentRegistry().getComponentId(componentIIndex, componentClassI);
        int componentJIndex = ComponentMap.getIndex(componentClassJ);
        long componentJId = world.componentRegistry().getComponentId(componentJIndex, componentClassJ);
        int componentKIndex = ComponentMap.getIndex(componentClassK);
        long componentKId = world.componentRegistry().getComponentId(componentKIndex, componentClassK);
        int componentLIndex = ComponentMap.getIndex(componentClassL);
        long componentLId = world.componentRegistry().getComponentId(componentLIndex, componentClassL);
        int componentMIndex = ComponentMap.getIndex(componentClassM);
        long componentMId = world.componentRegistry().getComponentId(componentMIndex, componentClassM);
        int componentNIndex = ComponentMap.getIndex(componentClassN);
        long componentNId = world.componentRegistry().getComponentId(componentNIndex, componentClassN);
        int componentOIndex = ComponentMap.getIndex(componentClassO);
        long componentOId = world.componentRegistry().getComponentId(componentOIndex, componentClassO);
        int componentPIndex = ComponentMap.getIndex(componentClassP);
        long componentPId = world.componentRegistry().getComponentId(componentPIndex, componentClassP);
        int componentQIndex = ComponentMap.getIndex(componentClassQ);
        long componentQId = world.componentRegistry().getComponentId(componentQIndex, componentClassQ);
        int componentRIndex = ComponentMap.getIndex(componentClassR);
        long componentRId = world.componentRegistry().getComponentId(componentRIndex, componentClassR);
        int componentSIndex = ComponentMap.getIndex(componentClassS);
        long componentSId = world.componentRegistry().getComponentId(componentSIndex, componentClassS);
        int componentTIndex = ComponentMap.getIndex(componentClassT);
        long componentTId = world.componentRegistry().getComponentId(componentTIndex, componentClassT);
        int componentUIndex = ComponentMap.getIndex(componentClassU);
        long componentUId = world.componentRegistry().getComponentId(componentUIndex, componentClassU);
        int componentVIndex = ComponentMap.getIndex(componentClassV);
        long componentVId = world.componentRegistry().getComponentId(componentVIndex, componentClassV);
        // The batched path is tried only when the world is not deferred. It walks the table graph
        // once for all 22 ids and moves the entity a single time.
        if (!flecs_h.ecs_is_deferred(world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(world.worldSeg(), id);
            // Address 0 means flecs has no record for the entity. The code then skips the batched
            // path and uses the ensure path further down.
            if (recordSeg.address() != 0) {
                // The found record comes back as a zero-length segment. It is widened to the
                // record layout size so its fields can be read.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment currentTablePointer = ecs_record_t.table(recordSeg);

                // A record with no table has no type to traverse from, so it also falls through to
                // the ensure path.
                if (currentTablePointer.address() != 0) {
                    // The confined arena frees the diff, search slot, id buffer and type
                    // descriptor when the block exits, including on the early return below. The
                    // type passed to the commit points into this arena, so it is valid only inside
                    // the block.
                    try (Arena arena = Arena.ofConfined()) {

                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        // A single in/out slot for the id handed to traverse_add, reused by all 22
                        // steps.
                        MemorySegment currentSearchId = arena.allocate(flecs_h.C_LONG);
                        // One slot per component, so addedCount can reach at most 22. Each step
                        // records at most one id, whichever branch it takes.
                        MemorySegment addedIdsBuffer = arena.allocate(flecs_h.C_LONG, 22);
                        int addedCount = 0;

                        currentSearchId.set(flecs_h.C_LONG, 0, componentAId);
                        // Walks one edge of the table graph from the current table, adding one id,
                        // without moving the entity yet. If the id is already in the current
                        // table, the same table comes back. diffSeg is shared by all 22 steps and
                        // overwritten by each call, so its flags are only read right after the
                        // call that filled them.
                        MemorySegment nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        // The search id goes in by pointer and is read back after the call. The
                        // value recorded for the commit and for the manual add is this read-back
                        // value, not componentAId itself.
                        long finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        // A different table means the id was not yet part of the entity's type, so
                        // it is recorded for the commit. The same table means the id is either
                        // already present, or it is a DontFragment id that never changes tables.
                        // The flag check in the else branch tells these two cases apart.
                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        // Each step starts from the table reached by the previous one, so after
                        // the last step the table holds every id added so far. The order A to V
                        // fixes the order of ids in the buffer.
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentBId);
                        // Same step for B, starting from the table reached after A. The blocks for
                        // C through V below repeat it unchanged.
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentCId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentDId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentEId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentFId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentGId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentHId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentIId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentJId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentKId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentLId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentMId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentNId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentOId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentPId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentQId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentRId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentSId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentTId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentUId);
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        currentTablePointer = nextTablePointer;
                        currentSearchId.set(flecs_h.C_LONG, 0, componentVId);
                        // Last step of the chain. The table it returns is the destination that the
                        // commit below moves the entity into.
                        nextTablePointer = flecs_h.flecs_table_traverse_add(world.worldSeg(), currentTablePointer, currentSearchId, diffSeg);
                        finalAddId = currentSearchId.get(flecs_h.C_LONG, 0);

                        if (nextTablePointer.address() != currentTablePointer.address()) {
                            addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);

                        } else {
                            // La table ne change pas : si le diff signale DontFragment, on ajoute l'id à la main et au buffer de commit.
                            if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), id, finalAddId);
                                addedIdsBuffer.setAtIndex(flecs_h.C_LONG, addedCount++, finalAddId);
                            }
                        }
                        // From here on, currentTablePointer is the final table holding all 22 ids,
                        // or the starting table if every step found its id already present.
                        currentTablePointer = nextTablePointer;
                        // Zero means the entity already had every component. The table is then
                        // unchanged and no commit is made, but the views and modified calls below
                        // still run.
                        if (addedCount > 0) {
                            MemorySegment componentIdsSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(componentIdsSeg, addedIdsBuffer);
                            ecs_type_t.count(componentIdsSeg, addedCount);
                            // A single commit moves the entity from its starting table to the
                            // final one, instead of one move per component. The buffer is passed
                            // as the added type so those ids are reported as added, and NULL is
                            // passed for removed ids. The record is updated in place, which the
                            // column reads below rely on.
                            flecs_h.ecs_commit(world.worldSeg(), id, recordSeg, currentTablePointer, componentIdsSeg, MemorySegment.NULL);
                        }

                        // Pointers are read only after the commit, because the commit moves the
                        // entity's row into the final table. The record passed below now reflects
                        // that table and row. An address taken before the commit would point into
                        // the table the entity just left.
                        long componentAPtr;
                        int componentAColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentAId);
                        // -1 means the id is not a column of the final table, as with ids added
                        // through the DontFragment branch above. Their storage is looked up
                        // through the entity instead of through the record's row. The same choice
                        // is made for each of the 22 components.
                        if (componentAColumn == -1) {
                            componentAPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentAId);
                        } else {
                            componentAPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentAColumn, 0).address();
                        }
                        long componentBPtr;
                        int componentBColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentBId);
                        if (componentBColumn == -1) {
                            componentBPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentBId);
                        } else {
                            componentBPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentBColumn, 0).address();
                        }
                        long componentCPtr;
                        int componentCColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentCId);
                        if (componentCColumn == -1) {
                            componentCPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentCId);
                        } else {
                            componentCPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentCColumn, 0).address();
                        }
                        long componentDPtr;
                        int componentDColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentDId);
                        if (componentDColumn == -1) {
                            componentDPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentDId);
                        } else {
                            componentDPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentDColumn, 0).address();
                        }
                        long componentEPtr;
                        int componentEColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentEId);
                        if (componentEColumn == -1) {
                            componentEPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentEId);
                        } else {
                            componentEPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentEColumn, 0).address();
                        }
                        long componentFPtr;
                        int componentFColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentFId);
                        if (componentFColumn == -1) {
                            componentFPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentFId);
                        } else {
                            componentFPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentFColumn, 0).address();
                        }
                        long componentGPtr;
                        int componentGColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentGId);
                        if (componentGColumn == -1) {
                            componentGPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentGId);
                        } else {
                            componentGPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentGColumn, 0).address();
                        }
                        long componentHPtr;
                        int componentHColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentHId);
                        if (componentHColumn == -1) {
                            componentHPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentHId);
                        } else {
                            componentHPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentHColumn, 0).address();
                        }
                        long componentIPtr;
                        int componentIColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentIId);
                        if (componentIColumn == -1) {
                            componentIPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIId);
                        } else {
                            componentIPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentIColumn, 0).address();
                        }
                        long componentJPtr;
                        int componentJColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentJId);
                        if (componentJColumn == -1) {
                            componentJPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentJId);
                        } else {
                            componentJPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentJColumn, 0).address();
                        }
                        long componentKPtr;
                        int componentKColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentKId);
                        if (componentKColumn == -1) {
                            componentKPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentKId);
                        } else {
                            componentKPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentKColumn, 0).address();
                        }
                        long componentLPtr;
                        int componentLColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentLId);
                        if (componentLColumn == -1) {
                            componentLPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentLId);
                        } else {
                            componentLPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentLColumn, 0).address();
                        }
                        long componentMPtr;
                        int componentMColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentMId);
                        if (componentMColumn == -1) {
                            componentMPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentMId);
                        } else {
                            componentMPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentMColumn, 0).address();
                        }
                        long componentNPtr;
                        int componentNColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentNId);
                        if (componentNColumn == -1) {
                            componentNPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentNId);
                        } else {
                            componentNPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentNColumn, 0).address();
                        }
                        long componentOPtr;
                        int componentOColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentOId);
                        if (componentOColumn == -1) {
                            componentOPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentOId);
                        } else {
                            componentOPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentOColumn, 0).address();
                        }
                        long componentPPtr;
                        int componentPColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentPId);
                        if (componentPColumn == -1) {
                            componentPPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentPId);
                        } else {
                            componentPPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentPColumn, 0).address();
                        }
                        long componentQPtr;
                        int componentQColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentQId);
                        if (componentQColumn == -1) {
                            componentQPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentQId);
                        } else {
                            componentQPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentQColumn, 0).address();
                        }
                        long componentRPtr;
                        int componentRColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentRId);
                        if (componentRColumn == -1) {
                            componentRPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentRId);
                        } else {
                            componentRPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentRColumn, 0).address();
                        }
                        long componentSPtr;
                        int componentSColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentSId);
                        if (componentSColumn == -1) {
                            componentSPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentSId);
                        } else {
                            componentSPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentSColumn, 0).address();
                        }
                        long componentTPtr;
                        int componentTColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentTId);
                        if (componentTColumn == -1) {
                            componentTPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentTId);
                        } else {
                            componentTPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentTColumn, 0).address();
                        }
                        long componentUPtr;
                        int componentUColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentUId);
                        if (componentUColumn == -1) {
                            componentUPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentUId);
                        } else {
                            componentUPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentUColumn, 0).address();
                        }
                        long componentVPtr;
                        int componentVColumn = flecs_h.ecs_table_get_column_index(world.worldSeg(), currentTablePointer, componentVId);
                        if (componentVColumn == -1) {
                            componentVPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentVId);
                        } else {
                            componentVPtr = flecs_h.ecs_record_get_by_column(recordSeg, componentVColumn, 0).address();
                        }
                        // The table is locked while the callback runs. The views hold raw
                        // addresses into this table, and the lock makes flecs reject structural
                        // changes to the table until it is unlocked.
                        flecs_h.ecs_table_lock(world.worldSeg(), currentTablePointer);
                        try {
                            // The cast to VA is unchecked. The view class returned for
                            // componentClassA must match the type the callback declares, and a
                            // mismatch is not detected here. setBaseAddress rebinds the view to
                            // this entity's storage for the component.
                            VA componentViewA = (VA) world.viewCache().getComponentMutView(componentAIndex, componentClassA);
                            componentViewA.setBaseAddress(componentAPtr);
                            VB componentViewB = (VB) world.viewCache().getComponentMutView(componentBIndex, componentClassB);
                            componentViewB.setBaseAddress(componentBPtr);
                            VC componentViewC = (VC) world.viewCache().getComponentMutView(componentCIndex, componentClassC);
                            componentViewC.setBaseAddress(componentCPtr);
                            VD componentViewD = (VD) world.viewCache().getComponentMutView(componentDIndex, componentClassD);
                            componentViewD.setBaseAddress(componentDPtr);
                            VE componentViewE = (VE) world.viewCache().getComponentMutView(componentEIndex, componentClassE);
                            componentViewE.setBaseAddress(componentEPtr);
                            VF componentViewF = (VF) world.viewCache().getComponentMutView(componentFIndex, componentClassF);
                            componentViewF.setBaseAddress(componentFPtr);
                            VG componentViewG = (VG) world.viewCache().getComponentMutView(componentGIndex, componentClassG);
                            componentViewG.setBaseAddress(componentGPtr);
                            VH componentViewH = (VH) world.viewCache().getComponentMutView(componentHIndex, componentClassH);
                            componentViewH.setBaseAddress(componentHPtr);
                            VI componentViewI = (VI) world.viewCache().getComponentMutView(componentIIndex, componentClassI);
                            componentViewI.setBaseAddress(componentIPtr);
                            VJ componentViewJ = (VJ) world.viewCache().getComponentMutView(componentJIndex, componentClassJ);
                            componentViewJ.setBaseAddress(componentJPtr);
                            VK componentViewK = (VK) world.viewCache().getComponentMutView(componentKIndex, componentClassK);
                            componentViewK.setBaseAddress(componentKPtr);
                            VL componentViewL = (VL) world.viewCache().getComponentMutView(componentLIndex, componentClassL);
                            componentViewL.setBaseAddress(componentLPtr);
                            VM componentViewM = (VM) world.viewCache().getComponentMutView(componentMIndex, componentClassM);
                            componentViewM.setBaseAddress(componentMPtr);
                            VN componentViewN = (VN) world.viewCache().getComponentMutView(componentNIndex, componentClassN);
                            componentViewN.setBaseAddress(componentNPtr);
                            VO componentViewO = (VO) world.viewCache().getComponentMutView(componentOIndex, componentClassO);
                            componentViewO.setBaseAddress(componentOPtr);
                            VP componentViewP = (VP) world.viewCache().getComponentMutView(componentPIndex, componentClassP);
                            componentViewP.setBaseAddress(componentPPtr);
                            VQ componentViewQ = (VQ) world.viewCache().getComponentMutView(componentQIndex, componentClassQ);
                            componentViewQ.setBaseAddress(componentQPtr);
                            VR componentViewR = (VR) world.viewCache().getComponentMutView(componentRIndex, componentClassR);
                            componentViewR.setBaseAddress(componentRPtr);
                            VS componentViewS = (VS) world.viewCache().getComponentMutView(componentSIndex, componentClassS);
                            componentViewS.setBaseAddress(componentSPtr);
                            VT componentViewT = (VT) world.viewCache().getComponentMutView(componentTIndex, componentClassT);
                            componentViewT.setBaseAddress(componentTPtr);
                            VU componentViewU = (VU) world.viewCache().getComponentMutView(componentUIndex, componentClassU);
                            componentViewU.setBaseAddress(componentUPtr);
                            VV componentViewV = (VV) world.viewCache().getComponentMutView(componentVIndex, componentClassV);
                            componentViewV.setBaseAddress(componentVPtr);
                            // The callback receives the 22 views in argument order A to V. Their
                            // addresses are only guaranteed by this method while the table stays
                            // locked.
                            callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV);
                        } finally {
                            // The unlock sits in finally, so an exception from the callback still
                            // releases the table. In that case the modified calls below are
                            // skipped.
                            flecs_h.ecs_table_unlock(world.worldSeg(), currentTablePointer);
                        }
                        // Modified notifications are sent only after the unlock. Hooks and
                        // observers triggered here may then change the entity's table without
                        // hitting the lock. They fire in order A to V.
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentAId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentBId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentCId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentDId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentEId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentFId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentGId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentHId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentJId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentKId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentLId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentMId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentNId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentOId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentPId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentQId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentRId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentSId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentTId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentUId);
                        flecs_h.ecs_modified_id(world.worldSeg(), id, componentVId);
                        // The unchecked cast relies on T being the concrete subclass, so chained
                        // calls keep the subclass type.
                        return (T) this;
                    }
                }
            }
        }

        // Reached when the world is deferred, or when the entity has no record or no table. In the
        // second case this method checks ecs_is_deferred a second time, and it still reports
        // false.
        long componentAPtr;
        long componentBPtr;
        long componentCPtr;
        long componentDPtr;
        long componentEPtr;
        long componentFPtr;
        long componentGPtr;
        long componentHPtr;
        long componentIPtr;
        long componentJPtr;
        long componentKPtr;
        long componentLPtr;
        long componentMPtr;
        long componentNPtr;
        long componentOPtr;
        long componentPPtr;
        long componentQPtr;
        long componentRPtr;
        long componentSPtr;
        long componentTPtr;
        long componentUPtr;
        long componentVPtr;
        if (flecs_h.ecs_is_deferred(world.worldSeg())) {
            // The size comes from the component registry and is passed to ensure, which adds the
            // component if the entity lacks it and returns writable storage for it. The same size
            // lookup and ensure are repeated for B through V.
            long componentASize = world.componentRegistry().getComponent(componentAIndex, componentClassA).size();
            // While deferred, the adds are queued and the entity keeps its table until the queue
            // is flushed. A later ensure in this block therefore does not move the storage behind
            // an earlier one, and each returned address is kept as it comes.
            componentAPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentAId, componentASize).address();
            long componentBSize = world.componentRegistry().getComponent(componentBIndex, componentClassB).size();
            componentBPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentBId, componentBSize).address();
            long componentCSize = world.componentRegistry().getComponent(componentCIndex, componentClassC).size();
            componentCPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentCId, componentCSize).address();
            long componentDSize = world.componentRegistry().getComponent(componentDIndex, componentClassD).size();
            componentDPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentDId, componentDSize).address();
            long componentESize = world.componentRegistry().getComponent(componentEIndex, componentClassE).size();
            componentEPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentEId, componentESize).address();
            long componentFSize = world.componentRegistry().getComponent(componentFIndex, componentClassF).size();
            componentFPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentFId, componentFSize).address();
            long componentGSize = world.componentRegistry().getComponent(componentGIndex, componentClassG).size();
            componentGPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentGId, componentGSize).address();
            long componentHSize = world.componentRegistry().getComponent(componentHIndex, componentClassH).size();
            componentHPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentHId, componentHSize).address();
            long componentISize = world.componentRegistry().getComponent(componentIIndex, componentClassI).size();
            componentIPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIId, componentISize).address();
            long componentJSize = world.componentRegistry().getComponent(componentJIndex, componentClassJ).size();
            componentJPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentJId, componentJSize).address();
            long componentKSize = world.componentRegistry().getComponent(componentKIndex, componentClassK).size();
            componentKPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentKId, componentKSize).address();
            long componentLSize = world.componentRegistry().getComponent(componentLIndex, componentClassL).size();
            componentLPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentLId, componentLSize).address();
            long componentMSize = world.componentRegistry().getComponent(componentMIndex, componentClassM).size();
            componentMPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentMId, componentMSize).address();
            long componentNSize = world.componentRegistry().getComponent(componentNIndex, componentClassN).size();
            componentNPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentNId, componentNSize).address();
            long componentOSize = world.componentRegistry().getComponent(componentOIndex, componentClassO).size();
            componentOPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentOId, componentOSize).address();
            long componentPSize = world.componentRegistry().getComponent(componentPIndex, componentClassP).size();
            componentPPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentPId, componentPSize).address();
            long componentQSize = world.componentRegistry().getComponent(componentQIndex, componentClassQ).size();
            componentQPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentQId, componentQSize).address();
            long componentRSize = world.componentRegistry().getComponent(componentRIndex, componentClassR).size();
            componentRPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentRId, componentRSize).address();
            long componentSSize = world.componentRegistry().getComponent(componentSIndex, componentClassS).size();
            componentSPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentSId, componentSSize).address();
            long componentTSize = world.componentRegistry().getComponent(componentTIndex, componentClassT).size();
            componentTPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentTId, componentTSize).address();
            long componentUSize = world.componentRegistry().getComponent(componentUIndex, componentClassU).size();
            componentUPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentUId, componentUSize).address();
            long componentVSize = world.componentRegistry().getComponent(componentVIndex, componentClassV).size();
            componentVPtr = flecs_h.ecs_ensure_id(world.worldSeg(), id, componentVId, componentVSize).address();
        } else {
            // Not deferred here, but the entity had no record or no table, so the batched path
            // above could not be used. Each ensure adds its component at once and may move the
            // entity, so this block only adds and does not keep any returned address.
            long componentASize = world.componentRegistry().getComponent(componentAIndex, componentClassA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentAId, componentASize);
            long componentBSize = world.componentRegistry().getComponent(componentBIndex, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentBId, componentBSize);
            long componentCSize = world.componentRegistry().getComponent(componentCIndex, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentCId, componentCSize);
            long componentDSize = world.componentRegistry().getComponent(componentDIndex, componentClassD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentDId, componentDSize);
            long componentESize = world.componentRegistry().getComponent(componentEIndex, componentClassE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentEId, componentESize);
            long componentFSize = world.componentRegistry().getComponent(componentFIndex, componentClassF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentFId, componentFSize);
            long componentGSize = world.componentRegistry().getComponent(componentGIndex, componentClassG).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentGId, componentGSize);
            long componentHSize = world.componentRegistry().getComponent(componentHIndex, componentClassH).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentHId, componentHSize);
            long componentISize = world.componentRegistry().getComponent(componentIIndex, componentClassI).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentIId, componentISize);
            long componentJSize = world.componentRegistry().getComponent(componentJIndex, componentClassJ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentJId, componentJSize);
            long componentKSize = world.componentRegistry().getComponent(componentKIndex, componentClassK).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentKId, componentKSize);
            long componentLSize = world.componentRegistry().getComponent(componentLIndex, componentClassL).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentLId, componentLSize);
            long componentMSize = world.componentRegistry().getComponent(componentMIndex, componentClassM).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentMId, componentMSize);
            long componentNSize = world.componentRegistry().getComponent(componentNIndex, componentClassN).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentNId, componentNSize);
            long componentOSize = world.componentRegistry().getComponent(componentOIndex, componentClassO).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentOId, componentOSize);
            long componentPSize = world.componentRegistry().getComponent(componentPIndex, componentClassP).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentPId, componentPSize);
            long componentQSize = world.componentRegistry().getComponent(componentQIndex, componentClassQ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentQId, componentQSize);
            long componentRSize = world.componentRegistry().getComponent(componentRIndex, componentClassR).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentRId, componentRSize);
            long componentSSize = world.componentRegistry().getComponent(componentSIndex, componentClassS).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentSId, componentSSize);
            long componentTSize = world.componentRegistry().getComponent(componentTIndex, componentClassT).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentTId, componentTSize);
            long componentUSize = world.componentRegistry().getComponent(componentUIndex, componentClassU).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentUId, componentUSize);
            long componentVSize = world.componentRegistry().getComponent(componentVIndex, componentClassV).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), id, componentVId, componentVSize);
            // The addresses are read only now, after all 22 ensures have run. Each ensure above
            // may move the entity to a new table, which relocates the storage of components added
            // earlier. Reading a pointer between two ensures could leave it pointing at the old
            // table.
            componentAPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentAId);
            componentBPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentBId);
            componentCPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentCId);
            componentDPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentDId);
            componentEPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentEId);
            componentFPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentFId);
            componentGPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentGId);
            componentHPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentHId);
            componentIPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentIId);
            componentJPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentJId);
            componentKPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentKId);
            componentLPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentLId);
            componentMPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentMId);
            componentNPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentNId);
            componentOPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentOId);
            componentPPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentPId);
            componentQPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentQId);
            componentRPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentRId);
            componentSPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentSId);
            componentTPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentTId);
            componentUPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentUId);
            componentVPtr = flecs_h.ecs_get_mut_id(world.worldSeg(), id, componentVId);
        }
        // This path sets views the same way as the batched one, but with no table lock around the
        // callback.
        VA componentViewA = (VA) world.viewCache().getComponentMutView(componentAIndex, componentClassA);
        componentViewA.setBaseAddress(componentAPtr);
        VB componentViewB = (VB) world.viewCache().getComponentMutView(componentBIndex, componentClassB);
        componentViewB.setBaseAddress(componentBPtr);
        VC componentViewC = (VC) world.viewCache().getComponentMutView(componentCIndex, componentClassC);
        componentViewC.setBaseAddress(componentCPtr);
        VD componentViewD = (VD) world.viewCache().getComponentMutView(componentDIndex, componentClassD);
        componentViewD.setBaseAddress(componentDPtr);
        VE componentViewE = (VE) world.viewCache().getComponentMutView(componentEIndex, componentClassE);
        componentViewE.setBaseAddress(componentEPtr);
        VF componentViewF = (VF) world.viewCache().getComponentMutView(componentFIndex, componentClassF);
        componentViewF.setBaseAddress(componentFPtr);
        VG componentViewG = (VG) world.viewCache().getComponentMutView(componentGIndex, componentClassG);
        componentViewG.setBaseAddress(componentGPtr);
        VH componentViewH = (VH) world.viewCache().getComponentMutView(componentHIndex, componentClassH);
        componentViewH.setBaseAddress(componentHPtr);
        VI componentViewI = (VI) world.viewCache().getComponentMutView(componentIIndex, componentClassI);
        componentViewI.setBaseAddress(componentIPtr);
        VJ componentViewJ = (VJ) world.viewCache().getComponentMutView(componentJIndex, componentClassJ);
        componentViewJ.setBaseAddress(componentJPtr);
        VK componentViewK = (VK) world.viewCache().getComponentMutView(componentKIndex, componentClassK);
        componentViewK.setBaseAddress(componentKPtr);
        VL componentViewL = (VL) world.viewCache().getComponentMutView(componentLIndex, componentClassL);
        componentViewL.setBaseAddress(componentLPtr);
        VM componentViewM = (VM) world.viewCache().getComponentMutView(componentMIndex, componentClassM);
        componentViewM.setBaseAddress(componentMPtr);
        VN componentViewN = (VN) world.viewCache().getComponentMutView(componentNIndex, componentClassN);
        componentViewN.setBaseAddress(componentNPtr);
        VO componentViewO = (VO) world.viewCache().getComponentMutView(componentOIndex, componentClassO);
        componentViewO.setBaseAddress(componentOPtr);
        VP componentViewP = (VP) world.viewCache().getComponentMutView(componentPIndex, componentClassP);
        componentViewP.setBaseAddress(componentPPtr);
        VQ componentViewQ = (VQ) world.viewCache().getComponentMutView(componentQIndex, componentClassQ);
        componentViewQ.setBaseAddress(componentQPtr);
        VR componentViewR = (VR) world.viewCache().getComponentMutView(componentRIndex, componentClassR);
        componentViewR.setBaseAddress(componentRPtr);
        VS componentViewS = (VS) world.viewCache().getComponentMutView(componentSIndex, componentClassS);
        componentViewS.setBaseAddress(componentSPtr);
        VT componentViewT = (VT) world.viewCache().getComponentMutView(componentTIndex, componentClassT);
        componentViewT.setBaseAddress(componentTPtr);
        VU componentViewU = (VU) world.viewCache().getComponentMutView(componentUIndex, componentClassU);
        componentViewU.setBaseAddress(componentUPtr);
        VV componentViewV = (VV) world.viewCache().getComponentMutView(componentVIndex, componentClassV);
        componentViewV.setBaseAddress(componentVPtr);
        // Here the callback runs unlocked, and if it throws, none of the modified calls below are
        // made.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH, componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP, componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV);
        // Modified is sent for all 22 components after the callback, so OnSet hooks and observers
        // see the values it wrote. A component passed twice is notified twice.
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentAId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentBId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentCId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentDId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentEId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentFId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentGId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentHId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentIId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentJId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentKId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentLId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentMId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentNId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentOId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentPId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentQId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentRId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentSId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentTId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentUId);
        flecs_h.ecs_modified_id(world.worldSeg(), id, componentVId);
        return (T) this;
    }
}
