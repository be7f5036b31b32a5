package io.github.meltevan.flecs;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base class for query wrappers.
 */
public abstract class QueryBase {
    protected final World world;
    protected final MemorySegment querySeg;

    /**
     * Finds the first entity that matches a predicate over 21 components.
     *
     * @return the matching entity, or {@code 0} if none match
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> long find(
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
            Component21Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U> predicate
    ) {
        checkDestroyed();

        // The iterator struct lives in this confined arena, so it is freed when the block exits
        // and can only be used on the calling thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            MemorySegment iterSeg = flecs_h.ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);

            // A zero address means no iterator was produced, so there is nothing to walk.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Components are looked up once here, outside the loop. The n-th class is read as
            // query field n-1, so the classes must be passed in the query's term order.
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

            // Each size is passed to ecs_field_w_size and also used as the stride between rows. It
            // must be the native size of the component the field holds.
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

            // Each step yields one batch of matching entities. Field pointers and flags are
            // fetched again per batch because they change from table to table.
            while (flecs_h.ecs_iter_next(iterSeg)) {
                MemorySegment entities = ecs_iter_t.entities(iterSeg);

                // A zero-address segment here means the field has no data in this batch. Each
                // value for that field then becomes null.
                MemorySegment fieldA = flecs_h.ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                MemorySegment fieldB = flecs_h.ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                MemorySegment fieldC = flecs_h.ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                MemorySegment fieldD = flecs_h.ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                MemorySegment fieldE = flecs_h.ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                MemorySegment fieldF = flecs_h.ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                MemorySegment fieldG = flecs_h.ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                MemorySegment fieldH = flecs_h.ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                MemorySegment fieldI = flecs_h.ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                MemorySegment fieldJ = flecs_h.ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                MemorySegment fieldK = flecs_h.ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                MemorySegment fieldL = flecs_h.ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                MemorySegment fieldM = flecs_h.ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                MemorySegment fieldN = flecs_h.ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                MemorySegment fieldO = flecs_h.ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                MemorySegment fieldP = flecs_h.ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                MemorySegment fieldQ = flecs_h.ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                MemorySegment fieldR = flecs_h.ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                MemorySegment fieldS = flecs_h.ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                MemorySegment fieldT = flecs_h.ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                MemorySegment fieldU = flecs_h.ecs_field_w_size(iterSeg, sizeU, (byte) 20);

                // This is the number of entities in this batch, and it bounds the row index.
                int count = ecs_iter_t.count(iterSeg);

                // A self field holds one value per row. Any other field holds a single value
                // shared by every row in the batch.
                boolean isSelfA = flecs_h.ecs_field_is_self(iterSeg, (byte) 0);
                boolean isSelfB = flecs_h.ecs_field_is_self(iterSeg, (byte) 1);
                boolean isSelfC = flecs_h.ecs_field_is_self(iterSeg, (byte) 2);
                boolean isSelfD = flecs_h.ecs_field_is_self(iterSeg, (byte) 3);
                boolean isSelfE = flecs_h.ecs_field_is_self(iterSeg, (byte) 4);
                boolean isSelfF = flecs_h.ecs_field_is_self(iterSeg, (byte) 5);
                boolean isSelfG = flecs_h.ecs_field_is_self(iterSeg, (byte) 6);
                boolean isSelfH = flecs_h.ecs_field_is_self(iterSeg, (byte) 7);
                boolean isSelfI = flecs_h.ecs_field_is_self(iterSeg, (byte) 8);
                boolean isSelfJ = flecs_h.ecs_field_is_self(iterSeg, (byte) 9);
                boolean isSelfK = flecs_h.ecs_field_is_self(iterSeg, (byte) 10);
                boolean isSelfL = flecs_h.ecs_field_is_self(iterSeg, (byte) 11);
                boolean isSelfM = flecs_h.ecs_field_is_self(iterSeg, (byte) 12);
                boolean isSelfN = flecs_h.ecs_field_is_self(iterSeg, (byte) 13);
                boolean isSelfO = flecs_h.ecs_field_is_self(iterSeg, (byte) 14);
                boolean isSelfP = flecs_h.ecs_field_is_self(iterSeg, (byte) 15);
                boolean isSelfQ = flecs_h.ecs_field_is_self(iterSeg, (byte) 16);
                boolean isSelfR = flecs_h.ecs_field_is_self(iterSeg, (byte) 17);
                boolean isSelfS = flecs_h.ecs_field_is_self(iterSeg, (byte) 18);
                boolean isSelfT = flecs_h.ecs_field_is_self(iterSeg, (byte) 19);
                boolean isSelfU = flecs_h.ecs_field_is_self(iterSeg, (byte) 20);

                for (int i = 0; i < count; i++) {
                    // The offset is the row times the size for self fields and always 0 otherwise.
                    // For example, with sizeA 8 and row 3 the offset is 24 if self and 0 if not.
                    // The int row is widened to long before multiplying, so the offset cannot
                    // overflow int.
                    A valA = (fieldA.address() == 0) ? null : componentA.read(fieldA, (isSelfA ? i : 0) * sizeA);
                    B valB = (fieldB.address() == 0) ? null : componentB.read(fieldB, (isSelfB ? i : 0) * sizeB);
                    C valC = (fieldC.address() == 0) ? null : componentC.read(fieldC, (isSelfC ? i : 0) * sizeC);
                    D valD = (fieldD.address() == 0) ? null : componentD.read(fieldD, (isSelfD ? i : 0) * sizeD);
                    E valE = (fieldE.address() == 0) ? null : componentE.read(fieldE, (isSelfE ? i : 0) * sizeE);
                    F valF = (fieldF.address() == 0) ? null : componentF.read(fieldF, (isSelfF ? i : 0) * sizeF);
                    G valG = (fieldG.address() == 0) ? null : componentG.read(fieldG, (isSelfG ? i : 0) * sizeG);
                    H valH = (fieldH.address() == 0) ? null : componentH.read(fieldH, (isSelfH ? i : 0) * sizeH);
                    I valI = (fieldI.address() == 0) ? null : componentI.read(fieldI, (isSelfI ? i : 0) * sizeI);
                    J valJ = (fieldJ.address() == 0) ? null : componentJ.read(fieldJ, (isSelfJ ? i : 0) * sizeJ);
                    K valK = (fieldK.address() == 0) ? null : componentK.read(fieldK, (isSelfK ? i : 0) * sizeK);
                    L valL = (fieldL.address() == 0) ? null : componentL.read(fieldL, (isSelfL ? i : 0) * sizeL);
                    M valM = (fieldM.address() == 0) ? null : componentM.read(fieldM, (isSelfM ? i : 0) * sizeM);
                    N valN = (fieldN.address() == 0) ? null : componentN.read(fieldN, (isSelfN ? i : 0) * sizeN);
                    O valO = (fieldO.address() == 0) ? null : componentO.read(fieldO, (isSelfO ? i : 0) * sizeO);
                    P valP = (fieldP.address() == 0) ? null : componentP.read(fieldP, (isSelfP ? i : 0) * sizeP);
                    Q valQ = (fieldQ.address() == 0) ? null : componentQ.read(fieldQ, (isSelfQ ? i : 0) * sizeQ);
                    R valR = (fieldR.address() == 0) ? null : componentR.read(fieldR, (isSelfR ? i : 0) * sizeR);
                    S valS = (fieldS.address() == 0) ? null : componentS.read(fieldS, (isSelfS ? i : 0) * sizeS);
                    T valT = (fieldT.address() == 0) ? null : componentT.read(fieldT, (isSelfT ? i : 0) * sizeT);
                    U valU = (fieldU.address() == 0) ? null : componentU.read(fieldU, (isSelfU ? i : 0) * sizeU);

                    // Fields with no data reach the predicate as null, so the predicate must
                    // accept null arguments.
                    if (predicate.test(valA, valB, valC, valD, valE, valF, valG, valH, valI, valJ, valK, valL, valM, valN, valO, valP, valQ, valR, valS, valT, valU)) {
                        // Stopping before ecs_iter_next returns false leaves the iterator
                        // unfinished, so it is finalized here. This must happen before the arena
                        // that holds it is closed.
                        flecs_h.ecs_iter_fini(iterSeg);

                        // Entity ids are 64-bit, so the row's id is read as a long at the same row
                        // index used for the fields.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }
        }
        // 0 is returned when no row in any batch matched, including when the query matches nothing
        // at all.
        return 0L;
    }
}
