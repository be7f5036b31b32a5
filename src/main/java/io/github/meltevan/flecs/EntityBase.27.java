package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * The self-referencing bound lets insert return this cast to T, typed as the caller's own
 * subclass, for chaining.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds twenty-nine components to this entity and passes mutable views of them to the callback.
     * The callback is invoked immediately; the components are marked as modified after it returns.
     *
     * @param componentClassA  the first class of the component to add
     * @param componentClassB  the second class of the component to add
     * @param componentClassC  the third class of the component to add
     * @param componentClassD  the fourth class of the component to add
     * @param componentClassE  the fifth class of the component to add
     * @param componentClassF  the sixth class of the component to add
     * @param componentClassG  the seventh class of the component to add
     * @param componentClassH  the eighth class of the component to add
     * @param componentClassI  the ninth class of the component to add
     * @param componentClassJ  the tenth class of the component to add
     * @param componentClassK  the eleventh class of the component to add
     * @param componentClassL  the twelfth class of the component to add
     * @param componentClassM  the thirteenth class of the component to add
     * @param componentClassN  the fourteenth class of the component to add
     * @param componentClassO  the fifteenth class of the component to add
     * @param componentClassP  the sixteenth class of the component to add
     * @param componentClassQ  the seventeenth class of the component to add
     * @param componentClassR  the eighteenth class of the component to add
     * @param componentClassS  the nineteenth class of the component to add
     * @param componentClassT  the twentieth class of the component to add
     * @param componentClassU  the twenty-first class of the component to add
     * @param componentClassV  the twenty-second class of the component to add
     * @param componentClassW  the twenty-third class of the component to add
     * @param componentClassX  the twenty-fourth class of the component to add
     * @param componentClassY  the twenty-fifth class of the component to add
     * @param componentClassZ  the twenty-sixth class of the component to add
     * @param componentClassAA  the twenty-seventh class of the component to add
     * @param componentClassAB  the twenty-eighth class of the component to add
     * @param componentClassAC  the twenty-ninth class of the component to add
     * @param callback         the callback to apply to the newly added views
     * @return this entity instance for chaining
     */
    @SuppressWarnings("unchecked")
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView, VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView, VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView, VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView, VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView, VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView, VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView, VAB extends ComponentView, VAC extends ComponentView> T insert(Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD, Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH, Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL, Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP, Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT, Class<?> componentClassU, Class<?> componentClassV, Class<?> componentClassW, Class<?> componentClassX, Class<?> componentClassY, Class<?> componentClassZ, Class<?> componentClassAA, Class<?> componentClassAB, Class<?> componentClassAC, ComponentView29Callback<VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP, VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC> callback) {
        // All twenty-nine component ids are resolved before the entity is touched. Parameter order
        // decides the order of traversal, the order of ids in the commit, the callback argument
        // order and the order of modified notifications. Each index stays paired with its own
        // class in every later registry and view lookup.
        int indexA = ComponentMap.getIndex(componentClassA);
        long componentIdA = world.componentRegistry().getComponentId(indexA, componentClassA);
        int indexB = ComponentMap.getIndex(componentClassB);
        long componentIdB = world.componentRegistry().getComponentId(indexB, componentClassB);
        int indexC = ComponentMap.getIndex(componentClassC);
        long componentIdC = world.componentRegistry().getComponentId(indexC, componentClassC);
        int indexD = ComponentMap.getIndex(componentClassD);
        long componentIdD = world.componentRegistry().getComponentId(indexD, componentClassD);
        int indexE = ComponentMap.getIndex(componentClassE);
        long componentIdE = world.componentRegistry().getComponentId(indexE, componentClassE);
        int indexF = ComponentMap.getIndex(componentClassF);
        long componentIdF = world.componentRegistry().getComponentId(indexF, componentClassF);
        int indexG = ComponentMap.getIndex(componentClassG);
        long componentIdG = world.componentRegistry().getComponentId(indexG, componentClassG);
        int indexH = ComponentMap.getIndex(componentClassH);
        long componentIdH = world.componentRegistry().getComponentId(indexH, componentClassH);
        int indexI = ComponentMap.getIndex(componentClassI);
        long componentIdI = world.componentRegistry().getComponentId(indexI, componentClassI);
        int indexJ = ComponentMap.getIndex(componentClassJ);
        long componentIdJ = world.componentRegistry().getComponentId(indexJ, componentClassJ);
        int indexK = ComponentMap.getIndex(componentClassK);
        long componentIdK = world.componentRegistry().getComponentId(indexK, componentClassK);
        int indexL = ComponentMap.getIndex(componentClassL);
        long componentIdL = world.componentRegistry().getComponentId(indexL, componentClassL);
        int indexM = ComponentMap.getIndex(componentClassM);
        long componentIdM = world.componentRegistry().getComponentId(indexM, componentClassM);
        int indexN = ComponentMap.getIndex(componentClassN);
        long componentIdN = world.componentRegistry().getComponentId(indexN, componentClassN);
        int indexO = ComponentMap.getIndex(componentClassO);
        long componentIdO = world.componentRegistry().getComponentId(indexO, componentClassO);
        int indexP = ComponentMap.getIndex(componentClassP);
        long componentIdP = world.componentRegistry().getComponentId(indexP, componentClassP);
        int indexQ = ComponentMap.getIndex(componentClassQ);
        long componentIdQ = world.componentRegistry().getComponentId(indexQ, componentClassQ);
        int indexR = ComponentMap.getIndex(componentClassR);
        long componentIdR = world.componentRegistry().getComponentId(indexR, componentClassR);
        int indexS = ComponentMap.getIndex(componentClassS);
        long componentIdS = world.componentRegistry().getComponentId(indexS, componentClassS);
        int indexT = ComponentMap.getIndex(componentClassT);
        long componentIdT = world.componentRegistry().getComponentId(indexT, componentClassT);
        int indexU = ComponentMap.getIndex(componentClassU);
        long componentIdU = world.componentRegistry().getComponentId(indexU, componentClassU);
        int indexV = ComponentMap.getIndex(componentClassV);
        long componentIdV = world.componentRegistry().getComponentId(indexV, componentClassV);
        int indexW = ComponentMap.getIndex(componentClassW);
        long componentIdW = world.componentRegistry().getComponentId(indexW, componentClassW);
        int indexX = ComponentMap.getIndex(componentClassX);
        long componentIdX = world.componentRegistry().getComponentId(indexX, componentClassX);
        int indexY = ComponentMap.getIndex(componentClassY);
        long componentIdY = world.componentRegistry().getComponentId(indexY, componentClassY);
        int indexZ = ComponentMap.getIndex(componentClassZ);
        long componentIdZ = world.componentRegistry().getComponentId(indexZ, componentClassZ);
        int indexAA = ComponentMap.getIndex(componentClassAA);
        long componentIdAA = world.componentRegistry().getComponentId(indexAA, componentClassAA);
        int indexAB = ComponentMap.getIndex(componentClassAB);
        long componentIdAB = world.componentRegistry().getComponentId(indexAB, componentClassAB);
        int indexAC = ComponentMap.getIndex(componentClassAC);
        long componentIdAC = world.componentRegistry().getComponentId(indexAC, componentClassAC);

        // These are left unassigned here. The fast path assigns all twenty-nine before its
        // callback and returns, and each fallback branch assigns them again, so definite
        // assignment holds on every path.
        long addressA, addressB, addressC, addressD, addressE, addressF, addressG, addressH, addressI, addressJ, addressK, addressL, addressM, addressN, addressO, addressP, addressQ, addressR, addressS, addressT, addressU, addressV, addressW, addressX, addressY, addressZ, addressAA, addressAB, addressAC;

        // The fast path works out the final table first and moves the entity only once. It is
        // skipped in deferred mode, which is always handled by the fallback below.
        if (!flecs_h.ecs_is_deferred(world.worldSeg())) {
            MemorySegment recordSeg = flecs_h.ecs_record_find(world.worldSeg(), this.id);
            // A zero address means no record was found for this.id. Control then skips to the
            // fallback, which adds the components one by one with ensure.
            if (recordSeg.address() != 0) {
                // The segment returned by ecs_record_find has zero length. Reinterpreting it to
                // the size of ecs_record_t is what allows ecs_record_t.table to read the field.
                // reinterpret is a restricted method and needs native access enabled.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);

                // A null table also sends control to the fallback, because the traversals need a
                // starting table.
                if (tableSeg.address() != 0) {
                    // The confined arena owns only the scratch buffers allocated below: the diff,
                    // the single id slot, the id array and the type header. It closes when this
                    // block exits, including through the return at the end, so none of these
                    // buffers may be used after that. Only the thread that opened a confined arena
                    // can touch its memory.
                    try (Arena arena = Arena.ofConfined()) {
                        // One diff buffer serves all twenty-nine traversals. Its added flags are
                        // read only right after the traversal that just filled it. Moving that
                        // read past the next traversal would report another component's diff.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);
                        MemorySegment tmpIdSeg = arena.allocate(flecs_h.C_LONG);
                        // At most one slot is filled per component, so twenty-nine slots are
                        // enough, and addedCount ends between 0 and 29. For example, if the entity
                        // already has A and B but none of the rest, the steps for A and B leave
                        // the table unchanged and addedCount ends at 27.
                        MemorySegment addedIdsSeg = arena.allocate(flecs_h.C_LONG, 29);
                        // addedCount is both the next free slot in addedIdsSeg and, at the end,
                        // the entry count given to the ecs_type_t header. Slots fill from index 0
                        // without gaps.
                        int addedCount = 0;

                        // tmpIdSeg is a single native long reused for every component. The
                        // traversal receives the id through it by pointer.
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdA);
                        // This step only yields the table reached by adding the id to tableSeg.
                        // The entity itself is not moved here. Chaining all twenty-nine traversals
                        // and committing once at the end moves the entity a single time instead of
                        // once per component.
                        MemorySegment nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        // The id is read back from tmpIdSeg after the traversal. This read-back
                        // value, not componentIdA, is the one recorded in addedIdsSeg and passed
                        // to ecs_add_id. Every later step follows the same rule.
                        long currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        // A different table means the id is new to the entity's type, so it is
                        // listed for the commit. An unchanged table means the entity already has
                        // the id, for example when the same class is passed twice. The exception
                        // is a DontFragment addition, which the diff flags below detect.
                        if (nextTableSeg.address() != tableSeg.address()) {
                            // addedCount++ writes the current slot and then advances the count.
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            // EcsTableHasDontFragment in the diff's added flags marks an id that
                            // is added without changing the table, so the traversal alone would
                            // not add it. ecs_add_id adds it to the entity immediately, before the
                            // commit that handles the other ids. It is still recorded in
                            // addedIdsSeg, so it is also part of the type given to the commit.
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                // This add happens at once, before the commit, so this id reaches
                                // the entity ahead of the ids that moved the table.
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        // tableSeg always advances to the traversal result, so each component is
                        // added on top of every component before it. After the AC step it is the
                        // final table, and the commit, the column lookups and the lock all use it.
                        tableSeg = nextTableSeg;
                        // B is added on top of the table that A led to. The same steps repeat for
                        // every remaining parameter through AC.
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdB);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdC);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdD);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdE);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdF);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdG);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdH);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdI);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdK);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdL);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdM);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdN);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdO);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdP);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdQ);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdR);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdS);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdT);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdU);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdV);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdW);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdX);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdY);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdZ);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdAA);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdAB);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        // AC is the last traversal. The table it yields is the one the entity is
                        // committed into and the one that is locked.
                        tmpIdSeg.set(flecs_h.C_LONG, 0, componentIdAC);
                        nextTableSeg = flecs_h.flecs_table_traverse_add(world.worldSeg(), tableSeg, tmpIdSeg, diffSeg);
                        currentId = tmpIdSeg.get(flecs_h.C_LONG, 0);
                        if (nextTableSeg.address() != tableSeg.address()) {
                            addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                        } else {
                            int addedFlags = ecs_table_diff_t.added_flags(diffSeg);
                            if ((addedFlags & flecs_h.EcsTableHasDontFragment()) != 0) {
                                flecs_h.ecs_add_id(world.worldSeg(), this.id, currentId);
                                addedIdsSeg.setAtIndex(flecs_h.C_LONG, addedCount++, currentId);
                            }
                        }
                        tableSeg = nextTableSeg;
                        // No commit happens when addedCount is 0, which means every id was already
                        // in the starting table. In that case tableSeg is still that starting
                        // table.
                        if (addedCount > 0) {
                            // The header points at addedIdsSeg and reports addedCount entries.
                            // Only the filled prefix is passed; the trailing slots are not part of
                            // the type.
                            MemorySegment idsSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(idsSeg, addedIdsSeg);
                            ecs_type_t.count(idsSeg, addedCount);
                            // This one commit moves the entity from its current table to the final
                            // tableSeg. The added ids are passed as the type, and
                            // MemorySegment.NULL is passed for the removed ids. The call must stay
                            // inside the arena block because idsSeg and the array it points at are
                            // arena memory. recordSeg is the same record the column reads below go
                            // through.
                            flecs_h.ecs_commit(world.worldSeg(), this.id, recordSeg, tableSeg, idsSeg, MemorySegment.NULL);
                        }

                        // Column lookups run after the commit and use the final table, so the
                        // column indices match where the entity now lives. A result of -1 means
                        // the id has no column in that table, and the pointer comes from
                        // ecs_get_mut_id instead. Otherwise the address is read through the record
                        // by column. The same choice is repeated for each remaining component.
                        int columnIndexA = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdA);
                        if (columnIndexA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdA);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexA, 0);
                            addressA = dataSeg.address();
                        }
                        int columnIndexB = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdB);
                        if (columnIndexB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdB);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexB, 0);
                            addressB = dataSeg.address();
                        }
                        int columnIndexC = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdC);
                        if (columnIndexC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdC);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexC, 0);
                            addressC = dataSeg.address();
                        }
                        int columnIndexD = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdD);
                        if (columnIndexD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdD);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexD, 0);
                            addressD = dataSeg.address();
                        }
                        int columnIndexE = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdE);
                        if (columnIndexE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdE);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexE, 0);
                            addressE = dataSeg.address();
                        }
                        int columnIndexF = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdF);
                        if (columnIndexF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdF);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexF, 0);
                            addressF = dataSeg.address();
                        }
                        int columnIndexG = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdG);
                        if (columnIndexG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdG);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexG, 0);
                            addressG = dataSeg.address();
                        }
                        int columnIndexH = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdH);
                        if (columnIndexH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdH);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexH, 0);
                            addressH = dataSeg.address();
                        }
                        int columnIndexI = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdI);
                        if (columnIndexI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdI);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexI, 0);
                            addressI = dataSeg.address();
                        }
                        int columnIndexJ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdJ);
                        if (columnIndexJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdJ);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexJ, 0);
                            addressJ = dataSeg.address();
                        }
                        int columnIndexK = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdK);
                        if (columnIndexK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdK);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexK, 0);
                            addressK = dataSeg.address();
                        }
                        int columnIndexL = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdL);
                        if (columnIndexL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdL);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexL, 0);
                            addressL = dataSeg.address();
                        }
                        int columnIndexM = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdM);
                        if (columnIndexM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdM);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexM, 0);
                            addressM = dataSeg.address();
                        }
                        int columnIndexN = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdN);
                        if (columnIndexN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdN);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexN, 0);
                            addressN = dataSeg.address();
                        }
                        int columnIndexO = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdO);
                        if (columnIndexO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdO);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexO, 0);
                            addressO = dataSeg.address();
                        }
                        int columnIndexP = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdP);
                        if (columnIndexP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexP, 0);
                            addressP = dataSeg.address();
                        }
                        int columnIndexQ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdQ);
                        if (columnIndexQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexQ, 0);
                            addressQ = dataSeg.address();
                        }
                        int columnIndexR = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdR);
                        if (columnIndexR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexR, 0);
                            addressR = dataSeg.address();
                        }
                        int columnIndexS = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdS);
                        if (columnIndexS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdS);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexS, 0);
                            addressS = dataSeg.address();
                        }
                        int columnIndexT = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdT);
                        if (columnIndexT == -1) {
                            addressT = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdT);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexT, 0);
                            addressT = dataSeg.address();
                        }
                        int columnIndexU = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdU);
                        if (columnIndexU == -1) {
                            addressU = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdU);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexU, 0);
                            addressU = dataSeg.address();
                        }
                        int columnIndexV = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdV);
                        if (columnIndexV == -1) {
                            addressV = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdV);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexV, 0);
                            addressV = dataSeg.address();
                        }
                        int columnIndexW = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdW);
                        if (columnIndexW == -1) {
                            addressW = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdW);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexW, 0);
                            addressW = dataSeg.address();
                        }
                        int columnIndexX = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdX);
                        if (columnIndexX == -1) {
                            addressX = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdX);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexX, 0);
                            addressX = dataSeg.address();
                        }
                        int columnIndexY = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdY);
                        if (columnIndexY == -1) {
                            addressY = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdY);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexY, 0);
                            addressY = dataSeg.address();
                        }
                        int columnIndexZ = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdZ);
                        if (columnIndexZ == -1) {
                            addressZ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdZ);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexZ, 0);
                            addressZ = dataSeg.address();
                        }
                        int columnIndexAA = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdAA);
                        if (columnIndexAA == -1) {
                            addressAA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdAA);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexAA, 0);
                            addressAA = dataSeg.address();
                        }
                        int columnIndexAB = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdAB);
                        if (columnIndexAB == -1) {
                            addressAB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdAB);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexAB, 0);
                            addressAB = dataSeg.address();
                        }
                        int columnIndexAC = flecs_h.ecs_table_get_column_index(world.worldSeg(), tableSeg, componentIdAC);
                        if (columnIndexAC == -1) {
                            addressAC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdAC);
                        } else {
                            MemorySegment dataSeg = flecs_h.ecs_record_get_by_column(recordSeg, columnIndexAC, 0);
                            addressAC = dataSeg.address();
                        }

                        // The table stays locked while the callback runs because the views hold
                        // raw addresses into its storage, and flecs uses a table lock to forbid
                        // structural changes to that table. The lock is taken only after every
                        // address has been resolved. It is released in finally, so an exception
                        // from the callback still unlocks the table.
                        flecs_h.ecs_table_lock(world.worldSeg(), tableSeg);
                        try {
                            // The cast to VA is unchecked and erased to ComponentView. A VA that
                            // does not match componentClassA therefore fails only when the
                            // callback uses the view, not here. Each view only receives a base
                            // address; the remaining twenty-eight are prepared the same way before
                            // the callback sees any of them.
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
                            VP viewP = (VP) world.viewCache().getComponentMutView(indexP, componentClassP);
                            viewP.setBaseAddress(addressP);
                            VQ viewQ = (VQ) world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            viewQ.setBaseAddress(addressQ);
                            VR viewR = (VR) world.viewCache().getComponentMutView(indexR, componentClassR);
                            viewR.setBaseAddress(addressR);
                            VS viewS = (VS) world.viewCache().getComponentMutView(indexS, componentClassS);
                            viewS.setBaseAddress(addressS);
                            VT viewT = (VT) world.viewCache().getComponentMutView(indexT, componentClassT);
                            viewT.setBaseAddress(addressT);
                            VU viewU = (VU) world.viewCache().getComponentMutView(indexU, componentClassU);
                            viewU.setBaseAddress(addressU);
                            VV viewV = (VV) world.viewCache().getComponentMutView(indexV, componentClassV);
                            viewV.setBaseAddress(addressV);
                            VW viewW = (VW) world.viewCache().getComponentMutView(indexW, componentClassW);
                            viewW.setBaseAddress(addressW);
                            VX viewX = (VX) world.viewCache().getComponentMutView(indexX, componentClassX);
                            viewX.setBaseAddress(addressX);
                            VY viewY = (VY) world.viewCache().getComponentMutView(indexY, componentClassY);
                            viewY.setBaseAddress(addressY);
                            VZ viewZ = (VZ) world.viewCache().getComponentMutView(indexZ, componentClassZ);
                            viewZ.setBaseAddress(addressZ);
                            VAA viewAA = (VAA) world.viewCache().getComponentMutView(indexAA, componentClassAA);
                            viewAA.setBaseAddress(addressAA);
                            VAB viewAB = (VAB) world.viewCache().getComponentMutView(indexAB, componentClassAB);
                            viewAB.setBaseAddress(addressAB);
                            VAC viewAC = (VAC) world.viewCache().getComponentMutView(indexAC, componentClassAC);
                            viewAC.setBaseAddress(addressAC);

                            // The callback runs synchronously, under the lock and before any
                            // modified notification. Writes made through the views therefore land
                            // before the notifications below go out.
                            callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC);

                        } finally {
                            flecs_h.ecs_table_unlock(world.worldSeg(), tableSeg);
                        }

                        // The modified notifications run after the unlock and only if the callback
                        // returned normally; an exception from the callback skips all twenty-nine
                        // of them. They are sent in parameter order, A through AC.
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
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdS);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdT);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdU);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdV);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdW);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdX);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdY);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdZ);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdAA);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdAB);
                        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdAC);

                        // Returning here still closes the arena. The addresses handed to the views
                        // came from the record or from ecs_get_mut_id, not from arena memory, so
                        // closing the arena does not release them.
                        return (T) this;
                    }
                }
            }
        }

        // Fallback for deferred mode or if the record or table lookup fails
        if (flecs_h.ecs_is_deferred(world.worldSeg())) {
            // In deferred mode the structural changes are queued rather than applied right away.
            // The address returned by each ensure is therefore used directly, instead of being
            // re-read after the last ensure as the non-deferred branch does. Each size comes from
            // the registry entry for the same index and class that produced the component id.
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            addressA = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA).address();
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB).address();
            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, sizeC).address();
            long sizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, sizeD).address();
            long sizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, sizeE).address();
            long sizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, sizeF).address();
            long sizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, sizeG).address();
            long sizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, sizeH).address();
            long sizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, sizeI).address();
            long sizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, sizeJ).address();
            long sizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, sizeK).address();
            long sizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, sizeL).address();
            long sizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, sizeM).address();
            long sizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, sizeN).address();
            long sizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, sizeO).address();
            long sizeP = world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP, sizeP).address();
            long sizeQ = world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ, sizeQ).address();
            long sizeR = world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, sizeR).address();
            long sizeS = world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdS, sizeS).address();
            long sizeT = world.componentRegistry().getComponent(indexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdT, sizeT).address();
            long sizeU = world.componentRegistry().getComponent(indexU, componentClassU).size();
            addressU = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdU, sizeU).address();
            long sizeV = world.componentRegistry().getComponent(indexV, componentClassV).size();
            addressV = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdV, sizeV).address();
            long sizeW = world.componentRegistry().getComponent(indexW, componentClassW).size();
            addressW = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdW, sizeW).address();
            long sizeX = world.componentRegistry().getComponent(indexX, componentClassX).size();
            addressX = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdX, sizeX).address();
            long sizeY = world.componentRegistry().getComponent(indexY, componentClassY).size();
            addressY = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdY, sizeY).address();
            long sizeZ = world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            addressZ = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdZ, sizeZ).address();
            long sizeAA = world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            addressAA = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdAA, sizeAA).address();
            long sizeAB = world.componentRegistry().getComponent(indexAB, componentClassAB).size();
            addressAB = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdAB, sizeAB).address();
            long sizeAC = world.componentRegistry().getComponent(indexAC, componentClassAC).size();
            addressAC = flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdAC, sizeAC).address();
        } else {
            // This branch runs without deferral only when the record lookup returned a zero
            // address or the record had no table. Components are ensured one at a time, so the
            // entity can change tables up to twenty-nine times here, unlike the single commit of
            // the fast path. The segments returned by ensure are deliberately dropped; the
            // addresses are taken afterwards, once the entity has stopped moving.
            long sizeA = world.componentRegistry().getComponent(indexA, componentClassA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdA, sizeA);
            long sizeB = world.componentRegistry().getComponent(indexB, componentClassB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdB, sizeB);
            long sizeC = world.componentRegistry().getComponent(indexC, componentClassC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdC, sizeC);
            long sizeD = world.componentRegistry().getComponent(indexD, componentClassD).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdD, sizeD);
            long sizeE = world.componentRegistry().getComponent(indexE, componentClassE).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdE, sizeE);
            long sizeF = world.componentRegistry().getComponent(indexF, componentClassF).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdF, sizeF);
            long sizeG = world.componentRegistry().getComponent(indexG, componentClassG).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdG, sizeG);
            long sizeH = world.componentRegistry().getComponent(indexH, componentClassH).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdH, sizeH);
            long sizeI = world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdI, sizeI);
            long sizeJ = world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdJ, sizeJ);
            long sizeK = world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdK, sizeK);
            long sizeL = world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdL, sizeL);
            long sizeM = world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdM, sizeM);
            long sizeN = world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdN, sizeN);
            long sizeO = world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdO, sizeO);
            long sizeP = world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdP, sizeP);
            long sizeQ = world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdQ, sizeQ);
            long sizeR = world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdR, sizeR);
            long sizeS = world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdS, sizeS);
            long sizeT = world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdT, sizeT);
            long sizeU = world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdU, sizeU);
            long sizeV = world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdV, sizeV);
            long sizeW = world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdW, sizeW);
            long sizeX = world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdX, sizeX);
            long sizeY = world.componentRegistry().getComponent(indexY, componentClassY).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdY, sizeY);
            long sizeZ = world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdZ, sizeZ);
            long sizeAA = world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdAA, sizeAA);
            long sizeAB = world.componentRegistry().getComponent(indexAB, componentClassAB).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdAB, sizeAB);
            long sizeAC = world.componentRegistry().getComponent(indexAC, componentClassAC).size();
            flecs_h.ecs_ensure_id(world.worldSeg(), this.id, componentIdAC, sizeAC);

            // All twenty-nine ensure calls above finish before any address is read here. Each
            // ensure can move the entity to another table, and that move relocates the data of
            // components added by earlier calls. A pointer kept from an earlier ensure could then
            // point at the entity's old row. Reading every address with ecs_get_mut_id after the
            // last ensure gives addresses in the table the entity ends up in. Interleaving ensure
            // and get_mut per component would bring the stale-pointer problem back.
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
            addressP = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdP);
            addressQ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdQ);
            addressR = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdR);
            addressS = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdS);
            addressT = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdT);
            addressU = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdU);
            addressV = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdV);
            addressW = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdW);
            addressX = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdX);
            addressY = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdY);
            addressZ = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdZ);
            addressAA = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdAA);
            addressAB = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdAB);
            addressAC = flecs_h.ecs_get_mut_id(world.worldSeg(), this.id, componentIdAC);
        }

        // In both fallback branches the callback runs without a table lock, unlike the fast path.
        // The views get the addresses gathered by whichever branch ran.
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
        VP viewP = (VP) world.viewCache().getComponentMutView(indexP, componentClassP);
        viewP.setBaseAddress(addressP);
        VQ viewQ = (VQ) world.viewCache().getComponentMutView(indexQ, componentClassQ);
        viewQ.setBaseAddress(addressQ);
        VR viewR = (VR) world.viewCache().getComponentMutView(indexR, componentClassR);
        viewR.setBaseAddress(addressR);
        VS viewS = (VS) world.viewCache().getComponentMutView(indexS, componentClassS);
        viewS.setBaseAddress(addressS);
        VT viewT = (VT) world.viewCache().getComponentMutView(indexT, componentClassT);
        viewT.setBaseAddress(addressT);
        VU viewU = (VU) world.viewCache().getComponentMutView(indexU, componentClassU);
        viewU.setBaseAddress(addressU);
        VV viewV = (VV) world.viewCache().getComponentMutView(indexV, componentClassV);
        viewV.setBaseAddress(addressV);
        VW viewW = (VW) world.viewCache().getComponentMutView(indexW, componentClassW);
        viewW.setBaseAddress(addressW);
        VX viewX = (VX) world.viewCache().getComponentMutView(indexX, componentClassX);
        viewX.setBaseAddress(addressX);
        VY viewY = (VY) world.viewCache().getComponentMutView(indexY, componentClassY);
        viewY.setBaseAddress(addressY);
        VZ viewZ = (VZ) world.viewCache().getComponentMutView(indexZ, componentClassZ);
        viewZ.setBaseAddress(addressZ);
        VAA viewAA = (VAA) world.viewCache().getComponentMutView(indexAA, componentClassAA);
        viewAA.setBaseAddress(addressAA);
        VAB viewAB = (VAB) world.viewCache().getComponentMutView(indexAB, componentClassAB);
        viewAB.setBaseAddress(addressAB);
        VAC viewAC = (VAC) world.viewCache().getComponentMutView(indexAC, componentClassAC);
        viewAC.setBaseAddress(addressAC);

        // As in the fast path, the callback runs before the modified calls, and an exception from
        // it skips them.
        callback.accept(viewA, viewB, viewC, viewD, viewE, viewF, viewG, viewH, viewI, viewJ, viewK, viewL, viewM, viewN, viewO, viewP, viewQ, viewR, viewS, viewT, viewU, viewV, viewW, viewX, viewY, viewZ, viewAA, viewAB, viewAC);

        // The modified notifications follow the callback in parameter order, for both the deferred
        // and the non-deferred fallback.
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
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdS);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdT);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdU);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdV);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdW);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdX);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdY);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdZ);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdAA);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdAB);
        flecs_h.ecs_modified_id(world.worldSeg(), this.id, componentIdAC);

        // This cast is unchecked. It holds as long as every subclass passes itself as T.
        return (T) this;
    }
}
