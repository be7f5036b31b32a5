package io.github.meltevan.flecs;
import java.lang.foreign.MemorySegment;

/**
 * Base class for Flecs observer builders.
 */
public abstract class ObserverBuilderBase extends QueryTermBuilder<ObserverBuilder> {

    /**
     * Native observer descriptor; `each` writes the callback into it, and `build` is expected to
     * read it.
     */
    protected final MemorySegment desc;

    /**
     * Registers an observer that matches 20 components.
     * @param callback the observer callback invoked for each matched entity.
     * @return the created observer
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> Observer each(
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
            Component20WithIterCallback<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T> callback) {
        // Components are resolved once, at registration, so the native callback does no registry
        // lookups per batch.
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

        // Sizes are captured here so the callback reuses them. Each one is both the element size
        // passed to `ecs_field_w_size` and the stride for entity offsets.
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

        // The upcall stub is allocated in the world arena, so it stays valid only as long as that
        // arena. The observer must not fire after the arena is closed.
        final MemorySegment callbackStub = ecs_iter_action_t.allocate(it -> {
            // One `Iter` wrapper serves the whole batch and is passed unchanged for every entity
            // index.
            final Iter iter = this.iterFor(it);

            // Field indices 0 to 19 follow the parameter order, so field n is read as the nth
            // component class. The observer's terms must be in that same order, or data is read
            // with the wrong size and type.
            final MemorySegment dataA = flecs_h.ecs_field_w_size(it, sizeA, (byte) 0);
            final MemorySegment dataB = flecs_h.ecs_field_w_size(it, sizeB, (byte) 1);
            final MemorySegment dataC = flecs_h.ecs_field_w_size(it, sizeC, (byte) 2);
            final MemorySegment dataD = flecs_h.ecs_field_w_size(it, sizeD, (byte) 3);
            final MemorySegment dataE = flecs_h.ecs_field_w_size(it, sizeE, (byte) 4);
            final MemorySegment dataF = flecs_h.ecs_field_w_size(it, sizeF, (byte) 5);
            final MemorySegment dataG = flecs_h.ecs_field_w_size(it, sizeG, (byte) 6);
            final MemorySegment dataH = flecs_h.ecs_field_w_size(it, sizeH, (byte) 7);
            final MemorySegment dataI = flecs_h.ecs_field_w_size(it, sizeI, (byte) 8);
            final MemorySegment dataJ = flecs_h.ecs_field_w_size(it, sizeJ, (byte) 9);
            final MemorySegment dataK = flecs_h.ecs_field_w_size(it, sizeK, (byte) 10);
            final MemorySegment dataL = flecs_h.ecs_field_w_size(it, sizeL, (byte) 11);
            final MemorySegment dataM = flecs_h.ecs_field_w_size(it, sizeM, (byte) 12);
            final MemorySegment dataN = flecs_h.ecs_field_w_size(it, sizeN, (byte) 13);
            final MemorySegment dataO = flecs_h.ecs_field_w_size(it, sizeO, (byte) 14);
            final MemorySegment dataP = flecs_h.ecs_field_w_size(it, sizeP, (byte) 15);
            final MemorySegment dataQ = flecs_h.ecs_field_w_size(it, sizeQ, (byte) 16);
            final MemorySegment dataR = flecs_h.ecs_field_w_size(it, sizeR, (byte) 17);
            final MemorySegment dataS = flecs_h.ecs_field_w_size(it, sizeS, (byte) 18);
            final MemorySegment dataT = flecs_h.ecs_field_w_size(it, sizeT, (byte) 19);

            // A count of zero means the loop body never runs and the callback is not invoked for
            // this batch.
            final int entityCount = ecs_iter_t.count(it);

            // When a field is not matched on the iterated entity itself, Flecs provides a single
            // shared value rather than one value per entity. The read offset is therefore pinned
            // to 0 for every entity.
            final boolean isSelfA = flecs_h.ecs_field_is_self(it, (byte) 0);
            final boolean isSelfB = flecs_h.ecs_field_is_self(it, (byte) 1);
            final boolean isSelfC = flecs_h.ecs_field_is_self(it, (byte) 2);
            final boolean isSelfD = flecs_h.ecs_field_is_self(it, (byte) 3);
            final boolean isSelfE = flecs_h.ecs_field_is_self(it, (byte) 4);
            final boolean isSelfF = flecs_h.ecs_field_is_self(it, (byte) 5);
            final boolean isSelfG = flecs_h.ecs_field_is_self(it, (byte) 6);
            final boolean isSelfH = flecs_h.ecs_field_is_self(it, (byte) 7);
            final boolean isSelfI = flecs_h.ecs_field_is_self(it, (byte) 8);
            final boolean isSelfJ = flecs_h.ecs_field_is_self(it, (byte) 9);
            final boolean isSelfK = flecs_h.ecs_field_is_self(it, (byte) 10);
            final boolean isSelfL = flecs_h.ecs_field_is_self(it, (byte) 11);
            final boolean isSelfM = flecs_h.ecs_field_is_self(it, (byte) 12);
            final boolean isSelfN = flecs_h.ecs_field_is_self(it, (byte) 13);
            final boolean isSelfO = flecs_h.ecs_field_is_self(it, (byte) 14);
            final boolean isSelfP = flecs_h.ecs_field_is_self(it, (byte) 15);
            final boolean isSelfQ = flecs_h.ecs_field_is_self(it, (byte) 16);
            final boolean isSelfR = flecs_h.ecs_field_is_self(it, (byte) 17);
            final boolean isSelfS = flecs_h.ecs_field_is_self(it, (byte) 18);
            final boolean isSelfT = flecs_h.ecs_field_is_self(it, (byte) 19);

            for (int i = 0; i < entityCount; i++) {
                // A zero address means the field has no data for this batch, and null is passed in
                // its place, so callbacks must accept null for any argument. Offset example: with
                // i = 3 and an 8-byte component the read starts at byte 24 when the field is
                // self-owned, and at byte 0 when it is shared. `i` is widened to long before
                // multiplying, so the offset does not overflow int.
                final A dataA1 = (dataA.address() != 0L) ?
                        componentA.read(dataA, (isSelfA ? i : 0) * sizeA) : null;
                final B dataB1 = (dataB.address() != 0L) ?
                        componentB.read(dataB, (isSelfB ? i : 0) * sizeB) : null;
                final C dataC1 = (dataC.address() != 0L) ?
                        componentC.read(dataC, (isSelfC ? i : 0) * sizeC) : null;
                final D dataD1 = (dataD.address() != 0L) ?
                        componentD.read(dataD, (isSelfD ? i : 0) * sizeD) : null;
                final E dataE1 = (dataE.address() != 0L) ?
                        componentE.read(dataE, (isSelfE ? i : 0) * sizeE) : null;
                final F dataF1 = (dataF.address() != 0L) ?
                        componentF.read(dataF, (isSelfF ? i : 0) * sizeF) : null;
                final G dataG1 = (dataG.address() != 0L) ?
                        componentG.read(dataG, (isSelfG ? i : 0) * sizeG) : null;
                final H dataH1 = (dataH.address() != 0L) ?
                        componentH.read(dataH, (isSelfH ? i : 0) * sizeH) : null;
                final I dataI1 = (dataI.address() != 0L) ?
                        componentI.read(dataI, (isSelfI ? i : 0) * sizeI) : null;
                final J dataJ1 = (dataJ.address() != 0L) ?
                        componentJ.read(dataJ, (isSelfJ ? i : 0) * sizeJ) : null;
                final K dataK1 = (dataK.address() != 0L) ?
                        componentK.read(dataK, (isSelfK ? i : 0) * sizeK) : null;
                final L dataL1 = (dataL.address() != 0L) ?
                        componentL.read(dataL, (isSelfL ? i : 0) * sizeL) : null;
                final M dataM1 = (dataM.address() != 0L) ?
                        componentM.read(dataM, (isSelfM ? i : 0) * sizeM) : null;
                final N dataN1 = (dataN.address() != 0L) ?
                        componentN.read(dataN, (isSelfN ? i : 0) * sizeN) : null;
                final O dataO1 = (dataO.address() != 0L) ?
                        componentO.read(dataO, (isSelfO ? i : 0) * sizeO) : null;
                final P dataP1 = (dataP.address() != 0L) ?
                        componentP.read(dataP, (isSelfP ? i : 0) * sizeP) : null;
                final Q dataQ1 = (dataQ.address() != 0L) ?
                        componentQ.read(dataQ, (isSelfQ ? i : 0) * sizeQ) : null;
                final R dataR1 = (dataR.address() != 0L) ?
                        componentR.read(dataR, (isSelfR ? i : 0) * sizeR) : null;
                final S dataS1 = (dataS.address() != 0L) ?
                        componentS.read(dataS, (isSelfS ? i : 0) * sizeS) : null;
                final T dataT1 = (dataT.address() != 0L) ?
                        componentT.read(dataT, (isSelfT ? i : 0) * sizeT) : null;

                // The entity index passed is the row within this batch, not an entity id.
                callback.accept(iter, i, dataA1, dataB1, dataC1, dataD1, dataE1, dataF1, dataG1, dataH1, dataI1, dataJ1, dataK1, dataL1, dataM1, dataN1, dataO1, dataP1, dataQ1, dataR1, dataS1, dataT1);
            }
        }, this.world.arena());

        // The callback must be stored in the descriptor before `build`, or the observer is created
        // with whatever callback the descriptor held before.
        ecs_observer_desc_t.callback(desc, callbackStub);
        return this.build();
    }
}
