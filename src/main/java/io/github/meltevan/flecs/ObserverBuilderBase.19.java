package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Subclasses provide the observer descriptor that each() fills in with a generated native callback
 * before building.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Registers an observer whose callback receives the entity id and 13 component values per
     * matched entity. The class arguments map, in order, to field indexes 0 through 12, so the
     * observer's terms must be declared in that same order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> Observer each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd,
            Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm,
            Component13WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M> callback) {
        var compA = world.componentRegistry().getComponent(ca);
        var compB = world.componentRegistry().getComponent(cb);
        var compC = world.componentRegistry().getComponent(cc);
        var compD = world.componentRegistry().getComponent(cd);
        var compE = world.componentRegistry().getComponent(ce);
        var compF = world.componentRegistry().getComponent(cf);
        var compG = world.componentRegistry().getComponent(cg);
        var compH = world.componentRegistry().getComponent(ch);
        var compI = world.componentRegistry().getComponent(ci);
        var compJ = world.componentRegistry().getComponent(cj);
        var compK = world.componentRegistry().getComponent(ck);
        var compL = world.componentRegistry().getComponent(cl);
        var compM = world.componentRegistry().getComponent(cm);
        // Sizes are read once when the observer is built and captured as final locals. The native
        // callback reuses them on every invocation without going back to the registry.
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        // The upcall stub is allocated in the world's arena, so it stays valid only while that
        // arena is open and must not be invoked after the world closes it.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            MemorySegment entities = ecs_iter_t.entities(it);
            // Field index k must match the k-th class argument. The size passed here is the same
            // one used later to step through rows.
            MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment pF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment pG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment pH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment pI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment pJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment pK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment pL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment pM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            int count = ecs_iter_t.count(it);
            // Self flags are fixed for the whole batch, so they are read once per callback rather
            // than once per entity.
            boolean self0 = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 12);
            // When count is 0, the callback is never invoked for this batch.
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values, one per row, read in the same row order as the
                // self-owned field data.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                // Missing fields yield null; shared (non-self) fields are always read at index 0.
                A a = (pA.address() == 0) ? null : compA.read(pA, (self0 ? i : 0) * sizeA);
                B b = (pB.address() == 0) ? null : compB.read(pB, (self1 ? i : 0) * sizeB);
                C c = (pC.address() == 0) ? null : compC.read(pC, (self2 ? i : 0) * sizeC);
                D d = (pD.address() == 0) ? null : compD.read(pD, (self3 ? i : 0) * sizeD);
                E e = (pE.address() == 0) ? null : compE.read(pE, (self4 ? i : 0) * sizeE);
                F f = (pF.address() == 0) ? null : compF.read(pF, (self5 ? i : 0) * sizeF);
                G g = (pG.address() == 0) ? null : compG.read(pG, (self6 ? i : 0) * sizeG);
                H h = (pH.address() == 0) ? null : compH.read(pH, (self7 ? i : 0) * sizeH);
                I j = (pI.address() == 0) ? null : compI.read(pI, (self8 ? i : 0) * sizeI);
                J k = (pJ.address() == 0) ? null : compJ.read(pJ, (self9 ? i : 0) * sizeJ);
                K l = (pK.address() == 0) ? null : compK.read(pK, (self10 ? i : 0) * sizeK);
                L m = (pL.address() == 0) ? null : compL.read(pL, (self11 ? i : 0) * sizeL);
                M n = (pM.address() == 0) ? null : compM.read(pM, (self12 ? i : 0) * sizeM);
                callback.accept(entityId, a, b, c, d, e, f, g, h, j, k, l, m, n);
            }
        }, world.arena());
        // The stub is placed in the descriptor before build(), so the observer is created with
        // this callback attached.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }

    /**
     * Same as the entity variant, except the callback receives the iterator and the row index
     * instead of an entity id. Argument order must still follow field indexes 0 through 12.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M> Observer each(
            Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd,
            Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm,
            Component13WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M> callback) {
        var compA = world.componentRegistry().getComponent(ca);
        var compB = world.componentRegistry().getComponent(cb);
        var compC = world.componentRegistry().getComponent(cc);
        var compD = world.componentRegistry().getComponent(cd);
        var compE = world.componentRegistry().getComponent(ce);
        var compF = world.componentRegistry().getComponent(cf);
        var compG = world.componentRegistry().getComponent(cg);
        var compH = world.componentRegistry().getComponent(ch);
        var compI = world.componentRegistry().getComponent(ci);
        var compJ = world.componentRegistry().getComponent(cj);
        var compK = world.componentRegistry().getComponent(ck);
        var compL = world.componentRegistry().getComponent(cl);
        var compM = world.componentRegistry().getComponent(cm);
        final long sizeA = compA.size();
        final long sizeB = compB.size();
        final long sizeC = compC.size();
        final long sizeD = compD.size();
        final long sizeE = compE.size();
        final long sizeF = compF.size();
        final long sizeG = compG.size();
        final long sizeH = compH.size();
        final long sizeI = compI.size();
        final long sizeJ = compJ.size();
        final long sizeK = compK.size();
        final long sizeL = compL.size();
        final long sizeM = compM.size();
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // One iterator wrapper is obtained per batch and shared by every row, so the callback
            // should use the row index to tell entities apart.
            Iter iter = iterFor(it);
            MemorySegment pA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment pB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment pC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment pD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment pE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment pF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment pG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment pH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment pI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment pJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment pK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment pL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment pM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            int count = ecs_iter_t.count(it);
            boolean self0 = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean self1 = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean self2 = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean self3 = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean self4 = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean self5 = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean self6 = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean self7 = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean self8 = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean self9 = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean self10 = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean self11 = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean self12 = flecs_h.ecs_field_is_self(it, (byte) 12);
            for (int i = 0; i < count; i++) {
                A a = (pA.address() == 0) ? null : compA.read(pA, (self0 ? i : 0) * sizeA);
                B b = (pB.address() == 0) ? null : compB.read(pB, (self1 ? i : 0) * sizeB);
                C c = (pC.address() == 0) ? null : compC.read(pC, (self2 ? i : 0) * sizeC);
                D d = (pD.address() == 0) ? null : compD.read(pD, (self3 ? i : 0) * sizeD);
                E e = (pE.address() == 0) ? null : compE.read(pE, (self4 ? i : 0) * sizeE);
                F f = (pF.address() == 0) ? null : compF.read(pF, (self5 ? i : 0) * sizeF);
                G g = (pG.address() == 0) ? null : compG.read(pG, (self6 ? i : 0) * sizeG);
                H h = (pH.address() == 0) ? null : compH.read(pH, (self7 ? i : 0) * sizeH);
                I j = (pI.address() == 0) ? null : compI.read(pI, (self8 ? i : 0) * sizeI);
                J k = (pJ.address() == 0) ? null : compJ.read(pJ, (self9 ? i : 0) * sizeJ);
                K l = (pK.address() == 0) ? null : compK.read(pK, (self10 ? i : 0) * sizeK);
                L m = (pL.address() == 0) ? null : compL.read(pL, (self11 ? i : 0) * sizeL);
                M n = (pM.address() == 0) ? null : compM.read(pM, (self12 ? i : 0) * sizeM);
                // Each call passes the same iterator with row i, letting the callback query
                // per-row data beyond the 13 fields.
                callback.accept(iter, i, a, b, c, d, e, f, g, h, j, k, l, m, n);
            }
        }, world.arena());
        ecs_observer_desc_t.callback(desc, callbackStub);
        return build();
    }
}
