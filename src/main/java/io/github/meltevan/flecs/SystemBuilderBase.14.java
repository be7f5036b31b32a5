package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for system builders. Each each() overload wraps an eleven-component callback in a native
 * run action, stores it in desc and builds the system.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * The classes must follow the order of the query terms, because classA is read from field 0,
     * classB from field 1, and so on up to classK at field 10. The callback gets one call per
     * matched entity with the eleven values.
     */
    public <A, B, C, D, E, F, G, H, I, J, K> FlecsSystem each(
            final Class<A> classA, final Class<B> classB,
            final Class<C> classC, final Class<D> classD,
            final Class<E> classE, final Class<F> classF,
            final Class<G> classG, final Class<H> classH,
            final Class<I> classI, final Class<J> classJ,
            final Class<K> classK,
            final Component11Callback<A, B, C, D, E, F, G, H, I, J, K> callback) {

        // Components are looked up once, when the system is built, not on each native callback.
        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);
        final Component<D> compD = world.componentRegistry().getComponent(classD);
        final Component<E> compE = world.componentRegistry().getComponent(classE);
        final Component<F> compF = world.componentRegistry().getComponent(classF);
        final Component<G> compG = world.componentRegistry().getComponent(classG);
        final Component<H> compH = world.componentRegistry().getComponent(classH);
        final Component<I> compI = world.componentRegistry().getComponent(classI);
        final Component<J> compJ = world.componentRegistry().getComponent(classJ);
        final Component<K> compK = world.componentRegistry().getComponent(classK);

        // Sizes are fixed here so the upcall uses plain longs for the field stride and read
        // offsets.
        final long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(),
                sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(),
                sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(),
                sizeJ = compJ.size(), sizeK = compK.size();

        // The upcall stub lives in the world arena, so it stays valid for as long as native code
        // can call the run action.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            // The run action drives iteration itself. Each ecs_iter_next step yields one batch of
            // matched entities, and field pointers, count and self flags are all per batch.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // Each size passed must be the byte size of that term's component, or the field
                // pointer is typed with the wrong stride.
                final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                final MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);

                int count = ecs_iter_t.count(iterSeg);
                // Without a table there are no entities, but the callback still runs once
                if (count == 0 && ecs_iter_t.table(iterSeg).address() == 0) count = 1;

                // A field that is not self comes from a single shared source, so every entity in
                // the batch reads the same element at offset 0.
                final boolean selfA  = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean selfB  = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean selfC  = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean selfD  = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean selfE  = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean selfF  = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean selfG  = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean selfH  = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean selfI  = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean selfJ  = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean selfK  = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);

                // count can be the forced 1 from above, in which case the callback runs once even
                // though no entity exists.
                for (int i = 0; i < count; i++) {
                    // A null field address means no data for that term in this batch, and null is
                    // passed on. Otherwise a self field is read at i * size: with sizeA = 12 and i
                    // = 3, the offset is 36 bytes.
                    final A a = fieldA.address() == 0 ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                    final B b = fieldB.address() == 0 ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                    final C c = fieldC.address() == 0 ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                    final D d = fieldD.address() == 0 ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                    final E e = fieldE.address() == 0 ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                    final F f = fieldF.address() == 0 ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                    final G g = fieldG.address() == 0 ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                    final H h = fieldH.address() == 0 ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                    // Named ai because i is already the row counter.
                    final I ai = fieldI.address() == 0 ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                    final J j = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                    final K k = fieldK.address() == 0 ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                    callback.accept(a, b, c, d, e, f, g, h, ai, j, k);
                }
            }
        }, world.arena());

        // The run action goes into the descriptor before build(), so the system is created with
        // it.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }

    /**
     * Same as the plain overload, but each call also gets the entity id. There is no forced single
     * call for a batch without a table: with count 0 the callback never runs.
     */
    public <A, B, C, D, E, F, G, H, I, J, K> FlecsSystem each(
            final Class<A> classA, final Class<B> classB,
            final Class<C> classC, final Class<D> classD,
            final Class<E> classE, final Class<F> classF,
            final Class<G> classG, final Class<H> classH,
            final Class<I> classI, final Class<J> classJ,
            final Class<K> classK,
            final Component11WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K> callback) {

        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);
        final Component<D> compD = world.componentRegistry().getComponent(classD);
        final Component<E> compE = world.componentRegistry().getComponent(classE);
        final Component<F> compF = world.componentRegistry().getComponent(classF);
        final Component<G> compG = world.componentRegistry().getComponent(classG);
        final Component<H> compH = world.componentRegistry().getComponent(classH);
        final Component<I> compI = world.componentRegistry().getComponent(classI);
        final Component<J> compJ = world.componentRegistry().getComponent(classJ);
        final Component<K> compK = world.componentRegistry().getComponent(classK);

        final long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(),
                sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(),
                sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(),
                sizeJ = compJ.size(), sizeK = compK.size();

        // The stub is allocated in the world arena for the same reason as in the plain overload:
        // it must outlive this call.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // The entity array belongs to the current batch and is read again after every
                // ecs_iter_next.
                final MemorySegment entities = ecs_iter_t.entities(iterSeg);
                final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                final MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);

                // count is used as it is, so rows index the entity array and the self fields one
                // to one.
                final int count = ecs_iter_t.count(iterSeg);

                final boolean selfA  = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean selfB  = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean selfC  = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean selfD  = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean selfE  = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean selfF  = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean selfG  = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean selfH  = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean selfI  = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean selfJ  = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean selfK  = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);

                for (int i = 0; i < count; i++) {
                    // Entity ids are 64-bit. Row i of the entity array matches row i of every self
                    // field.
                    final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A null address yields a null value. Shared (non-self) fields always read
                    // element 0.
                    final A a = fieldA.address() == 0 ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                    final B b = fieldB.address() == 0 ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                    final C c = fieldC.address() == 0 ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                    final D d = fieldD.address() == 0 ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                    final E e = fieldE.address() == 0 ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                    final F f = fieldF.address() == 0 ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                    final G g = fieldG.address() == 0 ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                    final H h = fieldH.address() == 0 ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                    final I ai = fieldI.address() == 0 ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                    final J j = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                    final K k = fieldK.address() == 0 ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                    callback.accept(entityId, a, b, c, d, e, f, g, h, ai, j, k);
                }
            }
        }, world.arena());

        // The run action is set before build(), as in the other overloads.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }

    /**
     * Same as the plain overload, but each call also gets the batch Iter and the row index. With
     * count 0 the callback is never called.
     */
    public <A, B, C, D, E, F, G, H, I, J, K> FlecsSystem each(
            final Class<A> classA, final Class<B> classB,
            final Class<C> classC, final Class<D> classD,
            final Class<E> classE, final Class<F> classF,
            final Class<G> classG, final Class<H> classH,
            final Class<I> classI, final Class<J> classJ,
            final Class<K> classK,
            final Component11WithIterCallback<A, B, C, D, E, F, G, H, I, J, K> callback) {

        final Component<A> compA = world.componentRegistry().getComponent(classA);
        final Component<B> compB = world.componentRegistry().getComponent(classB);
        final Component<C> compC = world.componentRegistry().getComponent(classC);
        final Component<D> compD = world.componentRegistry().getComponent(classD);
        final Component<E> compE = world.componentRegistry().getComponent(classE);
        final Component<F> compF = world.componentRegistry().getComponent(classF);
        final Component<G> compG = world.componentRegistry().getComponent(classG);
        final Component<H> compH = world.componentRegistry().getComponent(classH);
        final Component<I> compI = world.componentRegistry().getComponent(classI);
        final Component<J> compJ = world.componentRegistry().getComponent(classJ);
        final Component<K> compK = world.componentRegistry().getComponent(classK);

        final long sizeA = compA.size(), sizeB = compB.size(), sizeC = compC.size(),
                sizeD = compD.size(), sizeE = compE.size(), sizeF = compF.size(),
                sizeG = compG.size(), sizeH = compH.size(), sizeI = compI.size(),
                sizeJ = compJ.size(), sizeK = compK.size();

        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSeg -> {
            while (flecs_h.ecs_iter_next(iterSeg)) {
                // One Iter serves every row of the batch. It is rebuilt after each ecs_iter_next,
                // so a kept reference refers to a later batch.
                final Iter iter = iterFor(iterSeg);
                // The field order again follows classA to classK, fields 0 to 10.
                final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                final MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);

                final int count = ecs_iter_t.count(iterSeg);

                final boolean selfA  = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean selfB  = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean selfC  = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean selfD  = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean selfE  = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean selfF  = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean selfG  = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean selfH  = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean selfI  = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean selfJ  = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean selfK  = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);

                // Self fields are read at i * size, shared fields at offset 0, and a null address
                // gives null.
                for (int i = 0; i < count; i++) {
                    final A a = fieldA.address() == 0 ? null : compA.read(fieldA, (selfA ? i : 0) * sizeA);
                    final B b = fieldB.address() == 0 ? null : compB.read(fieldB, (selfB ? i : 0) * sizeB);
                    final C c = fieldC.address() == 0 ? null : compC.read(fieldC, (selfC ? i : 0) * sizeC);
                    final D d = fieldD.address() == 0 ? null : compD.read(fieldD, (selfD ? i : 0) * sizeD);
                    final E e = fieldE.address() == 0 ? null : compE.read(fieldE, (selfE ? i : 0) * sizeE);
                    final F f = fieldF.address() == 0 ? null : compF.read(fieldF, (selfF ? i : 0) * sizeF);
                    final G g = fieldG.address() == 0 ? null : compG.read(fieldG, (selfG ? i : 0) * sizeG);
                    final H h = fieldH.address() == 0 ? null : compH.read(fieldH, (selfH ? i : 0) * sizeH);
                    final I ai = fieldI.address() == 0 ? null : compI.read(fieldI, (selfI ? i : 0) * sizeI);
                    final J j = fieldJ.address() == 0 ? null : compJ.read(fieldJ, (selfJ ? i : 0) * sizeJ);
                    final K k = fieldK.address() == 0 ? null : compK.read(fieldK, (selfK ? i : 0) * sizeK);
                    // i is the row inside the current batch, not a global entity index. It
                    // restarts at 0 for each batch.
                    callback.accept(iter, i, a, b, c, d, e, f, g, h, ai, j, k);
                }
            }
        }, world.arena());

        // The run action is stored before build() creates the system.
        ecs_system_desc_t.run(this.desc, callbackStub);
        return build();
    }

}
