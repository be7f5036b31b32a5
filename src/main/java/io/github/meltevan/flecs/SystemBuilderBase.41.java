package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {
    protected final MemorySegment desc;

    /**
     * Builds a system that calls the callback once per matched row, passing the Iter, the row
     * index and the 18 component values in term order.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> FlecsSystem each(
            Class<A> componentClassA, Class<B> componentClassB, Class<C> componentClassC,
            Class<D> componentClassD, Class<E> componentClassE, Class<F> componentClassF,
            Class<G> componentClassG, Class<H> componentClassH, Class<I> componentClassI,
            Class<J> componentClassJ, Class<K> componentClassK, Class<L> componentClassL,
            Class<M> componentClassM, Class<N> componentClassN, Class<O> componentClassO,
            Class<P> componentClassP, Class<Q> componentClassQ, Class<R> componentClassR,
            Component18WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R> callback) {
        // Components are resolved once, when the system is built, and captured by the lambda. The
        // per-row loop therefore does no registry lookups.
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
        Component<R> componentR = this.world.componentRegistry().getComponent(componentClassR);

        // Sizes are captured as longs so that the offset multiplication below is done in long
        // arithmetic.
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
        long sizeR = componentR.size();

        // The upcall stub is allocated in the world's arena, so it stays valid as long as that
        // arena does. Native code keeps this pointer in the system descriptor. A stub allocated in
        // a shorter-lived arena would leave the system calling freed code.
        MemorySegment callbackStub = ecs_run_action_t.allocate(
                iterSegment -> {
                    // As a run action, this callback drives the iteration itself. Each call to
                    // ecs_iter_next advances to the next batch of matched rows, and the loop ends
                    // when it returns false.
                    while (flecs_h.ecs_iter_next(iterSegment)) {
                        // One Iter wrapper serves every row of the current batch.
                        Iter iter = this.iterFor(iterSegment);

                        // Field indices 0 to 17 must follow the order of the query terms, so A
                        // through R must line up with the terms in that same order. The size
                        // passed with each index must be the size of the component expected at
                        // that position.
                        MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSegment, sizeA, (byte) 0);
                        MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSegment, sizeB, (byte) 1);
                        MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSegment, sizeC, (byte) 2);
                        MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSegment, sizeD, (byte) 3);
                        MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSegment, sizeE, (byte) 4);
                        MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSegment, sizeF, (byte) 5);
                        MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSegment, sizeG, (byte) 6);
                        MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSegment, sizeH, (byte) 7);
                        MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSegment, sizeI, (byte) 8);
                        MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSegment, sizeJ, (byte) 9);
                        MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSegment, sizeK, (byte) 10);
                        MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSegment, sizeL, (byte) 11);
                        MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSegment, sizeM, (byte) 12);
                        MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSegment, sizeN, (byte) 13);
                        MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSegment, sizeO, (byte) 14);
                        MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSegment, sizeP, (byte) 15);
                        MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSegment, sizeQ, (byte) 16);
                        MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSegment, sizeR, (byte) 17);

                        // A batch with zero rows skips the row loop, so the callback is not called
                        // for it.
                        int count = ecs_iter_t.count(iterSegment);

                        // When a field is not matched on the row's own entity, it holds one value
                        // shared by every row in the batch. That value is then read at offset 0
                        // instead of at the row index.
                        boolean isSelfA = flecs_h.ecs_field_is_self(iterSegment, (byte) 0);
                        boolean isSelfB = flecs_h.ecs_field_is_self(iterSegment, (byte) 1);
                        boolean isSelfC = flecs_h.ecs_field_is_self(iterSegment, (byte) 2);
                        boolean isSelfD = flecs_h.ecs_field_is_self(iterSegment, (byte) 3);
                        boolean isSelfE = flecs_h.ecs_field_is_self(iterSegment, (byte) 4);
                        boolean isSelfF = flecs_h.ecs_field_is_self(iterSegment, (byte) 5);
                        boolean isSelfG = flecs_h.ecs_field_is_self(iterSegment, (byte) 6);
                        boolean isSelfH = flecs_h.ecs_field_is_self(iterSegment, (byte) 7);
                        boolean isSelfI = flecs_h.ecs_field_is_self(iterSegment, (byte) 8);
                        boolean isSelfJ = flecs_h.ecs_field_is_self(iterSegment, (byte) 9);
                        boolean isSelfK = flecs_h.ecs_field_is_self(iterSegment, (byte) 10);
                        boolean isSelfL = flecs_h.ecs_field_is_self(iterSegment, (byte) 11);
                        boolean isSelfM = flecs_h.ecs_field_is_self(iterSegment, (byte) 12);
                        boolean isSelfN = flecs_h.ecs_field_is_self(iterSegment, (byte) 13);
                        boolean isSelfO = flecs_h.ecs_field_is_self(iterSegment, (byte) 14);
                        boolean isSelfP = flecs_h.ecs_field_is_self(iterSegment, (byte) 15);
                        boolean isSelfQ = flecs_h.ecs_field_is_self(iterSegment, (byte) 16);
                        boolean isSelfR = flecs_h.ecs_field_is_self(iterSegment, (byte) 17);

                        // The byte offset is the row index times the component size, for example
                        // row 3 of an 8-byte component reads at offset 24. Non-self fields always
                        // read at offset 0 whatever the row.
                        for (int i = 0; i < count; i++) {
                            // A zero address means the field has no data in this batch, so the
                            // callback receives null for that component instead of a read. Terms
                            // that can go unmatched must therefore be handled as nullable by the
                            // callback.
                            A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                            B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                            C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                            D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                            E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                            F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                            G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                            H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                            I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                            J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                            K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                            L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                            M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                            N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                            O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                            P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                            Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                            R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);

                            callback.accept(iter, i, componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR);
                        }
                    }
                },
                this.world.arena()
        );

        // The stub is installed as the descriptor's run action before build, so the system is
        // created with this iteration in place.
        ecs_system_desc_t.run(this.desc, callbackStub);

        return this.build();
    }
}
