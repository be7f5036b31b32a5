package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

public abstract class QueryBase {

    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Calls the callback once per matched entity with the entity id and up to fourteen component
     * values. A value is null where its term has no data in that batch.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> void each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Component14WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {
        // This must run before querySeg is passed to native code.
        checkDestroyed();
        // The confined arena owns the iterator struct, so it is freed when this block exits and
        // can only be touched from the calling thread.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment tmpIterSeg = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            // A zero address is rejected here so that ecs_iter_next is never called on an empty
            // iterator.
            if (tmpIterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, not once per batch. The argument order fixes
            // the field index: ca reads term 0 and cn reads term 13, so classes must follow the
            // query's term order.
            Component<A> compA = world.componentRegistry().getComponent(ca); Component<B> compB = world.componentRegistry().getComponent(cb); Component<C> compC = world.componentRegistry().getComponent(cc); Component<D> compD = world.componentRegistry().getComponent(cd); Component<E> compE = world.componentRegistry().getComponent(ce); Component<F> compF = world.componentRegistry().getComponent(cf); Component<G> compG = world.componentRegistry().getComponent(cg); Component<H> compH = world.componentRegistry().getComponent(ch); Component<I> compI = world.componentRegistry().getComponent(ci); Component<J> compJ = world.componentRegistry().getComponent(cj); Component<K> compK = world.componentRegistry().getComponent(ck); Component<L> compL = world.componentRegistry().getComponent(cl); Component<M> compM = world.componentRegistry().getComponent(cm); Component<N> compN = world.componentRegistry().getComponent(cn);
            long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size(); long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size(); long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size(); long sizeM = compM.size(); long sizeN = compN.size();

            // Each successful advance yields one batch of entities; the loop ends when the
            // iterator reports no more batches.
            while (flecs_h.ecs_iter_next(tmpIterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(tmpIterSeg);
                // Field pointers change with every batch, so they are fetched after each
                // ecs_iter_next. An address of 0 means the term has no data in this batch, and
                // that field's value is passed as null.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(tmpIterSeg, sizeA, (byte) 0); MemorySegment fieldB = flecs_h.ecs_field_w_size(tmpIterSeg, sizeB, (byte) 1); MemorySegment fieldC = flecs_h.ecs_field_w_size(tmpIterSeg, sizeC, (byte) 2); MemorySegment fieldD = flecs_h.ecs_field_w_size(tmpIterSeg, sizeD, (byte) 3); MemorySegment fieldE = flecs_h.ecs_field_w_size(tmpIterSeg, sizeE, (byte) 4); MemorySegment fieldF = flecs_h.ecs_field_w_size(tmpIterSeg, sizeF, (byte) 5); MemorySegment fieldG = flecs_h.ecs_field_w_size(tmpIterSeg, sizeG, (byte) 6); MemorySegment fieldH = flecs_h.ecs_field_w_size(tmpIterSeg, sizeH, (byte) 7); MemorySegment fieldI = flecs_h.ecs_field_w_size(tmpIterSeg, sizeI, (byte) 8); MemorySegment fieldJ = flecs_h.ecs_field_w_size(tmpIterSeg, sizeJ, (byte) 9); MemorySegment fieldK = flecs_h.ecs_field_w_size(tmpIterSeg, sizeK, (byte) 10); MemorySegment fieldL = flecs_h.ecs_field_w_size(tmpIterSeg, sizeL, (byte) 11); MemorySegment fieldM = flecs_h.ecs_field_w_size(tmpIterSeg, sizeM, (byte) 12); MemorySegment fieldN = flecs_h.ecs_field_w_size(tmpIterSeg, sizeN, (byte) 13);
                int count = ecs_iter_t.count(tmpIterSeg);
                // The read offset is i * size for an owned field, and always 0 for a shared one.
                // For example, a 12-byte component at row 3 reads from byte 36.
                boolean isSelfA = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 11); boolean isSelfM = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 13);

                // When count is 0 the batch produces no callbacks.
                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit values laid out contiguously, one per row.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // Fields not owned by the entity itself hold a single shared value at index 0
                    A va = fieldA.address() == 0 ? null : compA.read(fieldA, (isSelfA ? i : 0) * sizeA); B vb = fieldB.address() == 0 ? null : compB.read(fieldB, (isSelfB ? i : 0) * sizeB); C vc = fieldC.address() == 0 ? null : compC.read(fieldC, (isSelfC ? i : 0) * sizeC); D vd = fieldD.address() == 0 ? null : compD.read(fieldD, (isSelfD ? i : 0) * sizeD); E ve = fieldE.address() == 0 ? null : compE.read(fieldE, (isSelfE ? i : 0) * sizeE); F vf = fieldF.address() == 0 ? null : compF.read(fieldF, (isSelfF ? i : 0) * sizeF); G vg = fieldG.address() == 0 ? null : compG.read(fieldG, (isSelfG ? i : 0) * sizeG); H vh = fieldH.address() == 0 ? null : compH.read(fieldH, (isSelfH ? i : 0) * sizeH); I vi = fieldI.address() == 0 ? null : compI.read(fieldI, (isSelfI ? i : 0) * sizeI); J vj = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ); K vk = fieldK.address() == 0 ? null : compK.read(fieldK, (isSelfK ? i : 0) * sizeK); L vl = fieldL.address() == 0 ? null : compL.read(fieldL, (isSelfL ? i : 0) * sizeL); M vm = fieldM.address() == 0 ? null : compM.read(fieldM, (isSelfM ? i : 0) * sizeM); N vn = fieldN.address() == 0 ? null : compN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    callback.accept(entityId, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn);
                }
            }
        }
    }

    /**
     * Calls the callback once per matched entity with the shared Iter, the row index and up to
     * fourteen component values. A value is null where its term has no data in that batch.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> void each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Component14WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {
        // This must run before querySeg is passed to native code.
        checkDestroyed();
        // The confined arena owns the iterator struct, so it is freed when this block exits and
        // can only be touched from the calling thread. The Iter built on it is valid only while
        // this method runs.
        try (Arena tmp = Arena.ofConfined()) {
            MemorySegment tmpIterSeg = flecs_h.ecs_query_iter(tmp, world.worldSeg(), querySeg);
            // A zero address is rejected here so that ecs_iter_next is never called on an empty
            // iterator.
            if (tmpIterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, not once per batch. The argument order fixes
            // the field index: ca reads term 0 and cn reads term 13, so classes must follow the
            // query's term order.
            Component<A> compA = world.componentRegistry().getComponent(ca); Component<B> compB = world.componentRegistry().getComponent(cb); Component<C> compC = world.componentRegistry().getComponent(cc); Component<D> compD = world.componentRegistry().getComponent(cd); Component<E> compE = world.componentRegistry().getComponent(ce); Component<F> compF = world.componentRegistry().getComponent(cf); Component<G> compG = world.componentRegistry().getComponent(cg); Component<H> compH = world.componentRegistry().getComponent(ch); Component<I> compI = world.componentRegistry().getComponent(ci); Component<J> compJ = world.componentRegistry().getComponent(cj); Component<K> compK = world.componentRegistry().getComponent(ck); Component<L> compL = world.componentRegistry().getComponent(cl); Component<M> compM = world.componentRegistry().getComponent(cm); Component<N> compN = world.componentRegistry().getComponent(cn);
            long sizeA = compA.size(); long sizeB = compB.size(); long sizeC = compC.size(); long sizeD = compD.size(); long sizeE = compE.size(); long sizeF = compF.size(); long sizeG = compG.size(); long sizeH = compH.size(); long sizeI = compI.size(); long sizeJ = compJ.size(); long sizeK = compK.size(); long sizeL = compL.size(); long sizeM = compM.size(); long sizeN = compN.size();
            // One Iter wraps tmpIterSeg for the whole call and is reused for every batch and row.
            // A callback that keeps it past its own return holds a view of memory owned by tmp.
            Iter iter = new Iter(tmpIterSeg, world);

            // Each successful advance yields one batch of entities; the loop ends when the
            // iterator reports no more batches.
            while (flecs_h.ecs_iter_next(tmpIterSeg)) {
                // This rebinds the same segment after each advance, so the Iter always describes
                // the current batch.
                iter.setIterSeg(tmpIterSeg);

                // Field pointers change with every batch, so they are fetched after each
                // ecs_iter_next. An address of 0 means the term has no data in this batch, and
                // that field's value is passed as null.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(tmpIterSeg, sizeA, (byte) 0); MemorySegment fieldB = flecs_h.ecs_field_w_size(tmpIterSeg, sizeB, (byte) 1); MemorySegment fieldC = flecs_h.ecs_field_w_size(tmpIterSeg, sizeC, (byte) 2); MemorySegment fieldD = flecs_h.ecs_field_w_size(tmpIterSeg, sizeD, (byte) 3); MemorySegment fieldE = flecs_h.ecs_field_w_size(tmpIterSeg, sizeE, (byte) 4); MemorySegment fieldF = flecs_h.ecs_field_w_size(tmpIterSeg, sizeF, (byte) 5); MemorySegment fieldG = flecs_h.ecs_field_w_size(tmpIterSeg, sizeG, (byte) 6); MemorySegment fieldH = flecs_h.ecs_field_w_size(tmpIterSeg, sizeH, (byte) 7); MemorySegment fieldI = flecs_h.ecs_field_w_size(tmpIterSeg, sizeI, (byte) 8); MemorySegment fieldJ = flecs_h.ecs_field_w_size(tmpIterSeg, sizeJ, (byte) 9); MemorySegment fieldK = flecs_h.ecs_field_w_size(tmpIterSeg, sizeK, (byte) 10); MemorySegment fieldL = flecs_h.ecs_field_w_size(tmpIterSeg, sizeL, (byte) 11); MemorySegment fieldM = flecs_h.ecs_field_w_size(tmpIterSeg, sizeM, (byte) 12); MemorySegment fieldN = flecs_h.ecs_field_w_size(tmpIterSeg, sizeN, (byte) 13);
                int count = ecs_iter_t.count(tmpIterSeg);
                // The read offset is i * size for an owned field, and always 0 for a shared one.
                // For example, a 12-byte component at row 3 reads from byte 36.
                boolean isSelfA = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 0); boolean isSelfB = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 1); boolean isSelfC = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 2); boolean isSelfD = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 3); boolean isSelfE = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 4); boolean isSelfF = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 5); boolean isSelfG = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 6); boolean isSelfH = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 7); boolean isSelfI = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 8); boolean isSelfJ = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 9); boolean isSelfK = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 10); boolean isSelfL = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 11); boolean isSelfM = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 12); boolean isSelfN = flecs_h.ecs_field_is_self(tmpIterSeg, (byte) 13);

                for (int i = 0; i < count; i++) {
                    // Fields not owned by the entity itself hold a single shared value at index 0
                    A va = fieldA.address() == 0 ? null : compA.read(fieldA, (isSelfA ? i : 0) * sizeA); B vb = fieldB.address() == 0 ? null : compB.read(fieldB, (isSelfB ? i : 0) * sizeB); C vc = fieldC.address() == 0 ? null : compC.read(fieldC, (isSelfC ? i : 0) * sizeC); D vd = fieldD.address() == 0 ? null : compD.read(fieldD, (isSelfD ? i : 0) * sizeD); E ve = fieldE.address() == 0 ? null : compE.read(fieldE, (isSelfE ? i : 0) * sizeE); F vf = fieldF.address() == 0 ? null : compF.read(fieldF, (isSelfF ? i : 0) * sizeF); G vg = fieldG.address() == 0 ? null : compG.read(fieldG, (isSelfG ? i : 0) * sizeG); H vh = fieldH.address() == 0 ? null : compH.read(fieldH, (isSelfH ? i : 0) * sizeH); I vi = fieldI.address() == 0 ? null : compI.read(fieldI, (isSelfI ? i : 0) * sizeI); J vj = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ); K vk = fieldK.address() == 0 ? null : compK.read(fieldK, (isSelfK ? i : 0) * sizeK); L vl = fieldL.address() == 0 ? null : compL.read(fieldL, (isSelfL ? i : 0) * sizeL); M vm = fieldM.address() == 0 ? null : compM.read(fieldM, (isSelfM ? i : 0) * sizeM); N vn = fieldN.address() == 0 ? null : compN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    // i is the row index inside the current batch, not a position across the whole
                    // query.
                    callback.accept(iter, i, va, vb, vc, vd, ve, vf, vg, vh, vi, vj, vk, vl, vm, vn);
                }
            }
        }
    }

}
