package io.github.meltevan.flecs;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * This base class for system builders wires a typed per-entity callback into a native run action
 * on the system descriptor.
 */
public abstract class SystemBuilderBase extends QueryTermBuilder<SystemBuilder> {

    /**
     * This is the native system descriptor that the builder fills in. each() writes its run
     * action, and build() consumes it.
     */
    protected final MemorySegment desc;

    /**
     * Iterates systems with the specified component list.
     *
     * @param componentClassA The component type of the first component.
     * @param componentClassB The component type of the second component.
     * @param componentClassC The component type of the third component.
     * @param componentClassD The component type of the fourth component.
     * @param componentClassE The component type of the fifth component.
     * @param componentClassF The component type of the sixth component.
     * @param componentClassG The component type of the seventh component.
     * @param componentClassH The component type of the eighth component.
     * @param componentClassI The component type of the ninth component.
     * @param componentClassJ The component type of the tenth component.
     * @param componentClassK The component type of the eleventh component.
     * @param componentClassL The component type of the twelfth component.
     * @param componentClassM The component type of the thirteenth component.
     * @param componentClassN The component type of the fourteenth component.
     * @param componentClassO The component type of the fifteenth component.
     * @param componentClassP The component type of the sixteenth component.
     * @param componentClassQ The component type of the seventeenth component.
     * @param componentClassR The component type of the eighteenth component.
     * @param componentClassS The component type of the nineteenth component.
     * @param componentClassT The component type of the twentieth component.
     * @param componentClassU The component type of the twenty-first component.
     * @param componentClassV The component type of the twenty-second component.
     * @param componentClassW The component type of the twenty-third component.
     * @param callback The callback function to be called for each based on entity-identifier and component instance. This callback will be used each time the iteration is advanced.
     * @return The system.
     * @param <A> The first component.
     * @param <B> The second component.
     * @param <C> The third component.
     * @param <D> The fourth component.
     * @param <E> The fifth component.
     * @param <F> The sixth component.
     * @param <G> The seventh component.
     * @param <H> The eighth component.
     * @param <I> The ninth component.
     * @param <J> The tenth component.
     * @param <K> The eleventh component.
     * @param <L> The twelfth component.
     * @param <M> The thirteenth component.
     * @param <N> The fourteenth component.
     * @param <O> The fifteenth component.
     * @param <P> The sixteenth component.
     * @param <Q> The seventeenth component.
     * @param <R> The eighteenth component.
     * @param <S> The nineteenth component.
     * @param <T> The twentieth component.
     * @param <U> The twenty-first component.
     * @param <V> The twenty-second component.
     * @param <W> The twenty-third component.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> FlecsSystem each(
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
            Class<R> componentClassR,
            Class<S> componentClassS,
            Class<T> componentClassT,
            Class<U> componentClassU,
            Class<V> componentClassV,
            Class<W> componentClassW,
            Component23WithEntityCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W> callback) {
        // Each class is resolved to its registered component once, when the system is built. The
        // order here fixes which component decodes which field index.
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
        Component<S> componentS = this.world.componentRegistry().getComponent(componentClassS);
        Component<T> componentT = this.world.componentRegistry().getComponent(componentClassT);
        Component<U> componentU = this.world.componentRegistry().getComponent(componentClassU);
        Component<V> componentV = this.world.componentRegistry().getComponent(componentClassV);
        Component<W> componentW = this.world.componentRegistry().getComponent(componentClassW);

        // Sizes and component handles are taken once at build time and captured by the lambda, so
        // each batch does no registry lookups. Captured locals must stay effectively final.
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
        long sizeS = componentS.size();
        long sizeT = componentT.size();
        long sizeU = componentU.size();
        long sizeV = componentV.size();
        long sizeW = componentW.size();

        // The native system keeps only a function pointer to this upcall stub. Allocating it in
        // the world arena keeps it valid for as long as that arena is open, not just until this
        // method returns.
        MemorySegment callbackStub = ecs_run_action_t.allocate(iter -> {
            // A run action is handed the iterator and must step it itself. Each ecs_iter_next call
            // yields one batch of matching entities, and the loop ends when no batch is left, so
            // returning early would skip the remaining entities.
            while (flecs_h.ecs_iter_next(iter)) {
                MemorySegment entities = ecs_iter_t.entities(iter);
                // Field indices 0 to 22 are read in this fixed order, so componentClassA must
                // describe the query's first term, componentClassB the second, and so on. The size
                // passed here must match the term's component size, and a mismatch gives wrong
                // offsets for every entity after the first.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iter, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iter, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iter, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iter, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iter, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iter, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iter, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iter, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iter, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iter, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iter, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iter, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iter, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iter, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iter, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iter, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iter, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iter, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iter, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iter, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(iter, sizeU, (byte) 20);
                MemorySegment fieldV = flecs_h.ecs_field_w_size(iter, sizeV, (byte) 21);
                MemorySegment fieldW = flecs_h.ecs_field_w_size(iter, sizeW, (byte) 22);
                // The number of entities in the current batch. It bounds both the entity array and
                // every self field array read below.
                int count = ecs_iter_t.count(iter);

                // Whether a field is owned by the entity can change from one table to the next, so
                // it is checked again for every batch rather than once per system.
                boolean isSelfA = flecs_h.ecs_field_is_self(iter, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iter, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iter, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iter, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iter, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iter, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iter, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iter, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iter, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iter, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iter, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iter, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iter, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iter, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iter, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iter, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iter, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iter, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iter, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iter, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iter, (byte) 20);
                boolean isSelfV = flecs_h.ecs_field_is_self(iter, (byte) 21);
                boolean isSelfW = flecs_h.ecs_field_is_self(iter, (byte) 22);

                for (int i = 0; i < count; i++) {
                    // Entity ids are stored as 64-bit values, one per row of the batch, in the
                    // same order as the self field arrays.
                    long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    // A null field address means the term matched nothing for this batch, so the
                    // callback receives null for that component. Self fields are arrays with one
                    // value per entity, read at offset i * size; a field from elsewhere holds one
                    // shared value at offset 0 for every entity. For example, with size 12 and i =
                    // 3, a self field is read at byte 36 and a shared one at byte 0.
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
                    P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, ((isSelfP ? i : 0) * sizeP));
                    Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, ((isSelfQ ? i : 0) * sizeQ));
                    R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, ((isSelfR ? i : 0) * sizeR));
                    S componentInstanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, ((isSelfS ? i : 0) * sizeS));
                    T componentInstanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, ((isSelfT ? i : 0) * sizeT));
                    U componentInstanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, ((isSelfU ? i : 0) * sizeU));
                    V componentInstanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, ((isSelfV ? i : 0) * sizeV));
                    W componentInstanceW = fieldW.address() == 0 ? null : componentW.read(fieldW, ((isSelfW ? i : 0) * sizeW));

                    // The callback runs once per entity in batch order, and it always receives the
                    // entity id first, followed by the 23 components in parameter order.
                    callback.accept(
                            entityId,
                            componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE,
                            componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ,
                            componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO,
                            componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT,
                            componentInstanceU, componentInstanceV, componentInstanceW
                    );
                }
            }
        }, this.world.arena());

        // The descriptor's run action is set here, before build(), so that the system is created
        // with this stub as its run action.
        ecs_system_desc_t.run(this.desc, callbackStub);

        // This is called last because build() reads the descriptor, which by now carries the run
        // stub.
        return this.build();
    }

}
