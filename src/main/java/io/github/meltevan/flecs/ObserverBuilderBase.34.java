package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for observer builders that owns the native observer descriptor. Each each() overload writes
 * a native callback pointer into desc and then builds the observer, so the descriptor must be
 * fully configured before it is called.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    protected final MemorySegment desc;

    /**
     * Sets the callback to be executed. This method accepts a lambda that explicitly lists
     * the 17 components required and receives the id of each matched entity.
     * A component whose field is not set is passed as {@code null}.
     *
     * @param clsA Class of the component of type A.
     * @param clsB Class of the component of type B.
     * @param clsC Class of the component of type C.
     * @param clsD Class of the component of type D.
     * @param clsE Class of the component of type E.
     * @param clsF Class of the component of type F.
     * @param clsG Class of the component of type G.
     * @param clsH Class of the component of type H.
     * @param clsI Class of the component of type I.
     * @param clsJ Class of the component of type J.
     * @param clsK Class of the component of type K.
     * @param clsL Class of the component of type L.
     * @param clsM Class of the component of type M.
     * @param clsN Class of the component of type N.
     * @param clsO Class of the component of type O.
     * @param clsP Class of the component of type P.
     * @param clsQ Class of the component of type Q.
     * @param callback The callback to set.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> Observer each(
            Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE, Class<F> clsF, Class<G> clsG,
            Class<H> clsH, Class<I> clsI, Class<J> clsJ, Class<K> clsK, Class<L> clsL, Class<M> clsM, Class<N> clsN,
            Class<O> clsO, Class<P> clsP, Class<Q> clsQ, Component17WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        // Components are resolved once, when the observer is registered, not on every event. A
        // lookup that fails stops registration before any native callback is allocated.
        final Component<A> componentA = this.world.componentRegistry().getComponent(clsA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(clsB);
        final Component<C> componentC = this.world.componentRegistry().getComponent(clsC);
        final Component<D> componentD = this.world.componentRegistry().getComponent(clsD);
        final Component<E> componentE = this.world.componentRegistry().getComponent(clsE);
        final Component<F> componentF = this.world.componentRegistry().getComponent(clsF);
        final Component<G> componentG = this.world.componentRegistry().getComponent(clsG);
        final Component<H> componentH = this.world.componentRegistry().getComponent(clsH);
        final Component<I> componentI = this.world.componentRegistry().getComponent(clsI);
        final Component<J> componentJ = this.world.componentRegistry().getComponent(clsJ);
        final Component<K> componentK = this.world.componentRegistry().getComponent(clsK);
        final Component<L> componentL = this.world.componentRegistry().getComponent(clsL);
        final Component<M> componentM = this.world.componentRegistry().getComponent(clsM);
        final Component<N> componentN = this.world.componentRegistry().getComponent(clsN);
        final Component<O> componentO = this.world.componentRegistry().getComponent(clsO);
        final Component<P> componentP = this.world.componentRegistry().getComponent(clsP);
        final Component<Q> componentQ = this.world.componentRegistry().getComponent(clsQ);

        // Sizes are captured as finals so the native callback never queries the registry. Each
        // size is used both to request the field and to step between rows, so it must match the
        // layout the registry reports for that component.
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

        // The upcall stub lives in the world arena, so it stays valid as long as the world does.
        // Every call to each() allocates a new stub that is only released with that arena.
        MemorySegment fn = ecs_iter_action_t.allocate(itSegment -> {
            final MemorySegment entities = ecs_iter_t.entities(itSegment);
            // Field indices 0 to 16 map to A through Q in order. The terms on this builder must be
            // declared in that same order, or component X would be read from another term's column
            // with the wrong size.
            final MemorySegment fieldA = flecs_h.ecs_field_w_size(itSegment, sizeA, (byte) 0);
            final MemorySegment fieldB = flecs_h.ecs_field_w_size(itSegment, sizeB, (byte) 1);
            final MemorySegment fieldC = flecs_h.ecs_field_w_size(itSegment, sizeC, (byte) 2);
            final MemorySegment fieldD = flecs_h.ecs_field_w_size(itSegment, sizeD, (byte) 3);
            final MemorySegment fieldE = flecs_h.ecs_field_w_size(itSegment, sizeE, (byte) 4);
            final MemorySegment fieldF = flecs_h.ecs_field_w_size(itSegment, sizeF, (byte) 5);
            final MemorySegment fieldG = flecs_h.ecs_field_w_size(itSegment, sizeG, (byte) 6);
            final MemorySegment fieldH = flecs_h.ecs_field_w_size(itSegment, sizeH, (byte) 7);
            final MemorySegment fieldI = flecs_h.ecs_field_w_size(itSegment, sizeI, (byte) 8);
            final MemorySegment fieldJ = flecs_h.ecs_field_w_size(itSegment, sizeJ, (byte) 9);
            final MemorySegment fieldK = flecs_h.ecs_field_w_size(itSegment, sizeK, (byte) 10);
            final MemorySegment fieldL = flecs_h.ecs_field_w_size(itSegment, sizeL, (byte) 11);
            final MemorySegment fieldM = flecs_h.ecs_field_w_size(itSegment, sizeM, (byte) 12);
            final MemorySegment fieldN = flecs_h.ecs_field_w_size(itSegment, sizeN, (byte) 13);
            final MemorySegment fieldO = flecs_h.ecs_field_w_size(itSegment, sizeO, (byte) 14);
            final MemorySegment fieldP = flecs_h.ecs_field_w_size(itSegment, sizeP, (byte) 15);
            final MemorySegment fieldQ = flecs_h.ecs_field_w_size(itSegment, sizeQ, (byte) 16);

            // A count of zero skips the loop, so the callback is not invoked for that event.
            final int count = ecs_iter_t.count(itSegment);
            // A field that is not self comes from a source other than the matched entities. It
            // holds one shared value, which is read at offset 0 for every row.
            final boolean isSelfA = flecs_h.ecs_field_is_self(itSegment, (byte) 0); final boolean isSelfB = flecs_h.ecs_field_is_self(itSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(itSegment, (byte) 2); final boolean isSelfD = flecs_h.ecs_field_is_self(itSegment, (byte) 3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(itSegment, (byte) 4); final boolean isSelfF = flecs_h.ecs_field_is_self(itSegment, (byte) 5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(itSegment, (byte) 6); final boolean isSelfH = flecs_h.ecs_field_is_self(itSegment, (byte) 7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(itSegment, (byte) 8); final boolean isSelfJ = flecs_h.ecs_field_is_self(itSegment, (byte) 9);
            final boolean isSelfK = flecs_h.ecs_field_is_self(itSegment, (byte) 10); final boolean isSelfL = flecs_h.ecs_field_is_self(itSegment, (byte) 11);
            final boolean isSelfM = flecs_h.ecs_field_is_self(itSegment, (byte) 12); final boolean isSelfN = flecs_h.ecs_field_is_self(itSegment, (byte) 13);
            final boolean isSelfO = flecs_h.ecs_field_is_self(itSegment, (byte) 14); final boolean isSelfP = flecs_h.ecs_field_is_self(itSegment, (byte) 15);
            final boolean isSelfQ = flecs_h.ecs_field_is_self(itSegment, (byte) 16);

            // Row offset is index times size for self fields. With a 12 byte component, row 3
            // reads at offset 36, while a shared field always reads at 0. Casting i to long before
            // the multiply keeps large offsets from overflowing int.
            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit values laid out one per row in the same order as the field
                // columns.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                // A zero address means the term has no data for this event, for example an
                // optional term that did not match. The argument is then null instead of a read
                // from address 0.
                A a = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? (long) i : 0L) * sizeA);
                B b = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? (long) i : 0L) * sizeB);
                C c = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? (long) i : 0L) * sizeC);
                D d = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? (long) i : 0L) * sizeD);
                E e = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? (long) i : 0L) * sizeE);
                F f = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? (long) i : 0L) * sizeF);
                G g = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? (long) i : 0L) * sizeG);
                H h = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? (long) i : 0L) * sizeH);
                I iVal = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? (long) i : 0L) * sizeI);
                J j = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? (long) i : 0L) * sizeJ);
                K k = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? (long) i : 0L) * sizeK);
                L l = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? (long) i : 0L) * sizeL);
                M m = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? (long) i : 0L) * sizeM);
                N n = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? (long) i : 0L) * sizeN);
                O o = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? (long) i : 0L) * sizeO);
                P p = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? (long) i : 0L) * sizeP);
                Q q = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? (long) i : 0L) * sizeQ);
                // Arguments follow the order entity id, then A through Q. The callback runs once
                // per row, in row order, on the thread that raised the event.
                callback.accept(entityId, a, b, c, d, e, f, g, h, iVal, j, k, l, m, n, o, p, q);
            }
        }, this.world.arena());
        // The callback must be stored in the descriptor before build(), because build() reads the
        // descriptor to create the native observer.
        ecs_observer_desc_t.callback(this.desc, fn);
        return this.build();
    }

    /**
     * Sets the callback to be executed. This method accepts a lambda that explicitly lists
     * the 17 components required and receives the {@link Iter} of the current iteration
     * together with the row index. A component whose field is not set is passed as {@code null}.
     *
     * @param clsA Class of the component of type A.
     * @param clsB Class of the component of type B.
     * @param clsC Class of the component of type C.
     * @param clsD Class of the component of type D.
     * @param clsE Class of the component of type E.
     * @param clsF Class of the component of type F.
     * @param clsG Class of the component of type G.
     * @param clsH Class of the component of type H.
     * @param clsI Class of the component of type I.
     * @param clsJ Class of the component of type J.
     * @param clsK Class of the component of type K.
     * @param clsL Class of the component of type L.
     * @param clsM Class of the component of type M.
     * @param clsN Class of the component of type N.
     * @param clsO Class of the component of type O.
     * @param clsP Class of the component of type P.
     * @param clsQ Class of the component of type Q.
     * @param callback The callback to set.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> Observer each(
            Class<A> clsA, Class<B> clsB, Class<C> clsC, Class<D> clsD, Class<E> clsE, Class<F> clsF, Class<G> clsG,
            Class<H> clsH, Class<I> clsI, Class<J> clsJ, Class<K> clsK, Class<L> clsL, Class<M> clsM, Class<N> clsN,
            Class<O> clsO, Class<P> clsP, Class<Q> clsQ, Component17WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q> callback) {
        // Same per-registration lookup as the entity-id overload. Component resolution and size
        // capture happen once, not per event.
        final Component<A> componentA = this.world.componentRegistry().getComponent(clsA);
        final Component<B> componentB = this.world.componentRegistry().getComponent(clsB);
        final Component<C> componentC = this.world.componentRegistry().getComponent(clsC);
        final Component<D> componentD = this.world.componentRegistry().getComponent(clsD);
        final Component<E> componentE = this.world.componentRegistry().getComponent(clsE);
        final Component<F> componentF = this.world.componentRegistry().getComponent(clsF);
        final Component<G> componentG = this.world.componentRegistry().getComponent(clsG);
        final Component<H> componentH = this.world.componentRegistry().getComponent(clsH);
        final Component<I> componentI = this.world.componentRegistry().getComponent(clsI);
        final Component<J> componentJ = this.world.componentRegistry().getComponent(clsJ);
        final Component<K> componentK = this.world.componentRegistry().getComponent(clsK);
        final Component<L> componentL = this.world.componentRegistry().getComponent(clsL);
        final Component<M> componentM = this.world.componentRegistry().getComponent(clsM);
        final Component<N> componentN = this.world.componentRegistry().getComponent(clsN);
        final Component<O> componentO = this.world.componentRegistry().getComponent(clsO);
        final Component<P> componentP = this.world.componentRegistry().getComponent(clsP);
        final Component<Q> componentQ = this.world.componentRegistry().getComponent(clsQ);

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

        // This stub is also allocated in the world arena and lives until the world is released.
        MemorySegment fn = ecs_iter_action_t.allocate(itSegment -> {
            // One Iter wraps the native iterator for the whole invocation and is shared by all
            // rows. Callbacks should use the row index passed with it, not keep it past the call.
            Iter it = this.iterFor(itSegment);
            // The field order 0 to 16 must match the term declaration order, exactly as in the
            // entity-id overload.
            final MemorySegment fieldA = flecs_h.ecs_field_w_size(itSegment, sizeA, (byte) 0);
            final MemorySegment fieldB = flecs_h.ecs_field_w_size(itSegment, sizeB, (byte) 1);
            final MemorySegment fieldC = flecs_h.ecs_field_w_size(itSegment, sizeC, (byte) 2);
            final MemorySegment fieldD = flecs_h.ecs_field_w_size(itSegment, sizeD, (byte) 3);
            final MemorySegment fieldE = flecs_h.ecs_field_w_size(itSegment, sizeE, (byte) 4);
            final MemorySegment fieldF = flecs_h.ecs_field_w_size(itSegment, sizeF, (byte) 5);
            final MemorySegment fieldG = flecs_h.ecs_field_w_size(itSegment, sizeG, (byte) 6);
            final MemorySegment fieldH = flecs_h.ecs_field_w_size(itSegment, sizeH, (byte) 7);
            final MemorySegment fieldI = flecs_h.ecs_field_w_size(itSegment, sizeI, (byte) 8);
            final MemorySegment fieldJ = flecs_h.ecs_field_w_size(itSegment, sizeJ, (byte) 9);
            final MemorySegment fieldK = flecs_h.ecs_field_w_size(itSegment, sizeK, (byte) 10);
            final MemorySegment fieldL = flecs_h.ecs_field_w_size(itSegment, sizeL, (byte) 11);
            final MemorySegment fieldM = flecs_h.ecs_field_w_size(itSegment, sizeM, (byte) 12);
            final MemorySegment fieldN = flecs_h.ecs_field_w_size(itSegment, sizeN, (byte) 13);
            final MemorySegment fieldO = flecs_h.ecs_field_w_size(itSegment, sizeO, (byte) 14);
            final MemorySegment fieldP = flecs_h.ecs_field_w_size(itSegment, sizeP, (byte) 15);
            final MemorySegment fieldQ = flecs_h.ecs_field_w_size(itSegment, sizeQ, (byte) 16);

            // If count is zero, the callback is never called, even though the Iter was already
            // created.
            final int count = ecs_iter_t.count(itSegment);
            final boolean isSelfA = flecs_h.ecs_field_is_self(itSegment, (byte) 0); final boolean isSelfB = flecs_h.ecs_field_is_self(itSegment, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(itSegment, (byte) 2); final boolean isSelfD = flecs_h.ecs_field_is_self(itSegment, (byte) 3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(itSegment, (byte) 4); final boolean isSelfF = flecs_h.ecs_field_is_self(itSegment, (byte) 5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(itSegment, (byte) 6); final boolean isSelfH = flecs_h.ecs_field_is_self(itSegment, (byte) 7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(itSegment, (byte) 8); final boolean isSelfJ = flecs_h.ecs_field_is_self(itSegment, (byte) 9);
            final boolean isSelfK = flecs_h.ecs_field_is_self(itSegment, (byte) 10); final boolean isSelfL = flecs_h.ecs_field_is_self(itSegment, (byte) 11);
            final boolean isSelfM = flecs_h.ecs_field_is_self(itSegment, (byte) 12); final boolean isSelfN = flecs_h.ecs_field_is_self(itSegment, (byte) 13);
            final boolean isSelfO = flecs_h.ecs_field_is_self(itSegment, (byte) 14); final boolean isSelfP = flecs_h.ecs_field_is_self(itSegment, (byte) 15);
            final boolean isSelfQ = flecs_h.ecs_field_is_self(itSegment, (byte) 16);

            // Offsets follow the same rule as the other overload: index times size for self
            // fields, 0 for shared ones.
            for (int i = 0; i < count; i++) {
                A a = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? (long) i : 0L) * sizeA);
                B b = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? (long) i : 0L) * sizeB);
                C c = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? (long) i : 0L) * sizeC);
                D d = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? (long) i : 0L) * sizeD);
                E e = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? (long) i : 0L) * sizeE);
                F f = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? (long) i : 0L) * sizeF);
                G g = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? (long) i : 0L) * sizeG);
                H h = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? (long) i : 0L) * sizeH);
                I iVal = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? (long) i : 0L) * sizeI);
                J j = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? (long) i : 0L) * sizeJ);
                K k = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? (long) i : 0L) * sizeK);
                L l = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? (long) i : 0L) * sizeL);
                M m = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? (long) i : 0L) * sizeM);
                N n = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? (long) i : 0L) * sizeN);
                O o = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? (long) i : 0L) * sizeO);
                P p = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? (long) i : 0L) * sizeP);
                Q q = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? (long) i : 0L) * sizeQ);
                // The row index i lets the callback reach per-row data through the Iter, such as
                // the entity, which this overload does not pass directly.
                callback.accept(it, i, a, b, c, d, e, f, g, h, iVal, j, k, l, m, n, o, p, q);
            }
        }, this.world.arena());
        // Stored before build() for the same reason: build() consumes the descriptor as it stands.
        ecs_observer_desc_t.callback(this.desc, fn);
        return this.build();
    }
}
