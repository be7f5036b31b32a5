package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for queries.
 */
public abstract class QueryBase {
    /**
     * Supplies the native world handle and the component registry used to decode fields.
     */
    protected final World world;
    /**
     * Native handle of the query, passed to every iterator this class creates.
     */
    protected final MemorySegment querySeg;

    /**
     * Runs the callback once for every entity the query matches, passing the entity id and one
     * value per component class in the order given. The classes must line up with the query's
     * terms, because the first class is read from field 0, the second from field 1, and so on up
     * to field 20.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> void each(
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
            Component21WithEntityCallback<
                    A, B, C, D, E, F, G, H, I, J, K, L, M,
                    N, O, P, Q, R, S, T, U
                    > callback
    ) {
        // Fails early if the query has already been destroyed, before any native call uses
        // querySeg.
        checkDestroyed();
        // The iterator struct lives in this confined arena and is freed when the try block ends.
        // It must not escape this method or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, world.worldSeg(), querySeg);

            // A null iterator is reported here so that iteration never starts on address 0.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are resolved once per call, before iterating, rather than per batch or
            // per entity.
            final Component<A> componentA = world.componentRegistry().getComponent(componentClassA);
            final Component<B> componentB = world.componentRegistry().getComponent(componentClassB);
            final Component<C> componentC = world.componentRegistry().getComponent(componentClassC);
            final Component<D> componentD = world.componentRegistry().getComponent(componentClassD);
            final Component<E> componentE = world.componentRegistry().getComponent(componentClassE);
            final Component<F> componentF = world.componentRegistry().getComponent(componentClassF);
            final Component<G> componentG = world.componentRegistry().getComponent(componentClassG);
            final Component<H> componentH = world.componentRegistry().getComponent(componentClassH);
            final Component<I> componentI = world.componentRegistry().getComponent(componentClassI);
            final Component<J> componentJ = world.componentRegistry().getComponent(componentClassJ);
            final Component<K> componentK = world.componentRegistry().getComponent(componentClassK);
            final Component<L> componentL = world.componentRegistry().getComponent(componentClassL);
            final Component<M> componentM = world.componentRegistry().getComponent(componentClassM);
            final Component<N> componentN = world.componentRegistry().getComponent(componentClassN);
            final Component<O> componentO = world.componentRegistry().getComponent(componentClassO);
            final Component<P> componentP = world.componentRegistry().getComponent(componentClassP);
            final Component<Q> componentQ = world.componentRegistry().getComponent(componentClassQ);
            final Component<R> componentR = world.componentRegistry().getComponent(componentClassR);
            final Component<S> componentS = world.componentRegistry().getComponent(componentClassS);
            final Component<T> componentT = world.componentRegistry().getComponent(componentClassT);
            final Component<U> componentU = world.componentRegistry().getComponent(componentClassU);

            // Sizes are cached because each is used both in the field fetch and in every per-row
            // offset.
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

            // Each step yields one batch of matching entities. Field pointers, count and self
            // flags are valid only for the current batch, so they are fetched again every time
            // round.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                final MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // The byte argument is the field index, which must match both the term position
                // and the class order above. Passing the cached size with it lets the native side
                // check it against the field's real size.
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
                final MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                final MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                final MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                final MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                final MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                final MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                final MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                final MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                final MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                final MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);

                // Number of rows in this batch. When it is 0, the inner loop does not run and no
                // callback happens.
                int count = ecs_iter_t.count(iterSeg);

                // Self ownership can change between batches, so it is checked again for each batch
                // rather than once per call.
                final boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                final boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                final boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                final boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                final boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                final boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                final boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                final boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                final boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                final boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                final boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                final boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                final boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                final boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                final boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                final boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                final boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                final boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                final boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                final boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                final boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);

                for (int i = 0; i < count; i++) {
                    // The entity array holds one 64-bit id per row, in the same order as the field
                    // data.
                    final long entityId = entities.getAtIndex(ValueLayout.JAVA_LONG, i);

                    // A zero field address is passed to the callback as null rather than read.
                    // Otherwise the byte offset is index times component size, such as row 3 of a
                    // 12-byte component at offset 36. When the field is not self-owned, every row
                    // reads offset 0, so all entities in the batch get the same single value.
                    final A componentInstanceA = fieldA.address() == 0 ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    final B componentInstanceB = fieldB.address() == 0 ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    final C componentInstanceC = fieldC.address() == 0 ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    final D componentInstanceD = fieldD.address() == 0 ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    final E componentInstanceE = fieldE.address() == 0 ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    final F componentInstanceF = fieldF.address() == 0 ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    final G componentInstanceG = fieldG.address() == 0 ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    final H componentInstanceH = fieldH.address() == 0 ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    final I componentInstanceI = fieldI.address() == 0 ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    final J componentInstanceJ = fieldJ.address() == 0 ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    final K componentInstanceK = fieldK.address() == 0 ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    final L componentInstanceL = fieldL.address() == 0 ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    final M componentInstanceM = fieldM.address() == 0 ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    final N componentInstanceN = fieldN.address() == 0 ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    final O componentInstanceO = fieldO.address() == 0 ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    final P componentInstanceP = fieldP.address() == 0 ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    final Q componentInstanceQ = fieldQ.address() == 0 ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    final R componentInstanceR = fieldR.address() == 0 ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    final S componentInstanceS = fieldS.address() == 0 ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    final T componentInstanceT = fieldT.address() == 0 ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    final U componentInstanceU = fieldU.address() == 0 ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);

                    // The values go to the callback in class order, and any of them may be null as
                    // described above.
                    callback.accept(
                            entityId,
                            componentInstanceA,
                            componentInstanceB,
                            componentInstanceC,
                            componentInstanceD,
                            componentInstanceE,
                            componentInstanceF,
                            componentInstanceG,
                            componentInstanceH,
                            componentInstanceI,
                            componentInstanceJ,
                            componentInstanceK,
                            componentInstanceL,
                            componentInstanceM,
                            componentInstanceN,
                            componentInstanceO,
                            componentInstanceP,
                            componentInstanceQ,
                            componentInstanceR,
                            componentInstanceS,
                            componentInstanceT,
                            componentInstanceU
                    );
                }
            }
        }
    }

}
