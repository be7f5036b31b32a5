package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Abstract base class holding the shared query iteration methods.
 */
public abstract class QueryBase {

    /**
     * Provides the native world handle and the component registry used to map classes to sizes and
     * readers.
     */
    protected final World world;
    /**
     * Native query handle passed to ecs_query_iter each time one of these methods runs.
     */
    protected final MemorySegment querySeg;

    // ========== 15-Component each() variants ==========

    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Component15WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {
        checkDestroyed();

        // The native iterator is allocated in this confined arena and freed when the try block
        // ends. The callback runs on this thread inside the block, so it can use the data, but
        // nothing taken from the iterator may be kept after each returns.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            // A zero address is rejected here, before any field or count is read through the
            // iterator.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once per call, not once per table or row. The fifteen
            // classes must be given in the same order as the query's terms, because class A is
            // read from field 0, class B from field 1, and so on up to class O at field 14.
            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
            Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);

            // Each size is used twice: it tells ecs_field_w_size the element size, and it is the
            // stride between rows. It must match the component's native size, or every row after
            // the first is read at the wrong offset.
            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();
            long sizeF = componentF.size();
            long sizeG = componentG.size();
            long sizeH = componentH.size();
            long sizeI = componentI.size();
            long sizeJ = componentJ.size();
            long sizeK = componentK.size();
            long sizeL = componentL.size();
            long sizeM = componentM.size();
            long sizeN = componentN.size();
            long sizeO = componentO.size();

            // Each successful ecs_iter_next moves to the next matched table. Field pointers, self
            // flags and the count belong to that table, so they are fetched again on every pass.
            // If no table matches, the callback is never called.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indexes are byte values counted from zero in term order.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                // Rows in the current table. If it is zero, the inner loop does nothing for this
                // table.
                int count = ecs_iter_t.count(iterSeg);
                // A self field has one value per row. A field that is not self has a single value
                // shared by every row of this table, so every row reads that one value.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit, stored one per row in the same order as the field
                    // data.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A zero field address gives the callback null instead of a read. Otherwise
                    // the offset is the row times the size for a self field, and always 0 for a
                    // shared one. With sizeA = 12 and row 3, the read is at offset 36 if the field
                    // is self, and at 0 if it is not.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, ((isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, ((isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, ((isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, ((isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, ((isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, ((isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, ((isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, ((isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, ((isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, ((isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, ((isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, ((isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, ((isSelfM ? i : 0) * sizeM));
                    N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, ((isSelfN ? i : 0) * sizeN));
                    O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, ((isSelfO ? i : 0) * sizeO));
                    // The callback gets the entity id and one value per term, in term order. Any
                    // of the values may be null, as described above.
                    callback.accept(entityId, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO);
                }
            }
        }
    }

    /**
     * Same traversal as the entity variant. The callback here gets an Iter and the row index
     * instead of the entity id.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> void each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Component15WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O> callback) {
        // Runs before any native call is made with the query handle.
        checkDestroyed();

        // The Iter passed to the callback wraps memory from this arena, so it is valid only during
        // this call.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), this.querySeg);
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
            Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
            Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
            Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
            Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
            Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
            Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
            Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
            Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
            Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
            Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
            Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
            Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
            Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
            Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);

            long sizeA = componentA.size();
            long sizeB = componentB.size();
            long sizeC = componentC.size();
            long sizeD = componentD.size();
            long sizeE = componentE.size();
            long sizeF = componentF.size();
            long sizeG = componentG.size();
            long sizeH = componentH.size();
            long sizeI = componentI.size();
            long sizeJ = componentJ.size();
            long sizeK = componentK.size();
            long sizeL = componentL.size();
            long sizeM = componentM.size();
            long sizeN = componentN.size();
            long sizeO = componentO.size();

            // One Iter is created for the whole call and reused across tables, rather than a new
            // one for each table.
            Iter iter = new Iter(iterSeg, this.world);
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The Iter is refreshed after each successful ecs_iter_next, so the callback sees
                // the current table's state.
                iter.setIterSeg(iterSeg);
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                // Rows in the current table. The callback's row index runs from 0 to count - 1
                // within this table, not across the whole query.
                int count = ecs_iter_t.count(iterSeg);
                // For a term that is not self, every row reads the one shared value at offset 0.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);

                for (int i = 0; i < count; i++) {
                    // A zero address gives null. Otherwise the offset is the row times the size
                    // for a self field, and 0 for a shared one. For example, with sizeA = 8 and
                    // row 2, the read is at offset 16 if the field is self, and at 0 if it is not.
                    A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, ((isSelfA ? i : 0) * sizeA));
                    B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, ((isSelfB ? i : 0) * sizeB));
                    C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, ((isSelfC ? i : 0) * sizeC));
                    D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, ((isSelfD ? i : 0) * sizeD));
                    E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, ((isSelfE ? i : 0) * sizeE));
                    F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, ((isSelfF ? i : 0) * sizeF));
                    G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, ((isSelfG ? i : 0) * sizeG));
                    H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, ((isSelfH ? i : 0) * sizeH));
                    I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, ((isSelfI ? i : 0) * sizeI));
                    J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, ((isSelfJ ? i : 0) * sizeJ));
                    K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, ((isSelfK ? i : 0) * sizeK));
                    L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, ((isSelfL ? i : 0) * sizeL));
                    M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, ((isSelfM ? i : 0) * sizeM));
                    N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, ((isSelfN ? i : 0) * sizeN));
                    O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, ((isSelfO ? i : 0) * sizeO));
                    // The row index i lets the callback address this row through the Iter. The
                    // values follow term order, just as in the entity variant.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO);
                }
            }
        }
    }

}
