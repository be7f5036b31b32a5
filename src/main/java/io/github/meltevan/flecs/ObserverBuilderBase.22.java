package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Shared builder base for observers. Each each() overload puts a native callback into desc and
 * then calls build(), so desc has to be complete except for its callback.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {
    /**
     * Native observer descriptor. each() writes its callback pointer here, and build() reads it
     * afterwards.
     */
    protected final MemorySegment desc;

    /**
     * Builds the observer with a callback that receives the entity id and the fourteen components of each matched
     * entity. A component whose field is absent is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> Observer
    each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Component14WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {

        // Components are looked up once, when the builder runs, not on each invocation. The class
        // order ca..cn must match the query's term order, because ca is read as field 0 and cn as
        // field 13.
        Component<A> componentA = this.world.componentRegistry().getComponent(ca);
        Component<B> componentB = this.world.componentRegistry().getComponent(cb);
        Component<C> componentC = this.world.componentRegistry().getComponent(cc);
        Component<D> componentD = this.world.componentRegistry().getComponent(cd);
        Component<E> componentE = this.world.componentRegistry().getComponent(ce);
        Component<F> componentF = this.world.componentRegistry().getComponent(cf);
        Component<G> componentG = this.world.componentRegistry().getComponent(cg);
        Component<H> componentH = this.world.componentRegistry().getComponent(ch);
        Component<I> componentI = this.world.componentRegistry().getComponent(ci);
        Component<J> componentJ = this.world.componentRegistry().getComponent(cj);
        Component<K> componentK = this.world.componentRegistry().getComponent(ck);
        Component<L> componentL = this.world.componentRegistry().getComponent(cl);
        Component<M> componentM = this.world.componentRegistry().getComponent(cm);
        Component<N> componentN = this.world.componentRegistry().getComponent(cn);

        // Sizes are copied into final locals so the upcall lambda can capture them. Each one is
        // both the size passed to ecs_field_w_size and the stride between rows.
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

        // The upcall stub is allocated in the world's arena, so it stays valid for as long as that
        // arena. Every call to each() allocates a new stub. Native code calls it once per batch of
        // matched rows, not once per entity.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            MemorySegment entities = ecs_iter_t.entities(it);
            // Field indices are bytes running from 0 to 13, in the same order as the class
            // arguments.
            MemorySegment fieldA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);

            // Number of rows in this batch. The entities array and each self-owned field hold this
            // many elements. If it is zero, the callback is never called.
            int count = ecs_iter_t.count(it);

            // Checked once per batch. A field is either stored per row or held as one shared value
            // for the whole batch.
            boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);

            for (int i = 0; i < count; i++) {
                // Entity ids are 64-bit, so they are read as JAVA_LONG at row i.
                long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                // A field not owned by the entity itself holds one shared value at offset 0.
                A componentA0 = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                // A zero address means the field has no data in this batch, and null is passed
                // instead. For example, with sizeB = 12 a self-owned row 3 is read at offset 36,
                // while a shared field is read at offset 0 for every row.
                B componentB0 = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C componentC0 = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D componentD0 = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E componentE0 = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F componentF0 = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G componentG0 = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H componentH0 = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I componentI0 = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J componentJ0 = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K componentK0 = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L componentL0 = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M componentM0 = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N componentN0 = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);

                // Called once per row, in row order. An exception that escapes this upcall is not
                // returned to the Java caller; the FFM linker terminates the JVM instead.
                callback.accept(entityId, componentA0, componentB0, componentC0, componentD0, componentE0, componentF0, componentG0, componentH0, componentI0, componentJ0, componentK0, componentL0, componentM0, componentN0);
            }
        }, this.world.arena());

        // The callback must be set before build() reads desc. Calling each() again overwrites the
        // earlier callback pointer.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

    /**
     * Builds the observer with a callback that receives the iterator, the row index and the fourteen components of
     * each matched entity. A component whose field is absent is passed as null.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N> Observer
    each(Class<A> ca, Class<B> cb, Class<C> cc, Class<D> cd, Class<E> ce, Class<F> cf, Class<G> cg, Class<H> ch, Class<I> ci, Class<J> cj, Class<K> ck, Class<L> cl, Class<M> cm, Class<N> cn, Component14WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N> callback) {

        // Same lookup as the entity overload: the class order fixes which field index each
        // component is read from.
        Component<A> componentA = this.world.componentRegistry().getComponent(ca);
        Component<B> componentB = this.world.componentRegistry().getComponent(cb);
        Component<C> componentC = this.world.componentRegistry().getComponent(cc);
        Component<D> componentD = this.world.componentRegistry().getComponent(cd);
        Component<E> componentE = this.world.componentRegistry().getComponent(ce);
        Component<F> componentF = this.world.componentRegistry().getComponent(cf);
        Component<G> componentG = this.world.componentRegistry().getComponent(cg);
        Component<H> componentH = this.world.componentRegistry().getComponent(ch);
        Component<I> componentI = this.world.componentRegistry().getComponent(ci);
        Component<J> componentJ = this.world.componentRegistry().getComponent(cj);
        Component<K> componentK = this.world.componentRegistry().getComponent(ck);
        Component<L> componentL = this.world.componentRegistry().getComponent(cl);
        Component<M> componentM = this.world.componentRegistry().getComponent(cm);
        Component<N> componentN = this.world.componentRegistry().getComponent(cn);

        // Captured for the lambda; used as both the field size and the row stride.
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

        // Stub is tied to the world's arena like the entity overload. It runs once per batch, with
        // the native iterator as its argument.
        MemorySegment callbackStub = ecs_iter_action_t.allocate(itSegment -> {
            // One Iter wrapper is made per batch and shared by every row, so it should not be kept
            // after the callback returns.
            Iter iter = this.iterFor(itSegment);
            MemorySegment fieldA = flecs_h.ecs_field_w_size(itSegment, sizeA, (byte) 0);
            MemorySegment fieldB = flecs_h.ecs_field_w_size(itSegment, sizeB, (byte) 1);
            MemorySegment fieldC = flecs_h.ecs_field_w_size(itSegment, sizeC, (byte) 2);
            MemorySegment fieldD = flecs_h.ecs_field_w_size(itSegment, sizeD, (byte) 3);
            MemorySegment fieldE = flecs_h.ecs_field_w_size(itSegment, sizeE, (byte) 4);
            MemorySegment fieldF = flecs_h.ecs_field_w_size(itSegment, sizeF, (byte) 5);
            MemorySegment fieldG = flecs_h.ecs_field_w_size(itSegment, sizeG, (byte) 6);
            MemorySegment fieldH = flecs_h.ecs_field_w_size(itSegment, sizeH, (byte) 7);
            MemorySegment fieldI = flecs_h.ecs_field_w_size(itSegment, sizeI, (byte) 8);
            MemorySegment fieldJ = flecs_h.ecs_field_w_size(itSegment, sizeJ, (byte) 9);
            MemorySegment fieldK = flecs_h.ecs_field_w_size(itSegment, sizeK, (byte) 10);
            MemorySegment fieldL = flecs_h.ecs_field_w_size(itSegment, sizeL, (byte) 11);
            MemorySegment fieldM = flecs_h.ecs_field_w_size(itSegment, sizeM, (byte) 12);
            MemorySegment fieldN = flecs_h.ecs_field_w_size(itSegment, sizeN, (byte) 13);

            // Row count for this batch; zero means the callback is not called.
            int count = ecs_iter_t.count(itSegment);

            // Decides per field whether row i reads its own slot or the single shared value.
            boolean isSelfA = flecs_h.ecs_field_is_self(itSegment, (byte) 0);
            boolean isSelfB = flecs_h.ecs_field_is_self(itSegment, (byte) 1);
            boolean isSelfC = flecs_h.ecs_field_is_self(itSegment, (byte) 2);
            boolean isSelfD = flecs_h.ecs_field_is_self(itSegment, (byte) 3);
            boolean isSelfE = flecs_h.ecs_field_is_self(itSegment, (byte) 4);
            boolean isSelfF = flecs_h.ecs_field_is_self(itSegment, (byte) 5);
            boolean isSelfG = flecs_h.ecs_field_is_self(itSegment, (byte) 6);
            boolean isSelfH = flecs_h.ecs_field_is_self(itSegment, (byte) 7);
            boolean isSelfI = flecs_h.ecs_field_is_self(itSegment, (byte) 8);
            boolean isSelfJ = flecs_h.ecs_field_is_self(itSegment, (byte) 9);
            boolean isSelfK = flecs_h.ecs_field_is_self(itSegment, (byte) 10);
            boolean isSelfL = flecs_h.ecs_field_is_self(itSegment, (byte) 11);
            boolean isSelfM = flecs_h.ecs_field_is_self(itSegment, (byte) 12);
            boolean isSelfN = flecs_h.ecs_field_is_self(itSegment, (byte) 13);

            for (int i = 0; i < count; i++) {
                // A field not owned by the entity itself holds one shared value at offset 0.
                A componentA0 = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                // A null field pointer gives null. Otherwise a self-owned field is read at i *
                // size, and a shared field always at offset 0.
                B componentB0 = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                C componentC0 = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                D componentD0 = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                E componentE0 = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                F componentF0 = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                G componentG0 = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                H componentH0 = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                I componentI0 = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                J componentJ0 = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                K componentK0 = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                L componentL0 = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                M componentM0 = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                N componentN0 = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);

                // The callback gets the row index instead of an entity id. It can use iter and i
                // to get the entity or other per-row data.
                callback.accept(iter, i, componentA0, componentB0, componentC0, componentD0, componentE0, componentF0, componentG0, componentH0, componentI0, componentJ0, componentK0, componentL0, componentM0, componentN0);
            }
        }, this.world.arena());

        // Must come before build(), which reads the callback from desc.
        ecs_observer_desc_t.callback(this.desc, callbackStub);
        return build();
    }

}
