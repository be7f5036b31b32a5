package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query wrappers. It holds the owning world and the native query handle that every
 * iteration passes to flecs_h.
 */
public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Visits every matched row once and passes its 17 field values to the callback. The i-th class
     * must match the query's i-th term, because field indexes 0 to 16 come from argument position.
     * A field with no data arrives as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG,
                                                                         Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                                                                         Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Component17Callback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        // This check runs before any native call, so the handle of a destroyed query is never
        // handed to flecs.
        this.checkDestroyed();
        // The iterator lives in this confined arena and is freed when the try block exits. It must
        // not escape the method or be used from another thread, and the callback runs on the
        // calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // A zero address means no iterator was produced, and failing here stops the loop from
            // reading through it.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }
            // Component lookups and sizes are resolved once per call, not once per batch or per
            // row.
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
            Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
            // Each size is used twice: as the element size passed to ecs_field_w_size, and as the
            // row stride for the reads below.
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
            long sizeP = componentP.size();
            long sizeQ = componentQ.size();
            // Each step exposes one batch of matching rows. Field pointers, count and self flags
            // belong to that batch, so they are fetched again on every step.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The byte argument is the field index and must agree with the position of the
                // matching class argument.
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
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);

                int count = ecs_iter_t.count(iterSeg);

                // No entities and no table: the result still has to be visited once
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) {
                    count = 1;
                }

                // A self field holds one value per row. A non-self field holds a single value that
                // is shared by every row of the batch.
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
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);

                // When the batch has no table, count was raised to 1, so the loop still runs once
                // with i = 0.
                for (int i = 0; i < count; i++) {
                    // A zero field address gives null instead of a read. The offset is computed in
                    // long because the size is long, so i * size cannot overflow int. For example,
                    // size 12 at row 3 reads offset 36, while a shared field always reads offset
                    // 0.
                    A a = fieldA.address() == 0 ? null : componentA.read(fieldA, isSelfA ? i * sizeA : 0);
                    B b = fieldB.address() == 0 ? null : componentB.read(fieldB, isSelfB ? i * sizeB : 0);
                    C c = fieldC.address() == 0 ? null : componentC.read(fieldC, isSelfC ? i * sizeC : 0);
                    D d = fieldD.address() == 0 ? null : componentD.read(fieldD, isSelfD ? i * sizeD : 0);
                    E e = fieldE.address() == 0 ? null : componentE.read(fieldE, isSelfE ? i * sizeE : 0);
                    F f = fieldF.address() == 0 ? null : componentF.read(fieldF, isSelfF ? i * sizeF : 0);
                    G g = fieldG.address() == 0 ? null : componentG.read(fieldG, isSelfG ? i * sizeG : 0);
                    H h = fieldH.address() == 0 ? null : componentH.read(fieldH, isSelfH ? i * sizeH : 0);
                    // Named ii because i is already the row index.
                    I ii = fieldI.address() == 0 ? null : componentI.read(fieldI, isSelfI ? i * sizeI : 0);
                    J j = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, isSelfJ ? i * sizeJ : 0);
                    K k = fieldK.address() == 0 ? null : componentK.read(fieldK, isSelfK ? i * sizeK : 0);
                    L l = fieldL.address() == 0 ? null : componentL.read(fieldL, isSelfL ? i * sizeL : 0);
                    M m = fieldM.address() == 0 ? null : componentM.read(fieldM, isSelfM ? i * sizeM : 0);
                    N n = fieldN.address() == 0 ? null : componentN.read(fieldN, isSelfN ? i * sizeN : 0);
                    O o = fieldO.address() == 0 ? null : componentO.read(fieldO, isSelfO ? i * sizeO : 0);
                    P p = fieldP.address() == 0 ? null : componentP.read(fieldP, isSelfP ? i * sizeP : 0);
                    Q q = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, isSelfQ ? i * sizeQ : 0);


                    // Called once per row, in the order rows appear in the batch.
                    callback.accept(a, b, c, d, e, f, g, h, ii, j, k, l, m, n, o, p, q);
                }
            }
        }
    }

    /**
     * Same iteration as the other overload, but each row's entity id is passed first. Here a batch
     * with count 0 runs no rows.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> void each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG,
                                                                         Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
                                                                         Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Component17WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        this.checkDestroyed();
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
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
            Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
            Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);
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
            long sizeP = componentP.size();
            long sizeQ = componentQ.size();
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Entity ids of the current batch, one 64-bit id per row, indexed by the same i as
                // the fields.
                MemorySegment entities = ecs_iter_t.entities(iterSeg);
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
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);

                // Count is used as it stands; nothing raises it when the batch has no table.
                int count = ecs_iter_t.count(iterSeg);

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
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);

                for (int i = 0; i < count; i++) {
                    // Reads the i-th 8-byte id, which sits at byte offset i * 8. For example, row
                    // 3 is at offset 24.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // Same null and offset rules as the other overload: a zero address gives null,
                    // and a shared field reads offset 0 for every row.
                    A a = fieldA.address() == 0 ? null : componentA.read(fieldA, isSelfA ? i * sizeA : 0);
                    B b = fieldB.address() == 0 ? null : componentB.read(fieldB, isSelfB ? i * sizeB : 0);
                    C c = fieldC.address() == 0 ? null : componentC.read(fieldC, isSelfC ? i * sizeC : 0);
                    D d = fieldD.address() == 0 ? null : componentD.read(fieldD, isSelfD ? i * sizeD : 0);
                    E e = fieldE.address() == 0 ? null : componentE.read(fieldE, isSelfE ? i * sizeE : 0);
                    F f = fieldF.address() == 0 ? null : componentF.read(fieldF, isSelfF ? i * sizeF : 0);
                    G g = fieldG.address() == 0 ? null : componentG.read(fieldG, isSelfG ? i * sizeG : 0);
                    H h = fieldH.address() == 0 ? null : componentH.read(fieldH, isSelfH ? i * sizeH : 0);
                    I ii = fieldI.address() == 0 ? null : componentI.read(fieldI, isSelfI ? i * sizeI : 0);
                    J j = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, isSelfJ ? i * sizeJ : 0);
                    K k = fieldK.address() == 0 ? null : componentK.read(fieldK, isSelfK ? i * sizeK : 0);
                    L l = fieldL.address() == 0 ? null : componentL.read(fieldL, isSelfL ? i * sizeL : 0);
                    M m = fieldM.address() == 0 ? null : componentM.read(fieldM, isSelfM ? i * sizeM : 0);
                    N n = fieldN.address() == 0 ? null : componentN.read(fieldN, isSelfN ? i * sizeN : 0);
                    O o = fieldO.address() == 0 ? null : componentO.read(fieldO, isSelfO ? i * sizeO : 0);
                    P p = fieldP.address() == 0 ? null : componentP.read(fieldP, isSelfP ? i * sizeP : 0);
                    Q q = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, isSelfQ ? i * sizeQ : 0);

                    callback.accept(entityId, a, b, c, d, e, f, g, h, ii, j, k, l, m, n, o, p, q);
                }
            }
        }
    }

}
