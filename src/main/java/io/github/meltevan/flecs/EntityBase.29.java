package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Base for entity handles, typed by the concrete subclass T, so that mutating methods can return T
 * and calls can be chained.
 */
public abstract class EntityBase<T extends EntityBase<T>> extends Id {

    /**
     * Adds any of the 31 components named by the given classes that this entity lacks, hands
     * mutable views over their storage to the callback, then signals each component as modified.
     * Classes and view types pair up by position, A through AE. Components already present are not
     * added again, and their views show the current values.
     */
    public <VA extends ComponentView, VB extends ComponentView, VC extends ComponentView,
            VD extends ComponentView, VE extends ComponentView, VF extends ComponentView, VG extends ComponentView,
            VH extends ComponentView, VI extends ComponentView, VJ extends ComponentView, VK extends ComponentView,
            VL extends ComponentView, VM extends ComponentView, VN extends ComponentView, VO extends ComponentView,
            VP extends ComponentView, VQ extends ComponentView, VR extends ComponentView, VS extends ComponentView,
            VT extends ComponentView, VU extends ComponentView, VV extends ComponentView, VW extends ComponentView,
            VX extends ComponentView, VY extends ComponentView, VZ extends ComponentView, VAA extends ComponentView,
            VAB extends ComponentView, VAC extends ComponentView, VAD extends ComponentView, VAE extends ComponentView>
    T insert(
            Class<?> componentClassA, Class<?> componentClassB, Class<?> componentClassC, Class<?> componentClassD,
            Class<?> componentClassE, Class<?> componentClassF, Class<?> componentClassG, Class<?> componentClassH,
            Class<?> componentClassI, Class<?> componentClassJ, Class<?> componentClassK, Class<?> componentClassL,
            Class<?> componentClassM, Class<?> componentClassN, Class<?> componentClassO, Class<?> componentClassP,
            Class<?> componentClassQ, Class<?> componentClassR, Class<?> componentClassS, Class<?> componentClassT,
            Class<?> componentClassU, Class<?> componentClassV, Class<?> componentClassW, Class<?> componentClassX,
            Class<?> componentClassY, Class<?> componentClassZ, Class<?> componentClassAA, Class<?> componentClassAB,
            Class<?> componentClassAC, Class<?> componentClassAD, Class<?> componentClassAE,
            ComponentView31Callback<
                    VA, VB, VC, VD, VE, VF, VG, VH, VI, VJ, VK, VL, VM, VN, VO, VP,
                    VQ, VR, VS, VT, VU, VV, VW, VX, VY, VZ, VAA, VAB, VAC, VAD, VAE> callback
    ) {
        // Each class is resolved to its index and then to the world's component id before any
        // native call is made. A lookup failure therefore leaves the entity untouched.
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
        final int indexJ = ComponentMap.getIndex(componentClassJ);
        final long componentIdJ = this.world.componentRegistry().getComponentId(indexJ, componentClassJ);
        final int indexK = ComponentMap.getIndex(componentClassK);
        final long componentIdK = this.world.componentRegistry().getComponentId(indexK, componentClassK);
        final int indexL = ComponentMap.getIndex(componentClassL);
        final long componentIdL = this.world.componentRegistry().getComponentId(indexL, componentClassL);
        final int indexM = ComponentMap.getIndex(componentClassM);
        final long componentIdM = this.world.componentRegistry().getComponentId(indexM, componentClassM);
        final int indexN = ComponentMap.getIndex(componentClassN);
        final long componentIdN = this.world.componentRegistry().getComponentId(indexN, componentClassN);
        final int indexO = ComponentMap.getIndex(componentClassO);
        final long componentIdO = this.world.componentRegistry().getComponentId(indexO, componentClassO);
        final int indexP = ComponentMap.getIndex(componentClassP);
        final long componentIdP = this.world.componentRegistry().getComponentId(indexP, componentClassP);
        final int indexQ = ComponentMap.getIndex(componentClassQ);
        final long componentIdQ = this.world.componentRegistry().getComponentId(indexQ, componentClassQ);
        final int indexR = ComponentMap.getIndex(componentClassR);
        final long componentIdR = this.world.componentRegistry().getComponentId(indexR, componentClassR);
        final int indexS = ComponentMap.getIndex(componentClassS);
        final long componentIdS = this.world.componentRegistry().getComponentId(indexS, componentClassS);
        final int indexT = ComponentMap.getIndex(componentClassT);
        final long componentIdT = this.world.componentRegistry().getComponentId(indexT, componentClassT);
        final int indexU = ComponentMap.getIndex(componentClassU);
        final long componentIdU = this.world.componentRegistry().getComponentId(indexU, componentClassU);
        final int indexV = ComponentMap.getIndex(componentClassV);
        final long componentIdV = this.world.componentRegistry().getComponentId(indexV, componentClassV);
        final int indexW = ComponentMap.getIndex(componentClassW);
        final long componentIdW = this.world.componentRegistry().getComponentId(indexW, componentClassW);
        final int indexX = ComponentMap.getIndex(componentClassX);
        final long componentIdX = this.world.componentRegistry().getComponentId(indexX, componentClassX);
        final int indexY = ComponentMap.getIndex(componentClassY);
        final long componentIdY = this.world.componentRegistry().getComponentId(indexY, componentClassY);
        final int indexZ = ComponentMap.getIndex(componentClassZ);
        final long componentIdZ = this.world.componentRegistry().getComponentId(indexZ, componentClassZ);
        final int indexAA = ComponentMap.getIndex(componentClassAA);
        final long componentIdAA = this.world.componentRegistry().getComponentId(indexAA, componentClassAA);
        final int indexAB = ComponentMap.getIndex(componentClassAB);
        final long componentIdAB = this.world.componentRegistry().getComponentId(indexAB, componentClassAB);
        final int indexAC = ComponentMap.getIndex(componentClassAC);
        final long componentIdAC = this.world.componentRegistry().getComponentId(indexAC, componentClassAC);
        final int indexAD = ComponentMap.getIndex(componentClassAD);
        final long componentIdAD = this.world.componentRegistry().getComponentId(indexAD, componentClassAD);
        final int indexAE = ComponentMap.getIndex(componentClassAE);
        final long componentIdAE = this.world.componentRegistry().getComponentId(indexAE, componentClassAE);

        // The fast path runs only when commands apply immediately, because it reads table storage
        // and moves the entity directly.
        if (!flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // Looks up where this entity currently lives; the result is used both to find the
            // starting table and as the target of the commit.
            MemorySegment recordSeg = flecs_h.ecs_record_find(this.world.worldSeg(), this.id);
            // A zero address means ecs_record_find found no record for this entity. That case is
            // handled by the ensure-based path below.
            if (recordSeg.address() != 0) {
                // The native call returns a zero-length segment. Reinterpreting it to the size of
                // ecs_record_t is what allows fields such as table to be read from it.
                recordSeg = recordSeg.reinterpret(ecs_record_t.layout().byteSize());
                MemorySegment tableSeg = ecs_record_t.table(recordSeg);
                // A record with no table still lacks a starting point for the traversal, so it
                // falls through to the ensure-based path below.
                if (tableSeg.address() != 0) {
                    // A confined arena holds all native scratch memory for the fast path. It is
                    // freed when the block exits, whether by the return below or by an exception,
                    // and it is usable only from the current thread.
                    try (Arena arena = Arena.ofConfined()) {

                        // One diff struct is shared by all 31 traversals, and each call overwrites
                        // it. So added_flags has to be read right after the traverse it belongs
                        // to, before the next one runs.
                        MemorySegment diffSeg = ecs_table_diff_t.allocate(arena);

                        // A single native slot that every traverse reads its id from and may write
                        // a changed id back to.
                        MemorySegment idSlot = arena.allocate(flecs_h.C_LONG);

                        // The buffer has one entry per component, 31 in all. Even if every
                        // component is new, addedCount tops out at 31 and no write goes past the
                        // end. For example, an entity that already has 29 of the 31 ends with
                        // addedCount 2.
                        MemorySegment addedBuf = arena.allocate(flecs_h.C_LONG, 31);
                        int addedCount = 0;

                        // A's id goes into the shared slot before the first traverse, and every
                        // later step overwrites the slot the same way.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdA);
                        // Follows the table graph from the current table to the table that also
                        // holds this id, without moving the entity yet. It returns the same table
                        // when the id is already present, which is how already-owned components
                        // are told apart from new ones.
                        MemorySegment nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        // The traverse takes the id by pointer and may write a different id back.
                        // So the value recorded and later committed is the one read back here, not
                        // componentIdA.
                        long idA = idSlot.get(flecs_h.C_LONG, 0);
                        // A different table means the id is new for this entity, so it belongs in
                        // the added type that ecs_commit will receive.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            // The table did not change, but the diff flags carry
                            // EcsTableHasDontFragment. The id is not part of the table type, so
                            // walking the table graph cannot add it, and it is added directly with
                            // ecs_add_id. It is still listed in addedBuf so the commit receives it
                            // among the added ids.
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idA);
                        }
                        // Advance the walk so the next component is added on top of the table
                        // reached so far.
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdB);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idB = idSlot.get(flecs_h.C_LONG, 0);
                        // B is recorded as added only if it moved the walk off the table reached
                        // after A. If the same class is passed twice, the second traverse lands on
                        // the same table and the id is not listed again.
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdC);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idC = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdD);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idD = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idD);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdE);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idE = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idE);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdF);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idF = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idF);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idF);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdG);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idG = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idG);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idG);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdH);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idH = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idH);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idH);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdI);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idI = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idI);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idI);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdJ);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idJ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idJ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idJ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdK);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idK = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idK);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idK);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdL);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idL = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idL);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idL);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdM);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idM = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idM);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idM);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdN);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idN = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idN);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idN);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdO);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idO = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idO);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idO);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdP);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idP = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idP);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idP);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdQ);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idQ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idQ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idQ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdR);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idR = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idR);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idR);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdS);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idS = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idS);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idS);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdT);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idT = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idT);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idT);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdU);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idU = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idU);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idU);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdV);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idV = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idV);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idV);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdW);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idW = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idW);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idW);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdX);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idX = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idX);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idX);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdY);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idY = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idY);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idY);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdZ);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idZ = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idZ);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idZ);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idZ);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdAA);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idAA = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAA);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAA);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAA);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdAB);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idAB = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAB);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAB);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAB);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdAC);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idAC = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAC);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAC);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAC);
                        }
                        tableSeg = nextSeg;

                        idSlot.set(flecs_h.C_LONG, 0, componentIdAD);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idAD = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAD);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAD);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAD);
                        }
                        tableSeg = nextSeg;

                        // This is the last of the 31 steps. After it, tableSeg holds the final
                        // table the entity will be committed to.
                        idSlot.set(flecs_h.C_LONG, 0, componentIdAE);
                        nextSeg = flecs_h.flecs_table_traverse_add(
                                this.world.worldSeg(), tableSeg, idSlot, diffSeg);

                        long idAE = idSlot.get(flecs_h.C_LONG, 0);
                        if (nextSeg.address() != tableSeg.address()) {
                            // When all 31 components are new, this write lands on index 30, the
                            // last slot of addedBuf.
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAE);
                        } else if ((ecs_table_diff_t.added_flags(diffSeg) & flecs_h.EcsTableHasDontFragment()) != 0) {
                            flecs_h.ecs_add_id(this.world.worldSeg(), this.id, idAE);
                            addedBuf.setAtIndex(flecs_h.C_LONG, addedCount++, idAE);
                        }
                        // From here on tableSeg is the destination table. The column lookups below
                        // query it, not the entity's original table.
                        tableSeg = nextSeg;
                        // With nothing added, the entity already sits in the table the walk ended
                        // on, so no commit and no move take place.
                        if (addedCount > 0) {
                            // typeSeg uses addedBuf as its array and addedCount as its count. Both
                            // live in the arena, which is still open when ecs_commit reads them.
                            MemorySegment typeSeg = ecs_type_t.allocate(arena);
                            ecs_type_t.array(typeSeg, addedBuf);
                            ecs_type_t.count(typeSeg, addedCount);
                            // One commit moves the entity from its original table straight to the
                            // final one and reports all added ids together, instead of one table
                            // move per component. The removed argument is NULL because this method
                            // only adds. After the commit, recordSeg describes the entity's place
                            // in tableSeg, which the column lookups below rely on.
                            flecs_h.ecs_commit(this.world.worldSeg(), this.id, recordSeg, tableSeg, typeSeg, MemorySegment.NULL);
                        }
                        // Column indices come from the destination table, which the entity
                        // occupies after the commit, or already occupied when nothing was added.
                        int columnA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdA);
                        long addressA;
                        // A result of -1 means the destination table has no data column for this
                        // id, as with an id added through ecs_add_id above. The pointer then comes
                        // from ecs_get_mut_id instead of from the table.
                        if (columnA == -1) {
                            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
                        } else {
                            // The record now points at the entity's row in the destination table,
                            // so this column index yields this entity's value for A.
                            addressA = flecs_h.ecs_record_get_by_column(recordSeg, columnA, 0).address();
                        }

                        int columnB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdB);
                        long addressB;
                        if (columnB == -1) {
                            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
                        } else {
                            addressB = flecs_h.ecs_record_get_by_column(recordSeg, columnB, 0).address();
                        }

                        int columnC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdC);
                        long addressC;
                        if (columnC == -1) {
                            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
                        } else {
                            addressC = flecs_h.ecs_record_get_by_column(recordSeg, columnC, 0).address();
                        }

                        int columnD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdD);
                        long addressD;
                        if (columnD == -1) {
                            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
                        } else {
                            addressD = flecs_h.ecs_record_get_by_column(recordSeg, columnD, 0).address();
                        }

                        int columnE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdE);
                        long addressE;
                        if (columnE == -1) {
                            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
                        } else {
                            addressE = flecs_h.ecs_record_get_by_column(recordSeg, columnE, 0).address();
                        }

                        int columnF = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdF);
                        long addressF;
                        if (columnF == -1) {
                            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
                        } else {
                            addressF = flecs_h.ecs_record_get_by_column(recordSeg, columnF, 0).address();
                        }

                        int columnG = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdG);
                        long addressG;
                        if (columnG == -1) {
                            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
                        } else {
                            addressG = flecs_h.ecs_record_get_by_column(recordSeg, columnG, 0).address();
                        }

                        int columnH = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdH);
                        long addressH;
                        if (columnH == -1) {
                            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
                        } else {
                            addressH = flecs_h.ecs_record_get_by_column(recordSeg, columnH, 0).address();
                        }

                        int columnI = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdI);
                        long addressI;
                        if (columnI == -1) {
                            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
                        } else {
                            addressI = flecs_h.ecs_record_get_by_column(recordSeg, columnI, 0).address();
                        }

                        int columnJ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdJ);
                        long addressJ;
                        if (columnJ == -1) {
                            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
                        } else {
                            addressJ = flecs_h.ecs_record_get_by_column(recordSeg, columnJ, 0).address();
                        }

                        int columnK = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdK);
                        long addressK;
                        if (columnK == -1) {
                            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
                        } else {
                            addressK = flecs_h.ecs_record_get_by_column(recordSeg, columnK, 0).address();
                        }

                        int columnL = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdL);
                        long addressL;
                        if (columnL == -1) {
                            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
                        } else {
                            addressL = flecs_h.ecs_record_get_by_column(recordSeg, columnL, 0).address();
                        }

                        int columnM = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdM);
                        long addressM;
                        if (columnM == -1) {
                            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
                        } else {
                            addressM = flecs_h.ecs_record_get_by_column(recordSeg, columnM, 0).address();
                        }

                        int columnN = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdN);
                        long addressN;
                        if (columnN == -1) {
                            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
                        } else {
                            addressN = flecs_h.ecs_record_get_by_column(recordSeg, columnN, 0).address();
                        }

                        int columnO = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdO);
                        long addressO;
                        if (columnO == -1) {
                            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
                        } else {
                            addressO = flecs_h.ecs_record_get_by_column(recordSeg, columnO, 0).address();
                        }

                        int columnP = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdP);
                        long addressP;
                        if (columnP == -1) {
                            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
                        } else {
                            addressP = flecs_h.ecs_record_get_by_column(recordSeg, columnP, 0).address();
                        }

                        int columnQ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdQ);
                        long addressQ;
                        if (columnQ == -1) {
                            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
                        } else {
                            addressQ = flecs_h.ecs_record_get_by_column(recordSeg, columnQ, 0).address();
                        }

                        int columnR = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdR);
                        long addressR;
                        if (columnR == -1) {
                            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
                        } else {
                            addressR = flecs_h.ecs_record_get_by_column(recordSeg, columnR, 0).address();
                        }

                        int columnS = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdS);
                        long addressS;
                        if (columnS == -1) {
                            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
                        } else {
                            addressS = flecs_h.ecs_record_get_by_column(recordSeg, columnS, 0).address();
                        }

                        int columnT = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdT);
                        long addressT;
                        if (columnT == -1) {
                            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
                        } else {
                            addressT = flecs_h.ecs_record_get_by_column(recordSeg, columnT, 0).address();
                        }

                        int columnU = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdU);
                        long addressU;
                        if (columnU == -1) {
                            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
                        } else {
                            addressU = flecs_h.ecs_record_get_by_column(recordSeg, columnU, 0).address();
                        }

                        int columnV = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdV);
                        long addressV;
                        if (columnV == -1) {
                            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
                        } else {
                            addressV = flecs_h.ecs_record_get_by_column(recordSeg, columnV, 0).address();
                        }

                        int columnW = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdW);
                        long addressW;
                        if (columnW == -1) {
                            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
                        } else {
                            addressW = flecs_h.ecs_record_get_by_column(recordSeg, columnW, 0).address();
                        }

                        int columnX = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdX);
                        long addressX;
                        if (columnX == -1) {
                            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
                        } else {
                            addressX = flecs_h.ecs_record_get_by_column(recordSeg, columnX, 0).address();
                        }

                        int columnY = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdY);
                        long addressY;
                        if (columnY == -1) {
                            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
                        } else {
                            addressY = flecs_h.ecs_record_get_by_column(recordSeg, columnY, 0).address();
                        }

                        int columnZ = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdZ);
                        long addressZ;
                        if (columnZ == -1) {
                            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
                        } else {
                            addressZ = flecs_h.ecs_record_get_by_column(recordSeg, columnZ, 0).address();
                        }

                        int columnAA = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAA);
                        long addressAA;
                        if (columnAA == -1) {
                            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAA);
                        } else {
                            addressAA = flecs_h.ecs_record_get_by_column(recordSeg, columnAA, 0).address();
                        }

                        int columnAB = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAB);
                        long addressAB;
                        if (columnAB == -1) {
                            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAB);
                        } else {
                            addressAB = flecs_h.ecs_record_get_by_column(recordSeg, columnAB, 0).address();
                        }

                        int columnAC = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAC);
                        long addressAC;
                        if (columnAC == -1) {
                            addressAC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAC);
                        } else {
                            addressAC = flecs_h.ecs_record_get_by_column(recordSeg, columnAC, 0).address();
                        }

                        int columnAD = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAD);
                        long addressAD;
                        if (columnAD == -1) {
                            addressAD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAD);
                        } else {
                            addressAD = flecs_h.ecs_record_get_by_column(recordSeg, columnAD, 0).address();
                        }

                        int columnAE = flecs_h.ecs_table_get_column_index(this.world.worldSeg(), tableSeg, componentIdAE);
                        long addressAE;
                        if (columnAE == -1) {
                            addressAE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAE);
                        } else {
                            addressAE = flecs_h.ecs_record_get_by_column(recordSeg, columnAE, 0).address();
                        }

                        // The table is locked while the views point into its columns. Flecs then
                        // rejects structural changes to it during the callback, since such changes
                        // could move rows out from under the addresses the views hold.
                        flecs_h.ecs_table_lock(this.world.worldSeg(), tableSeg);
                        VA componentViewA;
                        VB componentViewB;
                        VC componentViewC;
                        VD componentViewD;
                        VE componentViewE;
                        VF componentViewF;
                        VG componentViewG;
                        VH componentViewH;
                        VI componentViewI;
                        VJ componentViewJ;
                        VK componentViewK;
                        VL componentViewL;
                        VM componentViewM;
                        VN componentViewN;
                        VO componentViewO;
                        VP componentViewP;
                        VQ componentViewQ;
                        VR componentViewR;
                        VS componentViewS;
                        VT componentViewT;
                        VU componentViewU;
                        VV componentViewV;
                        VW componentViewW;
                        VX componentViewX;
                        VY componentViewY;
                        VZ componentViewZ;
                        VAA componentViewAA;
                        VAB componentViewAB;
                        VAC componentViewAC;
                        VAD componentViewAD;
                        VAE componentViewAE;

                        try {
                            // This cast is unchecked. The view cached for componentClassA must
                            // really be a VA, and a mismatch between a class and its type
                            // parameter surfaces only where the callback uses that view.
                            componentViewA = (VA) this.world.viewCache().getComponentMutView(indexA, componentClassA);
                            // The cached view is re-pointed at this entity's value for A before it
                            // is handed to the callback.
                            componentViewA.setBaseAddress(addressA);

                            componentViewB = (VB) this.world.viewCache().getComponentMutView(indexB, componentClassB);
                            componentViewB.setBaseAddress(addressB);

                            componentViewC = (VC) this.world.viewCache().getComponentMutView(indexC, componentClassC);
                            componentViewC.setBaseAddress(addressC);

                            componentViewD = (VD) this.world.viewCache().getComponentMutView(indexD, componentClassD);
                            componentViewD.setBaseAddress(addressD);

                            componentViewE = (VE) this.world.viewCache().getComponentMutView(indexE, componentClassE);
                            componentViewE.setBaseAddress(addressE);

                            componentViewF = (VF) this.world.viewCache().getComponentMutView(indexF, componentClassF);
                            componentViewF.setBaseAddress(addressF);

                            componentViewG = (VG) this.world.viewCache().getComponentMutView(indexG, componentClassG);
                            componentViewG.setBaseAddress(addressG);

                            componentViewH = (VH) this.world.viewCache().getComponentMutView(indexH, componentClassH);
                            componentViewH.setBaseAddress(addressH);

                            componentViewI = (VI) this.world.viewCache().getComponentMutView(indexI, componentClassI);
                            componentViewI.setBaseAddress(addressI);

                            componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
                            componentViewJ.setBaseAddress(addressJ);

                            componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
                            componentViewK.setBaseAddress(addressK);

                            componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
                            componentViewL.setBaseAddress(addressL);

                            componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
                            componentViewM.setBaseAddress(addressM);

                            componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
                            componentViewN.setBaseAddress(addressN);

                            componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
                            componentViewO.setBaseAddress(addressO);

                            componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
                            componentViewP.setBaseAddress(addressP);

                            componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
                            componentViewQ.setBaseAddress(addressQ);

                            componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
                            componentViewR.setBaseAddress(addressR);

                            componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
                            componentViewS.setBaseAddress(addressS);

                            componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
                            componentViewT.setBaseAddress(addressT);

                            componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
                            componentViewU.setBaseAddress(addressU);

                            componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
                            componentViewV.setBaseAddress(addressV);

                            componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
                            componentViewW.setBaseAddress(addressW);

                            componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
                            componentViewX.setBaseAddress(addressX);

                            componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
                            componentViewY.setBaseAddress(addressY);

                            componentViewZ = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
                            componentViewZ.setBaseAddress(addressZ);

                            componentViewAA = (VAA) this.world.viewCache().getComponentMutView(indexAA, componentClassAA);
                            componentViewAA.setBaseAddress(addressAA);

                            componentViewAB = (VAB) this.world.viewCache().getComponentMutView(indexAB, componentClassAB);
                            componentViewAB.setBaseAddress(addressAB);

                            componentViewAC = (VAC) this.world.viewCache().getComponentMutView(indexAC, componentClassAC);
                            componentViewAC.setBaseAddress(addressAC);

                            componentViewAD = (VAD) this.world.viewCache().getComponentMutView(indexAD, componentClassAD);
                            componentViewAD.setBaseAddress(addressAD);

                            componentViewAE = (VAE) this.world.viewCache().getComponentMutView(indexAE, componentClassAE);
                            componentViewAE.setBaseAddress(addressAE);
                            // The callback runs with the table locked, and it receives the views
                            // in the same A..AE order as the classes were passed.
                            callback.accept(
                                    componentViewA,
                                    componentViewB,
                                    componentViewC,
                                    componentViewD,
                                    componentViewE,
                                    componentViewF,
                                    componentViewG,
                                    componentViewH,
                                    componentViewI,
                                    componentViewJ,
                                    componentViewK,
                                    componentViewL,
                                    componentViewM,
                                    componentViewN,
                                    componentViewO,
                                    componentViewP,
                                    componentViewQ,
                                    componentViewR,
                                    componentViewS,
                                    componentViewT,
                                    componentViewU,
                                    componentViewV,
                                    componentViewW,
                                    componentViewX,
                                    componentViewY,
                                    componentViewZ,
                                    componentViewAA,
                                    componentViewAB,
                                    componentViewAC,
                                    componentViewAD,
                                    componentViewAE
                            );
                        } finally {
                            // The unlock sits in finally so that an exception from the callback,
                            // or from a view lookup or cast, still unlocks the table. If it stayed
                            // locked, later structural changes to it would be rejected.
                            flecs_h.ecs_table_unlock(this.world.worldSeg(), tableSeg);
                        }
                        // These calls run only after the unlock, and only if the callback returned
                        // normally; an exception skips every ecs_modified_id. Signalling after the
                        // callback means change observers see the values it wrote, and they run on
                        // an unlocked table.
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
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdN);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdO);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdP);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdQ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdR);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdS);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdT);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdU);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdV);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdW);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdX);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdY);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdZ);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAA);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAB);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAC);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAD);
                        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAE);
                        // Returning from inside try-with-resources closes the arena first, which
                        // frees diffSeg, idSlot, addedBuf and typeSeg. Only flecs-owned component
                        // storage is referenced after this point.
                        return (T) this;
                    }
                }
            }
        }
        // Reached when the world is deferred, when the entity has no record, or when its record
        // has no table. The fast path never falls through to here, since it always returns from
        // inside the arena block.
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
        long addressAC;
        long addressAD;
        long addressAE;

        // This check is repeated because this point is also reached outside deferred mode, when
        // the entity had no record or its record had no table.
        if (flecs_h.ecs_is_deferred(this.world.worldSeg())) {
            // The byte size comes from the registry entry for this class, and ensure needs it to
            // size the component's storage.
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // While deferred, each ensure queues its add and returns storage that stays in place
            // until the queue is flushed. So the address can be taken right away for each
            // component in turn.
            addressA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdA, sizeA).address();

            long sizeB = this.world.componentRegistry().getComponent(indexB, componentClassB).size();
            addressB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdB, sizeB).address();

            long sizeC = this.world.componentRegistry().getComponent(indexC, componentClassC).size();
            addressC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdC, sizeC).address();

            long sizeD = this.world.componentRegistry().getComponent(indexD, componentClassD).size();
            addressD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdD, sizeD).address();

            long sizeE = this.world.componentRegistry().getComponent(indexE, componentClassE).size();
            addressE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdE, sizeE).address();

            long sizeF = this.world.componentRegistry().getComponent(indexF, componentClassF).size();
            addressF = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdF, sizeF).address();

            long sizeG = this.world.componentRegistry().getComponent(indexG, componentClassG).size();
            addressG = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdG, sizeG).address();

            long sizeH = this.world.componentRegistry().getComponent(indexH, componentClassH).size();
            addressH = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdH, sizeH).address();

            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            addressI = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI).address();

            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            addressJ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ).address();

            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            addressK = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK).address();

            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            addressL = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL).address();

            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            addressM = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM).address();

            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            addressN = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN).address();

            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            addressO = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO).address();

            long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            addressP = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP).address();

            long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            addressQ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ).address();

            long sizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            addressR = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR).address();

            long sizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            addressS = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS).address();

            long sizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            addressT = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, sizeT).address();

            long sizeU = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            addressU = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, sizeU).address();

            long sizeV = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            addressV = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, sizeV).address();

            long sizeW = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            addressW = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, sizeW).address();

            long sizeX = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            addressX = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, sizeX).address();

            long sizeY = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            addressY = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, sizeY).address();

            long sizeZ = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            addressZ = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, sizeZ).address();

            long sizeAA = this.world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            addressAA = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAA, sizeAA).address();

            long sizeAB = this.world.componentRegistry().getComponent(indexAB, componentClassAB).size();
            addressAB = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAB, sizeAB).address();

            long sizeAC = this.world.componentRegistry().getComponent(indexAC, componentClassAC).size();
            addressAC = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAC, sizeAC).address();

            long sizeAD = this.world.componentRegistry().getComponent(indexAD, componentClassAD).size();
            addressAD = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAD, sizeAD).address();

            long sizeAE = this.world.componentRegistry().getComponent(indexAE, componentClassAE).size();
            addressAE = flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAE, sizeAE).address();
        } else {
            // Outside deferred mode, the entity reached this branch with no record or no table.
            // Ensure adds each missing component using the size the registry holds for its class.
            long sizeA = this.world.componentRegistry().getComponent(indexA, componentClassA).size();
            // The pointer returned here is not kept. Later ensures can move the entity to another
            // table and relocate this column, which would leave an early pointer stale.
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
            long sizeI = this.world.componentRegistry().getComponent(indexI, componentClassI).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdI, sizeI);
            long sizeJ = this.world.componentRegistry().getComponent(indexJ, componentClassJ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdJ, sizeJ);
            long sizeK = this.world.componentRegistry().getComponent(indexK, componentClassK).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdK, sizeK);
            long sizeL = this.world.componentRegistry().getComponent(indexL, componentClassL).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdL, sizeL);
            long sizeM = this.world.componentRegistry().getComponent(indexM, componentClassM).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdM, sizeM);
            long sizeN = this.world.componentRegistry().getComponent(indexN, componentClassN).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdN, sizeN);
            long sizeO = this.world.componentRegistry().getComponent(indexO, componentClassO).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdO, sizeO);
            long sizeP = this.world.componentRegistry().getComponent(indexP, componentClassP).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdP, sizeP);
            long sizeQ = this.world.componentRegistry().getComponent(indexQ, componentClassQ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdQ, sizeQ);
            long sizeR = this.world.componentRegistry().getComponent(indexR, componentClassR).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdR, sizeR);
            long sizeS = this.world.componentRegistry().getComponent(indexS, componentClassS).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdS, sizeS);
            long sizeT = this.world.componentRegistry().getComponent(indexT, componentClassT).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdT, sizeT);
            long sizeU = this.world.componentRegistry().getComponent(indexU, componentClassU).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdU, sizeU);
            long sizeV = this.world.componentRegistry().getComponent(indexV, componentClassV).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdV, sizeV);
            long sizeW = this.world.componentRegistry().getComponent(indexW, componentClassW).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdW, sizeW);
            long sizeX = this.world.componentRegistry().getComponent(indexX, componentClassX).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdX, sizeX);
            long sizeY = this.world.componentRegistry().getComponent(indexY, componentClassY).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdY, sizeY);
            long sizeZ = this.world.componentRegistry().getComponent(indexZ, componentClassZ).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdZ, sizeZ);
            long sizeAA = this.world.componentRegistry().getComponent(indexAA, componentClassAA).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAA, sizeAA);
            long sizeAB = this.world.componentRegistry().getComponent(indexAB, componentClassAB).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAB, sizeAB);
            long sizeAC = this.world.componentRegistry().getComponent(indexAC, componentClassAC).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAC, sizeAC);
            long sizeAD = this.world.componentRegistry().getComponent(indexAD, componentClassAD).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAD, sizeAD);
            long sizeAE = this.world.componentRegistry().getComponent(indexAE, componentClassAE).size();
            flecs_h.ecs_ensure_id(this.world.worldSeg(), this.id, componentIdAE, sizeAE);
            // Addresses are read only after all 31 ensures have run. At that point the entity sits
            // in its final table and the pointers no longer move.
            addressA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdA);
            addressB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdB);
            addressC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdC);
            addressD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdD);
            addressE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdE);
            addressF = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdF);
            addressG = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdG);
            addressH = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdH);
            addressI = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdI);
            addressJ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdJ);
            addressK = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdK);
            addressL = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdL);
            addressM = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdM);
            addressN = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdN);
            addressO = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdO);
            addressP = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdP);
            addressQ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdQ);
            addressR = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdR);
            addressS = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdS);
            addressT = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdT);
            addressU = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdU);
            addressV = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdV);
            addressW = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdW);
            addressX = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdX);
            addressY = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdY);
            addressZ = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdZ);
            addressAA = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAA);
            addressAB = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAB);
            addressAC = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAC);
            addressAD = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAD);
            addressAE = flecs_h.ecs_get_mut_id(this.world.worldSeg(), this.id, componentIdAE);
        }

        // The views are re-pointed the same way as in the fast path, but no table lock is held
        // here.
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

        VJ componentViewJ = (VJ) this.world.viewCache().getComponentMutView(indexJ, componentClassJ);
        componentViewJ.setBaseAddress(addressJ);

        VK componentViewK = (VK) this.world.viewCache().getComponentMutView(indexK, componentClassK);
        componentViewK.setBaseAddress(addressK);

        VL componentViewL = (VL) this.world.viewCache().getComponentMutView(indexL, componentClassL);
        componentViewL.setBaseAddress(addressL);

        VM componentViewM = (VM) this.world.viewCache().getComponentMutView(indexM, componentClassM);
        componentViewM.setBaseAddress(addressM);

        VN componentViewN = (VN) this.world.viewCache().getComponentMutView(indexN, componentClassN);
        componentViewN.setBaseAddress(addressN);

        VO componentViewO = (VO) this.world.viewCache().getComponentMutView(indexO, componentClassO);
        componentViewO.setBaseAddress(addressO);

        VP componentViewP = (VP) this.world.viewCache().getComponentMutView(indexP, componentClassP);
        componentViewP.setBaseAddress(addressP);

        VQ componentViewQ = (VQ) this.world.viewCache().getComponentMutView(indexQ, componentClassQ);
        componentViewQ.setBaseAddress(addressQ);

        VR componentViewR = (VR) this.world.viewCache().getComponentMutView(indexR, componentClassR);
        componentViewR.setBaseAddress(addressR);

        VS componentViewS = (VS) this.world.viewCache().getComponentMutView(indexS, componentClassS);
        componentViewS.setBaseAddress(addressS);

        VT componentViewT = (VT) this.world.viewCache().getComponentMutView(indexT, componentClassT);
        componentViewT.setBaseAddress(addressT);

        VU componentViewU = (VU) this.world.viewCache().getComponentMutView(indexU, componentClassU);
        componentViewU.setBaseAddress(addressU);

        VV componentViewV = (VV) this.world.viewCache().getComponentMutView(indexV, componentClassV);
        componentViewV.setBaseAddress(addressV);

        VW componentViewW = (VW) this.world.viewCache().getComponentMutView(indexW, componentClassW);
        componentViewW.setBaseAddress(addressW);

        VX componentViewX = (VX) this.world.viewCache().getComponentMutView(indexX, componentClassX);
        componentViewX.setBaseAddress(addressX);

        VY componentViewY = (VY) this.world.viewCache().getComponentMutView(indexY, componentClassY);
        componentViewY.setBaseAddress(addressY);

        VZ componentViewZ = (VZ) this.world.viewCache().getComponentMutView(indexZ, componentClassZ);
        componentViewZ.setBaseAddress(addressZ);

        VAA componentViewAA = (VAA) this.world.viewCache().getComponentMutView(indexAA, componentClassAA);
        componentViewAA.setBaseAddress(addressAA);

        VAB componentViewAB = (VAB) this.world.viewCache().getComponentMutView(indexAB, componentClassAB);
        componentViewAB.setBaseAddress(addressAB);

        VAC componentViewAC = (VAC) this.world.viewCache().getComponentMutView(indexAC, componentClassAC);
        componentViewAC.setBaseAddress(addressAC);

        VAD componentViewAD = (VAD) this.world.viewCache().getComponentMutView(indexAD, componentClassAD);
        componentViewAD.setBaseAddress(addressAD);

        VAE componentViewAE = (VAE) this.world.viewCache().getComponentMutView(indexAE, componentClassAE);
        componentViewAE.setBaseAddress(addressAE);

        // In this slower path the callback runs without a table lock, whether the world is
        // deferred or not.
        callback.accept(componentViewA, componentViewB, componentViewC, componentViewD, componentViewE, componentViewF, componentViewG, componentViewH,
                componentViewI, componentViewJ, componentViewK, componentViewL, componentViewM, componentViewN, componentViewO, componentViewP,
                componentViewQ, componentViewR, componentViewS, componentViewT, componentViewU, componentViewV, componentViewW, componentViewX,
                componentViewY, componentViewZ, componentViewAA, componentViewAB, componentViewAC, componentViewAD, componentViewAE
        );
        // These calls are reached only if the callback returned normally. While deferred, these
        // signals go through the command queue along with the ensures.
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
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdN);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdO);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdP);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdQ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdR);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdS);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdT);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdU);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdV);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdW);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdX);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdY);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdZ);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAA);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAB);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAC);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAD);
        flecs_h.ecs_modified_id(this.world.worldSeg(), this.id, componentIdAE);
        // This unchecked self cast holds as long as each subclass passes itself as T.
        return (T) this;
    }}
