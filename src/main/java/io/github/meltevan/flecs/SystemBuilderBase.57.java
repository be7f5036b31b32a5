package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;

/**
 * Base for system builders that turns typed Java callbacks into a native run action stored in the
 * system descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    /**
     * System descriptor that the each overloads write the run action into before the system is
     * built.
     */
    protected final MemorySegment desc;

    /**
     * Argument position decides the field index: the n-th class is read from query field n,
     * counting from 0. The query terms must therefore be declared in the same order as these
     * classes, or fields are read with the wrong component's size and reader.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> FlecsSystem each(Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC, Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF, Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI, Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL, Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO, Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR, Class<S> componentClassS, Class<T> componentClassT, Class<U> componentClassU, Component21WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> callback) {
        // Components are resolved once here, outside the native callback, so no registry lookup
        // happens per entity or per batch.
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
        final Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);
        final Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);
        final Component<T> componentT = this.world.componentRegistry().getComponent(componentClassT);
        final Component<U> componentU = this.world.componentRegistry().getComponent(componentClassU);

        // Sizes are captured as locals for the callback. Each one is used both as the expected
        // field size and as the row stride.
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
        final long sizeR = componentR.size();
        final long sizeS = componentS.size();
        final long sizeT = componentT.size();
        final long sizeU = componentU.size();

        // A run action receives the raw iterator and drives iteration itself through
        // ecs_iter_next. The stub is allocated in the world arena, so it stays valid as long as
        // that arena and is not freed when this method returns.
        final MemorySegment callbackStub = ecs_run_action_t.allocate(iterSegment -> {
            // Each pass handles one batch of matched entities. The loop ends when ecs_iter_next
            // returns false.
            while (flecs_h.ecs_iter_next(iterSegment)) {
                // The Iter wrapper is obtained per batch because the iterator's contents change
                // with every ecs_iter_next call.
                final Iter iter = this.iterFor(iterSegment);

                // Field indices are passed as bytes and run from 0 to 20, matching the 21 classes
                // in argument order.
                final MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                final MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                final MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                final MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                final MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                final MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                final MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                final MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                final MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                final MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                final MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                final MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                final MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                final MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                final MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                final MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                final MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                final MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);
                final MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSegment, sizeS, (byte) 18);
                final MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSegment, sizeT, (byte) 19);
                final MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSegment, sizeU, (byte) 20);

                // Number of entities in this batch. If it is zero, the inner loop runs no times
                // and the callback is not called for this batch.
                final int count = ecs_iter_t.count(iterSegment);

                // Self flags are fetched once per batch, because they apply to the whole field
                // rather than to a single row.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(iterSegment, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(iterSegment, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(iterSegment, (byte) 20);

                // A field whose address is NULL is passed to the callback as null for every entity
                // in the batch. Otherwise the byte offset is the row times the component size; for
                // example, row 3 with a 12-byte component reads at offset 36.
                for (int i = 0; i < count; i++) {
                    // Fields not matched on the entity itself are shared, so they are always read at index 0
                    final A componentInstanceA = fieldA.address() == MemorySegment.NULL.address() ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    final B componentInstanceB = fieldB.address() == MemorySegment.NULL.address() ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    final C componentInstanceC = fieldC.address() == MemorySegment.NULL.address() ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    final D componentInstanceD = fieldD.address() == MemorySegment.NULL.address() ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    final E componentInstanceE = fieldE.address() == MemorySegment.NULL.address() ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    final F componentInstanceF = fieldF.address() == MemorySegment.NULL.address() ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    final G componentInstanceG = fieldG.address() == MemorySegment.NULL.address() ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    final H componentInstanceH = fieldH.address() == MemorySegment.NULL.address() ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    final I componentInstanceI = fieldI.address() == MemorySegment.NULL.address() ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    final J componentInstanceJ = fieldJ.address() == MemorySegment.NULL.address() ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    final K componentInstanceK = fieldK.address() == MemorySegment.NULL.address() ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    final L componentInstanceL = fieldL.address() == MemorySegment.NULL.address() ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    final M componentInstanceM = fieldM.address() == MemorySegment.NULL.address() ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    final N componentInstanceN = fieldN.address() == MemorySegment.NULL.address() ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    final O componentInstanceO = fieldO.address() == MemorySegment.NULL.address() ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    final P componentInstanceP = fieldP.address() == MemorySegment.NULL.address() ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    final Q componentInstanceQ = fieldQ.address() == MemorySegment.NULL.address() ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    final R componentInstanceR = fieldR.address() == MemorySegment.NULL.address() ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    final S componentInstanceS = fieldS.address() == MemorySegment.NULL.address() ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    final T componentInstanceT = fieldT.address() == MemorySegment.NULL.address() ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    final U componentInstanceU = fieldU.address() == MemorySegment.NULL.address() ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);

                    // The callback receives the batch iterator, the row index within the batch,
                    // and the 21 values in declaration order.
                    callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU);
                }
            }
        }, this.world.arena());

        // The run action must be stored in the descriptor before build is called, so the built
        // system uses this callback.
        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }
}
