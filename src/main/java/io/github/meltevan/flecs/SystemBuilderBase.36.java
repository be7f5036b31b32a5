package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base for system builders; desc is the native system descriptor that each() fills in.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback once per matched row with all seventeen component
     * values, each null where its field pointer is null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> FlecsSystem each(
        Class<A> componentClassA,
        Class<B> componentClassB,
        Class<C> componentClassC,
        Class<D> componentClassD,
        Class<E> componentClassE,
        Class<F> componentClassF,
        Class<G> componentClassG,
        Class<H> componentClassH,
        Class<I> componentClassI,
        Class<J> componentClassJ,
        Class<K> componentClassK,
        Class<L> componentClassL,
        Class<M> componentClassM,
        Class<N> componentClassN,
        Class<O> componentClassO,
        Class<P> componentClassP,
        Class<Q> componentClassQ,
        Component17WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback
    ) {
        // Components are resolved once, when the system is built, not on every run.
        final Component<A> componentA = this.world.componentRegistry().getComponent(componentClassA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(componentClassB);
        final Component<C> componentC = this.world.componentRegistry().getComponent(componentClassC);
        final Component<D> componentD = this.world.componentRegistry().getComponent(componentClassD);
        final Component<E> componentE = this.world.componentRegistry().getComponent(componentClassE);
        final Component<F> componentF = this.world.componentRegistry().getComponent(componentClassF);
        final Component<G> componentG = this.world.componentRegistry().getComponent(componentClassG);
        final Component<H> componentH = this.world.componentRegistry().getComponent(componentClassH);
        final Component<I> componentI = this.world.componentRegistry().getComponent(componentClassI);
        final Component<J> componentJ = this.world.componentRegistry().getComponent(componentClassJ);
        final Component<K> componentK = this.world.componentRegistry().getComponent(componentClassK);
        final Component<L> componentL = this.world.componentRegistry().getComponent(componentClassL);
        final Component<M> componentM = this.world.componentRegistry().getComponent(componentClassM);
        final Component<N> componentN = this.world.componentRegistry().getComponent(componentClassN);
        final Component<O> componentO = this.world.componentRegistry().getComponent(componentClassO);
        final Component<P> componentP = this.world.componentRegistry().getComponent(componentClassP);
        final Component<Q> componentQ = this.world.componentRegistry().getComponent(componentClassQ);

        // Sizes are captured outside the stub so each batch reuses them for both the field lookup
        // and the row offset.
        final long sizeA = componentA.size();
        final long sizeB = componentB.size();
        final long sizeC = componentC.size();
        final long sizeD = componentD.size();
        final long sizeE = componentE.size();
        final long sizeF = componentF.size();
        final long sizeG = componentG.size();
        final long sizeH = componentH.size();
        final long sizeI = componentI.size();
        final long sizeJ = componentJ.size();
        final long sizeK = componentK.size();
        final long sizeL = componentL.size();
        final long sizeM = componentM.size();
        final long sizeN = componentN.size();
        final long sizeO = componentO.size();
        final long sizeP = componentP.size();
        final long sizeQ = componentQ.size();

        // The stub is a run action, not a per-entity callback, so it must drive ecs_iter_next
        // itself; without this loop no table would be visited. It is allocated in the world's
        // arena, so it stays valid only as long as that arena.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterPointer -> {
            while (flecs_h.ecs_iter_next(iterPointer)) {
                // One Iter wrapper is shared by every row of the current batch.
                final Iter iter = this.iterFor(iterPointer);
                // Field indexes 0 to 16 follow the argument order, so the system's terms must list
                // these seventeen components in the same order as the class arguments.
                final MemorySegment pointerA = flecs_h.ecs_field_w_size(iterPointer, sizeA, (byte) 0);
                final MemorySegment pointerB = flecs_h.ecs_field_w_size(iterPointer, sizeB, (byte) 1);
                final MemorySegment pointerC = flecs_h.ecs_field_w_size(iterPointer, sizeC, (byte) 2);
                final MemorySegment pointerD = flecs_h.ecs_field_w_size(iterPointer, sizeD, (byte) 3);
                final MemorySegment pointerE = flecs_h.ecs_field_w_size(iterPointer, sizeE, (byte) 4);
                final MemorySegment pointerF = flecs_h.ecs_field_w_size(iterPointer, sizeF, (byte) 5);
                final MemorySegment pointerG = flecs_h.ecs_field_w_size(iterPointer, sizeG, (byte) 6);
                final MemorySegment pointerH = flecs_h.ecs_field_w_size(iterPointer, sizeH, (byte) 7);
                final MemorySegment pointerI = flecs_h.ecs_field_w_size(iterPointer, sizeI, (byte) 8);
                final MemorySegment pointerJ = flecs_h.ecs_field_w_size(iterPointer, sizeJ, (byte) 9);
                final MemorySegment pointerK = flecs_h.ecs_field_w_size(iterPointer, sizeK, (byte) 10);
                final MemorySegment pointerL = flecs_h.ecs_field_w_size(iterPointer, sizeL, (byte) 11);
                final MemorySegment pointerM = flecs_h.ecs_field_w_size(iterPointer, sizeM, (byte) 12);
                final MemorySegment pointerN = flecs_h.ecs_field_w_size(iterPointer, sizeN, (byte) 13);
                final MemorySegment pointerO = flecs_h.ecs_field_w_size(iterPointer, sizeO, (byte) 14);
                final MemorySegment pointerP = flecs_h.ecs_field_w_size(iterPointer, sizeP, (byte) 15);
                final MemorySegment pointerQ = flecs_h.ecs_field_w_size(iterPointer, sizeQ, (byte) 16);

                // The row count is per batch, so count may differ on each pass of the outer loop;
                // a batch with zero rows calls the callback zero times.
                final int count = ecs_iter_t.count(iterPointer);
                // A field that is not self holds one value shared by every row in the batch, which
                // is why the loop below reads element 0 for it.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterPointer, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterPointer, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterPointer, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterPointer, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterPointer, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterPointer, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterPointer, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterPointer, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterPointer, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterPointer, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterPointer, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterPointer, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterPointer, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterPointer, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterPointer, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterPointer, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iterPointer, (byte) 16);

                // A null field pointer yields null; shared (non-self) fields always read element 0
                for (int i = 0; i < count; i++) {
                    // The offset is the row index times the component size, widened to long, e.g.
                    // row 3 of a 12-byte component starts at byte 36.
                    final A a = pointerA.address() == 0 ? null : componentA.read(pointerA, (isSelfA ? i : 0) * sizeA);
                    final B b = pointerB.address() == 0 ? null : componentB.read(pointerB, (isSelfB ? i : 0) * sizeB);
                    final C c = pointerC.address() == 0 ? null : componentC.read(pointerC, (isSelfC ? i : 0) * sizeC);
                    final D d = pointerD.address() == 0 ? null : componentD.read(pointerD, (isSelfD ? i : 0) * sizeD);
                    final E e = pointerE.address() == 0 ? null : componentE.read(pointerE, (isSelfE ? i : 0) * sizeE);
                    final F f = pointerF.address() == 0 ? null : componentF.read(pointerF, (isSelfF ? i : 0) * sizeF);
                    final G g = pointerG.address() == 0 ? null : componentG.read(pointerG, (isSelfG ? i : 0) * sizeG);
                    final H h = pointerH.address() == 0 ? null : componentH.read(pointerH, (isSelfH ? i : 0) * sizeH);
                    // Named iVal because i is already the row counter.
                    final I iVal = pointerI.address() == 0 ? null : componentI.read(pointerI, (isSelfI ? i : 0) * sizeI);
                    final J j = pointerJ.address() == 0 ? null : componentJ.read(pointerJ, (isSelfJ ? i : 0) * sizeJ);
                    final K k = pointerK.address() == 0 ? null : componentK.read(pointerK, (isSelfK ? i : 0) * sizeK);
                    final L l = pointerL.address() == 0 ? null : componentL.read(pointerL, (isSelfL ? i : 0) * sizeL);
                    final M m = pointerM.address() == 0 ? null : componentM.read(pointerM, (isSelfM ? i : 0) * sizeM);
                    final N n = pointerN.address() == 0 ? null : componentN.read(pointerN, (isSelfN ? i : 0) * sizeN);
                    final O o = pointerO.address() == 0 ? null : componentO.read(pointerO, (isSelfO ? i : 0) * sizeO);
                    final P p = pointerP.address() == 0 ? null : componentP.read(pointerP, (isSelfP ? i : 0) * sizeP);
                    final Q q = pointerQ.address() == 0 ? null : componentQ.read(pointerQ, (isSelfQ ? i : 0) * sizeQ);
                    // The callback gets the row index within the batch, not a position across the
                    // whole query.
                    callback.accept(iter, i, a, b, c, d, e, f, g, h, iVal, j, k, l, m, n, o, p, q);
                }
            }
        }, this.world.arena());

        // The stub is stored in desc as the run action before build() is called.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return this.build();
    }
}
