package io.github.meltevan.flecs;

import static io.github.meltevan.flecs.flecs_h.*;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Base for query types that share the world and the native query handle. Every iteration helper
 * here starts from these two fields.
 */
public abstract class QueryBase {

    /**
     * The owning world supplies the native world segment and the component registry used to decode
     * field data.
     */
    protected final World world;
    /**
     * Native handle of the query. It is only valid until the query is destroyed, which is what
     * checkDestroyed enforces.
     */
    protected final MemorySegment querySeg;

    /*
     * Iterates the query's matching entities, reads each component from the field data and
     * returns the first entity accepted by the predicate, or 0 when none matches.
     */
    public <A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> long find(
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
            Class<X> componentClassX,
            Class<Y> componentClassY,
            Class<Z> componentClassZ,
            Class<AA> componentClassAA,
            Class<AB> componentClassAB,
            Component28Predicate<A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, AA, AB> predicate) {
        // Runs before any native call so a destroyed query's segment is never handed to the
        // iterator.
        this.checkDestroyed();
        // The confined arena owns the native iterator struct and frees it when this method
        // returns. The iterator must not escape this call or be used from another thread.
        try (Arena tmpArena = Arena.ofConfined()) {
            final MemorySegment iterSeg = ecs_query_iter(tmpArena, this.world.worldSeg(), this.querySeg);
            // Guards against starting the loop on a null native pointer, which would fault inside
            // ecs_iter_next rather than raise a Java exception.
            if (iterSeg.address() == 0) {
                throw new IllegalStateException("ecs_query_iter returned a null iterator");
            }

            // Component lookups run once per call, outside both loops, so the registry is not
            // consulted for each row.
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
            final Component<V> componentV = this.world.componentRegistry().getComponent(componentClassV);
            final Component<W> componentW = this.world.componentRegistry().getComponent(componentClassW);
            final Component<X> componentX = this.world.componentRegistry().getComponent(componentClassX);
            final Component<Y> componentY = this.world.componentRegistry().getComponent(componentClassY);
            final Component<Z> componentZ = this.world.componentRegistry().getComponent(componentClassZ);
            final Component<AA> componentAA = this.world.componentRegistry().getComponent(componentClassAA);
            final Component<AB> componentAB = this.world.componentRegistry().getComponent(componentClassAB);

            // Sizes are cached locally because every field lookup and every per-row offset below
            // uses them.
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
            final long sizeV = componentV.size();
            final long sizeW = componentW.size();
            final long sizeX = componentX.size();
            final long sizeY = componentY.size();
            final long sizeZ = componentZ.size();
            final long sizeAA = componentAA.size();
            final long sizeAB = componentAB.size();

            // Each batch has its own column storage, so the entity array, field pointers, counts
            // and self flags are fetched again per batch. They are never reused across batches.
            while (ecs_iter_next(iterSeg)) {
                final MemorySegment entities = ecs_iter_t.entities(iterSeg);
                // Field indexes follow the query's term order. The Nth class argument must match
                // the Nth term and pass that term's registered size, or reads land on the wrong
                // columns.
                final MemorySegment fieldA = ecs_field_w_size(iterSeg, sizeA, (byte) 0);
                final MemorySegment fieldB = ecs_field_w_size(iterSeg, sizeB, (byte) 1);
                final MemorySegment fieldC = ecs_field_w_size(iterSeg, sizeC, (byte) 2);
                final MemorySegment fieldD = ecs_field_w_size(iterSeg, sizeD, (byte) 3);
                final MemorySegment fieldE = ecs_field_w_size(iterSeg, sizeE, (byte) 4);
                final MemorySegment fieldF = ecs_field_w_size(iterSeg, sizeF, (byte) 5);
                final MemorySegment fieldG = ecs_field_w_size(iterSeg, sizeG, (byte) 6);
                final MemorySegment fieldH = ecs_field_w_size(iterSeg, sizeH, (byte) 7);
                final MemorySegment fieldI = ecs_field_w_size(iterSeg, sizeI, (byte) 8);
                final MemorySegment fieldJ = ecs_field_w_size(iterSeg, sizeJ, (byte) 9);
                final MemorySegment fieldK = ecs_field_w_size(iterSeg, sizeK, (byte) 10);
                final MemorySegment fieldL = ecs_field_w_size(iterSeg, sizeL, (byte) 11);
                final MemorySegment fieldM = ecs_field_w_size(iterSeg, sizeM, (byte) 12);
                final MemorySegment fieldN = ecs_field_w_size(iterSeg, sizeN, (byte) 13);
                final MemorySegment fieldO = ecs_field_w_size(iterSeg, sizeO, (byte) 14);
                final MemorySegment fieldP = ecs_field_w_size(iterSeg, sizeP, (byte) 15);
                final MemorySegment fieldQ = ecs_field_w_size(iterSeg, sizeQ, (byte) 16);
                final MemorySegment fieldR = ecs_field_w_size(iterSeg, sizeR, (byte) 17);
                final MemorySegment fieldS = ecs_field_w_size(iterSeg, sizeS, (byte) 18);
                final MemorySegment fieldT = ecs_field_w_size(iterSeg, sizeT, (byte) 19);
                final MemorySegment fieldU = ecs_field_w_size(iterSeg, sizeU, (byte) 20);
                final MemorySegment fieldV = ecs_field_w_size(iterSeg, sizeV, (byte) 21);
                final MemorySegment fieldW = ecs_field_w_size(iterSeg, sizeW, (byte) 22);
                final MemorySegment fieldX = ecs_field_w_size(iterSeg, sizeX, (byte) 23);
                final MemorySegment fieldY = ecs_field_w_size(iterSeg, sizeY, (byte) 24);
                final MemorySegment fieldZ = ecs_field_w_size(iterSeg, sizeZ, (byte) 25);
                final MemorySegment fieldAA = ecs_field_w_size(iterSeg, sizeAA, (byte) 26);
                final MemorySegment fieldAB = ecs_field_w_size(iterSeg, sizeAB, (byte) 27);

                // A batch may hold zero rows. The inner loop then does nothing and iteration moves
                // on to the next batch.
                final int count = ecs_iter_t.count(iterSeg);

                // Whether a field is owned can differ per batch for the same term, which is why
                // these flags sit inside the outer loop.
                final boolean isSelfA = ecs_field_is_self(iterSeg, (byte) 0);
                final boolean isSelfB = ecs_field_is_self(iterSeg, (byte) 1);
                final boolean isSelfC = ecs_field_is_self(iterSeg, (byte) 2);
                final boolean isSelfD = ecs_field_is_self(iterSeg, (byte) 3);
                final boolean isSelfE = ecs_field_is_self(iterSeg, (byte) 4);
                final boolean isSelfF = ecs_field_is_self(iterSeg, (byte) 5);
                final boolean isSelfG = ecs_field_is_self(iterSeg, (byte) 6);
                final boolean isSelfH = ecs_field_is_self(iterSeg, (byte) 7);
                final boolean isSelfI = ecs_field_is_self(iterSeg, (byte) 8);
                final boolean isSelfJ = ecs_field_is_self(iterSeg, (byte) 9);
                final boolean isSelfK = ecs_field_is_self(iterSeg, (byte) 10);
                final boolean isSelfL = ecs_field_is_self(iterSeg, (byte) 11);
                final boolean isSelfM = ecs_field_is_self(iterSeg, (byte) 12);
                final boolean isSelfN = ecs_field_is_self(iterSeg, (byte) 13);
                final boolean isSelfO = ecs_field_is_self(iterSeg, (byte) 14);
                final boolean isSelfP = ecs_field_is_self(iterSeg, (byte) 15);
                final boolean isSelfQ = ecs_field_is_self(iterSeg, (byte) 16);
                final boolean isSelfR = ecs_field_is_self(iterSeg, (byte) 17);
                final boolean isSelfS = ecs_field_is_self(iterSeg, (byte) 18);
                final boolean isSelfT = ecs_field_is_self(iterSeg, (byte) 19);
                final boolean isSelfU = ecs_field_is_self(iterSeg, (byte) 20);
                final boolean isSelfV = ecs_field_is_self(iterSeg, (byte) 21);
                final boolean isSelfW = ecs_field_is_self(iterSeg, (byte) 22);
                final boolean isSelfX = ecs_field_is_self(iterSeg, (byte) 23);
                final boolean isSelfY = ecs_field_is_self(iterSeg, (byte) 24);
                final boolean isSelfZ = ecs_field_is_self(iterSeg, (byte) 25);
                final boolean isSelfAA = ecs_field_is_self(iterSeg, (byte) 26);
                final boolean isSelfAB = ecs_field_is_self(iterSeg, (byte) 27);

                for (int i = 0; i < count; i++) {
                    // A field address of 0 means this term has no data in the current batch, so
                    // the predicate gets null for that position. When the field is not owned by
                    // the matched entity (isSelf false), one shared value serves every row, so the
                    // offset stays at 0. Otherwise it steps by the component size. For example,
                    // with sizeA = 8 and i = 3, an owned field is read at byte 24 and a shared
                    // field at byte 0. The int index widens to long before the multiply, so large
                    // offsets do not overflow.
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
                    final V componentInstanceV = fieldV.address() == 0 ? null : componentV.read(fieldV, (isSelfV ? i : 0) * sizeV);
                    final W componentInstanceW = fieldW.address() == 0 ? null : componentW.read(fieldW, (isSelfW ? i : 0) * sizeW);
                    final X componentInstanceX = fieldX.address() == 0 ? null : componentX.read(fieldX, (isSelfX ? i : 0) * sizeX);
                    final Y componentInstanceY = fieldY.address() == 0 ? null : componentY.read(fieldY, (isSelfY ? i : 0) * sizeY);
                    final Z componentInstanceZ = fieldZ.address() == 0 ? null : componentZ.read(fieldZ, (isSelfZ ? i : 0) * sizeZ);
                    final AA componentInstanceAA = fieldAA.address() == 0 ? null : componentAA.read(fieldAA, (isSelfAA ? i : 0) * sizeAA);
                    final AB componentInstanceAB = fieldAB.address() == 0 ? null : componentAB.read(fieldAB, (isSelfAB ? i : 0) * sizeAB);

                    // Results are in iteration order, and only the first accepted entity is
                    // returned. Later matches are never tested.
                    if (predicate.test(componentInstanceA, componentInstanceB, componentInstanceC, componentInstanceD, componentInstanceE, componentInstanceF, componentInstanceG, componentInstanceH, componentInstanceI, componentInstanceJ, componentInstanceK, componentInstanceL, componentInstanceM, componentInstanceN, componentInstanceO, componentInstanceP, componentInstanceQ, componentInstanceR, componentInstanceS, componentInstanceT, componentInstanceU, componentInstanceV, componentInstanceW, componentInstanceX, componentInstanceY, componentInstanceZ, componentInstanceAA, componentInstanceAB)) {
                        // Leaving the iteration early requires releasing the iterator explicitly.
                        // The normal exit below needs no call because the loop only ends once
                        // ecs_iter_next has returned false.
                        ecs_iter_fini(iterSeg);

                        // The entity id is copied out as a Java long before the try block closes
                        // tmpArena, so nothing returned refers to native memory.
                        return entities.getAtIndex(ValueLayout.JAVA_LONG, i);
                    }
                }
            }

            // Reached only after every batch was tested with no match. The value 0 signals "not
            // found" to callers.
            return 0L;
        }
    }
}
